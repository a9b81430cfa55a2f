package unnamed;

final class ByteTables3$2 extends ByteBlock {
    ByteTables3$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] load() {
        return ByteCodec.decode("");
    }
}
