package unnamed;

final class SourceTable2 {
    static final ByteCodec[] entries = {
        new ByteBlock(ByteCodec.decode("")) {
            @Override
            protected byte[] bytes() {
                return ByteCodec.decode("");
            }
        },
        new ByteBlock(ByteCodec.decode("")) {
            @Override
            protected byte[] bytes() {
                return ByteCodec.decode("");
            }
        },
    };
}
