/*
 * Holds a shared, mutable array of two codec entries; each is an anonymous block built from
 * converted bytes and overriding its payload.
 */
package unnamed;

final class DecoderTable {
    static final ByteCodec[] decoders = {
        new ByteBlock(ByteCodec.bytesOf("")) {
            @Override
            protected byte[] payload() {
                return ByteCodec.bytesOf("");
            }
        },
        new ByteBlock(ByteCodec.bytesOf("")) {
            @Override
            protected byte[] payload() {
                return ByteCodec.bytesOf("");
            }
        },
    };
}
