/*
 * Holds a fixed, shared array of two ByteCodec objects, each an anonymous ByteBlock subclass.
 */
package unnamed;

final class SourceTable3
{
	static final ByteCodec[]	instances	= {
									new ByteBlock(ByteCodec.toBytes(""))
									{
										// Supplies this block's bytes by converting a string
										// through ByteCodec.toBytes on each call.
										@Override
										protected byte[] readBytes()
										{
											return ByteCodec.toBytes("");
										}
									},
									new ByteBlock(ByteCodec.toBytes(""))
									{
										@Override
										protected byte[] readBytes()
										{
											return ByteCodec.toBytes("");
										}
									} };
}
