/*
 * The start (mvn -Pstart test -Dcalls=FILE): launches the real MainActivity on its Robolectric host
 * and plays the page's part, since Robolectric runs no JavaScript. It prints the loaded URL and
 * the bridges, then runs FILE one line at a time:
 *   method [json args]     a bridge call, e.g.  cut ["ring", 1.5, 4, "{\"mode\":\"saf\"}"]
 *                          (AndroidGuide.openGuide for the guide bridge); its return is printed
 *   @add PATH              a user's audio file, added to the MediaStore stand-in
 *   @wait MS               lets MS milliseconds of playback time pass
 *   @back                  the system back key
 *   @settings allow|deny   the user's choice for "modify system settings" (allowed at first)
 *   @resume                the user comes back to the app (after the settings screen)
 *   @night on|off          the system's dark-mode switch
 * A line after a call that opened a picker answers it (a file path or content URI, a directory
 * for the folder picker, or "cancel"); a line after a permission request is "grant" or "deny".
 * Every script the app sends to the page ("< "), started intent and toast is printed.
 */
package com.lanteno.shmp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceMedia.DecodingExtractor.class,
        DeviceMedia.FileMetadataRetriever.class, DeviceMedia.FilePlayer.class, DeviceMedia.DeviceCodecs.class,
        FolderTreeStandIn.NewQueryForm.class})
public class StartApp {
    private int scriptsShown, toastsShown;

    @Test
    public void start() throws Exception {
        Host.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView view = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        Host.pageLoaded(view);
        System.out.println("loaded " + web.getLastLoadedUrl());
        for (String name : new String[]{"AndroidCutter", "AndroidGuide"})
            if (web.getJavascriptInterface(name) != null) System.out.println("bridge " + name);
        report(activity);

        String file = System.getProperty("calls");
        if (file == null || file.isEmpty() || file.startsWith("${")) return;
        List<String> lines = Files.readAllLines(Paths.get(file));
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "@add": System.out.println("= " + Host.media.add(new File(rest))); break;
                case "@wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); break;
                case "@back": activity.getOnBackPressedDispatcher().onBackPressed(); break;
                case "@settings":
                    Host.allowSettings(activity, rest.equals("allow"));
                    break;
                case "@resume": controller.pause().resume(); break;
                case "@night": Host.night(controller, rest.equals("on")); break;
                default: call(web, parts[0], rest);
            }
            Host.settle();
            ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
            if (asked != null && asked.requestCode >= 0 && ++i < lines.size()) {
                shadow.getNextStartedActivityForResult();
                System.out.println("started " + asked.intent);
                String answer = lines.get(i).trim();
                System.out.println("> " + answer);
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                    Host.answerPermissions(activity, asked, answer.equals("grant"));
                } else {
                    Uri uri = answer.equals("cancel") ? null
                            : Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction()) ? Host.tree(new File(answer))
                            : answer.startsWith("content:") ? Uri.parse(answer) : Host.media.add(new File(answer));
                    Host.answer(activity, asked.intent, uri);
                }
            }
            Host.settle();
            report(activity);
        }
    }

    /** Invokes a bridge method with the line's JSON arguments and prints what it returns. */
    private static void call(ShadowWebView web, String name, String json) throws Exception {
        String bridge = name.startsWith("AndroidGuide.") ? "AndroidGuide" : "AndroidCutter";
        String method = name.substring(name.indexOf('.') + 1);
        JSONArray args = json.isEmpty() ? new JSONArray() : new JSONArray(json);
        Object target = web.getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            for (int k = 0; k < values.length; k++) {
                Class<?> type = m.getParameterTypes()[k];
                values[k] = args.isNull(k) ? null : type == double.class ? args.getDouble(k)
                        : type == boolean.class ? args.getBoolean(k) : args.getString(k);
            }
            m.setAccessible(true);
            Object result = m.invoke(target, values);
            if (m.getReturnType() != void.class) System.out.println("= " + result);
            return;
        }
        System.out.println("! no bridge method " + name + " with " + args.length() + " arguments");
    }

    /** Prints the scripts, started intents and toasts that came since the last report. */
    private void report(Activity activity) {
        synchronized (RecordingWebView.SCRIPTS) {
            for (; scriptsShown < RecordingWebView.SCRIPTS.size(); scriptsShown++)
                System.out.println("< " + RecordingWebView.SCRIPTS.get(scriptsShown));
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent started = next.intent;
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("started " + started + (inner != null ? " with " + inner + " " + inner.getExtras() : ""));
        }
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++)
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }
}
