/*
 * Sends control_sound commands through the page's "GreeCommand" interface and checks the shadow
 * media players they create. answer gives each command a new callback name and waits until the
 * page is sent that callback, which returns the JSON result. Background music and effects run on
 * their own handler threads; bgmDone sends an invalid command so its reply shows that earlier work
 * on the BGM thread is done. Time passes on Robolectric's shadow clock, which the tests advance to
 * finish plays.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** control_sound as the page sends it through the "GreeCommand" interface. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * The result sent on success; fail builds the matching failure form.
     */
    private static final String SUCCESS = "{\"result\":\"success\",\"param\":{\"data\":{}}}";
    private static final String PLAY = "\"action\":\"play\",\"name\":\"sound_placeholder\"";
    /**
     * Length in milliseconds given to the placeholder sound, so one play ends after the shadow
     * clock moves by 10000.
     */
    private static final int LENGTH = 10000;

    /**
     * Players are added in creation order by the create listener while the tests read the list,
     * hence the copy-on-write list; index 0 is the first player made in a test.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private SakeAndroidActivity app;
    private WebView web;
    /**
     * Counts calls so each callback name is unique and the wait cannot match an earlier reply.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // host set-up: the shadow player needs the placeholder's media info
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context().getPackageName() + "/" + R.raw.sound_placeholder), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Registered before launch so players made when the activity starts are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = launchSignedIn();
        web = app.findViewById(net.talveren.asdk.webview.R.id.webView);
    }

    private void send(String type, String params) throws Exception {
        callPage(web, "GreeCommand", "sendCommand", "control_sound", "{\"type\":\"" + type + "\"," + params + "}");
    }

    /** Sends with a fresh callback name and returns what the page's callback is given. */
    private String answer(String type, String params) throws Exception {
        // For the third call, cb is "javascript:cb3(", and a loaded "javascript:cb3({...})"
        // returns "{...}" with the prefix and the closing bracket cut off.
        String cb = "javascript:cb" + ++calls + "(";
        send(type, "\"callback\":\"cb" + calls + "\"," + params);
        // String.valueOf turns a null last URL into "null", so the wait can poll before anything
        // has loaded.
        await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(cb));
        String url = shadowOf(web).getLastLoadedUrl();
        return url.substring(cb.length(), url.length() - 1);
    }

    private static String fail(String message) {
        return "{\"result\":\"fail\",\"param\":{\"data\":{\"errorMessage\":\"" + message + "\"}}}";
    }

    /** Waits until the BGM thread has run what was posted before (an unknown action is answered in turn). */
    private void bgmDone() throws Exception {
        assertEquals(fail("invalid parameter"), answer("BGM", "\"action\":\"none\""));
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void bgmPlaysKeepsSameNameFadesOutForAnotherAndStops() throws Exception {
        long start = SystemClock.uptimeMillis();
        assertEquals(SUCCESS, answer("BGM", PLAY + ",\"volume\":\"0.5\",\"loop\":\"2\",\"duration\":\"1\""));
        // The success reply comes only after the one-second fade-in, so at least 1000 ms of uptime
        // have passed.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000); // faded in over a second
        MediaPlayer first = players.get(0);
        assertEquals(STARTED, state(first));
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0.001f);
        // A loop count of 2 is handled by the sound code replaying the track, not by the player's
        // own looping flag.
        assertFalse(first.isLooping());

        // Playing the same name again makes no new player and leaves the first one running.
        send("BGM", PLAY + ",\"callback\":\"again\"");
        bgmDone();
        assertEquals(1, players.size());
        assertEquals(STARTED, state(first));

        // A missing file still fades out the current music first, ending it at volume 0.
        assertEquals(fail("file not found"), answer("BGM", "\"action\":\"play\",\"name\":\"other\",\"duration\":\"1\""));
        assertEquals(END, state(first));
        assertEquals(0f, shadowOf(first).getLeftVolume(), 0.001f);

        assertEquals(SUCCESS, answer("BGM", PLAY + ",\"loop\":\"2\""));
        MediaPlayer twice = players.get(1);
        // With no volume given the music plays at full volume.
        assertEquals(1f, shadowOf(twice).getLeftVolume(), 0.001f);
        // After one length of time the track starts again for its second play.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LENGTH));
        bgmDone();
        assertEquals(STARTED, state(twice)); // plays a second time
        ShadowSystemClock.advanceBy(Duration.ofMillis(LENGTH));
        await(() -> state(twice) == END); // finished after two plays

        // Without a loop count the player loops on its own.
        assertEquals(SUCCESS, answer("BGM", PLAY));
        MediaPlayer endless = players.get(2);
        assertTrue(endless.isLooping());
        // Stop with a half-second duration fades to 0 before ending; the stop without a duration
        // below ends the player too.
        send("BGM", "\"action\":\"stop\",\"duration\":\"0.5\"");
        await(() -> state(endless) == END);
        assertEquals(0f, shadowOf(endless).getLeftVolume(), 0.001f);

        assertEquals(SUCCESS, answer("BGM", PLAY));
        send("BGM", "\"action\":\"stop\"");
        await(() -> state(players.get(3)) == END);
    }

    @Test
    public void errorsReachTheCallbackAsFail() throws Exception {
        // Each bad request gets a fail reply with its message: a path-like name, an unknown file,
        // volume above 1, a negative loop count or duration, an unknown type and an unknown
        // action.
        assertEquals(fail("invalid file name pattern"), answer("BGM", "\"action\":\"play\",\"name\":\"../x\""));
        assertEquals(fail("file not found"), answer("SE", "\"action\":\"play\",\"name\":\"no_such_sound\""));
        assertEquals(fail("invalid parameter"), answer("BGM", PLAY + ",\"volume\":\"1.5\""));
        assertEquals(fail("invalid parameter"), answer("BGM", PLAY + ",\"loop\":\"-2\""));
        assertEquals(fail("invalid parameter"), answer("BGM", PLAY + ",\"duration\":\"-1\""));
        assertEquals(fail("invalid parameter"), answer("VOICE", PLAY));
        assertEquals(fail("invalid parameter"), answer("SE", "\"action\":\"pause\""));
        // None of the rejected requests leaves a player running.
        assertTrue(players.stream().noneMatch(p -> state(p) == STARTED));
    }

    @Test
    public void effectsUseFourChannelsAndStopTogether() throws Exception {
        for (int i = 0; i < 4; i++) {
            assertEquals(SUCCESS, answer("SE", PLAY + ",\"volume\":\"0.3\""));
        }
        // Four effect channels are all in use, so a fifth play is refused and makes no player.
        assertEquals(fail("exceeded SE channels"), answer("SE", PLAY));
        assertEquals(4, players.size());
        for (MediaPlayer player : players) {
            assertEquals(STARTED, state(player));
            assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
        }
        send("SE", "\"action\":\"stop\"");
        await(() -> players.stream().allMatch(p -> state(p) == END));
        // Once stop has ended them all, the channels are free again and a new effect plays.
        assertEquals(SUCCESS, answer("SE", PLAY));
    }

    @Test
    public void backgroundPausesMusicAndSleepWaitsForUserPresent() throws Exception {
        assertEquals(SUCCESS, answer("BGM", PLAY + ",\"volume\":\"0.5\""));
        MediaPlayer bgm = players.get(0);
        long start = SystemClock.uptimeMillis();
        // Pausing the activity fades the music out over a second and then pauses it at volume 0.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
        await(() -> state(bgm) == PAUSED);
        assertTrue(SystemClock.uptimeMillis() - start >= 1000); // faded out over a second
        assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0.001f);

        ShadowInstrumentation.getInstrumentation().callActivityOnResume(app);
        // Resuming restarts it at the volume it was given.
        await(() -> state(bgm) == STARTED && shadowOf(bgm).getLeftVolume() == 0.5f);

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
        await(() -> state(bgm) == PAUSED);
        // A screen-off while paused holds the music: the next resume leaves it paused, checked
        // only after bgmDone so that the BGM thread has handled the resume.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(app);
        bgmDone();
        assertEquals(PAUSED, state(bgm));

        // The music starts again only at user-present, at its own volume.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> state(bgm) == STARTED && shadowOf(bgm).getLeftVolume() == 0.5f);

        // The threads are taken before destroy, while the handlers can still be read.
        Thread bgmThread = soundThread("soundBgmEventHandler"), seThread = soundThread("soundSeEventHandler");
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(app);
        await(() -> !bgmThread.isAlive() && !seThread.isAlive()); // the sound threads end with the screen
    }

    private Thread soundThread(String handler) throws Exception {
        // Reads the named private Handler field of WebViewAppActivity from the activity and
        // returns the thread of its looper.
        return ((android.os.Handler) field(net.talveren.asdk.webview.WebViewAppActivity.class, app, handler)).getLooper().getThread();
    }
}
