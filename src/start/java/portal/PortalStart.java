/*
 * The app's start on its host: runs the app on Robolectric against the portal stand-in, as a user would.
 * It serves the folder that portal.documents names, points the app's phone book at its orginfo.xml, starts
 * the launcher activity, then takes the actions of the file that portal.actions names, one a line, printing
 * the front screen and saving its picture into portal.screens after each one. See the README's "Start".
 */
package portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import epic.mychart.android.PortalApplication;
import epic.mychart.android.library.customobjects.MyChartManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = PortalApplication.class, qualifiers = "w360dp-h640dp",
        shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalStart {

    /** An activity that the app started, the one that started it, and the request code it waits on (-1: none). */
    private record Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller, int requestCode) {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private PortalServer portal;
    private File screens;
    private int requestsShown;
    private int toastsShown;
    private int shots;

    @Test
    public void run() throws Exception {
        Path documents = Paths.get(System.getProperty("portal.documents", "stubs/portal/documents"));
        screens = new File(System.getProperty("portal.screens", "target/screens"));
        screens.mkdirs();
        try (PortalServer server = PortalServer.start(); Stream<Path> files = Files.walk(documents)) {
            portal = server;
            // Header files are read only beside the file they belong to, never published as
            // answers of their own.
            for (Path file : (Iterable<Path>) files.filter(f -> Files.isRegularFile(f) && !f.toString().endsWith(".headers"))::iterator) {
                String name = documents.relativize(file).toString().replace(File.separatorChar, '/');
                // A file named "_" answers for its folder's own path, so "api/list/_" is published
                // as "api/list", beside files under "api/list/".
                if (name.endsWith("/_")) {
                    name = name.substring(0, name.length() - 2);
                }
                byte[] body = Files.readAllBytes(file);
                String text = new String(body, StandardCharsets.UTF_8);
                // The type comes from the first characters: "{" or "[" gives JSON, "%PDF" gives
                // PDF, "<" gives XML, and anything else gives plain text.
                String type = text.startsWith("{") || text.startsWith("[") ? "application/json"
                        : text.startsWith("%PDF") ? "application/pdf" : text.startsWith("<") ? "text/xml" : "text/plain";
                // A file NAME.headers beside it holds more headers of its answer, one "Name: value" a line.
                Map<String, String> headers = new HashMap<>();
                Path headerFile = file.resolveSibling(file.getFileName() + ".headers");
                for (String line : Files.exists(headerFile) ? Files.readAllLines(headerFile) : List.<String>of()) {
                    // The limit of 2 keeps colons in the value, so "X-Time: 10:30" gives "10:30".
                    // A line with no colon is skipped.
                    String[] header = line.split(":", 2);
                    if (header.length == 2) {
                        headers.put(header[0].trim(), header[1].trim());
                    }
                }
                // Only files holding {{URL}} are re-encoded, so binary bodies such as PDFs go out
                // byte for byte.
                portal.publish(name, type, text.contains("{{URL}}") ? text.replace("{{URL}}", portal.getUrl()).getBytes(StandardCharsets.UTF_8) : body, headers);
            }
            // The device is online: its active network reaches the internet.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            // This is a synchronous commit before the launcher opens, so the app finds the phone
            // book address on its first read.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();
            open(launcher(), -1, null);
            // Each round runs 50 ms of looper time, so 40 rounds give 2 s of app time and about
            // 0.4 s of real sleep.
            settle(40);
            show("start");
            String actions = System.getProperty("portal.actions");
            // Without portal.actions, only the start screen is shown.
            for (String line : actions == null ? List.<String>of() : Files.readAllLines(Paths.get(actions))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    act(line.trim());
                    show(line.trim());
                }
            }
        }
    }

    private void act(String line) throws Exception {
        // The first word is the verb and the rest its argument. For example, "type Name := Jo"
        // fills the field labelled "Name" with "Jo".
        String verb = line.split(" ", 2)[0];
        String rest = line.substring(verb.length()).trim();
        if (verb.equals("click")) {
            tap(find(rest, false));
        } else if (verb.equals("type")) {
            EditText field = (EditText) find(rest.substring(0, rest.indexOf(":=")).trim(), true);
            field.requestFocus();
            field.setText(rest.substring(rest.indexOf(":=") + 2).trim());
        } else if (verb.equals("menu")) {
            // The title must match a shown toolbar item exactly, or the run stops.
            MenuItem item = menu().stream().filter(m -> rest.contentEquals(m.getTitle())).findFirst().orElseThrow();
            front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } else if (verb.equals("back")) {
            // A dialog in front of the screen takes the back press first.
            if (dialog() != null) {
                dialog().onBackPressed();
            } else {
                front().onBackPressed();
            }
        } else if (verb.equals("allow")) {
            ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // An all-zero array reports every permission as PERMISSION_GRANTED, which is 0.
            front().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        } else if (verb.equals("start")) {
            open(launcher(), -1, null);
        } else if (!verb.equals("wait")) {
            throw new IllegalArgumentException("unknown action: " + line);
        }
        // "wait N" runs N rounds of settling, and every other action runs 40.
        settle(verb.equals("wait") ? Integer.parseInt(rest) : 40);
    }

    /** The intent of the app's icon. */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Lets the main looper and the app's background work run, following the activities that it starts and ends. */
    private void settle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            // The real sleep lets the server and background threads move on, since idleFor runs
            // only the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty()) {
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                for (ShadowActivity.IntentForResult next; (next = shadowOf(front()).getNextStartedActivityForResult()) != null; ) {
                    // Inserting at the front reverses the order in which the shadow hands them
                    // out, so they open in the order that the app started them.
                    started.add(0, next);
                }
                // Starts recorded on the application are dropped, so only the front activity's
                // starts open screens.
                shadowOf(app).clearNextStartedActivities();
                // The caller is taken before opening, so every start of this round is credited to
                // the same screen.
                Screen caller = stack.get(stack.size() - 1);
                for (ShadowActivity.IntentForResult next : started) {
                    open(next.intent, next.requestCode, caller);
                }
            }
            // The copy is needed because close removes from the stack while it is walked.
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.controller().get().isFinishing()) {
                    close(screen);
                }
            }
        }
    }

    private void open(Intent intent, int requestCode, Screen caller) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Intents for other apps or with no handler are only printed, and no screen changes.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("(outside the app: " + intent + ")");
            return;
        }
        String name = info.activityInfo.name;
        // CLEAR_TASK destroys every screen, top first, before the new one opens.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller().pause().stop().destroy();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(s -> s.controller().get().getClass().getName().equals(name))) {
            // The anyMatch above guarantees that this loop stops at a screen of that class.
            while (!front().getClass().getName().equals(name)) {
                stack.remove(stack.size() - 1).controller().pause().stop().destroy();
            }
            stack.get(stack.size() - 1).controller().newIntent(intent).resume();
            return;
        }
        if (!stack.isEmpty()) {
            // The screen going behind is paused and stopped, as it would be on a device.
            stack.get(stack.size() - 1).controller().pause().stop();
        }
        // The explicit copy makes buildActivity start the resolved class, while the Screen keeps
        // the app's own intent.
        Intent explicit = new Intent(intent).setComponent(new ComponentName(app, name));
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        stack.add(new Screen(Robolectric.buildActivity(type, explicit).setup(), intent, caller, requestCode));
    }

    /** Closes a finished activity, hands its result to the one that started it and brings the one below to the front. */
    private void close(Screen screen) {
        // A screen that finishes below the front leaves the front as it is.
        boolean wasFront = stack.get(stack.size() - 1) == screen;
        stack.remove(screen);
        if (wasFront) {
            screen.controller().pause();
        }
        if (wasFront && !stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            // The order restart, result, then resume matches Android, where the result arrives
            // before onResume.
            below.controller().restart();
            // Results go back only for starts made for a result, and only when the starter is now
            // in front.
            if (screen.requestCode() >= 0 && screen.caller() == below) {
                ShadowActivity finished = shadowOf(screen.controller().get());
                shadowOf(below.controller().get()).receiveResult(screen.intent(), finished.getResultCode(), finished.getResultIntent());
            }
            below.controller().resume().visible();
        }
        screen.controller().stop().destroy();
    }

    private Activity front() {
        return stack.get(stack.size() - 1).controller().get();
    }

    /** The dialog on show over the front screen: a dialog shows only while the screen that owns it is in front. */
    private Dialog dialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last showing dialog in the list that belongs to the front screen wins.
            shown = dialog.isShowing() && !stack.isEmpty() && owner(dialog) == front() ? dialog : shown;
        }
        return shown;
    }

    /** The activity whose window the dialog belongs to. */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context is often a theme wrapper around the activity, so it is unwrapped
        // until an activity appears.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : dialog.getOwnerActivity();
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A popup that has been dismissed is treated as absent.
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The windows that the user sees, the one on top first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (popup() != null) {
            roots.add(popup().getContentView().getRootView());
        }
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        if (!stack.isEmpty()) {
            roots.add(front().getWindow().getDecorView());
        }
        return roots;
    }

    private View find(String text, boolean field) {
        List<View> roots = windows();
        // A dialog on show takes the touches: the screen behind it is out of a finger's reach.
        for (View root : dialog() == null ? roots : roots.subList(0, roots.size() - 1)) {
            for (View view : shown(root, new ArrayList<>())) {
                // A view matches by content description, text or hint. The first match in draw
                // order wins, starting with the top window.
                if (view.isEnabled() && (!field || view instanceof EditText) && (text.equals(String.valueOf(view.getContentDescription()))
                        || view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(((TextView) view).getHint()))))) {
                    return view;
                }
            }
        }
        throw new IllegalStateException("nothing shown is labelled " + text);
    }

    /** The views under this one that are in view, in the order that they are drawn. */
    private static List<View> shown(View view, List<View> into) {
        // The host's web view is measured but not laid out: its measured size tells that it is in view.
        if (view.isShown() && (view.getGlobalVisibleRect(new Rect()) || view instanceof WebView && view.getMeasuredHeight() > 0)) {
            into.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** Touches the middle of the view's visible part, as a finger would. */
    private void tap(View view) {
        Rect visible = new Rect();
        // The visible part is used, so a view partly scrolled out is touched where it shows.
        view.getGlobalVisibleRect(visible);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time and one point, so the app reads them as a click, not
            // a drag.
            MotionEvent event = MotionEvent.obtain(now, now, action, visible.exactCenterX(), visible.exactCenterY(), 0);
            // The events enter at the root, so parents and touch listeners see them as they would
            // a real touch.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The options menu's shown items. */
    private List<MenuItem> menu() {
        List<MenuItem> items = new ArrayList<>();
        for (View view : stack.isEmpty() ? List.<View>of() : shown(front().getWindow().getDecorView(), new ArrayList<>())) {
            // Only toolbar menus are read, and hidden items are left out.
            for (int i = 0; view instanceof Toolbar && i < ((Toolbar) view).getMenu().size(); i++) {
                MenuItem item = ((Toolbar) view).getMenu().getItem(i);
                if (item.isVisible()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** Prints the front screen, its dialog or popup, new toasts and requests, and saves their pictures. */
    private void show(String action) throws Exception {
        StringBuilder out = new StringBuilder("\n=== ").append(action).append(" ===\n");
        out.append("screen: ").append(stack.isEmpty() ? "(none)" : front().getClass().getName()).append('\n');
        for (MenuItem item : menu()) {
            out.append("menu: ").append(item.getTitle()).append('\n');
        }
        List<View> roots = windows();
        // Pictures of one step share a number, for example "03.png" and "03-dialog.png".
        shots++;
        for (int i = 0; i < roots.size(); i++) {
            // The last root is the screen only when a screen is open. Otherwise every root is a
            // dialog or popup.
            boolean activity = i == roots.size() - 1 && !stack.isEmpty();
            out.append(activity ? "--- screen ---\n" : "--- dialog or popup ---\n");
            // Drawing first lets a pager's scroll reach where it settles, so the text is the page in view.
            save(roots.get(i), String.format("%02d%s", shots, activity ? "" : "-dialog"));
            texts(roots.get(i), out);
        }
        // Only the latest toast's text is printed, even when several appeared since the last step.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        List<PortalServer.Request> requests = portal.getRequests();
        // The counter makes each request print once, in the order the server received it.
        for (; requestsShown < requests.size(); requestsShown++) {
            PortalServer.Request request = requests.get(requestsShown);
            out.append("request: ").append(request.method).append(' ').append(request.path).append('\n');
        }
        System.out.print(out);
    }

    private static void texts(View root, StringBuilder out) {
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                // The transformation shows a password field as the user sees it, masked.
                CharSequence value = field.getTransformationMethod() == null ? field.getText()
                        : field.getTransformationMethod().getTransformation(field.getText(), field);
                out.append("[").append(field.getHint()).append(": ").append(value).append("]")
                        .append(field.getError() == null ? "" : " error: " + field.getError()).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                // Style blocks and tags are removed and whitespace is collapsed, leaving the
                // page's words on one line.
                out.append("(web page: ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data
                        .replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append(")\n");
            } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
                out.append("(").append(view.getContentDescription()).append(")\n");
            }
        }
    }

    private void save(View root, String name) throws Exception {
        // Bitmap.createBitmap throws on a zero width or height, so a window with no layout yet is
        // not saved.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // As a frame does, the drawing time is now, so an animation that has run draws its end, not its first frame.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        // A detached view has no attach info, so its drawing time is left as it was.
        if (info != null) {
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        }
        root.draw(new Canvas(picture));
        try (FileOutputStream file = new FileOutputStream(new File(screens, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
