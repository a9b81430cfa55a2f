/*
 * ByteBlock subclass; the constructor hands its bytes to ByteBlock, while bytes() calls
 * ByteCodec.bytesOf.
 */
package unnamed;

final class FirstByteBlock extends ByteBlock {
    FirstByteBlock(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] bytes() {
        return ByteCodec.bytesOf("");
    }
}
