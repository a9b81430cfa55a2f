/*
 * Holds a fixed table of two anonymous ByteBlock entries, each built from one encoded string, with
 * payload() overridden to supply another.
 */
package unnamed;

final class VariantTable3 {
    static final ByteCodec[] entries = {
            new ByteBlock(ByteCodec.toBytes("")) {
                @Override
                protected byte[] payload() {
                    return ByteCodec.toBytes("");
                }
            },
            new ByteBlock(ByteCodec.toBytes("")) {
                @Override
                protected byte[] payload() {
                    return ByteCodec.toBytes("");
                }
            }
    };
}
