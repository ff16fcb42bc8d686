/*
 * Drives MainActivity under Robolectric and checks the page load, the bridge's speech queue and
 * completion callback, the missing-voice path, back handling and engine shutdown. The field
 * initializers run again for each test, so every test starts from a newly set-up activity. Tests
 * reach the WebView and its UfukTTS object through shadows and fire the engine's listeners by
 * hand. Each test decides which languages count as installed before the engine has to pick a
 * voice.
 */
package com.valnoto.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Each job runs from MainActivity; the tests play the TTS engine through ShadowTextToSpeech. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already built
     * the WebView and bridge.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * setContentView(web) makes the WebView the only child of the content frame, which is why
     * index 0 finds it.
     */
    private final WebView web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    /**
     * This is the object onCreate passed to addJavascriptInterface under the name the page calls.
     */
    private final SpeechBridge bridge = (SpeechBridge) shadowOf(web).getJavascriptInterface("UfukTTS");
    /**
     * Relies on the bridge having created its TextToSpeech during onCreate, making it the latest
     * instance.
     */
    private final ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());

    /**
     * Stays null until the bridge evaluates some script, which lets tests check that no callback
     * ran early.
     */
    private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test
    public void startLoadsPageWithBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        try (InputStream in = app.get().getAssets().open("index.html")) {
            // Confirms the bundled page actually calls the bridge, not just that it loads.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("UfukTTS.speak("));
        }
    }

    @Test
    public void speakQueuesTextAndReportsItsEnd() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The id contains a double quote so the expected callback shows it escaped inside a
        // JavaScript string literal.
        bridge.speak("Hello there", "en-GB", 0, "a\"1");
        assertEquals("Hello there", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertNull(lastJs());
        engine.getUtteranceProgressListener().onDone("a\"1");
        assertEquals("window.__ufukTTSDone&&window.__ufukTTSDone(\"a\\\"1\")", lastJs());
    }

    @Test
    public void speakBeforeInitWaitsForTheEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        // Spoken before onInit, the text must be held and only reach the engine once init reports
        // SUCCESS.
        bridge.speak("Early", "en-GB", 1);
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Early", engine.getLastSpokenText());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void voiceIsBoundLaterWithTheCallersLang() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        bridge.speak("Hi", "en-US", 1);
        assertEquals(Locale.US, engine.getCurrentLanguage());
        assertEquals("Hi", engine.getLastSpokenText());
        // The voice stays on Locale.US after a second call asks for en-GB, so the language is
        // bound by the first speak only.
        bridge.speak("Hi again", "en-GB", 1);
        assertEquals(Locale.US, engine.getCurrentLanguage());
    }

    @Test
    public void noVoiceWarnsOnceAndStillEndsTheUtterance() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // No language availability is registered here, so neither call can find an English voice.
        bridge.speak("One", "en-GB", 1, "x");
        bridge.speak("Two", "en-GB", 1, "y");
        assertEquals("No English voice is installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(app.get()).getNextStartedActivity().getAction());
        // A second started activity would mean the install prompt fired twice.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertNull(engine.getLastSpokenText());
        // Even though nothing is spoken, the page is still told the last utterance, y, ended.
        assertEquals("window.__ufukTTSDone&&window.__ufukTTSDone(\"y\")", lastJs());
    }

    @Test
    public void stopStopsTheStartedEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge.speak("Long text", "en-GB", 1);
        assertFalse(engine.isStopped());
        bridge.stop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        app.get().onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        // Three seconds passes the 2000 ms window, so the next press shows the toast again and
        // restarts the window instead of closing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        app.get().onBackPressed();
        assertFalse(app.get().isFinishing());
        // This press comes 0 ms after the previous one, under 2000, so the activity finishes.
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void destroyShutsTheEngineDown() {
        // destroy() runs onDestroy, which calls the bridge's shutdown before the superclass.
        app.destroy();
        assertTrue(engine.isShutdown());
    }
}
