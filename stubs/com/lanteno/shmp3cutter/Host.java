/*
 * The device that hosts the app under Robolectric (start and tests only): registers the
 * MediaStore, folder-tree and media stand-ins, and waits until the app's main looper and its
 * background executors have nothing left to do.
 */
package com.lanteno.shmp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

public final class Host {
    /** The MediaStore stand-in that the app's resolver reaches under authority "media". */
    public static MediaStoreStandIn media;

    private Host() {}

    public static void install() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderTreeStandIn.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderTreeStandIn.class).create(info);
        DeviceMedia.install();
    }

    /** The tree URI that the system's folder picker hands back for a directory. */
    public static Uri tree(File dir) {
        FolderTreeStandIn.root = dir;
        return DocumentsContract.buildTreeDocumentUri(FolderTreeStandIn.AUTHORITY, "local:");
    }

    /** The system's answer to an activity started for a result: the picked URI, or null for cancel. */
    public static void answer(Activity activity, Intent asked, Uri uri) {
        shadowOf(activity).receiveResult(asked, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * The user's answer in the system's permission dialog, delivered as the system does: through
     * the activity's result dispatch for permission requests, which ends the request in progress.
     */
    public static void answerPermissions(Activity activity, ShadowActivity.IntentForResult asked, boolean grant) {
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The WebView's part once its page has loaded: the app's own client hears onPageFinished. */
    public static void pageLoaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** The system's dark-mode switch, delivered to the running activity, which handles uiMode itself. */
    public static void night(ActivityController<?> controller, boolean on) {
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        controller.configurationChange();
    }

    /** The user's choice for "modify system settings". */
    public static void allowSettings(Activity activity, boolean allow) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Runs the main looper and waits for the background pools until all stay idle. */
    public static void settle() {
        for (int quiet = 0; quiet < 3; ) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (!e.getKey().getName().startsWith("pool-")) continue;
                boolean waiting = false;
                for (StackTraceElement s : e.getValue()) waiting |= s.getMethodName().equals("getTask");
                busy |= !waiting;
            }
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(10); } catch (InterruptedException ignored) {}
        }
    }
}
