/*
 * Checks that a page's geolocation request, passed through the web view's chrome client, shows the
 * activity's prompt with the origin in its message. It checks that the prompt returns the user's
 * choice to the page's callback. Sharing with remember unchecked answers allow true, retain false.
 * The second prompt's not-share answer carries allow false, retain true. Hiding a prompt closes it
 * without any answer.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPromptTest {

    @Test
    public void pageAskingForLocationGetsTheUsersAnswer() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebChromeClient chrome = shadowOf((WebView) app.findViewById(R.id.webView)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Records each answer as origin, allow and retain, so the list shows the order and content
        // of every reply.
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        String origin = Url.getPfUrl();

        chrome.onGeolocationPermissionsShowPrompt(origin, page);
        View prompt = app.getGeolocationPermissionsPrompt();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(app.getString(R.string.geolocation_permissions_prompt_message, origin),
                ((TextView) prompt.findViewById(R.id.geolocation_permissions_prompt_message)).getText().toString());
        ((CheckBox) prompt.findViewById(R.id.geolocation_permissions_prompt_remember)).setChecked(false);
        // Answering also hides the prompt.
        prompt.findViewById(R.id.geolocation_permissions_prompt_share_button).performClick();
        assertEquals(View.GONE, prompt.getVisibility());

        chrome.onGeolocationPermissionsShowPrompt(origin, page);
        prompt.findViewById(R.id.geolocation_permissions_prompt_not_share_button).performClick();
        assertEquals(Arrays.asList(origin + " true false", origin + " false true"), answers);

        chrome.onGeolocationPermissionsShowPrompt(origin, page);
        // Hide closes the third prompt without answering, so only two answers remain.
        chrome.onGeolocationPermissionsHidePrompt();
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(2, answers.size());
    }
}
