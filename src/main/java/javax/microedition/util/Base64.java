/*
 * Decodes Base64 with the platform decoder in its default mode. The decoder's
 * IllegalArgumentException on bad input becomes the checked Base64DecoderException, keeping its
 * message.
 */
package javax.microedition.util;

/**
 * Base64 decoding over the platform's decoder.
 */
public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
