/*
 * Builds billing URLs from one static host suffix, chosen by initialize() from the developmentMode
 * and serverUrlSuffix entries in CoreData. The suffix decides the scheme (https only for
 * production) and the root domain (the dev root when the suffix ends in ".dev"), and it is
 * inserted after each host prefix. The public getters append fixed query strings to the payment,
 * id and help hosts. Until initialize() runs, the suffix is empty and every URL is a production
 * URL.
 */
package net.talveren.asdk.billing;

import java.util.Locale;

import net.talveren.asdk.core.util.CoreData;

public class BillingUrl {

    public static final String MODE_SANDBOX = "sandbox";
    public static final String MODE_DEVELOP = "develop";
    public static final String MODE_STAGING = "staging";
    public static final String MODE_DEVELOPSANDBOX = "developSandbox";
    public static final String MODE_STAGINGSANDBOX = "stagingSandbox";

    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String SUFFIX_PRODUCTION = "";
    private static final String ENV_SANDBOX = "sandbox";
    private static final String ENV_PRODUCTION = "production";

    public static final String PURCHASE_PARAM_PRODUCT_ID = "product_id";

    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    private static final String ROOT_FQDN = "talveren.net";
    private static final String ROOT_DEV_FQDN = "gree-dev.net";

    private static final String TPAY_PREFIX = "payment";
    private static final String ID_PREFIX = "id";
    private static final String HELP_PREFIX = "help";

    private static final String TPAY_POSTFIX_PRODUCT_LIST = "product_list";
    private static final String TPAY_POSTFIX_COMMIT = "commit";
    private static final String TPAY_POSTFIX_COIN_SHOP = "mode=top&course=coin_once";
    private static final String TPAY_POSTFIX_RESOURCE_LIST = "mode=static&act=page&page=resources_purchase_list";
    private static final String TPAY_POSTFIX_PURCHSE_COMPLETED = "ok";
    private static final String ID_POSTFIX_RELOGIN = "action=relogin";
    private static final String HELP_POSTFIX = "action=form";

    private static String sDevSuffix = SUFFIX_PRODUCTION;

    public static void initialize() {
        final String mode = CoreData.get("developmentMode");
        final String suffix = CoreData.get("serverUrlSuffix");

        // With no developmentMode the suffix becomes "-sb", so sandbox, not production, is the
        // default.
        if (mode == null) {
            setDevSuffix(ENV_SANDBOX);
        } else {
            // With serverUrlSuffix "abc": develop gives "-dev-abc.dev", developSandbox gives
            // "-sb-dev-abc.dev", stagingSandbox gives "-sbabc", staging gives "-abc" and sandbox
            // gives "-sb".
            if (mode.equals(MODE_DEVELOP)) {
                setDevSuffix("-dev-" + suffix + ".dev");
            } else if (mode.equals(MODE_DEVELOPSANDBOX)) {
                setDevSuffix(SUFFIX_SANDBOX + "-dev-" + suffix + ".dev");
            } else if (mode.equals(MODE_STAGINGSANDBOX)) {
                setDevSuffix(SUFFIX_SANDBOX + suffix);
            } else if (mode.equals(MODE_STAGING)) {
                setDevSuffix("-" + suffix);
            } else if (mode.equals(MODE_SANDBOX)) {
                setDevSuffix(SUFFIX_SANDBOX);
            } else {
                // Any other mode is used as the suffix itself, after the mapping in setDevSuffix.
                setDevSuffix(mode);
            }
        }
    }

    private static void setDevSuffix(String env) {
        if (env == null) {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        // Lowercasing with Locale.US lets "Sandbox" and "SB" match as well, and keeps the result
        // independent of the device locale.
        env = env.toLowerCase(Locale.US);

        // "sandbox" or "sb" map to "-sb", "production" or an empty string map to "", and anything
        // else is kept as given.
        if (env.equals(ENV_SANDBOX) || env.equals("sb")) {
            sDevSuffix = SUFFIX_SANDBOX;
        } else if (env.equals(ENV_PRODUCTION) || env.equals(SUFFIX_PRODUCTION)) {
            sDevSuffix = SUFFIX_PRODUCTION;
        } else {
            sDevSuffix = env;
        }
    }

    public static boolean isSandbox() {
        // Only the exact "-sb" counts, so developSandbox's "-sb-dev-abc.dev" is not reported as
        // sandbox.
        return sDevSuffix.equals(SUFFIX_SANDBOX);
    }

    private static String getSecureScheme() {
        // Any non-empty suffix, sandbox included, gives plain http.
        return sDevSuffix.length() == 0 ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    public static String getRootFqdn() {
        return sDevSuffix.endsWith(".dev") ? ROOT_DEV_FQDN : ROOT_FQDN;
    }

    private static String getFqdn(final String prefix) {
        String suffix = sDevSuffix;
        // Only an empty prefix drops the suffix's leading dash, so the host does not begin with
        // "-". For example, an empty prefix with "-abc" gives abc followed by a dot and the root
        // domain.
        if (prefix.equals(SUFFIX_PRODUCTION) && sDevSuffix.startsWith("-")) {
            suffix = sDevSuffix.substring(1);
        }

        // For example, prefix "payment" with suffix "-sb" gives payment-sb, then a dot, then the
        // root domain.
        return prefix + suffix + "." + getRootFqdn();
    }

    private static String getSecureUrl(final String prefix) {
        return getUrl(prefix, true);
    }

    private static String getUrl(final String prefix, final boolean isSecure) {
        final String scheme = isSecure ? getSecureScheme() : SCHEME_HTTP;
        final String fqdn = getFqdn(prefix);

        // Every base URL ends in "/", so query strings are appended directly after it.
        return scheme + fqdn + "/";
    }

    private static String getTpay() {
        return getSecureUrl(TPAY_PREFIX);
    }

    private static String getId() {
        return getSecureUrl(ID_PREFIX);
    }

    private static String getHelp() {
        return getSecureUrl(HELP_PREFIX);
    }

    private static String getTpayOnceGoogleIAB(final String postfix) {
        // Every IAB getter shares the mode=once query and differs only in the text appended after
        // act=google_iab_.
        return getTpay() + "?mode=once&act=google_iab_" + postfix;
    }

    public static String getReloginUrl() {
        return getId() + "?" + ID_POSTFIX_RELOGIN;
    }

    public static String getProductListUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PRODUCT_LIST);
    }

    public static String getPurchaseCompletedUrl(final String sku) {
        // sku is appended as given; for example, "coin100" ends the URL with
        // act=google_iab_ok&product_id=coin100.
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PURCHSE_COMPLETED + "&product_id="+ sku);
    }

    public static String getCoinShopUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_COIN_SHOP;
    }

    public static String getHelpUrl() {
        return getHelp() + "?" + HELP_POSTFIX;
    }

    public static String getCommitUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_COMMIT);
    }

    public static String getWalletResourceUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_RESOURCE_LIST;
    }
}
