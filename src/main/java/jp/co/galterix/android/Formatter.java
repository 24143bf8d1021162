package jp.co.galterix.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Fills the placeholders {0}..{n} of an address pattern with the URL-encoded arguments. */
public class Formatter {
    /**
     * Placeholders with no argument stay as they are; each argument is URL-encoded as UTF-8, so "a
     * b&c" becomes "a+b%26c".
     */
    public static String format(String pattern, String[] args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            // Encoded values hold no braces, so a value never fills a later placeholder.
            result = result.replace("{" + i + "}", encode(args[i]));
        }
        return result;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
