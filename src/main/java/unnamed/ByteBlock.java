package unnamed;

/**
 * A table entry: the bytes it was built from, which each table may give again under its own accessor name.
 */
class ByteBlock extends ByteCodec {

    ByteBlock(byte[] data) {
        super(data);
    }

    /**
     * Every accessor returns the same array, not a copy, so a change through one shows in all.
     */
    protected byte[] bytes() {
        return data;
    }

    protected byte[] rawBytes() {
        return data;
    }

    protected byte[] alternateBytes() {
        return data;
    }

    protected byte[] getBytes() {
        return data;
    }

    protected byte[] load() {
        return data;
    }

    protected byte[] payload() {
        return data;
    }

    protected byte[] encodedBytes() {
        return data;
    }

    protected byte[] computeBytes() {
        return data;
    }

    protected byte[] readBytes() {
        return data;
    }

    protected byte[] getData() {
        return data;
    }
}
