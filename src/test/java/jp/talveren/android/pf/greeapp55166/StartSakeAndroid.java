/*
 * Launches the signed-in app under Robolectric and waits until its web view has been asked to load
 * a URL. It then prints that URL and an indented tree of the visible views, showing each view's
 * class, its resource id name and any text. Nothing is asserted, so the output is only for
 * reading.
 */
package jp.talveren.android.pf.greeapp55166;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, on the stand-ins: signs in through the default login screen
 * and prints what the screen shows. Run with {@code mvn -q test -Dtest=StartSakeAndroid}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSakeAndroid {
    @Test
    public void start() throws Exception {
        // The billing service is registered before the activity is built.
        net.talveren.stub.StoreBillingService.register();
        SakeAndroidActivity app = AppTestSupport.launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        // Polls until the web view's shadow records a requested URL, because printing earlier
        // would show null.
        AppTestSupport.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Visible views:");
        print(app.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first, visiting children only from here, so a view that is not VISIBLE
     * is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of 0 or below, such as View.NO_ID (-1), are left out because they have no resource
        // entry name to look up.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
