package util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the payment SDK's client-side field encryption: a plain reversible encoding, the
 * prefix "enc1:" and the Base64 of the UTF-8 text, which the API stand-in decodes.
 */
public class FieldEncoder {
    public static String encode(String value) {
        return "enc1:" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
