/*
 * Bridges a WebView page to Android's TextToSpeech so the page can speak English text and learn
 * when each utterance finishes. The constructor starts the engine asynchronously, and onInit
 * records whether it came up and binds a UK voice. The speak overloads, called from JavaScript,
 * retry voice binding with the caller's lang if that failed, then queue text with the given rate
 * and pitch. Every end event (done, error or stop) goes through done(), which calls
 * window.__ufukTTSDone with the utterance id on the UI thread.
 */
package com.valnoto.smart;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * İngilizce TTS köprüsü (Android TextToSpeech).
 *
 *  - İngilizce ses setLanguage ile locale denemeleriyle seçilir.
 *  - Rate / pitch JS tarafından gelir.
 *  - Her utterance id'si onDone/onError/onStop'ta JS'e geri bildirilir.
 *
 * JS köprüsü:
 *   speak(text, lang, rate [, id [, pitch]]) // id, window.__ufukTTSDone(id) geri bildirimi için
 *   stop()
 */
final class SpeechBridge implements TextToSpeech.OnInitListener {

    private final Activity activity;
    private final WebView web;
    private final TextToSpeech tts;
    /**
     * Both flags are volatile because onInit arrives on the engine callback while speak runs on
     * the WebView's JavaScript bridge thread; engineOk says the engine started and ready says a
     * voice is bound.
     */
    private volatile boolean engineOk = false;
    private volatile boolean ready = false;
    private boolean warned = false;
    /** speak calls made before onInit; onInit replays them once inited is set. */
    private final List<Runnable> early = new ArrayList<>();
    private boolean inited = false;

    SpeechBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.tts = new TextToSpeech(activity.getApplicationContext(), this);
        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { done(id); }
            @Override public void onError(String id) { done(id); }
            // Both onError overloads and onStop report completion too, so the page's callback
            // fires however the utterance ends.
            @Override public void onError(String id, int code) { done(id); }
            @Override public void onStop(String id, boolean interrupted) { done(id); }
        });
    }

    @Override
    public void onInit(int status) {
        engineOk = (status == TextToSpeech.SUCCESS);
        if (engineOk) ready = setEnglish("en-GB"); // varsayılan UK; hazır değilse speak() lang ile tekrar dener
        synchronized (early) { inited = true; for (Runnable r : early) r.run(); early.clear(); }
    }

    /** Yüklü bir İngilizce sesi bağlar. lang "us" içeriyorsa önce US, yoksa önce UK denenir;
     *  ardından genel İngilizce. */
    private boolean setEnglish(String lang) {
        // For example "en-US" gives US, UK, then generic English, while "en-GB" or null tries UK
        // first; the first locale the engine accepts wins.
        boolean us = lang != null && lang.toLowerCase(Locale.ROOT).contains("us");
        Locale[] tries = us
            ? new Locale[] { Locale.US, Locale.UK, Locale.ENGLISH }
            : new Locale[] { Locale.UK, Locale.US, Locale.ENGLISH };
        for (Locale locale : tries) {
            int r = tts.setLanguage(locale);
            if (r != TextToSpeech.ERROR && r != TextToSpeech.LANG_NOT_SUPPORTED) return true;
        }
        return false;
    }

    /** speak(text, lang, rate, id, pitch). id opsiyonel; verilirse utterance id'si olarak
     *  geçer ve onDone/onError/onStop'ta aynı id ile bildirilir (window.__ufukTTSDone(id)).
     *  rate/pitch 0 veya altındaysa varsayılan kullanılır. */
    @JavascriptInterface
    public void speak(String text, String lang, float rate, String id, float pitch) {
        synchronized (early) { if (!inited) { early.add(() -> speak(text, lang, rate, id, pitch)); return; } }
        if (!ready && engineOk) ready = setEnglish(lang);
        // done(id) is still called when no voice is available, so a page waiting on this id is not
        // left hanging.
        if (!ready) { warn(); done(id); return; }
        // A rate or pitch of 0 or below falls back to 0.68 or 1.0.
        tts.setSpeechRate(rate > 0 ? rate : 0.68f);
        tts.setPitch(pitch > 0 ? pitch : 1.0f);
        // QUEUE_ADD lets utterances play in order; calls without an id are still reported, under
        // the id "ufuk".
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, id == null ? "ufuk" : id);
    }

    /** 4 argümanlı çağrılar pitch=1.0 kullanır. */
    @JavascriptInterface
    public void speak(String text, String lang, float rate, String id) { speak(text, lang, rate, id, 1.0f); }

    @JavascriptInterface
    public void speak(String text, String lang, float rate) { speak(text, lang, rate, null, 1.0f); }

    @JavascriptInterface
    public void stop() { if (engineOk) tts.stop(); }

    /** Motoru serbest bırak. */
    void shutdown() {
        try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
    }

    private void done(String id) {
        if (id == null) return;
        // JSONObject.quote turns the id into an escaped string literal, and the && guard skips the
        // call when the page defines no callback.
        String js = "window.__ufukTTSDone&&window.__ufukTTSDone(" + JSONObject.quote(id) + ")";
        // WebView.evaluateJavascript must run on the UI thread.
        activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** Kullanıcı bir kez TTS veri kurulumuna, olmazsa TTS ayarlarına yönlendirilir. */
    private void warn() {
        if (warned) return;
        warned = true;
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, R.string.no_voice, Toast.LENGTH_LONG).show();
            try {
                Intent i = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Exception e) {
                // Opens TTS settings only if the data-install screen could not be started.
                try {
                    Intent i = new Intent("com.android.settings.TTS_SETTINGS");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                } catch (Exception ignored) {}
            }
        });
    }
}
