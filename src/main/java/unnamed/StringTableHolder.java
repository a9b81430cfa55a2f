/*
 * Holds a two-entry ByteCodec array; each entry is an anonymous ByteBlock subclass with its own
 * computeBytes override.
 */
package unnamed;

final class StringTableHolder {
  /**
   * Both entries are built during class initialization, in array order.
   */
  static final ByteCodec[] tables = {
    new ByteBlock(ByteCodec.toBytes("")) {
      @Override
      protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
      }
    },
    new ByteBlock(ByteCodec.toBytes("")) {
      @Override
      protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
      }
    }
  };
}
