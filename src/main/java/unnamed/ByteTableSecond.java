package unnamed;

final class ByteTableSecond extends ByteBlock {
    ByteTableSecond(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.decode("");
    }
}
