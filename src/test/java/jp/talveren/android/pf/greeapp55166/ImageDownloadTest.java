/*
 * Tests the long-press context menu that the activity builds for images in its web view. longPress
 * gives the web view's shadow a made-up hit-test result, then asks the activity to fill a fresh
 * ContextMenuBuilder, and each test drives the menu's items by id. The first test checks that the
 * view item starts an ACTION_VIEW intent, and that the download item shows a progress dialog, then
 * a completion toast, then leaves one PNG row in the media store holding the bytes the test server
 * serves. The second test covers the error toast, the dialogs for unusable storage, and link hits.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;

import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {

    /** Long-presses the page on a spot of the given hit type, as the web view reports it. */
    private static ContextMenuBuilder longPress(SakeAndroidActivity app, int type, String extra) {
        // The hit-test result has to be set before onCreateContextMenu runs, because the activity
        // reads the pressed image or link from it; the builder is new each time, so its header and
        // items come only from the activity.
        WebView web = app.findViewById(R.id.webView);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        app.onCreateContextMenu(menu, web, null);
        return menu;
    }

    @Test
    public void imageMenuViewsAndSavesTheImageToPictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SakeAndroidActivity app = launchSignedIn();
        String image = Url.getPfUrl() + "image.png";

        // For an image hit the menu header is the image's own address.
        ContextMenuBuilder menu = longPress(app, HitTestResult.IMAGE_TYPE, image);
        assertEquals(image, menu.getHeaderTitle().toString());
        WebView web = app.findViewById(R.id.webView);
        assertTrue(web.showContextMenu()); // as a long press opens it: on the window's context
        // Item 0 of the list in the dialog opened by showContextMenu is the view entry; the intent
        // it starts is read back from the application's started-activity queue.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(image, view.getDataString());

        // The download is started through the builder kept from longPress, not through the dialog;
        // its progress dialog stays open until the fetch ends, so the test waits for the toast
        // before checking that the dialog has closed.
        menu.performIdentifierAction(R.id.download_context_menu_id, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.download_complete_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Only this download writes to the shadow media store here, so exactly one row is
        // expected; column 0 is the id used to reopen the stored file and column 1 is its MIME
        // type.
        try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[] { Media._ID, Media.MIME_TYPE }, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("image/png", c.getString(1));
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                // The stored bytes must equal server.image exactly, so a re-encoded or truncated
                // copy fails.
                assertArrayEquals(server.image, in.readAllBytes());
            }
        }
    }

    @Test
    public void failedFetchBadAddressNoStorageAndOtherHitTypes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SakeAndroidActivity app = launchSignedIn();
        String error = app.getString(R.string.download_error_msg);

        // missing.png is not served, so the error toast arrives only after the failed fetch and
        // has to be polled for.
        longPress(app, HitTestResult.IMAGE_TYPE, Url.getPfUrl() + "missing.png")
                .performIdentifierAction(R.id.download_context_menu_id, 0);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast record stops the next assertion from passing on the earlier error
        // toast.
        ShadowToast.reset();
        // A data: address yields the same error toast once the main looper is idled, with no wait
        // for a network result.
        longPress(app, HitTestResult.IMAGE_TYPE, "data:image/png;base64,AAAA")
                .performIdentifierAction(R.id.download_context_menu_id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // With storage shared the download shows a dialog with the busy title instead of fetching.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        longPress(app, HitTestResult.IMAGE_TYPE, Url.getPfUrl() + "image.png")
                .performIdentifierAction(R.id.download_context_menu_id, 0);
        assertEquals(app.getString(R.string.download_sdcard_busy_dlg_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With storage removed the dialog's message is formatted with the file name, here
        // "image.png" taken from the end of the address.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(app, HitTestResult.IMAGE_TYPE, Url.getPfUrl() + "image.png")
                .performIdentifierAction(R.id.download_context_menu_id, 0);
        assertEquals(app.getString(R.string.download_no_sdcard_dlg_msg, "image.png"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // For a link hit the download item is hidden and no header is set.
        ContextMenuBuilder link = longPress(app, HitTestResult.SRC_ANCHOR_TYPE, Url.getPfUrl());
        assertFalse(link.findItem(R.id.download_context_menu_id).isVisible());
        assertNull(link.getHeaderTitle());
    }
}
