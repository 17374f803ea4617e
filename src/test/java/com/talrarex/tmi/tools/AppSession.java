/*
 * Runs the app under Robolectric as an interactive session: run starts the stub backend, binds
 * LocationService and the launcher activity, then reads one command per line from the app.script
 * property or standard input. command dispatches each line, and nearly every action ends in
 * settle, which drains the main looper and reconciles the screen stack. The stack of Screen
 * records is the shared state: its head is the foreground activity, start pushes onto it, and
 * settle pops finished screens, hands their results down and starts what they requested. Gallery,
 * camera and crop requests have no activity to start, so settle parks them in gallery and
 * galleryFor until a pick command answers them.
 */
package com.talrarex.tmi.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;

import com.talrarex.tmi.LocationService;

/**
 * The host's part: starts the stub backend and the app's launcher activity under Robolectric, then reads commands,
 * one a line, from -Dapp.script="cmd;cmd;..." or, without it, from standard input:
 * dump | tap ID-or-TEXT | type ID TEXT | wait MS | back | open CLASS [key=value ...] | pick [FILE] | geo LAT LNG
 * | im conflict|removed | shot FILE.png | quit
 * ID:N is the N-th shown view of that id, as dump lists them. It plays the rest of the host too: MainActivity's tabs
 * start their activities, LocationService is there to bind, a singleTask screen already open takes a new intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi",
        shadows = {RealTabActivity.class, RealTabHost.class, RealTabSpec.class, TabChildActivities.class})
public class AppSession {

    /** A started screen, with the request it was started for (-1: none). */
    private static class Screen {
        /**
         * The controller drives the lifecycle calls; the intent and request code are kept so a
         * result can later be delivered to the screen below.
         */
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    // Head is the screen in front; iteration runs from the front screen down to the first one
    // started.
    private final Deque<Screen> stack = new ArrayDeque<>();
    /** The gallery's pick, the camera's shot or the crop a screen asked for, answered by the pick command. */
    private ShadowActivity.IntentForResult gallery;
    // The activity that asked; pick refuses to answer once another screen is in front of it.
    private Activity galleryFor;
    // The action of crop requests; settle and pick both match against it.
    static final String CROP = "com.android.camera.action.CROP";
    // Stopped in run's finally block, so it shuts down even when the command loop throws.
    private Backend server;

    @Test
    public void run() throws Exception {
        server = Backend.start();
        MediaScanner.register();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Bound before the launcher starts, so the service is ready when the first screen
            // binds it.
            bindLocationService(app);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Finds the activity declared for MAIN/LAUNCHER in this package; a null result leaves
            // the session empty until an open command.
            ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
            if (launcher != null) {
                // The request code -1 marks a screen started without a request, so no result is
                // delivered when it closes.
                start(main.setClassName(app, launcher.activityInfo.name), -1);
            } else {
                say("no launcher yet: start a screen with open CLASS");
            }
            String script = System.getProperty("app.script");
            BufferedReader in = script == null ? new BufferedReader(new InputStreamReader(System.in, "UTF-8")) : null;
            // Script commands are separated by ';', so a script command cannot itself contain one.
            String[] lines = script == null ? null : script.split(";");
            int next = 0;
            while (true) {
                if (in != null) {
                    System.out.print("> ");
                    System.out.flush();
                }
                // A null line, whether from end of input or the end of the script, ends the loop.
                String line = in != null ? in.readLine() : next < lines.length ? lines[next++] : null;
                if (line == null) {
                    break;
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (in == null) {
                    // Script commands are echoed so the output shows which command produced each
                    // reply.
                    say("> " + line);
                }
                try {
                    // The split yields at most three parts, so the last argument keeps its spaces:
                    // "type note hi there" gives {"type", "note", "hi there"}.
                    if (!command(line.split("\\s+", 3))) {
                        break;
                    }
                } catch (Exception e) {
                    // A failing command only prints its exception, and the session goes on with
                    // the next line.
                    say("error: " + e);
                }
            }
            while (!stack.isEmpty()) {
                // Closes the remaining screens from the front one down.
                stack.pop().controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    private boolean command(String[] w) throws Exception {
        // Advances the clock by one frame delay, so pending layout and drawing have happened
        // before the command looks at views.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // the frame drawn by now
        Activity top = stack.isEmpty() ? null : stack.peek().controller.get();
        // These commands act on the front screen; dump copes with no screen and still lists
        // dialogs, popups and the toast.
        if (top == null && w[0].matches("tap|type|back|shot")) {
            say("no screen is open: start one with open CLASS");
            return true;
        }
        switch (w[0]) {
            case "quit":
                return false;
            case "dump":
                dump(top);
                break;
            case "tap":
                // Rejoins the split words, so a text with spaces, such as "tap Sign in", is looked
                // up whole.
                tap(top, w.length > 2 ? w[1] + " " + w[2] : w[1]);
                break;
            case "type": {
                View field = view(top, w[1]);
                field.requestFocus();
                // The shadow is told about the focus as well, so the activity reports the typed
                // field as focused.
                shadowOf(top).setCurrentFocus(field);
                ((TextView) field).setText(w.length > 2 ? w[2] : "");
                settle();
                break;
            }
            case "wait": {
                // Each step sleeps 20 ms of real time and advances the looper 20 ms, so "wait 50"
                // runs three steps and covers 60 ms.
                for (long waited = 0; waited < Long.parseLong(w[1]); waited += 20) { // the app's clock goes on too
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                settle();
                break;
            }
            case "back": // the key's down and up each go to the window in front, as on a phone
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    // A showing dialog takes the key; otherwise the front activity's window does.
                    Window front = dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow();
                    front.getCallback().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                    shadowOf(Looper.getMainLooper()).idle();
                }
                settle();
                break;
            case "im": // the IM server ends the session: the account logged in on another phone, or was removed
                if (w.length < 2 || !w[1].matches("conflict|removed")) {
                    say("im conflict | im removed");
                } else if (!EMClient.getInstance().endSession("removed".equals(w[1]) ? EMError.USER_REMOVED : EMError.USER_LOGIN_ANOTHER_DEVICE)) {
                    say("no one is logged in to IM");
                }
                settle();
                break;
            case "open":
                // The words are rejoined here and split again by open into the class name and its
                // key=value pairs.
                start(open(w.length > 2 ? w[1] + " " + w[2] : w[1]), -1);
                break;
            case "pick":
                // Without an argument, pick gets null, which a crop request answers with its own
                // picture.
                pick(w.length < 2 ? null : new File(w.length > 2 ? w[1] + " " + w[2] : w[1]));
                break;
            case "geo":
                // Both coordinates are required; a missing one fails indexing and is reported by
                // run's catch.
                geo(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "shot":
                shot(top, new File(w[1]));
                break;
            default:
                say("commands: dump | tap ID-or-TEXT | type ID TEXT | wait MS | back | open CLASS [key=value ...]"
                        + " | pick [FILE] | geo LAT LNG | im conflict|removed | shot FILE.png | quit (ID:N: the N-th of that id)");
        }
        return true;
    }

    /** open CLASS [key=value ...]: a class name relative to the app's package when it starts with '.'; digits are
     * an int extra unless in double quotes. */
    private Intent open(String words) {
        // Only the first word is the class name; each later word is one extra.
        String[] parts = words.split("\\s+");
        Context app = RuntimeEnvironment.getApplication();
        // ".act.X" becomes the app's package name followed by ".act.X".
        String name = parts[0].startsWith(".") ? app.getPackageName() + parts[0] : parts[0];
        Intent intent = new Intent().setClassName(app, name);
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            // A word without '=' becomes an extra holding the empty string.
            String value = kv.length > 1 ? kv[1] : "";
            // The opening and closing quote must match; name="1" gives the String "1" without the
            // quotes.
            if (value.length() > 1 && value.matches("([\"']).*\\1")) { // "1" or '1': text, not a number
                intent.putExtra(kv[0], value.substring(1, value.length() - 1));
            } else if (value.matches("-?\\d+") && value.length() < 10) {
                intent.putExtra(kv[0], Integer.parseInt(value));
            } else {
                intent.putExtra(kv[0], value);
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be started.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            // Only the current front screen is paused; screens further down keep their state until
            // they are closed.
            stack.peek().controller.pause();
        }
        Context app = RuntimeEnvironment.getApplication();
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // Searches from the front down for an open screen of the same class.
            for (Screen open : stack) {
                if (open.controller.get().getClass() == cls) { // the screens above it close, it takes the intent
                    while (stack.peek() != open) {
                        // The screens above it are stopped and destroyed without delivering
                        // results.
                        stack.pop().controller.stop().destroy();
                    }
                    // The existing instance receives the intent through onNewIntent and comes back
                    // to the front, instead of a second instance being created.
                    open.controller.newIntent(intent).resume();
                    say("screen: " + cls.getSimpleName());
                    settle();
                    return;
                }
            }
        }
        // setup runs create, start, postCreate and resume, and makes the activity visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // The request code travels with the screen so settle can hand its result to the screen
        // below when it finishes.
        stack.push(new Screen(controller, intent, requestCode));
        Activity activity = controller.get();
        // as on a device (target SDK below 28) the first field takes the focus
        activity.getWindow().getDecorView().requestFocus(View.FOCUS_FORWARD);
        // The shadow is told which view took the focus, so the activity reports it as focused.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        say("screen: " + cls.getSimpleName());
        settle();
    }

    /** Runs what is queued on the main looper, then follows finish(), results and started activities. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) {
            return;
        }
        Activity top = stack.peek().controller.get();
        // Read before the front screen may be popped, so a screen that starts another and finishes
        // in the same step still has that start followed; one queued start is taken per call.
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        for (Iterator<Screen> it = stack.iterator(); it.hasNext(); ) { // finished by another screen (a broadcast)
            Screen screen = it.next();
            // The front screen is skipped here and handled below, because its result and its
            // requests need extra work.
            if (screen != stack.peek() && screen.controller.get().isFinishing()) {
                it.remove();
                // Removed through the iterator, so the deque is not changed while it is being
                // walked.
                screen.controller.stop().destroy();
            }
        }
        if (top.isFinishing()) {
            Screen done = stack.pop();
            done.controller.pause().stop().destroy();
            // An empty stack with nothing new to start means the last screen closed the app.
            if (stack.isEmpty() && (started == null || started.intent.getComponent() == null)) {
                say("app closed");
                return;
            }
            if (!stack.isEmpty()) {
                Activity below = stack.peek().controller.get();
                // A result is delivered only to a screen that started the finished one with a
                // request code of 0 or more, with the intent it was started for.
                if (done.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(done.controller.get());
                    shadowOf(below).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                // The screen now in front is resumed before any screen started by the finished one
                // is built on top of it.
                stack.peek().controller.resume();
                say("screen: " + below.getClass().getSimpleName());
            }
        }
        if (started != null && started.intent.getComponent() != null) {
            // Starts an explicit request even when the requester has just finished, as a splash
            // screen that opens the next screen does.
            start(started.intent, started.requestCode);
        } else if (started != null && (Intent.ACTION_PICK.equals(started.intent.getAction())
                || Intent.ACTION_GET_CONTENT.equals(started.intent.getAction()))) {
            // An implicit gallery request has no activity here; it waits in these fields for pick,
            // and a later request replaces it.
            gallery = started;
            galleryFor = top;
            say("gallery: choose a picture with pick FILE");
        } else if (started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            gallery = started;
            galleryFor = top;
            say("camera: take a picture with pick FILE");
        } else if (started != null && CROP.equals(started.intent.getAction())) {
            gallery = started;
            galleryFor = top;
            say("crop: pick crops the middle square of " + started.intent.getData().getPath() + ", pick FILE that of FILE");
        }
    }

    /**
     * pick [FILE]: answers the open gallery, camera or crop as the host's would, with RESULT_OK: the gallery with
     * the file's Uri; the camera by copying the file to the picture file it was asked for (EXTRA_OUTPUT); the crop
     * with the middle square of the file (without FILE: of the picture it was given) scaled to outputX x outputY,
     * as the bitmap extra "data".
     */
    private void pick(File file) throws Exception {
        // Answers only while the asking screen is still in front; otherwise the request is treated
        // as gone.
        if (gallery == null || stack.isEmpty() || stack.peek().controller.get() != galleryFor) {
            say("no gallery, camera or crop open");
            return;
        }
        Intent asked = gallery.intent;
        if (file == null && CROP.equals(asked.getAction())) {
            // A crop without FILE crops the picture it was given, read from the request's data
            // Uri.
            file = new File(asked.getData().getPath());
        }
        if (file == null || !file.isFile()) {
            say("no file " + (file == null ? "given" : file.getAbsolutePath()));
            return;
        }
        Intent result = new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera writes to the file it was given; its result intent carries no data, so
            // result becomes null.
            Files.copy(file.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            result = null;
        } else if (CROP.equals(asked.getAction())) {
            Bitmap picture;
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                say("not a picture: " + file.getAbsolutePath());
                return;
            }
            int side = Math.min(picture.getWidth(), picture.getHeight());
            // A 400x300 picture gives side 300 and offsets (50, 0), so the square comes from the
            // middle columns 50 to 349.
            Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
            // Without the outputX and outputY extras, the square keeps its own size.
            int w = asked.getIntExtra("outputX", side);
            int h = asked.getIntExtra("outputY", side);
            result = new Intent().putExtra("data", Bitmap.createScaledBitmap(square, w, h, true));
        }
        // Answers the activity that asked, with RESULT_OK and the request's own intent.
        shadowOf(galleryFor).receiveResult(asked, Activity.RESULT_OK, result);
        // Cleared so that a second pick for the same request reports that nothing is open.
        gallery = null;
        say("picked " + file.getAbsolutePath());
        settle();
    }

    /** The service MainActivity binds: Robolectric starts none by itself. */
    private static void bindLocationService(Context app) {
        // The created service's binder is registered for its component, so a later bindService for
        // LocationService connects to this instance.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** geo LAT LNG: a fix of the phone's location, as its GPS would give it. */
    private void geo(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, so the fix counts as fresh.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to the LocationManager shadow, which passes it on to its registered
        // listeners.
        shadowOf(manager).simulateLocation(fix);
        say("location " + latitude + " " + longitude);
        settle();
    }

    private void tap(Activity top, String what) throws Exception {
        // A showing dialog is searched first, then a showing popup, then the front screen, so text
        // in front wins over the same text behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = null;
        if (dialog != null && dialog.isShowing()) {
            v = find(dialog.getWindow().getDecorView(), what);
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && popup != null && popup.isShowing()) {
            v = find(popup.getContentView(), what);
        }
        if (v == null) {
            v = view(top, what);
        }
        // a view inside a list or grid cell that does not take taps itself: its cell
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A cell that does not take clicks itself is tapped through its list, with its position
        // and item id, so the list's item-click listener runs.
        if (v.getParent() instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        settle();
    }

    private View view(Activity a, String what) {
        View v = find(a.getWindow().getDecorView(), what);
        if (v == null) {
            // Thrown to the command loop, which prints it and goes on.
            throw new IllegalArgumentException("no view with id or text " + what);
        }
        return v;
    }

    /** By id name (ID:N: the N-th shown of that id), else by shown text: the nearest clickable ancestor, or the row of a list. */
    private static View find(View root, String what) {
        // "name:2" splits only before the final digits, giving {"name", "2"}; without ":N" the
        // first shown view of that id is meant.
        String[] nth = what.matches(".+:\\d+") ? what.split(":(?=\\d+$)") : new String[] {what, "1"};
        // An unknown id name gives 0, and the lookup falls back to matching shown text.
        int id = root.getResources().getIdentifier(nth[0], "id", root.getContext().getPackageName());
        // A one-element array is the shared counter, so every recursive call counts down the same
        // number.
        int[] left = {Integer.parseInt(nth[1])};
        View v = id == 0 ? null : findId(root, id, left);
        if (v == null) {
            // The text lookup uses the whole argument, ":N" included.
            v = findText(root, what);
            // Climbs to the nearest clickable ancestor, stopping at a list cell so tap can click
            // it as an item.
            while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                v = (View) v.getParent();
            }
        }
        return v;
    }

    /** The left[0]-th shown view of the id, in dump's order. */
    private static View findId(View v, int id, int[] left) {
        // Only shown matches use up the count; the tree is searched depth first, parent before
        // children, the order dump prints.
        if (v.getId() == id && v.isShown() && --left[0] == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findId(g.getChildAt(i), id, left);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        // Matches only the exact, complete text of a shown TextView; Buttons match too, since they
        // extend TextView.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void dump(Activity top) {
        if (top != null) {
            say("screen: " + top.getClass().getSimpleName());
            dump(top.getWindow().getDecorView(), "");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            say("dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            say("popup:");
            dump(popup.getContentView(), "  ");
        }
        // Prints the latest toast even after it has gone, and null when none has been shown.
        say("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void dump(View v, String indent) {
        // Views that are invisible or gone are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids created without a resource entry have no name, and that lookup throws.
                s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                // an id without a name
            }
        }
        if (v instanceof TextView) {
            s.append(" \"").append(((TextView) v).getText()).append('"');
        }
        say(s.toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private void shot(Activity a, File f) throws Exception {
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the mdpi 360x640 dp configuration
        // sets.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Creates missing folders of the target path first.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Quality 100 has no effect on PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + f.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private static void say(String s) {
        // Every reply goes to standard output, as the prompt does.
        System.out.println(s);
    }
}
