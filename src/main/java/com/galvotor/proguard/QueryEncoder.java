/*
 * Serializes a parameter list into a URL query string, keeping list order.
 */
package com.galvotor.proguard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryEncoder {

    /** name=value pairs joined with '&', both URL-encoded, without a leading '?'. */
    public static String encode(List<KeyValuePair> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (KeyValuePair pair : params) {
                // The separator goes before every pair but the first, so there is no trailing '&';
                // an empty list gives an empty string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.value == null ? "" : pair.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this wrap is not expected to fire.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
