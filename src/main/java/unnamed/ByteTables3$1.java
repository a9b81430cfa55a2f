package unnamed;

final class ByteTables3$1 extends ByteBlock {
    ByteTables3$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] load() {
        return ByteCodec.decode("");
    }
}
