/*
 * Wraps URL encoding of a single name or value.
 */
package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes names and values for the query string and the metric bodies.
 */
public final class StringEncoder {

    /**
     * URL-encodes the string with the given charset: "x y" gives "x+y".
     */
    public static String urlEncode(String value, String charset) throws UnsupportedEncodingException {
        // Letters, digits and . - * _ stay as they are, other characters become %XX of their bytes
        // in the charset, and an unknown charset name throws.
        return URLEncoder.encode(value, charset);
    }
}
