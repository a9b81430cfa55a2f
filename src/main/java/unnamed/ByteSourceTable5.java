package unnamed;

final class ByteSourceTable5 {

    static final ByteCodec[] sources = {
        new ByteSourceTable5Part1(ByteCodec.toBytes("")),
        new ByteSourceTable5Part2(ByteCodec.toBytes("")),
    };
}
