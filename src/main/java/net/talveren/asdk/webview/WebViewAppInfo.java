/*
 * Static helpers that give the WebView layer its platform URL, its version strings and a rule for
 * rewriting outgoing links. getIframeUrl uses the enableInlineFrame setting and the pattern set
 * through setExcludeUrlPattern to decide whether a link is wrapped in the platform page or passed
 * on directly.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Build;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * The static method which returns information about "GREE Platform Webview SDK".
 */
public final class WebViewAppInfo {
    private static final String WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY =
          "webViewAppSdkExcludeUrlPattern";
    private static final String WEBVIEWAPPSDK_NAME = "WebViewApp";
    /**
     * Shared by all callers; null means no link is excluded from wrapping.
     */
    private static Pattern mPattern = null;

    public static String getExcludeUrlPatternKey() {
        return WEBVIEWAPPSDK_EXCLUDE_URL_PATTERN_KEY;
    }

    public static void setExcludeUrlPattern(Pattern pattern) {
        mPattern = pattern;
    }

    public static String getGreePfUrl() {
        return Url.getPfUrl() + CoreData.get("applicationId");
    }

    public static String getIframeUrl(String url) {
        // The setting defaults to "true", and Boolean.valueOf treats any text other than true, in
        // any case, as false.
        if(Boolean.valueOf(CoreData.get("enableInlineFrame", "true"))) {
            if(!url.startsWith(getGreePfUrl()) && checkHttpScheme(url) && 
                   (mPattern == null || !mPattern.matcher(url).matches())) {
                // A link that already starts percent-encoded is appended as it is, so it is not
                // encoded twice. Other links are encoded first, which turns ':' into %3A and '/'
                // into %2F.
                if(url.startsWith("http%3A%2F%2F") ||
                       url.startsWith("https%3A%2F%2F")) {
                    url = getGreePfUrl() + "?url=" + url;
                } else {
                    url = getGreePfUrl() + "?url=" + URLEncoder.encode(url);
                }
            }
        } else {
            // With wrapping off, the bare site root is sent to the platform page and encoded links
            // are decoded back to plain form.
            if(url.equals("http://talveren.net")) {
                url = getGreePfUrl();
            }
            if(url.startsWith("http%3A%2F%2F") ||
                   url.startsWith("https%3A%2F%2F")) {
                url = URLDecoder.decode(url);
            }
        }
        return url;
    }

    /**
     * Accepts both plain and percent-encoded http and https prefixes. Matching is case-sensitive,
     * so an upper-case scheme is rejected.
     */
    public static boolean checkHttpScheme(String url) {
        return url.startsWith("http://") || url.startsWith("https://") ||
            url.startsWith("http%3A%2F%2F") ||
            url.startsWith("https%3A%2F%2F");
    }

    public static String getName() {
        return WEBVIEWAPPSDK_NAME;
    }

    public static String getVersion(Context context) {
        return context.getResources().getString(R.string.webviewappsdk_version);
    }

    public static String getWebViewAdditionalHeader(Context context) {
        // Combines the resource version, the core SDK version, the device model and the Android
        // release into one header value.
        return "GreeWebview/" + getVersion(context) + ";" +
        Core.getSdkVersion() + " (" + Build.MODEL + "; Android " +
        Build.VERSION.RELEASE + ")";
    }
}
