package unnamed;

final class ByteTableHolder {
    static final ByteCodec[] tables = {
        new ByteTableFirst(ByteCodec.decode("")),
        new ByteTableSecond(ByteCodec.decode(""))
    };
}
