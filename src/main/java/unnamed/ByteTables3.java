package unnamed;

final class ByteTables3 {
    static final ByteCodec entries[] = {
        new FirstEntry(ByteCodec.decode("")),
        new SecondEntry(ByteCodec.decode(""))
    };

    static final class FirstEntry extends ByteBlock {
        FirstEntry(byte[] bytes) {
            super(bytes);
        }

        @Override
        protected byte[] load() {
            return ByteCodec.decode("");
        }
    }

    static final class SecondEntry extends ByteBlock {
        SecondEntry(byte[] bytes) {
            super(bytes);
        }

        @Override
        protected byte[] load() {
            return ByteCodec.decode("");
        }
    }
}
