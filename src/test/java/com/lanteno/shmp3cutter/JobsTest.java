/*
 * Robolectric tests that drive MainActivity through the bridge object it registers on its WebView
 * as "AndroidCutter", making the same calls a page script would, and read the answers back from
 * the scripts the activity sends to the WebView. Each test builds a fresh activity in start().
 * sent() first lets pending work finish through Host.settle(), then scans RecordingWebView.SCRIPTS
 * from newest to oldest for a guarded window.fn(...) call and returns its argument. Audio files
 * are written to external storage and registered through Host.media before they are opened, cut,
 * played, shared or deleted. Results are checked both in the JSON sent to the page and in the
 * files on disk.
 */
package com.lanteno.shmp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** One short test per job, through MainActivity's own bridges on the start's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceMedia.DecodingExtractor.class,
        DeviceMedia.FileMetadataRetriever.class, DeviceMedia.FilePlayer.class, DeviceMedia.DeviceCodecs.class,
        FolderTreeStandIn.NewQueryForm.class})
public class JobsTest {
    // Kept so tests can drive lifecycle steps after setup, such as pause().resume() and the
    // night-mode switch.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    // The bridge object itself; each method called on it stands for the page calling
    // AndroidCutter.method(...).
    private MainActivity.Bridge app;

    @Before
    public void start() {
        // SCRIPTS is static and so shared by every test, so it is emptied first, under the same
        // lock sent() reads it with; otherwise a test could match a script left by an earlier one.
        synchronized (RecordingWebView.SCRIPTS) { RecordingWebView.SCRIPTS.clear(); }
        // Installed before the activity is built, because setup() runs the activity's creation and
        // start.
        Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf((WebView) activity.findViewById(R.id.webview));
        // The cast succeeds only if the object registered under "AndroidCutter" is a
        // MainActivity.Bridge.
        app = (MainActivity.Bridge) web.getJavascriptInterface("AndroidCutter");
    }

    /** The argument of the latest window.fn(...) script the app sent, after its work is done. */
    private static String sent(String fn) {
        Host.settle();
        // The argument is everything between "(" and the last character. For fn "__setDark",
        // "window.__setDark&&window.__setDark(true)" gives "true", and a call with no argument
        // gives "".
        String head = "window." + fn + "&&window." + fn + "(";
        synchronized (RecordingWebView.SCRIPTS) {
            // Walking backwards returns the latest call when a callback fires more than once. Null
            // means it was never sent, which sentObject turns into a failed assertion.
            for (int i = RecordingWebView.SCRIPTS.size() - 1; i >= 0; i--) {
                String s = RecordingWebView.SCRIPTS.get(i);
                if (s.startsWith(head)) return s.substring(head.length(), s.length() - 1);
            }
        }
        return null;
    }

    private static JSONObject sentObject(String fn) throws Exception {
        String arg = sent(fn);
        assertNotNull(fn + " not sent", arg);
        return new JSONObject(arg);
    }

    /**
     * The test's MP3 (half a second loud, then half a second silent), or for a .m4a name its 2 s
     * AAC tone titled "Tone", as a user's file.
     */
    static Uri song(String folder, String name) throws Exception {
        // Parent folders are created, and an existing file of the same name is overwritten.
        File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        f.getParentFile().mkdirs();
        // Only the ".m4a" suffix selects the AAC resource; every other name gets the MP3.
        try (InputStream in = JobsTest.class.getResourceAsStream(name.endsWith(".m4a") ? "/tone.m4a" : "/loud_quiet.mp3")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The returned Uri is what the tests pass to openAudio and compare against.
        return Host.media.add(f);
    }

    private void opened() throws Exception {
        // Opens Music/song.mp3 and waits, so later cuts and previews find a file already open.
        app.openAudio(song("Music", "song.mp3").toString());
        Host.settle();
    }

    private JSONObject cut(String name, String folderJson) throws Exception {
        // The range 0.1 to 0.6 is read as seconds. The saved-cut test expects a 500 ± 60 ms
        // result, which is 0.6 − 0.1 = 0.5 s.
        app.cut(name, 0.1, 0.6, folderJson);
        return sentObject("__onCutDone");
    }

    private ShadowActivity.IntentForResult asked() {
        Host.settle();
        // Returns and consumes the next activity started for a result, or null if none was
        // started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult asked, Uri uri) {
        Host.answer(activity, asked.intent, uri);
        Host.settle();
    }

    /** The intent inside the chooser that the app started last. */
    private Intent chosen() {
        Host.settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The real intent travels inside the chooser as EXTRA_INTENT. The typed getParcelableExtra
        // overload needs API 33 or later.
        return started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void settingsAreSavedAndLoaded() {
        // The saved string comes back verbatim, and saving null leaves an empty string.
        app.saveSettings("{\"dark\":true,\"rec\":false}");
        assertEquals("{\"dark\":true,\"rec\":false}", app.loadSettings());
        app.saveSettings(null);
        assertEquals("", app.loadSettings());
    }

    @Test
    public void applyThemeColoursTheBars() {
        // "#202030" becomes the navigation bar colour with full alpha added. With the unparseable
        // third argument, the status bar ends up 0xFF5B49E6.
        app.applyTheme(true, "#202030", "not a colour");
        Host.settle();
        assertEquals(0xFF202030, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF5B49E6, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void appInfoGivesTheVersion() throws Exception {
        // Fails as soon as the reported version is anything but "1.4".
        assertEquals("1.4", new JSONObject(app.appInfo()).getString("version"));
    }

    @Test
    public void loadedPageGetsInsetsAndThemeAndFollowsTheNightSwitch() {
        // After the page load, insets and dark=false are sent. Switching night mode on sends
        // dark=true and an argument-less __syncNative() call, hence the "".
        Host.pageLoaded(activity.findViewById(R.id.webview));
        assertNotNull(sent("__setInsets"));
        assertEquals("false", sent("__setDark"));
        Host.night(controller, true);
        assertEquals("true", sent("__setDark"));
        assertEquals("", sent("__syncNative"));
    }

    @Test
    public void permissionIsAskedAndReported() throws Exception {
        assertFalse(app.hasAudioPermission());
        // The first request is denied and reported as "false". The second is checked to be the
        // platform's permission request before it is granted.
        app.requestAudioPermission();
        Host.answerPermissions(activity, asked(), false);
        assertEquals("false", sent("__onPermission"));
        app.requestAudioPermission();
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        Host.answerPermissions(activity, asked, true);
        assertEquals("true", sent("__onPermission"));
        assertTrue(app.hasAudioPermission());
    }

    @Test
    public void listAudioHidesRecordingsUnlessIncluded() throws Exception {
        song("Music", "song.mp3");
        song("Recordings", "voice_001.mp3");
        app.listAudio();
        // Without READ_MEDIA_AUDIO, the list is sent with permission=false instead of items.
        assertFalse(sentObject("__onAudioList").getBoolean("permission"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        app.listAudio();
        JSONObject list = sentObject("__onAudioList");
        // The file under Recordings is counted in hiddenRec and left out of items until
        // setIncludeRec(true) makes both shown.
        assertEquals(1, list.getInt("shown"));
        assertEquals(1, list.getInt("hiddenRec"));
        JSONObject item = list.getJSONArray("items").getJSONObject(0);
        assertEquals("song.mp3", item.getString("name"));
        assertEquals("Music", item.getString("folder"));

        app.setIncludeRec(true);
        app.listAudio();
        assertEquals(2, sentObject("__onAudioList").getInt("shown"));
    }

    @Test
    public void pickedFileOpensWithItsMetaAndWaveform() throws Exception {
        Uri uri = song("Download", "picked.mp3");
        app.pickFile();
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // The file is returned as the result of the ACTION_OPEN_DOCUMENT request, just as a
        // document picker would return it.
        answer(asked, uri);

        JSONObject meta = sentObject("__onAudioMeta");
        assertEquals("picked.mp3", meta.getString("name"));
        assertTrue(meta.getBoolean("isMp3"));
        // The MP3 is about 1071 ms long at 22050 Hz, and the duration may vary by 30 ms.
        assertEquals(1071, meta.getLong("dur"), 30);
        assertEquals(22050, meta.getInt("sampleRate"));

        JSONArray peaks = new JSONArray(sent("__onWaveform"));
        assertEquals(Waveform.BUCKETS, peaks.length());
        int n = peaks.length();
        // With 800 buckets over 1071 ms, bucket 200 sits near 0.27 s in the loud half and bucket
        // 600 near 0.80 s in the silent half.
        assertTrue("loud half", peaks.getDouble(n / 4) > 0.3);
        assertTrue("quiet half", peaks.getDouble(n * 3 / 4) < 0.01);
        // "1.0" is the final progress call that Waveform.peaks makes after a successful decode.
        assertEquals("1.0", sent("__onWaveProgress"));
    }

    @Test
    public void fileWithoutAudioGivesWaveError() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "not audio".getBytes());
        // The expected message is the no-audio-track one, so opening the text file must succeed
        // and only the track search must fail.
        app.openAudio(Host.media.add(f).toString());
        assertEquals("\"오디오 트랙이 없습니다.\"", sent("__onWaveError"));
    }

    @Test
    public void previewPlaysPausesAndStops() throws Exception {
        opened();
        app.preparePreview(0.2, 0.8, false);
        Host.settle();
        // The first preview report is exact: state play at the 0.2 s start.
        assertTrue(RecordingWebView.SCRIPTS.contains("window.__onPreview&&window.__onPreview({\"state\":\"play\",\"pos\":0.2})"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of playback, the position should be near 0.2 + 0.3 = 0.5 s, within 0.11.
        assertEquals(0.5, sentObject("__onPreview").getDouble("pos"), 0.11);
        app.previewPause();
        assertEquals("pause", sentObject("__onPreview").getString("state"));
        app.previewStop();
        assertEquals("stop", sentObject("__onPreview").getString("state"));
    }

    @Test
    public void previewHeedsAPauseWhilePreparingTheFilesEndAndAnError() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener captures the player's shadow so the test can raise an error on it later.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        opened();
        app.preparePreview(0.2, 0.8, false);
        // A pause sent while the player is still preparing must win: the reported state is pause,
        // not play.
        app.previewPause();
        assertEquals("pause", sentObject("__onPreview").getString("state"));
        // The 5 s end lies past the roughly 1 s file, so within 2 s the preview reports the file's
        // end.
        app.preparePreview(0.5, 5, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("end", sentObject("__onPreview").getString("state"));
        player[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // EMULATE lets the injected error go through as on a device, and the page is told "error".
        // A fresh preview afterwards is expected to report "pos".
        player[0].invokeErrorListener(1, 0);
        assertEquals("error", sentObject("__onPreview").getString("state"));
        app.preparePreview(0.2, 0.8, false);
        assertEquals("pos", sentObject("__onPreview").getString("state"));
    }

    @Test
    public void cutBeforeOpeningTellsTheUser() {
        // No file has been opened, so the cut is refused with an error message.
        app.cut("x", 0, 1, null);
        assertEquals("\"먼저 파일을 골라 주세요.\"", sent("__onCutError"));
    }

    @Test
    public void cutIsSavedToTheMusicFolder() throws Exception {
        opened();
        JSONObject done = cut("a/b.MP3", null);
        // The slash becomes "_" and ".MP3" is lowercased. With no folder given, FolderSpec's
        // default Music/SH_Cutter is used.
        assertEquals("a_b.mp3", done.getString("name"));
        assertEquals("Music/SH_Cutter", done.getString("where"));
        assertTrue(done.getBoolean("lossless"));
        File out = new File(Environment.getExternalStorageDirectory(), "Music/SH_Cutter/a_b.mp3");
        // The reported size and frame count must match the file actually written, checked by
        // rescanning it.
        assertEquals(done.getLong("size"), out.length());
        Mp3Slicer.Info info = Mp3Slicer.scan(out);
        assertEquals(done.getInt("frames"), info.frameCount);
        assertEquals(500, info.durationMs, 60);
    }

    @Test
    public void cutIsSavedToThePickedFolderAndRemembered() throws Exception {
        opened();
        File dir = Files.createTempDirectory("picked").toFile();
        app.pickSaveFolder();
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        // The temporary folder is handed back as a document tree, as if the user had picked it.
        Uri tree = Host.tree(dir);
        answer(asked, tree);
        JSONObject folder = sentObject("__onSaveFolder");
        assertEquals(dir.getName(), folder.getString("treeName"));
        assertTrue(folder.getBoolean("usable"));

        JSONObject done = cut("clip", "{\"mode\":\"saf\",\"tree\":\"" + tree + "\",\"treeName\":\"" + dir.getName() + "\",\"sub\":\"cuts\"}");
        // The "where" label is the tree name plus the sub folder.
        assertEquals(dir.getName() + "/cuts", done.getString("where"));
        assertTrue(new File(dir, "cuts/clip.mp3").length() > 0);
        // The second cut reuses the name "clip", so uniqueName gives "clip (1).mp3". This spec
        // omits treeName, and saving still works.
        cut("clip", "{\"mode\":\"saf\",\"tree\":\"" + tree + "\",\"sub\":\"cuts\"}");
        assertTrue(new File(dir, "cuts/clip (1).mp3").exists());

        // The folder of the last cut is remembered and returned by saveFolder().
        JSONObject saved = new JSONObject(app.saveFolder());
        assertEquals("saf", saved.getString("mode"));
        assertEquals("cuts", saved.getString("sub"));
    }

    @Test
    public void savedCutPlaysAndStops() throws Exception {
        opened();
        // The "uri" field of the cut result is what the saved-file calls take.
        String uri = cut("clip", null).getString("uri");
        app.playSaved(uri);
        assertEquals("play", sentObject("__onSavedPlay").getString("state"));
        app.stopSaved();
        assertEquals("stop", sentObject("__onSavedPlay").getString("state"));
    }

    @Test
    public void savedCutIsSharedAndRevealed() throws Exception {
        opened();
        JSONObject done = cut("clip", null);
        // Sharing and revealing both go through a chooser: ACTION_SEND with the Uri as
        // EXTRA_STREAM, then ACTION_VIEW with it as data.
        app.shareSaved(done.getString("uri"), "audio/mpeg", "clip.mp3");
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(done.getString("uri"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        app.revealSaved(done.getString("uri"));
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(done.getString("uri"), view.getDataString());
    }

    @Test
    public void savedCutIsDeleted() throws Exception {
        opened();
        cut("gone", null);
        File out = new File(Environment.getExternalStorageDirectory(), "Music/SH_Cutter/gone.mp3");
        assertTrue(out.exists());
        // Rereading __onCutDone still returns this cut, because it is the latest such call.
        app.deleteSaved(sentObject("__onCutDone").getString("uri"));
        assertTrue(sentObject("__onDeleted").getBoolean("ok"));
        assertFalse(out.exists());
    }

    @Test
    public void m4aOpensWithItsMetaAndCutsThroughTheMuxer() throws Exception {
        Uri uri = song("Music", "tone.m4a");
        app.openAudio(uri.toString());
        JSONObject meta = sentObject("__onAudioMeta");
        // The m4a is recognised as not MP3, and its title, 2 s length and 16 kHz rate come from
        // the file.
        assertFalse(meta.getBoolean("isMp3"));
        assertEquals("Tone", meta.getString("title"));
        assertEquals(2000, meta.getLong("dur"), 100);
        assertEquals(16000, meta.getInt("sampleRate"));
        // The waveform fails with the decoder message, yet the cut below still succeeds, so
        // cutting does not depend on the waveform.
        assertEquals("\"이 형식은 해독할 수 없어 파형을 그릴 수 없습니다.\"", sent("__onWaveError"));

        // "app" is not "saf", so the cut is saved through MediaStore in the default folder.
        app.cut("tone part", 0.5, 1.5, "{\"mode\":\"app\"}");
        JSONObject done = sentObject("__onCutDone");
        assertEquals("audio/mp4", done.getString("mime"));
        long whole = 0;
        for (byte[] sample : DeviceMedia.Mp4Audio.read(activity, uri).samples) whole += sample.length;
        // The sum of sample bytes in the whole file sets the bound. The 0.5–1.5 s cut is half of 2
        // s, so its size must fall between a third and two thirds of that sum.
        assertTrue(done.getLong("size") > whole / 3 && done.getLong("size") < whole * 2 / 3);
    }

    @Test
    public void ringtoneWaitsForSettingsAccessThenIsSet() throws Exception {
        opened();
        String uri = cut("ring", "{\"mode\":\"ms\",\"rel\":\"Ringtones\"}").getString("uri");
        // Write-settings access is refused first, so the ringtone request reports needPermission
        // and opens the system settings screen.
        Host.allowSettings(activity, false);
        assertFalse(app.canSetRingtone());
        app.setAsRingtone(uri);
        assertEquals("needPermission", sentObject("__onRingtone").getString("state"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Host.allowSettings(activity, true);
        // Granting access and then pausing and resuming is enough for the pending ringtone to be
        // set and reported ok.
        controller.pause().resume();
        assertTrue(sentObject("__onRingtone").getBoolean("ok"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void ringtoneFromPickedFolderIsCopiedToRingtones() throws Exception {
        opened();
        File dir = Files.createTempDirectory("picked").toFile();
        Uri tree = Host.tree(dir);
        // A cut in a picked tree is not under Ringtones, so setting it as the ringtone first
        // copies it and reports the copy.
        String doc = cut("tone", "{\"mode\":\"saf\",\"tree\":\"" + tree + "\"}").getString("uri");
        Host.allowSettings(activity, true);
        app.setAsRingtone(doc);
        String copy = sentObject("__onRingtoneCopied").getString("uri");
        assertTrue(sentObject("__onRingtone").getBoolean("ok"));
        // The default ringtone must be the copy's Uri, not the tree document's.
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Ringtones/tone.mp3").length() > 0);
    }

    @Test
    public void backKeyGoesToThePageWhichMayFinish() {
        // Back is handed to the page as __onBackKey(), and the activity keeps running until the
        // page calls finishApp().
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.__onBackKey&&window.__onBackKey()",
                RecordingWebView.SCRIPTS.get(RecordingWebView.SCRIPTS.size() - 1));
        assertFalse(activity.isFinishing());
        app.finishApp();
        Host.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMessageIsToasted() {
        // The page's text is shown unchanged as a toast.
        app.toastMessage("안녕");
        Host.settle();
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideOpensInTheBrowser() throws Exception {
        Object guide = web.getJavascriptInterface("AndroidGuide");
        // The guide object's class is not known to the test, so openGuide is found by name and
        // made accessible before being called.
        java.lang.reflect.Method open = guide.getClass().getDeclaredMethod("openGuide");
        open.setAccessible(true);
        open.invoke(guide);
        Host.settle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the https scheme is checked; the guide address itself is not.
        assertTrue(view.getDataString().startsWith("https://"));
    }
}
