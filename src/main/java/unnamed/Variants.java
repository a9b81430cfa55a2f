/*
 * Builds a fixed two-entry table of anonymous ByteVariant subclasses, each overriding getBytes
 * with its own call to Variant.toBytes.
 */
package unnamed;

final class Variants {

    static final Variant[] entries = {
            new ByteVariant(Variant.toBytes("")) {
                @Override
                protected byte[] getBytes() {
                    return Variant.toBytes("");
                }
            },
            new ByteVariant(Variant.toBytes("")) {
                @Override
                protected byte[] getBytes() {
                    return Variant.toBytes("");
                }
            }
    };

}
