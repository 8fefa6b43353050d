package com.lorlalia.app;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lecteur natif (Media3 / ExoPlayer) placé sous la WebView, dont le fond
 * devient transparent pendant la lecture. Le TS pilote ce plugin.
 */
@CapacitorPlugin(name = "LorlaliaPlayer")
public class LorlaliaPlayerPlugin extends Plugin {

    /**
     * Non-null together only between open and releaseInternal. They are read and written on the UI
     * thread, through ui() or player callbacks.
     */
    private ExoPlayer player;
    private PlayerView view;
    private View blackBg;
    /**
     * Both are reported by getState and reset on every open. error is set only once every
     * container candidate has failed.
     */
    private String error = null;
    private boolean ended = false;
    // Fallback conteneur : on retente avec les autres extensions (mkv, mp4, avi)
    // avant de remonter l'erreur.
    private final List<String> candidates = new ArrayList<>();
    /**
     * Index into candidates of the URL now loading. Entry 0 is always the URL exactly as given to
     * open.
     */
    private int candIdx = 0;

    // Décodeur logiciel : reconnu au préfixe générique de la plateforme
    // (c2.android.* et OMX.google.*).
    private static boolean isSoftwareDecoder(String n) {
        // A null name counts as a hardware decoder.
        return n != null && (n.startsWith("c2.android.") || n.startsWith("OMX.google."));
    }

    /**
     * Every player and view access goes through here. Each call resolves inside the runnable, so
     * the JS side waits until the change has been applied.
     */
    private void ui(Runnable r) { getActivity().runOnUiThread(r); }

    private View webView() { return getBridge().getWebView(); }

    /** Android TV / Google TV (et Amazon Fire). */
    private boolean isTelevision() {
        // Any failure to read the UI mode is treated as "not TV", so orientation and system bars
        // still get handled.
        try {
            android.app.UiModeManager um = (android.app.UiModeManager)
                getContext().getSystemService(android.content.Context.UI_MODE_SERVICE);
            return um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) { return false; }
    }

    /** Orientation liée à la vidéo (mobile/tablette uniquement, jamais sur TV) :
     *  paysage aux capteurs pendant la lecture, UNSPECIFIED sinon ; barres système
     *  masquées pendant la lecture et réaffichées ensuite. */
    private void applyVideoOrientation(boolean video) {
        if (isTelevision()) return;
        try {
            // Nothing below runs on TV, so neither orientation nor system bars are ever touched
            // there.
            getActivity().setRequestedOrientation(video
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            android.view.Window w = getActivity().getWindow();
            View dv = w.getDecorView();
            androidx.core.view.WindowInsetsControllerCompat ctl =
                androidx.core.view.WindowCompat.getInsetsController(w, dv);
            if (ctl != null) {
                if (video) {
                    // With this behaviour a swipe shows the bars only briefly, and they hide again
                    // on their own.
                    ctl.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    ctl.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
                } else {
                    ctl.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
                }
            }
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void setOrientation(PluginCall call) {
        // mode: "landscape" (capteur paysage) ou "auto" (UNSPECIFIED).
        boolean land = "landscape".equals(call.getString("mode", "auto"));
        // No player needs to be open, so this can lock landscape with no video showing.
        ui(() -> { applyVideoOrientation(land); call.resolve(); });
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // Rejected before anything is posted, so a missing URL never tears down the current
        // player.
        if (url == null || url.isEmpty()) { call.reject("url manquante"); return; }
        ui(() -> {
            try {
                // Releasing first keeps a second open from stacking two players or extra views in
                // the parent. It also resets orientation, which is applied again below.
                releaseInternal();
                error = null; ended = false;
                // The list is rebuilt on every open. Retries start at entry 1, never repeating the
                // original URL.
                candidates.clear(); candIdx = 0; candidates.add(url);

                // Fallback conteneur : uniquement si l'URL finit par <id>.<ext>, hors
                // flux live/timeshift.
                java.util.regex.Matcher ext = java.util.regex.Pattern
                    .compile("^(.*/\\d+)\\.([A-Za-z0-9]+)$").matcher(url);
                // Example: ".../42.mkv" gives [".../42.mkv", ".../42.mp4", ".../42.avi"]. The name
                // must be digits directly before the dot, so a query string or a non-numeric name
                // means no fallback.
                if (ext.matches() && !url.contains("/live/") && !url.contains("/timeshift/")) {
                    // Lowercased with ROOT so ".MKV" is recognised as mkv and not queued a second
                    // time, whatever the device locale.
                    String base = ext.group(1), cur = ext.group(2).toLowerCase(Locale.ROOT);
                    for (String e : new String[]{"mkv", "mp4", "avi"}) {
                        if (!e.equals(cur)) candidates.add(base + "." + e);
                    }
                }

                // Pile : fond noir, puis le lecteur, puis la WebView au-dessus.
                ViewGroup parent = (ViewGroup) webView().getParent();
                // Inflated against the parent without attaching, so it gets layout params of the
                // parent's type. setRect only moves the view when those are margin params.
                view = (PlayerView) LayoutInflater.from(getContext())
                    .inflate(R.layout.lorlalia_player_view, parent, false);
                blackBg = new View(getContext());
                blackBg.setBackgroundColor(Color.BLACK);
                // Index 0 puts the black layer behind everything.
                parent.addView(blackBg, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // sous view + WebView
                // Index 1 is only correct because blackBg was inserted first. Swapping the two
                // addView calls would put the player above the WebView.
                parent.addView(view, 1); // sous la WebView, au-dessus du noir
                // L'écran ne s'éteint pas pendant la lecture.
                view.setKeepScreenOn(true);
                // Paysage aux capteurs — Android TV exclu (applyVideoOrientation ignore TV).
                // Restauré au close.
                applyVideoOrientation(true);
                // Écran tenu éveillé aussi au niveau de la fenêtre (FLAG_KEEP_SCREEN_ON).
                try { getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
                catch (Exception ignore) {}
                // Fond de la WebView transparent pendant la lecture : le lecteur dessous reste visible.
                webView().setBackgroundColor(Color.TRANSPARENT);

                // Audio : décodeurs logiciels en tête ; tri stable, l'ordre d'origine
                // est conservé au sein de chaque classe (dur ou logiciel).
                MediaCodecSelector softwareAudioFirst = (mime, requiresSecureDecoder, requiresTunnelingDecoder) -> {
                    // The list is sorted in place, so it works on a copy, never on the list
                    // DEFAULT returns.
                    List<MediaCodecInfo> decoders = new ArrayList<>(
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mime, requiresSecureDecoder, requiresTunnelingDecoder));
                    if (mime != null && mime.startsWith("audio/")) {
                        // Software decoders map to false, which sorts first. Example: [hwA,
                        // c2.android.x, hwB] becomes [c2.android.x, hwA, hwB]. Video order is left
                        // untouched.
                        Collections.sort(decoders, (a, b) -> Boolean.compare(!isSoftwareDecoder(a.name), !isSoftwareDecoder(b.name)));
                    }
                    return decoders;
                };
                // With PREFER, extension renderers bundled in the app are tried before the
                // platform MediaCodec ones.
                DefaultRenderersFactory rf = new DefaultRenderersFactory(getContext())
                    .setMediaCodecSelector(softwareAudioFirst)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    // Repli décodeur : si le décodeur choisi échoue, ExoPlayer en essaie
                    // un autre avant de remonter l'erreur.
                    .setEnableDecoderFallback(true);
                // One player per open. releaseInternal is its only release point.
                player = new ExoPlayer.Builder(getContext(), rf).build();
                view.setPlayer(player);
                player.addListener(new Player.Listener() {
                    // Each candidate is tried once, in list order. The error from a candidate that
                    // is retried is dropped; only the last one is kept.
                    @Override public void onPlayerError(PlaybackException e) {
                        // On retente le prochain conteneur candidat avant de remonter l'erreur.
                        if (candIdx + 1 < candidates.size()) {
                            candIdx++;
                            player.setMediaItem(MediaItem.fromUri(Uri.parse(candidates.get(candIdx))));
                            player.prepare();
                            player.setPlayWhenReady(true);
                        } else {
                            // Stored as the Media3 error code name, e.g.
                            // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED". It stays until the next
                            // open.
                            error = e.getErrorCodeName();
                        }
                    }
                    @Override public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_ENDED) {
                            // Never cleared by seeking back; only the next open resets it.
                            ended = true;
                        }
                    }
                });
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
                player.prepare();
                player.setPlayWhenReady(true);
                // Resolves as soon as preparation starts. Load failures arrive later, through
                // getState's error.
                call.resolve();
            } catch (Exception e) { call.reject(String.valueOf(e)); }
        });
    }

    // Placement en pixels réels : les coordonnées JS sont en px CSS d'un viewport
    // de largeur vw => échelle = largeur de la WebView / vw.
    @PluginMethod
    public void setRect(PluginCall call) {
        // Example: vw 1920 on a 1280 px wide WebView gives a scale of 0.667, so w=960 becomes 640
        // px. Width and height are at least 1 px; margins are not clamped.
        double x = call.getDouble("x", 0d), y = call.getDouble("y", 0d),
               w = call.getDouble("w", 0d), h = call.getDouble("h", 0d);
        double vw = call.getDouble("vw", 1920d);
        ui(() -> {
            try {
                // Calls made before open or after close resolve without doing anything.
                if (view == null) { call.resolve(); return; }
                float scale = (float) (webView().getWidth() / vw);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // With non-margin params nothing moves, but the call still resolves.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.width = Math.max(1, Math.round((float) w * scale));
                    mlp.height = Math.max(1, Math.round((float) h * scale));
                    mlp.leftMargin = Math.round((float) x * scale);
                    mlp.topMargin = Math.round((float) y * scale);
                    view.setLayoutParams(mlp);
                }
                call.resolve();
            } catch (Exception e) { call.reject(String.valueOf(e)); }
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        ui(() -> {
            JSObject o = new JSObject();
            // When no player is open, "closed" is the only key returned.
            if (player == null) { o.put("closed", true); call.resolve(o); return; }
            // Duration is negative while unknown (C.TIME_UNSET, e.g. live streams) and is reported
            // as 0. Times are in seconds.
            long dur = player.getDuration();
            o.put("position", Math.max(0L, player.getCurrentPosition()) / (double) C.MILLIS_PER_SECOND);
            o.put("duration", dur > 0 ? (dur / (double) C.MILLIS_PER_SECOND) : 0.0);
            // This is play-when-ready, so it stays true while buffering; "buffering" tells the two
            // apart.
            o.put("playing", player.getPlayWhenReady());
            o.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
            o.put("ended", ended);
            o.put("error", error);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        ui(() -> { if (player != null) player.play(); call.resolve(); });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        ui(() -> { if (player != null) player.pause(); call.resolve(); });
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        // position en secondes.
        double sec = call.getDouble("position", 0d);
        ui(() -> {
            // Seconds to milliseconds, truncated: 12.3456 s becomes 12345 ms.
            if (player != null) player.seekTo((long) (sec * C.MILLIS_PER_SECOND));
            call.resolve();
        });
    }

    // setVolume : volume logiciel du lecteur, borné à 0..1.
    @PluginMethod
    public void setVolume(PluginCall call) {
        double v = call.getDouble("volume", 1d);
        ui(() -> {
            if (player != null) {
                // Example: 1.5 becomes 1, -0.2 becomes 0.
                player.setVolume((float) Math.max(0d, Math.min(1d, v)));
            }
            call.resolve();
        });
    }

    // Vitesse de lecture, appliquée via ExoPlayer.setPlaybackSpeed.
    @PluginMethod
    public void setSpeed(PluginCall call) {
        double sp = call.getDouble("speed", 1d);
        ui(() -> {
            // Not bounded here; the value is passed to the player unchanged.
            if (player != null) player.setPlaybackSpeed((float) sp);
            call.resolve();
        });
    }

    // ── Pistes audio / sous-titres ────────────────────────────────────────────
    // Libellé lisible d'une piste : titre, sinon langue, sinon « Piste n » ; pour
    // l'audio on ajoute le codec + le nb de canaux ("Français - E-AC3 5.1").
    private String label(Format f, int n) {
        String lang = null;
        // "und" (undetermined) is handled as no language.
        if (f.language != null && !"und".equals(f.language)) {
            lang = new Locale(f.language).getDisplayLanguage(Locale.FRENCH);
        }
        StringBuilder sb = new StringBuilder();
        // n is 0-based and shown 1-based: n=0 gives "Piste 1".
        if (f.label != null && !f.label.isEmpty()) sb.append(f.label);
        else if (lang != null && !lang.isEmpty()) sb.append(Character.toUpperCase(lang.charAt(0))).append(lang.substring(1));
        else sb.append("Piste ").append(n + 1);
        if (f.sampleMimeType != null && f.sampleMimeType.startsWith("audio/")) {
            String mt = f.sampleMimeType, codec = "";
            // "eac3" must be tested before "ac3" because "audio/eac3" also contains "ac3".
            if      (mt.contains("eac3"))    codec = "E-AC3";
            else if (mt.contains("ac3"))     codec = "AC3";
            else if (mt.contains("dts"))     codec = "DTS";
            else if (mt.contains("true-hd")) codec = "TrueHD";
            else if (mt.contains("opus"))    codec = "Opus";
            else if (mt.contains("mp4a"))    codec = "AAC";
            if (!codec.isEmpty()) sb.append(" - ").append(codec);
            // Only more than two channels get a suffix: 6 gives "5.1", 8 gives "7.1", 3 gives
            // "3ch".
            if (f.channelCount > 2) sb.append(' ').append(
                f.channelCount == 6 ? "5.1" : f.channelCount == 8 ? "7.1" : f.channelCount + "ch");
        }
        return sb.toString();
    }

    // Liste les pistes AUDIO et TEXTE, indexées par type (indices repris par
    // selectAudio / selectText).
    @PluginMethod
    public void getTracks(PluginCall call) {
        ui(() -> {
            JSObject out = new JSObject();
            JSArray audios = new JSArray(), texts = new JSArray();
            // Indices count tracks of one type across all groups, in group order. select walks the
            // same order, so an index matches only while the track list is unchanged.
            if (player != null) for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                int type = g.getType();
                if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    JSObject t = new JSObject();
                    // The running count per type is passed, so unnamed tracks get consecutive
                    // numbers within their type.
                    t.put("label", label(f, type == C.TRACK_TYPE_AUDIO ? audios.length() : texts.length()));
                    t.put("lang", f.language);
                    t.put("selected", g.isTrackSelected(i));
                    // Unsupported tracks are still listed, so indices stay aligned with select.
                    t.put("supported", g.isTrackSupported(i));
                    if (type == C.TRACK_TYPE_AUDIO) audios.put(t); else texts.put(t);
                }
            }
            out.put("audio", audios);
            out.put("text", texts);
            call.resolve(out);
        });
    }

    // Sélectionne la piste à l'indice `index` DANS SON TYPE (voir getTracks).
    // index < 0 => désactive ce type (sous-titres off).
    private void select(int type, int index) {
        if (player == null) return;
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        // Disabling keeps any earlier override. The type is re-enabled only when a track is
        // picked.
        if (index < 0) {
            b.setTrackTypeDisabled(type, true);
            player.setTrackSelectionParameters(b.build());
            return;
        }
        // An index past the last track changes nothing and raises no error.
        int seen = 0;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                if (seen++ == index) {
                    // Replaces any earlier override for this type.
                    b.setTrackTypeDisabled(type, false)
                     .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), i));
                    player.setTrackSelectionParameters(b.build());
                    return;
                }
            }
        }
    }

    @PluginMethod
    public void selectAudio(PluginCall call) {
        // Defaults to the first audio track. A negative index disables audio.
        final int index = call.getInt("index", 0);
        ui(() -> { select(C.TRACK_TYPE_AUDIO, index); call.resolve(); });
    }

    @PluginMethod
    public void selectText(PluginCall call) {
        // index absent / < 0 => sous-titres désactivés.
        final int index = call.getInt("index", -1);
        // The default of -1 turns subtitles off.
        ui(() -> { select(C.TRACK_TYPE_TEXT, index); call.resolve(); });
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. Fields are nulled either
     * way, so calling this again is a no-op. Orientation is restored only if a view existed.
     */
    private void releaseInternal() {
        // Orientation libérée et barres système réaffichées à la fermeture du lecteur.
        if (view != null) applyVideoOrientation(false);
        // Restitue l'écran à la mise en veille normale.
        try { getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        catch (Exception ignore) {}
        // The player is released before its view leaves the hierarchy.
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
        if (blackBg != null) {
            try { ((ViewGroup) blackBg.getParent()).removeView(blackBg); } catch (Exception ignore) {}
            blackBg = null;
        }
        if (view != null) {
            try { ((ViewGroup) view.getParent()).removeView(view); } catch (Exception ignore) {}
            view = null;
            // Restaure le fond opaque de la WebView pour les écrans suivants.
            try { webView().setBackgroundColor(Color.BLACK); } catch (Exception ignore) {}
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Safe to call with nothing open.
        ui(() -> { releaseInternal(); call.resolve(); });
    }

    /**
     * Runs directly, not through ui().
     */
    @Override
    protected void handleOnDestroy() { releaseInternal(); }
}
