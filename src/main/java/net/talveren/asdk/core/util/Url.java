/*
 * Derives platform addresses from the developmentMode and serverUrlSuffix settings. getSuffix maps
 * the mode to a host suffix, and getUrl joins the prefix, suffix and root domain. It uses https
 * only in production and switches to the development root when the suffix ends in .dev.
 */
package net.talveren.asdk.core.util;

/**
 * Platform addresses: prefix + suffix + "." + root domain, built from the "developmentMode" and
 * "serverUrlSuffix" settings the way BillingUrl builds its own; plain http outside production.
 */
public class Url {
	private static final String ROOT_FQDN = "talveren.net";
	private static final String ROOT_DEV_FQDN = "gree-dev.net";

	private static String getSuffix() {
		String mode = CoreData.get("developmentMode");
		String suffix = CoreData.get("serverUrlSuffix");
		// A missing mode counts as sandbox.
		if (mode == null || mode.equals("sandbox") || mode.equals("sb")) {
			return "-sb";
		} else if (mode.equals("production")) {
			return "";
		} else if (mode.equals("develop")) {
			// With serverUrlSuffix "abc", the suffix is -dev-abc.dev, so the pf host becomes
			// pf-dev-abc.dev under the development root, over http.
			return "-dev-" + suffix + ".dev";
		} else if (mode.equals("developSandbox")) {
			return "-sb-dev-" + suffix + ".dev";
		} else if (mode.equals("stagingSandbox")) {
			return "-sb" + suffix;
		} else if (mode.equals("staging")) {
			return "-" + suffix;
		}
		// Any other mode, lowercased, is used as the suffix itself.
		return mode.toLowerCase(java.util.Locale.US);
	}

	public static boolean isProduction() {
		// Production means exactly an empty suffix, the same test getUrl uses to choose https.
		return getSuffix().length() == 0;
	}

	private static String getUrl(String prefix, String root) {
		String suffix = getSuffix();
		return (suffix.length() == 0 ? "https://" : "http://") + prefix + suffix + "."
				+ (suffix.endsWith(".dev") ? ROOT_DEV_FQDN : root) + "/";
	}

	public static String getPfUrl() {
		return getUrl("pf", ROOT_FQDN);
	}

	public static String getIdUrl() {
		return getUrl("id", ROOT_FQDN);
	}

	public static String getAppsUrl() {
		return getUrl("apps", ROOT_FQDN);
	}

	public static String getCoinUrl() {
		return getUrl("coin", ROOT_FQDN);
	}

	public static String getSecureApiEndpointWithAction(String action) {
		return getUrl("os", ROOT_FQDN) + "api/rest" + action;
	}

	public static String getCookieDomain() {
		return getPfUrl();
	}

	public static String getCookieExternalDomain(String domain) {
		return getUrl("pf", domain);
	}
}
