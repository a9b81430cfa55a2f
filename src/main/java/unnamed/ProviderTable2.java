/*
 * Keeps a fixed table of two ByteCodec entries, each an anonymous ByteBlock whose constructor
 * argument and encodedBytes result both come from ByteCodec.fromString.
 */
package unnamed;

final class ProviderTable2 {

    /**
     * Static, so the table is built once when ProviderTable2 is initialized.
     */
    static final ByteCodec[] providers = {
            new ByteBlock(ByteCodec.fromString("")) {
                @Override
                protected byte[] encodedBytes() {
                    return ByteCodec.fromString("");
                }
            },
            new ByteBlock(ByteCodec.fromString("")) {
                @Override
                protected byte[] encodedBytes() {
                    return ByteCodec.fromString("");
                }
            },
    };
}
