/*
 * A final ByteCodec that only stores the bytes passed to it.
 */
package unnamed;

final class ByteCodec1 extends ByteCodec {
    ByteCodec1(byte[] data) {
        super(data);
    }
}
