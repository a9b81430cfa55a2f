package unnamed;

final class ByteSourceTable5 {

    static final ByteCodec[] sources = {
        new FirstSource(ByteCodec.toBytes("")),
        new SecondSource(ByteCodec.toBytes("")),
    };

    static final class FirstSource extends ByteBlock {

        FirstSource(byte[] b) {
            super(b);
        }

        @Override
        protected byte[] bytes() {
            return ByteCodec.toBytes("");
        }
    }

    static final class SecondSource extends ByteBlock {

        SecondSource(byte[] b) {
            super(b);
        }

        @Override
        protected byte[] bytes() {
            return ByteCodec.toBytes("");
        }
    }
}
