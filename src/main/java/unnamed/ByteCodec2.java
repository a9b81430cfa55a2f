/*
 * A final ByteCodec that only keeps the byte array it is given.
 */
package unnamed;

final class ByteCodec2 extends ByteCodec {
    ByteCodec2(byte[] data) {
        super(data);
    }
}
