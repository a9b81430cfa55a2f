package unnamed;

final class ByteTableFirst extends ByteBlock {
    ByteTableFirst(byte[] data) {
        super(data);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.decode("");
    }
}
