/*
 * Builds, once when the class loads, a shared static array of two codec instances.
 */
package unnamed;

final class Alternates {

  static final ByteCodec[] variants =
      new ByteCodec[] {
          new ByteCodec1(ByteCodec.toBytes("")),
          new ByteCodec2(ByteCodec.toBytes(""))
      };
}
