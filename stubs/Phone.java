/*
 * Drives the app from text commands under Robolectric. A daemon thread queues lines from standard
 * input, and run() takes one every 100 ms. Before each command, settle() idles the main looper,
 * builds each started service and activity, pops finished ones and prints what changed. Unlike
 * Android, activities sit on one plain stack, and a started service is kept until quit even after
 * it stops itself; Android destroys a stopped service.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.mibetor.hongbao.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's screen and touch. Robolectric is the app's host here and has no screen,
 * so this does the host's part and no more: it runs WelcomeActivity, builds each activity and
 * service the app starts, goes back on finish() or back, keeps the main looper running, and prints
 * the screen (the top activity's or dialog's texts with their ids, list rows), toasts and
 * notifications as they come. Commands, one a line on standard input:
 * tap TEXT_OR_ID | type ID TEXT | menu TITLE | back | wait SECONDS | shot FILE.png | quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private String lastScreen = "";
    private String lastNotification = "";
    private int toastsSeen = 0;
    private boolean background = false;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    commands.add(line);
                }
            } catch (Exception e) {
                // input closed
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        stack.push(Robolectric.buildActivity(WelcomeActivity.class).setup());
        while (true) {
            settle();
            String line = commands.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String[] cmd = line.trim().split("\\s+", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            if (cmd[0].equals("quit")) {
                break;
            } else if (cmd[0].equals("wait")) {
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < until) {
                    settle();
                    Thread.sleep(50);
                }
            } else if (cmd[0].equals("tap")) {
                tap(arg);
            } else if (cmd[0].equals("type")) {
                String[] idText = arg.split("\\s+", 2);
                View view = find(window(), idText[0], true);
                if (view instanceof EditText) {
                    ((EditText) view).setText(idText.length > 1 ? idText[1] : "");
                } else {
                    System.out.println("(no text field " + idText[0] + ")");
                }
            } else if (cmd[0].equals("menu")) {
                menu(arg);
            } else if (cmd[0].equals("back")) {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (!background) {
                    top().onBackPressed();
                }
            } else if (cmd[0].equals("shot")) {
                shot(arg);
            } else {
                System.out.println("(commands: tap TEXT_OR_ID, type ID TEXT, menu TITLE, back, wait SECONDS, shot FILE.png, quit)");
            }
        }
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The newest dialog still showing, if any. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Runs what the app has posted and does what it asked the host for, until nothing changes. */
    private void settle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                    services.put(name, Robolectric.buildService(cls, next).create());
                }
                // Each start gets flags 0 and startId 1; Android passes a new, increasing startId
                // for every start.
                services.get(name).withIntent(next).startCommand(0, 1);
                changed = true;
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (!stack.isEmpty() && !top().isFinishing()) {
                    stack.peek().pause().stop();
                }
                // Every started intent pushes a new instance, ignoring intent flags and the
                // target's launch mode; Android honours these, for example by clearing activities
                // above the target or reusing the top one.
                stack.push(Robolectric.buildActivity(cls, next).setup());
                changed = true;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty() && !top().isFinishing()) {
                    stack.peek().restart().resume();
                }
                changed = true;
            }
            if (!stack.isEmpty() && !background && shadowOf(top()).isTaskMovedToBack()) {
                stack.peek().pause().stop();
                background = true;
                System.out.println("(the app went to the background)");
            }
        }
        if (stack.isEmpty()) {
            commands.add("quit");
            return;
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        String note = notification();
        if (!note.equals(lastNotification)) {
            System.out.println("[notification] " + (note.isEmpty() ? "(none)" : note));
            lastNotification = note;
        }
        String screen = background ? "(home screen: the app runs in the background)" : screen();
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            sb.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return sb.toString();
    }

    private String screen() {
        StringBuilder sb = new StringBuilder("==== " + top().getClass().getSimpleName());
        Dialog dialog = dialog();
        sb.append(dialog != null ? " / dialog" : "").append(" ====\n");
        Menu menu = shadowOf(top()).getOptionsMenu();
        if (dialog == null && menu != null && menu.size() > 0) {
            sb.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                sb.append(" [").append(menu.getItem(i).getTitle()).append("]");
            }
            sb.append("\n");
        }
        describe(window(), sb, "");
        return sb.toString().trim();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void describe(View view, StringBuilder sb, String rowPrefix) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof AdapterView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                sb.append("  row ").append(i).append(": ").append(texts(list.getChildAt(i))).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb, rowPrefix);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = idName(view);
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            if (text.getText().length() == 0 && !(view instanceof EditText)) {
                return;
            }
            sb.append("  ").append(kind).append(id.isEmpty() ? "" : " #" + id).append(": ").append(text.getText());
            if (view instanceof EditText && text.getHint() != null) {
                sb.append("  (").append(text.getHint()).append(")");
            }
            if (view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).isChecked()) {
                sb.append("  (checked)");
            }
            sb.append("\n");
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                sb.append(sb.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }

    /** The shown view whose id name or text is the given one (text fields only by id). */
    private static View find(View view, String key, boolean byIdOnly) {
        if (!view.isShown()) {
            return null;
        }
        if (key.equals(idName(view)) || (!byIdOnly && view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key, byIdOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String key) {
        if (background) {
            if (!key.isEmpty() && lastNotification.contains(key)) {
                background = false;
                // Coming back only matches the key against the notification's title and text and
                // resumes the top activity. Unlike tapping a notification on Android, it never
                // sends the notification's content intent.
                ReflectionHelpers.setField(shadowOf(top()), "isTaskMovedToBack", false);
                stack.peek().restart().resume();
            } else {
                System.out.println("(the app is in the background: tap its notification)");
            }
            return;
        }
        View view = find(window(), key, false);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        System.out.println("(nothing to tap: " + key + ")");
    }

    private void menu(String title) {
        Menu menu = background || dialog() != null ? null : shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                return;
            }
        }
        System.out.println("(no menu item: " + title + ")");
    }

    private void shot(String file) throws Exception {
        View root = background ? null : top().getWindow().getDecorView();
        if (root == null || root.getWidth() == 0) {
            System.out.println("(nothing on screen to shoot)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            // The dialog is drawn centred over a dimmed copy of the activity, not at the window
            // position and gravity Android would give it.
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen saved to " + file + ")");
    }
}
