/*
 * Checks MainActivity under Robolectric: the bridge with its LorlaliaPlayer plugin, the local page
 * and WebView settings, a TV marker in the user agent, display density on TV, Back handling on
 * Amazon pages, and the Menu key reaching the page. launch and setTv are package-level statics
 * because LorlaliaPlayerPluginTest also uses them; any display or UI-mode change has to be made
 * before launch to affect startup.
 */
package com.lorlalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the launcher does. A device always has a WebView package; Robolectric has none. */
    static ActivityController<MainActivity> launch() {
        // Registers a current WebView package before the activity is built; setup() then runs it
        // through create, start and resume.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        pi.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(pi);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startBuildsBridgeWithPlayerAndLoadsLocalPage() {
        MainActivity a = launch().get();
        assertNotNull(a.getBridge().getPlugin("LorlaliaPlayer"));
        WebView wv = a.getBridge().getWebView();
        assertEquals("http://localhost", shadowOf(wv).getLastLoadedUrl());
        WebSettings s = wv.getSettings();
        assertTrue(s.getUseWideViewPort());
        assertTrue(s.getLoadWithOverviewMode());
    }

    static void setTv() {
        // launch reads the mode at startup; LorlaliaPlayerPluginTest sets it after launch, so
        // setOrientation reads it at call time.
        UiModeManager um = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        shadowOf(um).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private static int occurrences(String s, String part) {
        // split with -1 keeps trailing empty pieces, so the count is pieces minus one: "a X b X"
        // on "X" gives 3 pieces and therefore 2.
        return s.split(part, -1).length - 1;
    }

    @Test
    public void tvMarksUserAgentOnceAcrossRestarts() {
        setTv();
        ActivityController<MainActivity> c = launch();
        // A full stop and restart must not append the marker a second time.
        c.pause().stop().restart().start().resume();
        String ua = c.get().getBridge().getWebView().getSettings().getUserAgentString();
        assertEquals(1, occurrences(ua, " LorlaliaTV"));
    }

    private static MainActivity launchOnScreen(int realWidth, int realHeight) {
        // The real size is set before launch so the activity sees it when it starts.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(realWidth);
        display.setRealHeight(realHeight);
        return launch().get();
    }

    private static int tvDensity(int realWidth, int realHeight) {
        return launchOnScreen(realWidth, realHeight).getResources().getConfiguration().densityDpi;
    }

    @Test
    public void phoneUserAgentUnmarkedAndDensityKept() {
        int before = RuntimeEnvironment.getApplication().getResources().getConfiguration().densityDpi;
        // A 4K screen that is not a TV gets no marker and keeps the application's density.
        MainActivity a = launchOnScreen(3840, 2160);
        assertFalse(a.getBridge().getWebView().getSettings().getUserAgentString().contains("LorlaliaTV"));
        assertEquals(before, a.getResources().getConfiguration().densityDpi);
    }

    @Test
    public void tvDensityFollowsLongestSideWithinBounds() {
        setTv();
        // The longest side decides, whatever the orientation: 2880 gives 240 and 1280 gives 120,
        // while 8192 gives 640.
        assertEquals(240, tvDensity(2160, 2880));
        assertEquals(120, tvDensity(1280, 720));
        assertEquals(640, tvDensity(8192, 4320));
    }

    @Test
    public void backFromAmazonLoadsAccountPageElseDefaultBack() {
        MainActivity a = launch().get();
        WebView wv = a.getBridge().getWebView();
        // Back on an Amazon sign-in page loads the local account page instead.
        wv.loadUrl("https://www.amazon.com/ap/signin");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("http://localhost/account.html", shadowOf(wv).getLastLoadedUrl());

        wv.loadUrl("https://amazon.com/");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://localhost/account.html", shadowOf(wv).getLastLoadedUrl());
        wv.loadUrl("https://amazon.com/");
        // Repeat count 1: a held Back key is consumed but does not navigate.
        KeyEvent repeat = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, repeat));
        assertEquals("https://amazon.com/", shadowOf(wv).getLastLoadedUrl());

        // On any other host the default Back runs, the URL stays and the activity finishes.
        wv.loadUrl("https://notamazon.com/");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://notamazon.com/", shadowOf(wv).getLastLoadedUrl());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuKeyReachesPageAsContextMenu() {
        MainActivity a = launch().get();
        // Menu is consumed and reaches the page as a JavaScript key event 'ContextMenu'.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js.contains("key:'ContextMenu'"));
    }
}
