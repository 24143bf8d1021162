package jp.co.galterix.android;

/** Fills {0}..{n} placeholders in a pattern. */
public class Formatter {
	public static String format(String pattern, String[] args) {
		throw new UnsupportedOperationException("issue 12");
	}
}
