/*
 * Starts MainActivity under Robolectric and runs it through a second pause-to-resume cycle, then
 * checks that it is still running, has its root view, loaded the bundled index.html into its
 * WebView and exposed both JavaScript bridges.
 */
package com.lanteno.shmp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithPageAndBridges() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().stop().restart().start().resume(); // UpdateCheck runs again, finds no store
        MainActivity a = c.get();
        // The check passes only if the second lifecycle pass leaves the activity open rather than
        // closing it.
        assertFalse(a.isFinishing());
        WebView web = a.findViewById(R.id.webview);
        assertNotNull(a.findViewById(R.id.root));
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // The shadow gives null for any name never passed to addJavascriptInterface, so each
        // bridge must be registered under exactly this name.
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidCutter"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidGuide"));
    }
}
