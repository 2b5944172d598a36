/*
 * Stand-in for the page's side of the WebView (start and tests only): Robolectric runs no
 * JavaScript, so this shadow keeps every script that the app sends to the page, in order.
 */
package com.lanteno.shmp3cutter;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** Every script evaluated by any WebView, oldest first. */
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }
}
