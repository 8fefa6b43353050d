package com.lorlalia.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the WebView.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Same value as setRect's default vw.
     */
    private static final int TARGET_CSS_WIDTH = 1920;

    // Appareil en mode TV.
    private boolean isTv() {
        try {
            UiModeManager um = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) { return false; }
    }

    // Réglages de la WebView : viewport large et marqueur TV dans l'user-agent.
    private void tuneWebView() {
        try {
            android.webkit.WebSettings s = getBridge().getWebView().getSettings();
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            // Sur TV, le marqueur « LorlaliaTV » est ajouté une seule fois à l'user-agent.
            if (isTv()) {
                // tuneWebView runs in both onCreate and onStart. Without this check every onStart
                // would append another marker.
                if (!s.getUserAgentString().contains("LorlaliaTV")) {
                    s.setUserAgentString(s.getUserAgentString() + " LorlaliaTV");
                }
            }
        } catch (Exception ignored) {} // réglages de confort uniquement
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistrement explicite du plugin, avant super.onCreate.
        registerPlugin(LorlaliaPlayerPlugin.class);
        // Plugins must be registered before super.onCreate, which builds the bridge.
        super.onCreate(savedInstanceState);
        tuneWebView();
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // On that host, Back returns to the local account page instead of stepping through
                // that site's history.
                if (isOnAmazonPage()) {
                    backToLorlaliaFromAmazon();
                    return;
                }
                // Sinon, retour par défaut : ce callback est désactivé le temps de l'appel.
                setEnabled(false);
                // Disabled so the dispatcher falls through to the next handler instead of
                // re-entering this one. finally re-enables it even if that call throws.
                try { getOnBackPressedDispatcher().onBackPressed(); } finally { setEnabled(true); }
            }
        });
    }

    // Page Amazon chargée dans la WebView (amazon.com et ses sous-domaines).
    private boolean isOnAmazonPage() {
        try {
            String current = getBridge().getWebView().getUrl();
            if (current == null) return false;
            String host = Uri.parse(current).getHost();
            // Matches the exact host or a dot-separated subdomain. A host that only ends with the
            // same letters does not match.
            return host != null && (host.equals("amazon.com") || host.endsWith(".amazon.com"));
        } catch (Exception e) { return false; }
    }

    // Quitte la page Amazon et revient à la page compte de l'app.
    private void backToLorlaliaFromAmazon() {
        try { getBridge().getWebView().stopLoading(); } catch (Exception ignored) {}
        // The app's local page, served by the bridge.
        try { getBridge().getWebView().loadUrl("http://localhost/account.html"); } catch (Exception ignored) {}
    }

    @Override
    public void onStart() {
        super.onStart();
        tuneWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isOnAmazonPage()) {
            // A held key navigates once; repeats are still consumed.
            if (event.getRepeatCount() == 0) backToLorlaliaFromAmazon();
            return true;
        }
        // Touche Menu de la télécommande : relayée à la page comme un keydown « ContextMenu ».
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            try {
                // 82 is the numeric value of KEYCODE_MENU.
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new KeyboardEvent('keydown',{key:'ContextMenu',keyCode:82,bubbles:true,cancelable:true}))",
                    null);
            } catch (Exception ignored) {}
            // Consumed even if the script failed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Sur TV, densité ajustée pour que le plus grand côté de l'écran fasse
    // TARGET_CSS_WIDTH dp (bornée à 120..640 dpi).
    @Override
    protected void attachBaseContext(Context base) {
        // On any failure the original context is used unchanged.
        try {
            UiModeManager um = (UiModeManager) base.getSystemService(Context.UI_MODE_SERVICE);
            boolean tv = um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            if (tv) {
                WindowManager wm = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics real = new DisplayMetrics();
                // Real metrics include areas covered by system bars.
                wm.getDefaultDisplay().getRealMetrics(real);
                int maxPx = Math.max(real.widthPixels, real.heightPixels);
                // Example: 3840x2160 gives 3840*160/1920 = 320 dpi; 1920x1080 gives 160; 1280x720
                // gives 107, raised to 120.
                int dpi = Math.max(DisplayMetrics.DENSITY_LOW, Math.min(DisplayMetrics.DENSITY_XXXHIGH,
                    Math.round(maxPx * (float) DisplayMetrics.DENSITY_DEFAULT / TARGET_CSS_WIDTH)));
                Configuration c = new Configuration(base.getResources().getConfiguration());
                c.densityDpi = dpi;
                // Must happen before super.attachBaseContext so the activity's resources use the
                // new density.
                base = base.createConfigurationContext(c);
            }
        } catch (Exception ignored) {}
        super.attachBaseContext(base);
    }
}
