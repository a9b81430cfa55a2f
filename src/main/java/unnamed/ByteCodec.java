package unnamed;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * A table entry of bytes, and the ways the tables write bytes in string literals:
 * one char per byte (toBytes, bytesOf, fromString) or Base64 (decode).
 */
abstract class ByteCodec {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    final byte[] data;

    ByteCodec(byte[] data) {
        this.data = data;
    }

    static byte[] toBytes(String s) {
        // ISO-8859-1 maps each char 0..255 to one byte of that value; higher chars become '?'.
        return s.getBytes(LATIN_1);
    }

    static byte[] bytesOf(String s) {
        return toBytes(s);
    }

    static byte[] fromString(String s) {
        return toBytes(s);
    }

    static byte[] decode(String s) {
        // Base64.DEFAULT accepts line breaks; malformed input throws IllegalArgumentException.
        return Base64.decode(s, Base64.DEFAULT);
    }
}
