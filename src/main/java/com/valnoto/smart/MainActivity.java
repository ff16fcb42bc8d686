/*
 * Starts the app: a WebView made in code shows assets/index.html with SpeechBridge registered as
 * window.UfukTTS. Back steps back through the page's history; where there is none, a second press
 * within two seconds closes the activity. onDestroy releases the TTS engine.
 */
package com.valnoto.smart;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

public final class MainActivity extends Activity {

    private WebView web;
    private SpeechBridge bridge;
    /** Uptime of the last back press that showed press_again; 0 until one did. */
    private long lastBack = 0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new SpeechBridge(this, web);
        web.addJavascriptInterface(bridge, "UfukTTS");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) { web.goBack(); return; }
        long now = SystemClock.uptimeMillis();
        if (lastBack > 0 && now - lastBack < 2000) { finish(); return; }
        lastBack = now;
        Toast.makeText(this, R.string.press_again, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }
}
