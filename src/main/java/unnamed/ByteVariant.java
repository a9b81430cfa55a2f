/*
 * A Variant whose getBytes returns the stored array itself, not a copy.
 */
package unnamed;

class ByteVariant extends Variant {

    ByteVariant(byte[] data) {
        super(data);
    }

    protected byte[] getBytes() {
        return data;
    }
}
