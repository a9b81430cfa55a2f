package unnamed;

import java.nio.charset.Charset;

/**
 * A table entry of bytes written one char per byte.
 */
abstract class Variant {

    final byte[] data;

    Variant(byte[] data) {
        this.data = data;
    }

    static byte[] toBytes(String s) {
        // Same one-byte-per-char rule as ByteCodec.toBytes; chars above 255 become '?'.
        return s.getBytes(Charset.forName("ISO-8859-1"));
    }
}
