/*
 * Plays the device for one app component chosen by system properties. run prepares the device:
 * files, CA store, provisioning, network, free space, properties and stored preferences. It then
 * loads the class and takes the activity or the service path. An activity is set up, and after the
 * start and each step the looper settles and report prints the visible texts, a screenshot, any
 * showing dialog, a new toast and the activities started. A service gets one start command per
 * numbered action or extras property; the runner then waits until it stops or time runs out, and
 * prints the recorded broadcasts and started activities.
 */
package com.hihonor.hiviewtunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hihonor.idaptunnel.data.LogUploadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import replacement.DeviceCaStore;

/**
 * The start: plays the host's part for one of the app's components, as the device would, and prints what
 * it shows and sends. Not a test; run it through the README's command:
 * <pre>
 * mvn -B -q test -Dtest=AppRunner -Drun.component=CLASS [-Drun.action=ACTION] [-Drun.extras=EXTRAS]
 *     [-Drun.props=k=v|k=v] [-Drun.prefs=k=v|k=v] [-Drun.network=wifi|mobile|none]
 *     [-Drun.provisioned=true|false] [-Drun.steps=STEP|STEP]
 *     [-Drun.action.2=... -Drun.extras.2=... -Drun.delay.2=MS] [-Drun.wait=SECONDS]
 * </pre>
 * EXTRAS: {@code name=text|name:int=1|name:long=2|name:bool=true|name:file=/path} (file: a java.io.File);
 * {@code name:uploadinfo=} puts a LogUploadInfo built from the other extras under that name.
 * STEP: {@code tap:ID}, {@code item:ID:N}, {@code link:ID:N} (the Nth link of a text), {@code menu:N} or
 * {@code menu:home}, {@code dialog:positive|negative|neutral}, {@code check:ID}, {@code back}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppRunner {
    /**
     * String.split takes a regex, so the bar is escaped; a bare "|" would match the empty string
     * and split between every character.
     */
    private static final String SEPARATOR = "\\|";

    private static final long STEP_SETTLE_MS = 1500;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts screenshots over the whole run; it is incremented before use, so the first file is
     * numbered 01.
     */
    private int shots;

    /**
     * Toasts already reported; when several appear in one step, only the latest one's text is
     * printed.
     */
    private int toastsShown;

    @Test
    public void run() throws Throwable {
        // Sends Android log output to stdout, so the app's logs appear between the runner's lines.
        ShadowLog.stream = System.out;
        String component = System.getProperty("run.component");
        if (component == null) {
            throw new IllegalArgumentException("give -Drun.component=<activity or service class>");
        }
        DeviceState.installDeviceFiles();
        DeviceCaStore.register();
        // parseBoolean gives false for any value but "true" (any case), so only an explicit
        // non-"true" value marks the phone unprovisioned.
        DeviceState.setProvisioned(Boolean.parseBoolean(System.getProperty("run.provisioned", "true")));
        // "mobile" and any other value match neither branch and leave the network as Robolectric
        // has it.
        String network = System.getProperty("run.network", "wifi");
        if ("wifi".equals(network)) {
            DeviceState.setWifi();
        } else if ("none".equals(network)) {
            DeviceState.setNoNetwork();
        }
        DeviceState.setFreeSpace();
        // Each entry is split at its first '=', so a value may contain '='; an entry with no '='
        // gives indexOf -1, and substring throws.
        for (String prop : split(System.getProperty("run.props"))) {
            int eq = prop.indexOf('=');
            DeviceState.setProperty(prop.substring(0, eq), prop.substring(eq + 1));
        }
        // Values the app stored before, in the device-protected preferences its SharedPrefsUtils reads.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
            app.createDeviceProtectedStorageContext()).edit();
        for (String pref : split(System.getProperty("run.prefs"))) {
            int eq = pref.indexOf('=');
            prefs.putString(pref.substring(0, eq), pref.substring(eq + 1));
        }
        // commit writes synchronously, so the values are stored before the component is created.
        prefs.commit();
        Class<?> cls = Class.forName(component);
        // Any class that is not an Activity is cast to Service; asSubclass throws
        // ClassCastException for anything else.
        if (Activity.class.isAssignableFrom(cls)) {
            runActivity(cls.asSubclass(Activity.class));
        } else {
            runService(cls.asSubclass(Service.class));
        }
    }

    private void runActivity(Class<? extends Activity> cls) throws Throwable {
        // The empty suffix makes the intent read the unnumbered run.action and run.extras.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent(cls, ""));
        try {
            // setup takes the activity through create, start and resume to visible; a failure is
            // printed and then rethrown so the run fails.
            controller.setup();
        } catch (Throwable t) {
            System.out.println("== " + cls.getName() + " failed to start:");
            t.printStackTrace(System.out);
            throw t;
        }
        Activity activity = controller.get();
        settle(STEP_SETTLE_MS);
        report(activity, "start");
        for (String step : split(System.getProperty("run.steps"))) {
            step(activity, step);
            settle(STEP_SETTLE_MS);
            report(activity, step);
        }
    }

    private void runService(Class<? extends Service> cls) throws Exception {
        // Only create runs through the controller; start commands are delivered by calling
        // onStartCommand directly below.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent(cls, "")).create();
        Service service = controller.get();
        // Command i exists while its action or its extras property is set, and command 1 uses the
        // unnumbered names. With run.action, run.action.2 and run.action.4 set, commands 1 and 2
        // are sent and the loop stops at 3.
        for (int i = 1; System.getProperty("run.action" + suffix(i)) != null
            || System.getProperty("run.extras" + suffix(i)) != null; i++) {
            // run.delay.N waits that many milliseconds before command N, default 0, while still
            // letting the looper run.
            settle(Long.parseLong(System.getProperty("run.delay" + suffix(i), "0")));
            System.out.println("== start command " + i);
            // The command number doubles as the startId.
            service.onStartCommand(intent(cls, suffix(i)), 0, i);
        }
        // run.wait is in seconds, default 60, turned into a wall-clock deadline in milliseconds.
        long deadline = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("run.wait", "60"));
        boolean stopped = false;
        while (!stopped && System.currentTimeMillis() < deadline) {
            settle(100);
            // Counts as stopped when the service called stopSelf or something stopped it through
            // the application.
            stopped = shadowOf(service).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null;
        }
        if (stopped) {
            // The host destroys a service that was stopped.
            controller.destroy();
            System.out.println("== service stopped itself");
        } else {
            System.out.println("== service still running after the wait");
        }
        // Broadcasts are printed in the order BroadcastRecorder saw them sent.
        for (BroadcastRecorder.Sent sent : BroadcastRecorder.sent()) {
            System.out.println("broadcast " + sent.intent.getAction() + " to " + sent.intent.getComponent()
                + " permission=" + sent.receiverPermission + " " + extras(sent.intent));
        }
        printStartedActivities();
    }

    private static String suffix(int index) {
        // Index 1 gives "" and 3 gives ".3", matching names such as run.extras.3.
        return index == 1 ? "" : "." + index;
    }

    private Intent intent(Class<?> cls, String suffix) {
        Intent intent = new Intent(app, cls);
        intent.setAction(System.getProperty("run.action" + suffix));
        String uploadInfoKey = null;
        // Each entry is name[:type]=value: "count:int=3" puts int 3 under "count"; no type, or an
        // unknown one, stores the value as a string.
        for (String extra : split(System.getProperty("run.extras" + suffix))) {
            int eq = extra.indexOf('=');
            String[] nameType = extra.substring(0, eq).split(":");
            String value = extra.substring(eq + 1);
            String type = nameType.length > 1 ? nameType[1] : "string";
            switch (type) {
                case "int":
                    intent.putExtra(nameType[0], Integer.parseInt(value));
                    break;
                case "long":
                    intent.putExtra(nameType[0], Long.parseLong(value));
                    break;
                case "bool":
                    intent.putExtra(nameType[0], Boolean.parseBoolean(value));
                    break;
                case "file":
                    intent.putExtra(nameType[0], new File(value));
                    break;
                // The value after '=' is ignored; only the name is kept for the LogUploadInfo
                // added after the loop.
                case "uploadinfo":
                    uploadInfoKey = nameType[0];
                    break;
                default:
                    intent.putExtra(nameType[0], value);
            }
        }
        if (uploadInfoKey != null) {
            // A client's retry carries the upload it asked for before, built from the other extras.
            intent.putExtra(uploadInfoKey, LogUploadInfo.getLogUploadInfo(intent.getExtras()));
        }
        return intent;
    }

    private void step(Activity activity, String step) {
        System.out.println("== step " + step);
        // Every step but back needs a part after ':', or parts[1] throws.
        String[] parts = step.split(":");
        Dialog dialog = showingDialog();
        // While a dialog is showing, view IDs are looked up in the dialog's window rather than the
        // activity's.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (parts[0]) {
            case "tap":
            case "check":
                // tap and check both just click the view found by its ID name.
                find(root, parts[1]).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(root, parts[1]);
                int position = Integer.parseInt(parts[2]);
                // performItemClick needs a row view, so the adapter builds a fresh one for the
                // position, and the row ID comes from the adapter too.
                list.performItemClick(list.getAdapter().getView(position, null, list), position,
                    list.getAdapter().getItemId(position));
                break;
            case "link":
                TextView text = (TextView) find(root, parts[1]);
                ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
                // N is a zero-based index into the ClickableSpans covering the whole text.
                links[Integer.parseInt(parts[2])].onClick(text);
                break;
            case "menu":
                // Apart from "home", N must be the numeric menu item ID.
                int itemId = "home".equals(parts[1]) ? android.R.id.home : Integer.parseInt(parts[1]);
                shadowOf(activity).clickMenuItem(itemId);
                break;
            case "dialog":
                // Any word but positive or negative picks the neutral button; a showing
                // AlertDialog is required.
                int which = "positive".equals(parts[1]) ? AlertDialog.BUTTON_POSITIVE
                    : "negative".equals(parts[1]) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                ((AlertDialog) dialog).getButton(which).performClick();
                break;
            case "back":
                // back goes to the showing dialog first, as the device does.
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View find(View root, String idName) {
        // ID names are resolved in the app's own package; 0 means no such ID, and this is reported
        // like a view that is not on the screen.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    private static Dialog showingDialog() {
        // Only the latest dialog is looked at, and one that is no longer showing counts as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets the main looper and the background work run for a while. */
    private static void settle(long millis) {
        // The main looper is drained every 20 ms while the sleeps let worker threads run; do-while
        // drains at least once even for 0 ms, and a final drain handles what was posted during the
        // last sleep. An interrupt keeps the flag set and returns without that final drain.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(Activity activity, String after) throws Exception {
        System.out.println("== screen after " + after + ": " + activity.getClass().getSimpleName()
            + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        // Activities without an action bar, or without a title on it, print no title line.
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("  [action bar] " + activity.getActionBar().getTitle());
        }
        printTexts(decor, "  ");
        screenshot(decor, activity.getClass().getSimpleName());
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("  == dialog");
            printTexts(dialog.getWindow().getDecorView(), "    ");
            screenshot(dialog.getWindow().getDecorView(), "dialog");
        }
        // The toast line appears only when the count grew since the last report.
        int toasts = shadowOf(app).getShownToasts().size();
        if (toasts > toastsShown) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            toastsShown = toasts;
        }
        printStartedActivities();
    }

    private void printTexts(View view, String indent) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Text views without an ID are labelled "text"; checkable ones also show on or off.
            String name = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "text";
            String state = view instanceof android.widget.CompoundButton
                ? (((android.widget.CompoundButton) view).isChecked() ? " (on)" : " (off)") : "";
            System.out.println(indent + "[" + name + "]" + state + " " + ((TextView) view).getText());
        } else if (view instanceof android.widget.CompoundButton) {
            String name = app.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + "[" + name + "] " + (((android.widget.CompoundButton) view).isChecked()
                ? "on" : "off"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private void printStartedActivities() {
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once over the whole run.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
            started = shadowOf(app).getNextStartedActivity()) {
            System.out.println("  started activity " + started.getComponent() + " action=" + started.getAction()
                + " " + extras(started));
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                // The buffer starts as "{", so length above 1 means an entry is already in and a
                // comma is needed first.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return text.append('}').toString();
    }

    private void screenshot(View view, String name) throws Exception {
        // A view that has not been laid out has zero size and can't be drawn into a bitmap, so it
        // gets no screenshot.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // State animations (a box being ticked) don't run here: show their end state.
        view.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/run");
        // The folder is relative to the working directory and is created if missing.
        dir.mkdirs();
        // The third screenshot of the run, taken of a dialog, becomes 03-dialog.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [screenshot] " + file.getPath());
    }

    private static String[] split(String list) {
        // A missing or empty property gives no entries, so loops over it do nothing.
        return list == null || list.isEmpty() ? new String[0] : list.split(SEPARATOR);
    }
}
