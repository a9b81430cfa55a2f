package unnamed;

final class ByteTables3 {
    static final ByteCodec entries[] = {
        new ByteTables3$1(ByteCodec.decode("")),
        new ByteTables3$2(ByteCodec.decode(""))
    };
}
