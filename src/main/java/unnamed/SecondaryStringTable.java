/*
 * Holds a one-entry ByteCodec array, filled by an anonymous ByteBlock subclass overriding
 * computeBytes.
 */
package unnamed;

final class SecondaryStringTable {
  static final ByteCodec[] tables = {
    new ByteBlock(ByteCodec.toBytes("")) {
      @Override
      protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
      }
    }
  };
}
