package com.telraren.eitvplay.player.hls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Serves the bytes encoded by a hex string. Only the single-byte read() is implemented, so bulk
 * reads go through InputStream's byte-by-byte default.
 */
public class HexStringInputStream extends InputStream {
    private InputStream source;

    public HexStringInputStream(String hexString) {
        // Convert hex string to a BigInteger, then to a byte array
        try {
            // This throws NumberFormatException for an empty string or non-hex text, and the
            // exception is rethrown to the caller. Leading zero hex digits are lost in the
            // conversion, so the result is padded below with zero bytes to the string's pairs.
            BigInteger bi = new BigInteger(hexString, 16);
            byte[] bytes = bi.toByteArray();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // toByteArray may prepend a zero sign byte;
            // skip it when the array is longer than 16 bytes
            for (int i = 0; i < bytes.length; i++) {
                // For example, 32 hex digits beginning with "f" give 17 bytes whose first byte is
                // 0. That byte is dropped to leave 16. A leading 0 in an array of 16 bytes or
                // fewer is kept.
                if (i != 0 || bytes[i] != 0 || bytes.length <= 16) {
                    baos.write(bytes[i]);
                }
            }

            byte[] out = baos.toByteArray();
            int missing = hexString.length() / 2 - out.length;
            if (missing > 0) {
                byte[] padded = new byte[out.length + missing];
                System.arraycopy(out, 0, padded, missing, out.length);
                out = padded;
            }
            this.source = new ByteArrayInputStream(out);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }
}
