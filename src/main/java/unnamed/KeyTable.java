package unnamed;

final class KeyTable {

    // Two blocks, each built from one encoded string and returning bytes decoded from another.
    static final ByteCodec[] tables = {
        new ByteBlock(ByteCodec.decode("")) {
            @Override
            protected byte[] getBytes() {
                return ByteCodec.decode("");
            }
        },
        new ByteBlock(ByteCodec.decode("")) {
            @Override
            protected byte[] getBytes() {
                return ByteCodec.decode("");
            }
        },
    };
}
