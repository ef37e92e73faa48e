// Stand-in: the start, doing the device's part that the host program would (not a test; run by stubs/start).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (run by stubs/start, not a test): does the device's part for one app under Robolectric.
 * It starts the activity that takes the launcher intent or -Dstart.link, presses the buttons named
 * in -Dstart.press (separated by |, a dialog's too), lets background work end after each step, and
 * prints what the screen shows. -Dstart.www is the folder the HTTPS stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.layout(app);
        String www = System.getProperty("start.www", "");
        StandInServer.start(www.isEmpty() ? null : new File(www));
        File release = new File(www, "editions/latest.json");
        if (!www.isEmpty() && release.isFile()) {
            JSONObject latest = new JSONObject(new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8));
            JSONObject apk = latest.getJSONObject("files").getJSONObject("installer");
            Host.sign(app, new File(www, "installer.apk"), new File(app.getFilesDir(), "payload/installer-update-"
                    + latest.getLong("versionCode") + "-" + apk.getString("sha256") + ".apk"));
        }
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("start.grant"));
        String link = System.getProperty("start.link", "");
        Intent intent = link.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = intent == null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("no activity of " + app.getPackageName() + " takes " + (link.isEmpty() ? "the launcher" : link));
            return;
        }
        System.out.println("start: " + target.activityInfo.name + " <- " + intent);
        java.util.Set<Thread> before = Host.threads();
        // Robolectric's setup() runs the activity from create through resume on this thread before
        // returning, whereas on a device the system starts it asynchronously after the intent is
        // sent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        Host.settle(before);
        activity = print(activity, before);
        for (String label : System.getProperty("start.press", "").split("\\|")) {
            if (label.isEmpty()) continue;
            System.out.println("press: " + label);
            before = Host.threads();
            if (!press(dialogRoot(), label) && !press(activity.getWindow().getDecorView(), label)) {
                System.out.println("no enabled button " + label);
                break;
            }
            Host.settle(before);
            activity = print(activity, before);
        }
        synchronized (StandInServer.received) {
            for (String body : StandInServer.received) System.out.println("stand-in server received: " + body);
        }
    }

    private static View dialogRoot() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static boolean press(View view, String label) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof Button && label.equals(((Button) view).getText().toString()) && view.isEnabled()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** Prints the screen; an activity of this app that it started is opened and printed in turn. */
    private static Activity print(Activity activity, java.util.Set<Thread> before) throws Exception {
        System.out.println("---- " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (!activity.isFinishing()) show(activity.getWindow().getDecorView());
        View dialog = dialogRoot();
        if (dialog != null) {
            System.out.println("dialog:");
            show(dialog);
        }
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) return activity;
        System.out.println("started: " + (next.getComponent() != null ? next.getComponent().getShortClassName()
                : next.getAction() + " " + next.getData() + " " + next.getType())
                + " flags=0x" + Integer.toHexString(next.getFlags()));
        // Only an explicit intent naming an activity in this app's own package is built and
        // printed next; an implicit intent, or one for another package, stays a printed line here,
        // whereas on a device the system would resolve it and open the matching activity.
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
            return activity;
        }
        activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        Host.settle(before);
        return print(activity, before);
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
    }
}
