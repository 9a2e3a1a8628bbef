package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes passwords for passing to the servers: the encoding's name in braces, then the
 * password's UTF-8 bytes in Base64. A password that is already encoded is returned as it is.
 */
public final class SasPasswordString {

    private static final String ENCODING = "sas001";

    private SasPasswordString() {
    }

    public static String encode(String encoding, String password) throws SasPasswordEncodingException {
        // The name is matched without regard to case, so "SAS001" is accepted too.
        if (encoding == null || !ENCODING.equalsIgnoreCase(encoding)) {
            throw new SasPasswordEncodingException("Unknown password encoding: " + encoding);
        }
        if (password == null) {
            throw new SasPasswordEncodingException("No password to encode");
        }
        String prefix = "{" + ENCODING + "}";
        // A password that already starts with the prefix, in any case, is returned as it is, so
        // encoding twice changes nothing. For example, "ab" gives "{sas001}YWI=".
        if (password.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return password;
        }
        return prefix + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
