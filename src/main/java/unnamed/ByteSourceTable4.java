/*
 * Holds two ByteCodec variants, each a ByteBlock built from converted bytes whose alternateBytes
 * override returns another converted byte array.
 */
package unnamed;

final class ByteSourceTable4 {

	final static ByteCodec[] variants = new ByteCodec[] {
		new ByteBlock(ByteCodec.toBytes(""
		)) {
			@Override
			protected byte[] alternateBytes() {
				return ByteCodec.toBytes(""
				);
			}
		}, new ByteBlock(ByteCodec.toBytes(""
		)) {
			@Override
			protected byte[] alternateBytes() {
				return ByteCodec.toBytes(""
				);
			}
		},

	};

}
