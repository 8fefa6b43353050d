/*
 * Drives the LorlaliaPlayer plugin as the page would, under Robolectric. Each test posts a JSON
 * message to the WebView's "androidBridge" interface and reads the answer back from the last
 * JavaScript evaluated on the WebView. start registers fake audio decoders and launches
 * MainActivity through MainActivityTest.launch. The tests then check the views added beside the
 * WebView, the window flags, the orientation and the attached Player. Playback runs on real
 * threads while the main looper runs on fake time, so the helpers alternate idling the looper with
 * short real sleeps, and await asks again until an answer fits.
 */
package com.lorlalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class LorlaliaPlayerPluginTest {

    /**
     * Holds the copies of the sample media, so each test gets fresh paths.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MessageHandler page;
    /**
     * Counter that gives each bridge message its own callbackId, so call can tell its answer apart
     * from earlier ones still left as the last evaluated JavaScript.
     */
    private int calls;

    @Before
    public void start() {
        // A device has audio decoders; Robolectric has none.
        for (String mime : new String[] {"audio/ac3", "audio/mp4a-latm"}) {
            // mime.substring(6) drops "audio/", so "audio/ac3" gives "c2.test.ac3.decoder".
            String name = "c2.test." + mime.substring(6) + ".decoder";
            // Advertises the mime at 48000 Hz with 8 channels, so decoder lookups find a codec for
            // both the AC3 and the AAC tracks of the sample.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 8)).build())
                .build());
            // The decoder copies input to output unchanged with 65536-byte buffers, which is
            // enough for the player to advance without real decoding.
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        }
        // Drops decoder lookups cached before these codecs existed; this has to happen before the
        // activity and player start.
        MediaCodecUtil.clearDecoderInfoCache();
        controller = MainActivityTest.launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The object whose postMessage the page's JavaScript calls; call goes through it directly.
        page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** LorlaliaPlayer.<method>(options) as the page calls it; returns the bridge's answer. */
    private JSONObject call(String method, String options) throws Exception {
        // Ids run "c1", "c2" and so on within one test.
        String id = "c" + (++calls);
        // options is spliced in raw, so it must already be a JSON text such as "{}".
        page.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"LorlaliaPlayer\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        // Up to 1000 rounds with 5 ms real sleeps, about 5 s in all, because the plugin may answer
        // from another thread after the looper idles.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only an answer carrying this call's id counts; an older answer still present is
            // skipped.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer is a JavaScript call with a single JSON argument, taken from between
                // the first '(' and the last ')'.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** The data of a call that must succeed. */
    private JSONObject ok(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        // The whole answer is the failure message, so a failed call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Null when the answer has no data object.
        return answer.optJSONObject("data");
    }

    /** Lets ms of fake time pass, giving the player's threads real time to work. */
    private void letTimePass(int ms) throws InterruptedException {
        // Fake time advances in 50 ms steps, so ms is rounded up to a multiple of 50: 250 gives 5
        // steps, 0 gives none.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real 10 ms per step lets the player's threads act on the fake time that passed.
            Thread.sleep(10);
        }
    }

    /** The test file under the given name in a temporary folder; returns its file:// URL. */
    private String media(String name) throws Exception {
        // name may include a folder, as in "live/8.mp4", hence mkdirs.
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        // Every name gets the same sample.mkv content whatever its extension; REPLACE_EXISTING
        // lets a name be reused.
        try (InputStream in = getClass().getResourceAsStream("/media/sample.mkv")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f.toURI().toString();
    }

    /**
     * The plugin adds its views as siblings of the WebView, inside this parent.
     */
    private ViewGroup parent() { return (ViewGroup) webView.getParent(); }

    /**
     * First PlayerView among the siblings, or null when there is none, as after close.
     */
    private PlayerView playerView() {
        for (int i = 0; i < parent().getChildCount(); i++) {
            if (parent().getChildAt(i) instanceof PlayerView) return (PlayerView) parent().getChildAt(i);
        }
        return null;
    }

    private void open(String name) throws Exception {
        ok("open", "{\"url\":\"" + media(name) + "\"}");
    }

    /** Asks method again while fake time passes, until the answer fits or 30 s have passed; returns the last. */
    private JSONObject await(String method, Predicate<JSONObject> fits) throws Exception {
        // One first ask, then up to 120 more at 250 ms of fake time each, 30 s in all; the last
        // answer is returned even if it never fits, so callers still assert.
        JSONObject answer = ok(method, "{}");
        for (int i = 0; i < 120 && !fits.test(answer); i++) {
            letTimePass(250);
            answer = ok(method, "{}");
        }
        return answer;
    }

    private JSONObject runToEnd() throws Exception {
        // Stops once playback has ended or the state has an error key.
        return await("getState", s -> s.optBoolean("ended") || s.has("error"));
    }

    /**
     * tracks holds "audio" and "text" arrays whose entries carry a selected flag.
     */
    private static boolean selected(JSONObject tracks, String type, int index) {
        return tracks.optJSONArray(type).optJSONObject(index).optBoolean("selected");
    }

    private boolean barsShown() {
        // Bars count as shown only when every system-bar bit is among the requested visible types.
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    @Test
    public void setOrientationOnPhoneAndNotOnTv() throws Exception {
        // On a phone, landscape locks sensor landscape and hides the bars; auto undoes both.
        ok("setOrientation", "{\"mode\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(barsShown());
        ok("setOrientation", "{\"mode\":\"auto\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(barsShown());

        // Once the UI mode is television, a landscape request leaves orientation unspecified and
        // the bars shown.
        MainActivityTest.setTv();
        ok("setOrientation", "{\"mode\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(barsShown());
    }

    @Test
    public void openPlaysUnderTransparentWebViewAndKeepsItOnMissingUrl() throws Exception {
        open("sample.mkv");
        ViewGroup parent = parent();
        // Expected stacking: an opaque black backdrop at index 0, the PlayerView at 1, and the
        // WebView above both with a transparent background (0) so the video shows through.
        assertEquals(0xFF000000, ((ColorDrawable) parent.getChildAt(0).getBackground()).getColor());
        PlayerView view = playerView();
        assertEquals(1, parent.indexOfChild(view));
        assertTrue(parent.indexOfChild(webView) > 1);
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        assertTrue(view.getKeepScreenOn());
        // Both the PlayerView and the window keep the screen on, and open locks landscape by
        // itself.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        JSONObject state = await("getState", s -> s.optDouble("position") > 0);
        assertTrue(state.getBoolean("playing"));
        assertTrue(state.getDouble("position") > 0);

        // A missing and an empty url both fail with "url manquante" and leave the current player
        // in place and not closed.
        for (String options : new String[] {"{}", "{\"url\":\"\"}"}) {
            JSONObject answer = call("open", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("url manquante", answer.getJSONObject("error").getString("message"));
        }
        assertSame(view, playerView());
        assertFalse(ok("getState", "{}").has("closed"));
    }

    @Test
    public void openFallsBackThroughContainersBeforeKeepingTheError() throws Exception {
        // Only 42.mp4 exists, yet opening 42.mkv plays to its end without error; 7.mkv has no file
        // under any name and keeps the file-not-found error.
        String mp4 = media("42.mp4");
        ok("open", "{\"url\":\"" + mp4.replace("42.mp4", "42.mkv") + "\"}");
        JSONObject state = runToEnd();
        assertTrue(state.toString(), state.isNull("error"));
        assertTrue(state.getBoolean("ended"));

        ok("open", "{\"url\":\"" + mp4.replace("42.mp4", "7.mkv") + "\"}");
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", runToEnd().getString("error"));

        // Under "live/", 8.mkv still fails even though live/8.mp4 exists.
        String live = media("live/8.mp4");
        ok("open", "{\"url\":\"" + live.replace("8.mp4", "8.mkv") + "\"}");
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", runToEnd().getString("error"));
    }

    @Test
    public void setRectScalesToWebViewWidth() throws Exception {
        // Called before open; it must succeed with no player present.
        ok("setRect", "{\"x\":300,\"y\":150,\"w\":960,\"h\":540,\"vw\":1920}");
        open("sample.mkv");
        // Makes the WebView 1280 wide when its left edge is 0.
        webView.setRight(1280);
        // The rect is in 1920-wide page units and is scaled by 1280/1920: x 300 to 200, y 150 to
        // 100, w 960 to 640, and h 0 becomes 1.
        ok("setRect", "{\"x\":300,\"y\":150,\"w\":960,\"h\":0,\"vw\":1920}");
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) playerView().getLayoutParams();
        assertEquals(640, lp.width);
        assertEquals(1, lp.height);
        assertEquals(200, lp.leftMargin);
        assertEquals(100, lp.topMargin);
    }

    @Test
    public void getStateFollowsPlaybackToItsEnd() throws Exception {
        // Before any open, the state reports closed.
        assertTrue(ok("getState", "{}").getBoolean("closed"));
        open("sample.mkv");
        JSONObject state = runToEnd();
        assertTrue(state.getBoolean("ended"));
        // The sample lasts 1.04 s; at the end the position is within 0.05 s of it, and playing
        // stays true.
        assertEquals(1.04, state.getDouble("duration"), 0.001);
        assertEquals(state.getDouble("duration"), state.getDouble("position"), 0.05);
        assertTrue(state.getBoolean("playing"));
        assertFalse(state.getBoolean("buffering"));
        assertTrue(state.isNull("error"));
    }

    @Test
    public void playPauseSeekVolumeAndSpeedReachThePlayer() throws Exception {
        open("sample.mkv");
        Player player = playerView().getPlayer();
        ok("pause", "{}");
        assertFalse(player.getPlayWhenReady());
        ok("play", "{}");
        assertTrue(player.getPlayWhenReady());
        // 0.5009 s becomes 500 ms, not 501, so the fraction of a millisecond is dropped rather
        // than rounded.
        ok("seekTo", "{\"position\":0.5009}");
        assertEquals(500, player.getCurrentPosition());
        // Volume is clamped into 0 to 1: 1.5 gives 1, and -0.2 gives 0.
        ok("setVolume", "{\"volume\":1.5}");
        assertEquals(1f, player.getVolume(), 0f);
        ok("setVolume", "{\"volume\":-0.2}");
        assertEquals(0f, player.getVolume(), 0f);
        ok("setSpeed", "{\"speed\":4}");
        assertEquals(4f, player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void getTracksLabelsAudioAndText() throws Exception {
        open("sample.mkv");
        // Tracks appear only once the media is prepared, so this waits for the text list to fill.
        JSONObject tracks = await("getTracks", t -> t.optJSONArray("text").length() > 0);
        // Audio labels join a French language name with codec and channel layout; the text track
        // has no language, so it is labelled "Piste 1" with "und".
        assertEquals("[{\"label\":\"Français - AC3 5.1\",\"lang\":\"fr\",\"selected\":true,\"supported\":true},"
            + "{\"label\":\"Anglais - AAC\",\"lang\":\"en\",\"selected\":false,\"supported\":true}]",
            tracks.getJSONArray("audio").toString());
        assertEquals("[{\"label\":\"Piste 1\",\"lang\":\"und\",\"selected\":false,\"supported\":true}]",
            tracks.getJSONArray("text").toString());
    }

    @Test
    public void selectAudioAndTextOverrideOrDisableTheirType() throws Exception {
        open("sample.mkv");
        await("getTracks", t -> t.optJSONArray("text").length() > 0);
        // Index 1 moves audio to the English track; -1 clears that choice, and only track 1 is
        // then checked as unselected.
        ok("selectAudio", "{\"index\":1}");
        JSONObject tracks = await("getTracks", t -> selected(t, "audio", 1));
        assertTrue(selected(tracks, "audio", 1));
        assertFalse(selected(tracks, "audio", 0));
        ok("selectAudio", "{\"index\":-1}");
        assertFalse(selected(await("getTracks", t -> !selected(t, "audio", 1)), "audio", 1));

        ok("selectText", "{\"index\":0}");
        assertTrue(selected(await("getTracks", t -> selected(t, "text", 0)), "text", 0));
        // With no index, selectText turns text off.
        ok("selectText", "{}");
        assertFalse(selected(await("getTracks", t -> !selected(t, "text", 0)), "text", 0));
    }

    @Test
    public void closeAndDestroyReleaseAndRestore() throws Exception {
        // Closing with nothing open must succeed; the child count taken after it is the baseline
        // to return to.
        ok("close", "{}");
        int children = parent().getChildCount();
        open("sample.mkv");
        Player player = playerView().getPlayer();
        ok("close", "{}");
        // Close releases the player to idle and removes the added views; it also clears
        // keep-screen-on, restores orientation and bars, makes the WebView opaque black again and
        // reports closed.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(children, parent().getChildCount());
        assertEquals(null, playerView());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(barsShown());
        assertEquals(0xFF000000, shadowOf(webView).getBackgroundColor());
        assertTrue(ok("getState", "{}").getBoolean("closed"));

        open("sample.mkv");
        player = playerView().getPlayer();
        // Destroying the activity releases the player and removes the views just as close does.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(children, parent().getChildCount());
    }
}
