/*
 * Holds one ByteCodec variant: a ByteBlock whose alternateBytes override supplies a second byte
 * array.
 */
package unnamed;

final class ByteSourceHolder {

	final static ByteCodec[] variants = new ByteCodec[] {
		new ByteBlock(ByteCodec.toBytes(""
		)) {
			@Override
			protected byte[] alternateBytes() {
				return ByteCodec.toBytes(""
				);
			}
		},

	};

}
