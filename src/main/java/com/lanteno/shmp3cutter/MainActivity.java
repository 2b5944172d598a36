/*
 * Hosts a screen drawn entirely by a bundled WebView page and lends it native audio features
 * through two JavaScript interfaces. Page calls arrive on a WebView thread. Window and UI work is
 * posted to the main-thread handler `ui`. Metadata, waveform, listing and ringtone copies run on
 * the two-thread `ioPool`, and cuts run on the single-thread `worker`. Every answer goes back
 * through `call`, which evaluates `window.fn(json)` only if the page defines `fn`.
 * `openAudioInternal` writes the current-source fields, and `cut` and `preparePreview` read them.
 * `pageReady` holds inset and theme pushes back until the page has loaded.
 */
package com.lanteno.shmp3cutter;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 화면은 WebView(assets/index.html)가 그리고, 이 액티비티는 JS 브릿지로 네이티브 기능
 * (파일 열기, 메타/파형 분석, 잘라내기, 저장 폴더, 저장 파일 재생/공유/삭제/벨소리, 시스템 바 색)을 제공한다.
 */
public class MainActivity extends ComponentActivity {

    // ── 시스템 바 색과 설정 저장 키 ──
    private static final String HEADER_COLOR = "#5B49E6";   // 헤더/상태 바 색
    /**
     * Address that `openGuideInternal` opens in an external browser as a browsable ACTION_VIEW
     * intent; the WebView itself never loads it.
     */
    private static final String GUIDE_URL = "https://blog.example/guide";
    /**
     * One SharedPreferences file holds two values: the page's settings string under SETTINGS_KEY
     * and the chosen save-folder JSON under FOLDER_KEY.
     */
    private static final String PREFS = "shmp3cutter_settings";
    /**
     * The settings value is an opaque string that only the page reads and writes; `loadSettings`
     * returns an empty string when nothing has been saved.
     */
    private static final String SETTINGS_KEY = "settings_v1";

    private WebView webView;
    /**
     * Stays false until onPageFinished. Until then `pushInsets` and `pushTheme` do nothing, and
     * onPageFinished pushes the latest values, so insets that arrive before the page loads are not
     * lost.
     */
    private boolean pageReady = false;
    /**
     * System-bar and cutout insets in dp, rounded. For example, a 72 px top inset at density 2.75
     * gives 26.18, which is sent as 26.
     */
    private int mTop, mBottom;
    /**
     * Current night-mode flag. onConfigurationChanged compares against it so it reacts only to
     * real light/dark switches.
     */
    private boolean mDark;

    /**
     * A single thread, so cuts run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Two threads, so two of its tasks (for example an open and a list query) can run at the same
     * time.
     */
    private final ExecutorService ioPool = Executors.newFixedThreadPool(2);
    /**
     * Every WebView call and every Toast or intent launch started from bridge threads goes through
     * this main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ActivityResultLauncher<String[]> openLauncher;
    private ActivityResultLauncher<Intent> treeLauncher;
    private ActivityResultLauncher<String[]> permLauncher;

    // 현재 열린 원본
    private Preview preview;
    private Uri currentUri;          // 원본 URI
    private String currentName;      // 원본 파일명(없으면 URI에서)
    /**
     * Stays null from the start of an open until the background analysis publishes it, so a cut
     * started in between gets a null MIME.
     */
    private String currentMime;
    // 잘라내기의 소스로 쓰는 원본 파일
    private File currentFile;
    /**
     * At most one saved-file player exists; `playSavedInternal` releases the previous one before
     * it creates a new one.
     */
    private MediaPlayer savedPlayer;   // 저장 파일 재생

    // 권한 허용 후 진행할 벨소리 설정
    private String pendingRingtoneUri = null;

    // 녹음 목록 포함 여부
    private boolean includeRecordings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 엣지투엣지 + 시스템 인셋 — 상태/내비 바 영역이 레이아웃을 가리지 않게.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        final View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);
        preview = new Preview();
        // Forwards each preview state change as {"state":…, "pos":…}, with the position rounded to
        // three decimals by `round`.
        preview.setListener((state, posSec) -> call("__onPreview",
                "{\"state\":" + Js.quote(state) + ",\"pos\":" + round(posSec) + "}"));

        permLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Reads the current grant again instead of the result map. The page therefore
                    // gets the real state, and the audio list is refreshed only when access was
                    // granted.
                    boolean audio = audioPermissionGranted();
                    call("__onPermission", audio ? "true" : "false");
                    if (audio) call("__onAudioListChanged", "{}");
                });

        openLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // A null URI means the picker was dismissed, and nothing changes.
                    if (uri == null) return; // 취소
                    try {
                        // Keeps read access across restarts. If the grant cannot be persisted, the
                        // exception is swallowed and the file is still opened with the temporary
                        // grant.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {}
                    openAudioInternal(uri, displayNameOf(uri));
                });

        treeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    // Only RESULT_OK with a data URI counts as a choice; anything else is reported
                    // to the page as canceled.
                    Uri uri = (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) ? data.getData() : null;
                    if (uri == null) {
                        call("__onSaveFolder", Js.obj("canceled", true));
                        return;
                    }
                    boolean ok = false;
                    try {
                        getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Usability is checked against the persisted-grant list, so it is false if
                        // the persist call threw.
                        ok = hasTreeWrite(uri);
                    } catch (Exception ignored) {}
                    String name = Saver.treeName(this, uri);
                    // 고른 폴더를 즉시 저장
                    rememberFolder(Js.obj("mode", "saf", "tree", uri.toString(), "treeName", name));
                    // The folder is remembered and reported even when it is not writable; the
                    // `usable` flag lets the page tell the user to pick again.
                    call("__onSaveFolder", Js.obj("mode", "saf", "tree", uri.toString(), "treeName", name, "name", name, "usable", ok));
                    if (!ok) toast("이 폴더에는 쓸 수 없습니다. 다른 폴더를 골라 주세요.");
                });

        // 뒤로가기: JS에 위임. WebView가 없으면 종료.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView == null) { finish(); return; }
                // Delegates back to the page. If the page has no __onBackKey, the expression does
                // nothing and the activity stays open; the page decides when to call finishApp.
                webView.evaluateJavascript("window.__onBackKey&&window.__onBackKey()", null);
            }
        });

        // ── 시스템 바 모양새 + 인셋 처리 ──
        mDark = isNightMode();
        // The status bar always takes the header colour at start. Bridge.applyTheme can later
        // replace it with a colour chosen by the page.
        getWindow().setStatusBarColor(Color.parseColor(HEADER_COLOR));
        applyBarIcons(mDark);
        root.setBackgroundColor(Color.parseColor(mDark ? "#101014" : "#FFFFFF"));
        // Painting the WebView in the header colour means the area shows that colour, not white,
        // before the page's first frame.
        webView.setBackgroundColor(Color.parseColor(HEADER_COLOR)); // 첫 페인트 전 흰 깜빡임 방지
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Cutouts are merged with the system bars so content in landscape or on notched
            // screens also clears the cutout.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float dp = getResources().getDisplayMetrics().density;
            // Divided by density because the page works in CSS pixels, which match dp.
            mTop = Math.round(bars.top / dp);        // px → dp
            mBottom = Math.round(bars.bottom / dp);
            pushInsets();
            // Consuming the insets stops child views from applying them again. The page pads
            // itself using the values sent by `pushInsets`.
            return WindowInsetsCompat.CONSUMED;
        });

        // ── WebView 설정 ──
        // 오버스크롤 효과 제거, 줌 비활성.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(true);
        // Returning true consumes every long press, which suppresses the WebView's own selection
        // and context menu.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(true);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Exposed to page script as window.AndroidCutter; only methods marked @JavascriptInterface
        // are visible.
        webView.addJavascriptInterface(new Bridge(), "AndroidCutter");
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // The flag must be set before the pushes, because both return early while it is
                // false.
                pageReady = true;
                pushInsets();   // 페이지 로드 전에 쌓인 최신 인셋 반영
                pushTheme();
            }
        });

        webView.loadUrl("file:///android_asset/index.html");
    }

    /** 시스템이 다크 모드인지. */
    private boolean isNightMode() {
        // Only the night bits of uiMode are compared. An undefined night mode counts as light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 시스템 바 아이콘 밝기와 내비게이션 바 색을 테마에 맞춘다. */
    private void applyBarIcons(boolean dark) {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The status bar shows the header colour, so its icons stay light in both themes. Only the
        // navigation bar follows the theme.
        c.setAppearanceLightStatusBars(false);       // 상태 바는 헤더 색이라 아이콘이 항상 흰색
        c.setAppearanceLightNavigationBars(!dark);   // 라이트 내비 영역엔 어두운 아이콘
        getWindow().setNavigationBarColor(Color.parseColor(dark ? "#101014" : "#FFFFFF"));
    }

    private void pushInsets() {
        if (pageReady && webView != null) {
            // Produces, for example, window.__setInsets&&window.__setInsets(26,16). The guard
            // makes it harmless when the page has not defined the function.
            webView.evaluateJavascript("window.__setInsets&&window.__setInsets(" + mTop + "," + mBottom + ")", null);
        }
    }

    private void pushTheme() {
        if (pageReady && webView != null) {
            webView.evaluateJavascript("window.__setDark&&window.__setDark(" + (mDark ? "true" : "false") + ")", null);
        }
    }

    /** 시스템 테마(라이트/다크) 전환. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean dark = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Configuration changes that leave night mode unchanged are ignored here apart from the
        // super call.
        if (dark != mDark) {
            mDark = dark;
            View root = findViewById(R.id.root);
            if (root != null) root.setBackgroundColor(Color.parseColor(mDark ? "#101014" : "#FFFFFF"));
            applyBarIcons(mDark);
            pushTheme();
            if (webView != null)
                webView.evaluateJavascript("window.__syncNative&&window.__syncNative()", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Players are released before the executors stop. shutdownNow interrupts running tasks,
        // and any later `call` from them finds `webView` null and returns.
        if (preview != null) preview.release();
        stopSavedInternal(false);
        worker.shutdownNow();
        ioPool.shutdownNow();
        if (webView != null) {
            // The interfaces are detached and the page is blanked before destroy, so no more
            // script reaches the bridge objects.
            webView.removeJavascriptInterface("AndroidCutter");
            webView.removeJavascriptInterface("AndroidGuide");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** 사용 안내 페이지를 기본 브라우저로 연다. */
    private void openGuideInternal() {
        // Posted to the main thread because GuideBridge calls arrive on a WebView thread. NEW_TASK
        // opens the browser in its own task.
        ui.post(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) { toast("브라우저를 열 수 없습니다."); }
        });
    }

    /** 고른 폴더 JSON을 설정에 저장한다. */
    private void rememberFolder(String json) {
        // Null is ignored. Storage errors are swallowed, so a failed write only loses the
        // remembered folder.
        if (json == null) return;
        try { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(FOLDER_KEY, json).apply(); }
        catch (Exception ignored) {}
    }

    /* ───────────────────────── 권한/URI 유틸 ───────────────────────── */

    private boolean hasTreeWrite(Uri tree) {
        if (tree == null) return false;
        try {
            // Matches only an exact tree URI with a write grant; a grant on a parent or child tree
            // does not count.
            for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
                if (p.isWritePermission() && p.getUri().equals(tree)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private String[] permissionNames() {
        // SDK 33 and above ask for audio-media read access. SDK 28 and below ask for read and
        // write external storage. SDK 29 to 32 ask for read only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{ android.Manifest.permission.READ_MEDIA_AUDIO };
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) return new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
        return new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    private boolean audioPermissionGranted() {
        // Checks only the read permission for the running SDK, matching the sets requested by
        // `permissionNames`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private String displayNameOf(Uri uri) {
        // Order of preference: the provider's display name, then the last path segment, then the
        // literal "audio".
        try (Cursor c = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last != null ? last : "audio";
    }

    /* ───────────────────────── 오디오 열기 + 파형 ───────────────────────── */

    private void openAudioInternal(final Uri uri, final String name) {
        // Set synchronously, before any background work, so preview and cut immediately target the
        // new URI. `currentFile` is cleared until the copy is ready.
        currentUri = uri;
        currentName = name;
        currentMime = null;
        currentFile = null;
        // 이전 원본의 미리듣기 재생기를 해제한다.
        ui.post(() -> preview.release());
        ioPool.execute(() -> {
            // `name` is null when the page opened a URI directly, and then the cursor supplies it.
            // Size stays 0 if the provider gives no row.
            String fileName = name, mime = null;
            long size = 0;
            long durMs = 0;
            String title = null, artist = null, album = null;
            int sampleRate = 0, channels = 0, bitrateKbps = 0, frameCount = 0;
            boolean vbr = false;
            try {
                ContentResolver r = getContentResolver();
                try (Cursor c = r.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        if (fileName == null) fileName = c.getString(0);
                        size = c.getLong(1);
                    }
                }
                mime = r.getType(uri);

                // 메타데이터: 재생 길이, 태그, 비트레이트
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(this, uri);
                String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Duration comes as milliseconds in a string. The MP3 frame scan below overrides
                // it when frames are found.
                if (d != null) durMs = Long.parseLong(d);
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String bps = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // Converts bits per second to kbps with rounding, for example 128500 → 128.5 →
                // 129.
                if (bps != null) bitrateKbps = Math.round(Integer.parseInt(bps) / 1000f);
                mmr.release();
            } catch (Exception ignored) {}
            if (fileName == null) fileName = "audio";
            boolean isMp3 = Cutter.isMp3(this, uri, mime, fileName);

            // 소스 실측: mp3면 프레임 스캔, 그래도 샘플레이트를 모르면 MediaExtractor로 폴백.
            try {
                File prev = currentFile;
                File f = Cutter.sourceFile(this, uri, fileName);
                // The file published here is the one later cuts use as their source, through the
                // snapshot taken in Bridge.cut.
                currentFile = f;
                // 앞서 쓰던 캐시 사본은 지운다.
                if (prev != null && prev != f && prev.getAbsolutePath().startsWith(getCacheDir().getAbsolutePath())) {
                    prev.delete();
                }
                if (isMp3) {
                    Mp3Slicer.Info scan = Mp3Slicer.scan(f);
                    // The scan's values win only when at least one frame was found. The bitrate is
                    // replaced only when the scan saw a non-zero maximum.
                    if (scan.frameCount > 0) {
                        durMs = scan.durationMs; sampleRate = scan.sampleRate; channels = scan.channels;
                        frameCount = scan.frameCount; vbr = scan.vbr;
                        if (scan.bitrateMax > 0) bitrateKbps = scan.bitrateAvg();
                    }
                }
                // Runs for non-MP3 input or a scan that found nothing, and takes rate and channels
                // from the first track whose MIME starts with "audio/".
                if (sampleRate == 0) {
                    MediaExtractor ex = new MediaExtractor();
                    ex.setDataSource(this, uri, null);
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        MediaFormat f2 = ex.getTrackFormat(i);
                        String mt = f2.getString(MediaFormat.KEY_MIME);
                        if (mt != null && mt.startsWith("audio/")) {
                            if (f2.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            if (f2.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            break;
                        }
                    }
                    ex.release();
                }
            } catch (Exception ignored) {}

            // Published only after analysis, so readers see either the old values or the complete
            // new ones for these two fields.
            currentMime = mime;
            currentName = fileName;
            String json = Js.obj(
                    "ok", true,
                    "uri", uri.toString(),
                    "name", fileName, "title", title, "artist", artist, "album", album,
                    "dur", durMs, "size", size, "mime", mime,
                    "isMp3", isMp3, "format", (isMp3 ? "MP3" : "M4A"),
                    "sampleRate", sampleRate, "channels", channels, "bitrate", bitrateKbps,
                    "frames", frameCount,
                    "vbr", vbr);
            call("__onAudioMeta", json);

            // 파형 피크: 진행률은 __onWaveProgress, 결과는 __onWaveform으로 보낸다.
            try {
                // Progress values are rounded to three decimals. The peaks are sent only after the
                // whole scan finishes.
                call("__onWaveform", Waveform.peaksJson(Waveform.peaks(this, uri,
                        progress -> call("__onWaveProgress", String.valueOf(round(progress))))));
            } catch (Exception e) {
                // If the exception has no message, String.valueOf turns null into the text "null"
                // before quoting.
                call("__onWaveError", Js.quote(String.valueOf(e.getMessage())));
            }
        });
    }

    /* ── 저장파일 재생/공유/삭제/벨소리 ── */

    private void playSavedInternal(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            // The previous player is reset and released first, so two saved files never play
            // together.
            if (savedPlayer != null) { try { savedPlayer.reset(); savedPlayer.release(); } catch (Exception ignored) {} savedPlayer = null; }
            savedPlayer = new MediaPlayer();
            savedPlayer.setDataSource(this, uri);
            // Starts only after asynchronous preparation completes.
            savedPlayer.setOnPreparedListener(mp -> mp.start());
            // On completion the page gets "end", then the player is released without a second
            // "stop" message.
            savedPlayer.setOnCompletionListener(mp -> { call("__onSavedPlay", "{\"state\":\"end\"}"); stopSavedInternal(false); });
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            savedPlayer.setOnErrorListener((mp, w, e) -> { call("__onSavedPlay", "{\"state\":\"error\"}"); return true; });
            savedPlayer.prepareAsync();
            // "play" is sent as soon as preparation is queued, before audio actually starts.
            call("__onSavedPlay", "{\"state\":\"play\",\"uri\":" + Js.quote(uriStr) + "}");
        } catch (Exception e) {
            call("__onSavedPlay", "{\"state\":\"error\",\"uri\":" + Js.quote(uriStr) + "}");
        }
    }
    private void stopSavedInternal(boolean notify) {
        if (savedPlayer != null) {
            try { savedPlayer.stop(); } catch (Exception ignored) {}
            try { savedPlayer.release(); } catch (Exception ignored) {}
            savedPlayer = null;
            // `notify` is false for onDestroy and for natural completion, which avoids extra
            // messages.
            if (notify) call("__onSavedPlay", "{\"state\":\"stop\"}");
        }
    }

    /** 시스템 공유 시트로 저장 파일 내보내기. */
    private void shareInternal(String uriStr, String mime, String name) {
        try {
            Uri uri = Uri.parse(uriStr);
            Intent send = new Intent(Intent.ACTION_SEND);
            // Falls back to a generic audio type when the page passes no MIME.
            send.setType(mime != null && !mime.isEmpty() ? mime : "audio/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (name != null) send.putExtra(Intent.EXTRA_SUBJECT, name);
            // ClipData에도 넣어 수신 측이 읽기 권한을 받게 한다.
            send.setClipData(ClipData.newRawUri(name != null ? name : "audio", uri));
            // The read grant applies to the stream URI only because it is also placed in the
            // ClipData.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "공유"));
        } catch (Exception e) {
            toast("공유할 수 없습니다.");
        }
    }

    private void deleteInternal(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            // The row count tells a real deletion from an already-missing file; 0 rows gives
            // ok:false with no exception.
            int n = getContentResolver().delete(uri, null, null);
            call("__onDeleted", "{\"ok\":" + (n > 0) + ",\"uri\":" + Js.quote(uriStr) + "}");
            if (n > 0) toast("삭제했습니다."); else toast("이미 없는 파일입니다.");
        } catch (Exception e) {
            call("__onDeleted", "{\"ok\":false,\"uri\":" + Js.quote(uriStr) + "}");
            toast("삭제하지 못했습니다.");
        }
    }

    /**
     * 기본 벨소리로 설정한다. WRITE_SETTINGS 권한이 없으면 설정 화면을 열고,
     * 돌아왔을 때(onResume) 이어서 처리한다.
     */
    private void setRingtoneInternal(String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) {
            call("__onRingtone", Js.obj("ok", false, "error", "파일을 찾을 수 없습니다."));
            return;
        }
        // Without write-settings access, the URI is parked in `pendingRingtoneUri`, the page gets
        // "needPermission", and onResume finishes the job.
        if (!Settings.System.canWrite(this)) {
            pendingRingtoneUri = uriStr;
            call("__onRingtone", Js.obj("state", "needPermission", "uri", uriStr));
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                toast("‘시스템 설정 변경’을 허용하면 바로 벨소리로 등록됩니다.");
            } catch (Exception e) {
                toast("설정 화면을 열 수 없습니다. 설정 → 앱 → 특별한 접근에서 허용해 주세요.");
            }
            return;
        }
        // Clears any earlier pending request so onResume does not apply it a second time.
        pendingRingtoneUri = null;
        applyRingtone(uriStr);
    }

    private void applyRingtone(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        // SAF 트리 문서는 벨소리 저장소로 복사한 뒤 그 URI로 설정한다.
        if (Saver.isTreeDocument(uri)) {
            final String name = displayNameOf(uri);
            ioPool.execute(() -> {
                try {
                    Uri copied = Saver.copyToRingtoneStore(this, uri, name);
                    // The page learns the new copy's URI before the ringtone result arrives.
                    call("__onRingtoneCopied", Js.obj("from", uriStr, "uri", copied.toString()));
                    ui.post(() -> applyRingtoneUri(copied.toString()));
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : "벨소리를 설정하지 못했습니다.";
                    ui.post(() -> {
                        call("__onRingtone", Js.obj("ok", false, "uri", uriStr, "error", msg));
                        toast("벨소리를 설정하지 못했습니다");
                    });
                }
            });
            return;
        }
        applyRingtoneUri(uriStr);
    }

    /** URI에 IS_RINGTONE을 붙이고 기본 벨소리로 설정한다. */
    private void applyRingtoneUri(String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            try {
                // Flagging the row as a ringtone is best effort; failures are ignored and the
                // default ringtone is still set.
                ContentValues cv = new ContentValues();
                cv.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, 1);
                getContentResolver().update(uri, cv, null, null);
            } catch (Exception ignored) {}

            // The system default changes only if this call does not throw; a throw is reported as
            // ok:false with the exception message when it has one.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
            call("__onRingtone", Js.obj("ok", true, "uri", uriStr));
            toast("기본 벨소리로 등록되었습니다");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "벨소리를 설정하지 못했습니다.";
            call("__onRingtone", Js.obj("ok", false, "uri", uriStr, "error", msg));
            toast("벨소리를 설정하지 못했습니다");
        }
    }

    /** WRITE_SETTINGS 허용 후 돌아오면 대기 중 벨소리 작업 마무리. */
    @Override
    protected void onResume() {
        super.onResume();
        // The pending URI is cleared whether or not access was granted, so each request gets one
        // try after the settings screen.
        if (pendingRingtoneUri != null) {
            String u = pendingRingtoneUri;
            if (Settings.System.canWrite(this)) {
                pendingRingtoneUri = null;
                applyRingtone(u);
            } else {
                pendingRingtoneUri = null;
                call("__onRingtone", Js.obj("state", "denied", "uri", u));
            }
        }
    }

    /* ───────────────────────── JS 브릿지 ───────────────────────── */

    private static final String FOLDER_KEY = "save_folder_v1";

    private class GuideBridge {
        @JavascriptInterface public void openGuide() { openGuideInternal(); }
    }

    /**
     * Its methods run on a WebView thread, which is why each window, picker or player action is
     * posted to `ui`.
     */
    class Bridge {
        private Bridge() {}

        /* ── 설정 저장/불러오기 ── */
        @JavascriptInterface public String loadSettings() {
            return getSharedPreferences(PREFS, MODE_PRIVATE).getString(SETTINGS_KEY, "");
        }
        @JavascriptInterface public void saveSettings(String json) {
            // A null string is stored as an empty string, so `loadSettings` never returns null for
            // saved data.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(SETTINGS_KEY, json == null ? "" : json).apply();
        }

        /* ── 시스템 바 테마: JS가 고른 색을 적용한다 ── */
        @JavascriptInterface public void applyTheme(boolean dark, String bottomNav, String headerBg) {
            // Unparseable page colours fall back to the theme background for the navigation bar
            // and to HEADER_COLOR for the status bar.
            int bot = parseColor(bottomNav, dark ? 0xFF101014 : 0xFFFFFFFF);
            int top = parseColor(headerBg, Color.parseColor(HEADER_COLOR));
            ui.post(() -> {
                try {
                    getWindow().setNavigationBarColor(bot);
                    getWindow().setStatusBarColor(top);
                } catch (Exception ignored) {}
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                // Bars brighter than 0.55 luminance get dark icons. For example, white (1.0) gets
                // dark icons and black (0.0) gets light ones.
                c.setAppearanceLightNavigationBars(luminance(bot) > 0.55);
                c.setAppearanceLightStatusBars(luminance(top) > 0.55);
                View root = findViewById(R.id.root);
                // The root background follows the navigation colour so the area behind the bottom
                // inset matches it.
                if (root != null) root.setBackgroundColor(bot);
            });
        }

        /* ── 앱 정보 ── */
        @JavascriptInterface public String appInfo() {
            String ver = "1.4";
            // Keeps the hard-coded version string if the package lookup fails or returns no
            // version name.
            try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
            return Js.obj("version", ver, "sdk", Build.VERSION.SDK_INT,
                    "offline", true, "maxSeconds", 21600);
        }

        /* ── 권한 ── */
        @JavascriptInterface public boolean hasAudioPermission() { return audioPermissionGranted(); }
        @JavascriptInterface public void requestAudioPermission() {
            ui.post(() -> permLauncher.launch(permissionNames()));
        }
        /**
         * Read by the next `listAudio` call only; it does not refresh the list by itself.
         */
        @JavascriptInterface public void setIncludeRec(boolean on) { includeRecordings = on; }

        /* ── 오디오 목록: 백그라운드에서 조회 ── */
        @JavascriptInterface public void listAudio() {
            // Permission and the recordings flag are captured before the background task, so the
            // query uses their values at call time.
            boolean granted = audioPermissionGranted();
            boolean recs = includeRecordings;
            ioPool.execute(() -> call("__onAudioList", AudioStore.listJson(MainActivity.this, granted, recs)));
        }

        /* ── 파일 열기(SAF) ── */
        @JavascriptInterface public void pickFile() {
            ui.post(() -> {
                // Limits the picker to audio MIME types. A failure to launch is reported through
                // __onError.
                try { openLauncher.launch(new String[]{ "audio/*" }); }
                catch (Exception e) { call("__onError", Js.quote("파일 선택기를 열 수 없습니다.")); }
            });
        }
        @JavascriptInterface public void openAudio(String uriStr) {
            // Passes a null name so the open step takes the display name from the provider.
            openAudioInternal(Uri.parse(uriStr), null);
        }

        /* ── 미리듣기(선택 구간) ── */
        @JavascriptInterface public void preparePreview(double fromSec, double toSec, boolean loop) {
            // Does nothing until a source is open. The posted task reads `currentUri` again when
            // it runs.
            if (currentUri == null) return;
            ui.post(() -> preview.play(MainActivity.this, currentUri, fromSec, toSec, loop));
        }
        @JavascriptInterface public void previewPause() { ui.post(() -> preview.pause()); }
        @JavascriptInterface public void previewStop() { ui.post(() -> preview.stop()); }

        /* ── 잘라내기: 현재 열린 원본을 작업 스레드에서 자른다 ── */
        @JavascriptInterface public void cut(String wantedName, double startSec, double endSec, String folderJson) {
            // The source fields are captured now, so opening another file during the cut does not
            // change what is cut.
            Uri src = currentUri;
            if (src == null) { call("__onCutError", Js.quote("먼저 파일을 골라 주세요.")); return; }
            File srcFile = currentFile; String mime = currentMime; String name = currentName;
            FolderSpec folder = FolderSpec.parse(folderJson);
            // The folder is remembered before cutting, so it persists even if the cut fails.
            rememberFolder(folderJson);
            // Pauses the preview so playback does not run during the cut.
            ui.post(() -> preview.pause());
            worker.execute(() -> {
                Cutter.Result r = Cutter.cut(MainActivity.this, src, srcFile, mime, name, wantedName,
                        startSec, endSec, folder,
                        (f, stage) -> call("__onCutProgress", "{\"f\":" + round(f) + ",\"stage\":" + Js.quote(stage) + "}"));
                if (r.error != null) {
                    call("__onCutError", Js.quote(r.error));
                } else {
                    call("__onCutDone", Js.obj("ok", true, "uri", r.uri, "name", r.name, "mime", r.mime,
                            "size", r.size, "where", r.where,
                            "startMs", r.startMs, "endMs", r.endMs, "frames", r.frames, "lossless", r.lossless,
                            "vbr", r.vbr, "tagged", r.tagged, "mimeOfOutput", r.mime));
                    // The list refresh is posted through `ioPool`, so the page is told of the new
                    // file after the cut result has been queued.
                    ioPool.execute(() -> call("__onAudioListChanged", "{}"));
                }
            });
        }

        /* ── 저장 폴더(SAF 트리) 선택/조회 ── */
        @JavascriptInterface public void pickSaveFolder() {
            ui.post(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Requests persistable, prefix-wide read and write access to the chosen tree.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    // 저장된 트리가 있으면 그 위치에서 시작한다.
                    String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString(FOLDER_KEY, "");
                    String tree = FolderSpec.getString(saved, "tree");
                    if (tree != null && !tree.isEmpty()) {
                        // Starts the picker at the remembered tree when one is stored. A bad URI
                        // is ignored and the picker opens at its default place.
                        try { i.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(tree)); } catch (Exception ignored) {}
                    }
                    treeLauncher.launch(i);
                }
                catch (Exception e) {
                    call("__onSaveFolder", Js.obj("canceled", true,
                            "error", "폴더 선택기를 열 수 없습니다."));
                }
            });
        }

        @JavascriptInterface public String saveFolder() {
            String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString(FOLDER_KEY, "");
            if (saved == null || saved.isEmpty()) return "";
            FolderSpec f = FolderSpec.parse(saved);
            boolean usable = true;
            // Only "saf" folders are checked against persisted grants; other modes are reported as
            // usable.
            if ("saf".equals(FolderSpec.getString(saved, "mode"))) usable = hasTreeWrite(Uri.parse(f.tree != null ? f.tree : ""));
            return Js.obj("mode", f.mode, "rel", f.rel, "sub", f.sub,
                    "tree", f.tree, "treeName", f.treeName, "usable", usable);
        }

        /* ── 재생/공유/삭제/벨소리 ── */
        @JavascriptInterface public void playSaved(String uriStr) { ui.post(() -> playSavedInternal(uriStr)); }
        @JavascriptInterface public void stopSaved() { ui.post(() -> stopSavedInternal(true)); }
        @JavascriptInterface public void shareSaved(String uriStr, String mime, String name) { ui.post(() -> shareInternal(uriStr, mime, name)); }
        @JavascriptInterface public void deleteSaved(String uriStr) { ui.post(() -> deleteInternal(uriStr)); }
        @JavascriptInterface public void setAsRingtone(String uriStr) { ui.post(() -> setRingtoneInternal(uriStr)); }
        @JavascriptInterface public boolean canSetRingtone() { return Settings.System.canWrite(MainActivity.this); }
        @JavascriptInterface public void revealSaved(String uriStr) {
            ui.post(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(uriStr), "audio/*");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(i, "앱으로 열기"));
                } catch (Exception e) { toast("열 수 있는 앱이 없습니다."); }
            });
        }

        /**
         * Finishing is posted to the main thread because it runs the lifecycle callbacks there.
         */
        @JavascriptInterface public void finishApp() { ui.post(() -> finish()); }
        @JavascriptInterface public void toastMessage(String m) { ui.post(() -> toast(m)); }
        @JavascriptInterface public void openGuide() { openGuideInternal(); }
    }

    /* ───────────────────────── 네이티브→웹 콜 ───────────────────────── */

    private void call(String fn, String jsonArg) {
        if (webView == null) return;
        // `jsonArg` is inserted raw, so callers must pass a valid JS expression, which is why
        // strings go through Js.quote or Js.obj.
        String js = "window." + fn + "&&window." + fn + "(" + jsonArg + ")";
        // `webView` is checked again when the post runs, because onDestroy may have cleared it
        // after the post.
        ui.post(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
    /**
     * Rounds to three decimals, for example 1.23456 → 1234.56 → 1235 → 1.235.
     */
    private static String round(double v) { return String.valueOf(Math.round(v * 1000.0) / 1000.0); }

    /** 색 문자열을 파싱하고, 실패하면 fallback을 돌려준다. */
    private static int parseColor(String hex, int fallback) {
        // Any parse failure, including null input, returns the fallback.
        try { return Color.parseColor(hex); } catch (Exception e) { return fallback; }
    }

    /** sRGB 상대 휘도(0~1). */
    private static double luminance(int color) {
        double[] c = new double[3];
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < 3; i++) {
            double s = rgb[i] / 255.0;
            // Each channel is scaled to 0–1, and dark values use the linear branch. The weighted
            // sum gives 1.0 for white and 0.0 for black.
            c[i] = s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including each return from the background.
        UpdateCheck.check(this);
    }
}
