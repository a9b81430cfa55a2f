package unnamed;

final class ByteSourceTable5Part2 extends ByteBlock {

    ByteSourceTable5Part2(byte[] b) {
        super(b);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.toBytes("");
    }
}
