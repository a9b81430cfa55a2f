/*
 * Builds a static array of two anonymous ByteBlock subclasses that override getData.
 */
package unnamed;

final class Variants2 {

  /**
   * The array is typed ByteCodec, so ByteBlock must be a ByteCodec subtype.
   */
  static final ByteCodec[] variants =
      new ByteCodec[] {
        new ByteBlock(ByteCodec.toBytes("")) {
          @Override
          protected byte[] getData() {
            return ByteCodec.toBytes("");
          }
        },
        new ByteBlock(ByteCodec.toBytes("")) {
          @Override
          protected byte[] getData() {
            return ByteCodec.toBytes("");
          }
        }
      };
}
