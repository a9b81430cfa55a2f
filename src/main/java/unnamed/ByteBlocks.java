/*
 * Holds one shared static array with one block of each subclass, in fixed order.
 */
package unnamed;

final class ByteBlocks {
    static final ByteCodec[] BLOCKS = {new FirstByteBlock(ByteCodec.bytesOf("")), new SecondByteBlock(ByteCodec.bytesOf(""))};
}
