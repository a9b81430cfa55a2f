/*
 * Keeps a static array of two ByteCodec entries, each an anonymous ByteBlock built from a
 * ByteCodec.toBytes result.
 */
package unnamed;

final class ByteTables2 {
    static final ByteCodec[] tables =
    {
            new ByteBlock(ByteCodec.toBytes("")) {

                // Each getBytes call runs ByteCodec.toBytes again, separately from the conversion
                // passed to the constructor.
                @Override
                protected byte[] getBytes() {
                    return ByteCodec.toBytes("");
                }
            }
            ,
            new ByteBlock(ByteCodec.toBytes("")) {
                @Override
                protected byte[] getBytes() {
                    return ByteCodec.toBytes("");
                }
            }
    };
}
