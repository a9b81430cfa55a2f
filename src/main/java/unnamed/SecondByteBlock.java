/*
 * ByteBlock subclass; the constructor hands its bytes to ByteBlock, while bytes() calls
 * ByteCodec.bytesOf.
 */
package unnamed;

final class SecondByteBlock extends ByteBlock {
    SecondByteBlock(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.bytesOf("");
    }
}
