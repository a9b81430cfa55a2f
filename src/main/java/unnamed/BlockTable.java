package unnamed;

final class BlockTable {
    static final ByteCodec[] blocks = {
            new ByteBlock(ByteCodec.toBytes("")) {
                @Override
                protected byte[] rawBytes() {
                    return ByteCodec.toBytes("");
                }
            },
            new ByteBlock(ByteCodec.toBytes("")) {
                @Override
                protected byte[] rawBytes() {
                    return ByteCodec.toBytes("");
                }
            },
    };
}
