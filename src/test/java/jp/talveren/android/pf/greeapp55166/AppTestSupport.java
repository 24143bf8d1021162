package jp.talveren.android.pf.greeapp55166;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.talveren.asdk.webview.WebViewAppLoginActivity;
import net.talveren.stub.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for the tests: the platform stand-in behind the proxy, and the app's start. */
public final class AppTestSupport {
    /**
     * Kept across tests in the same sandbox.
     */
    public static PlatformServer server;

    private static int port;

    /**
     * Starts the stand-in once and points the JVM's proxy at it (again: each Robolectric sandbox has
     * its own stand-in, and the proxy setting is the JVM's).
     */
    public static PlatformServer startServer() throws Exception {
        if (server == null) {
            server = new PlatformServer();
            port = server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        // Each caller sees only the requests made after this call.
        server.requests.clear();
        return server;
    }

    /** Runs the main looper until the condition holds (requests run on other threads). */
    public static void await(BooleanSupplier condition) {
        // Waits at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what other threads posted to the main looper, such as listener callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass, for work posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<SakeAndroidActivity> launch(Intent intent) {
        return Robolectric.buildActivity(SakeAndroidActivity.class, intent).setup();
    }

    /** Starts the app and signs in on the default login screen as a guest. */
    public static SakeAndroidActivity launchSignedIn() throws Exception {
        startServer();
        SakeAndroidActivity app = launch(null).get();
        // The app asks for sign-in with a result, and the login screen is built from that same
        // intent.
        Intent loginIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(WebViewAppLoginActivity.class, loginIntent).setup().get();
        login.findViewById(net.talveren.asdk.webview.R.id.webviewapp_native_login_btn).performClick();
        await(login::isFinishing);
        // Hands the login's result code back to the app, as the system would.
        shadowOf(app).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        await(() -> server.requests.stream().anyMatch(r -> r.path.endsWith("/badge/@app"))); // counts after sign-in
        return app;
    }

    /**
     * Calls a JavaScript interface's method as the page does (from target SDK 17 on, the page
     * reaches only methods marked @JavascriptInterface), then runs what it posted.
     */
    public static void callPage(android.webkit.WebView web, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(name);
        boolean marked = context().getApplicationInfo().targetSdkVersion >= 17;
        // Every public method with this name is called, so overloads must all accept args, or
        // invoke throws.
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && (!marked || m.isAnnotationPresent(android.webkit.JavascriptInterface.class))) {
                // Needed when the interface's class itself is not public.
                m.setAccessible(true);
                m.invoke(target, args);
            }
        }
        // A condition that always holds just runs the main looper once.
        await(() -> true);
    }

    /** Reads a field the app keeps to itself (a thread's handler, a queue), for what no view shows. */
    public static Object field(Class<?> declaring, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        // Pass a null owner for a static field.
        return field.get(owner);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Changes a platform setting before launching; each test starts from the shipped settings. */
    public static void setting(String key, String value) {
        net.talveren.asdk.core.util.CoreData.put(key, value);
    }

    public static Activity openLogin(Activity app) {
        Intent loginIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebViewAppLoginActivity.class, loginIntent).setup().get();
    }

    public static void returnLogin(Activity app, Activity login) {
        // Uses the login's own intent as the request the result answers.
        await(login::isFinishing);
        shadowOf(app).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
    }

    public static String loaded(Activity app) {
        return shadowOf((android.webkit.WebView) app.findViewById(net.talveren.asdk.webview.R.id.webView)).getLastLoadedUrl();
    }
}
