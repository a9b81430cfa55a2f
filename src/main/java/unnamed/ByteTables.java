package unnamed;

final class ByteTables {

    // Each entry is built from decoded bytes and decodes them again on request.
    static final ByteCodec[] tables = {
            new ByteBlock(ByteCodec.decode("")){
                @Override
                protected byte[] bytes() {
                    return ByteCodec.decode("");
                }
            },
            new ByteBlock(ByteCodec.decode("")){
                @Override
                protected byte[] bytes() {
                    return ByteCodec.decode("");
                }
            }
    };

}
