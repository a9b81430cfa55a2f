package unnamed;

final class ByteSourceTable5Part1 extends ByteBlock {

    ByteSourceTable5Part1(byte[] b) {
        super(b);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.toBytes("");
    }
}
