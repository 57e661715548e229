/*
 * Phone stand-in (see Phone): runs inside Robolectric's sandbox. It does what the system does for the
 * app and nothing more: a fresh install, the manifest's Application, the launcher activity (or the one
 * named, or the one whose intent filter takes a link), the activities the app starts, results and back
 * navigation, FCM pushes handed to the app's messaging service, and the toasts and notifications the app
 * shows (a notification's tap sends its content intent). It prepares no files, preferences or answers.
 *
 * Commands, one a line: tap <id name, visible text or notification title> | type <id name> <text> | back
 * | wait <seconds> | start <activity class or link> [key=value ...] | push key=value ... | shot <file.png>
 * | quit
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h740dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int toastsShown;
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> log(thread, e));
        String[] args = System.getProperty("phone.args", "").isEmpty()
                ? new String[0] : System.getProperty("phone.args").split("\u0001");
        guard(() -> {
            if (args.length > 0) {
                start(args[0], Arrays.copyOfRange(args, 1, args.length));
            } else {
                startLauncher();
            }
        });
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            final String command = line;
            guard(() -> command(command));
            settle();
            show();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            final ActivityController<? extends Activity> c = stack.get(i);
            guard(() -> c.pause().stop().destroy());
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private void guard(Step step) {
        try {
            step.run();
        } catch (Throwable e) {
            log(Thread.currentThread(), e);
        }
    }

    private static void log(Thread thread, Throwable e) {
        System.out.println("E/AndroidRuntime: FATAL EXCEPTION: " + thread.getName());
        e.printStackTrace(System.out);
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                View view = find(rest);
                StatusBarNotification posted = view == null ? notification(rest) : null;
                if (posted != null) {
                    tapNotification(posted);
                } else if (view == null) {
                    System.out.println("phone: no visible view or notification '" + rest + "'");
                } else if (!view.performClick() && !(view instanceof CompoundButton)) {
                    // a view without a click listener: the touch goes to the window at its centre, as
                    // a finger's would, so the view that takes it there acts (a click target behind a
                    // label); a checkbox or switch has toggled in performClick already
                    int[] at = new int[2];
                    view.getLocationInWindow(at);
                    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                    View window = view.getRootView();
                    long now = SystemClock.uptimeMillis();
                    window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, x, y, 0));
                    window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, 1, x, y, 0));
                }
                break;
            }
            case "type": {
                String[] t = rest.split("\\s+", 2);
                View view = find(t[0]);
                if (view instanceof EditText) {
                    view.requestFocus();
                    ((EditText) view).setText(t.length > 1 ? t[1] : "");
                } else {
                    System.out.println("phone: no visible text field '" + t[0] + "'");
                }
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else if (!stack.isEmpty()) {
                    top().get().onBackPressed();
                }
                break;
            }
            case "wait": {
                long ms = (long) (Double.parseDouble(rest.isEmpty() ? "1" : rest) * 1000);
                long end = System.currentTimeMillis() + ms;
                while (System.currentTimeMillis() < end) {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    Thread.sleep(100);
                }
                break;
            }
            case "start": {
                String[] t = rest.split("\\s+");
                start(t[0], Arrays.copyOfRange(t, 1, t.length));
                break;
            }
            case "push":
                push(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                break;
            case "shot":
                shot(rest.isEmpty() ? "shot.png" : rest);
                break;
            default:
                System.out.println("phone: unknown command " + parts[0]);
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private void startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            System.out.println("phone: the manifest names no launcher activity");
            return;
        }
        main.setClassName(app, found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(main);
    }

    private void start(String name, String[] extras) throws Exception {
        Intent intent;
        if (name.contains(":")) {
            // a link, opened as a phone opens one: the activity whose intent filter takes it
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(name)).addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("phone: no activity of the app opens " + name);
                return;
            }
            intent.setClassName(app, found.get(0).activityInfo.name);
            System.out.println("phone: " + name + " opens " + found.get(0).activityInfo.name);
        } else {
            if (name.startsWith(".")) name = app.getPackageName() + name;
            intent = new Intent().setClassName(app, name);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String extra : extras) {
            int eq = extra.indexOf('=');
            if (eq > 0) intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        launch(intent);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && !top().get().isFinishing()) {
            top().pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (!c.get().isDestroyed()) guard(() -> c.stop().destroy());
            }
            stack.clear();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
    }

    /** Does the system's part after each step: starts what the app asked for, drops finished screens. */
    private void settle() {
        for (int round = 0; round < 50; round++) {
            boolean changed = false;
            guard(() -> Shadows.shadowOf(Looper.getMainLooper()).idle());
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
                if (started != null && next == null) next = started;
            }
            if (next != null) {
                final Intent intent = next;
                ComponentName component = intent.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    System.out.println("I/ActivityTaskManager: START " + component.getClassName());
                    guard(() -> launch(intent));
                } else {
                    System.out.println("I/ActivityTaskManager: START " + intent + " (outside the app)");
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    final boolean wasTop = i == stack.size();
                    guard(() -> {
                        if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    });
                    if (wasTop && !stack.isEmpty()) {
                        deliverResult(c.get(), top());
                        final ActivityController<? extends Activity> prev = top();
                        guard(() -> prev.restart().start().resume());
                    }
                    changed = true;
                }
            }
            if (!changed) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                guard(() -> Shadows.shadowOf(Looper.getMainLooper()).idle());
                if (round > 3) break;
            }
        }
    }

    private void deliverResult(Activity finished, ActivityController<? extends Activity> to) {
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(finished);
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                Shadows.shadowOf(to.get()).getNextStartedActivityForResult();
        if (request != null) {
            guard(() -> Shadows.shadowOf(to.get()).receiveResult(request.intent,
                    shadow.getResultCode(), shadow.getResultIntent()));
        }
    }

    private void push(String[] pairs) throws Exception {
        Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            System.out.println("phone: the manifest names no messaging service");
            return;
        }
        Bundle data = new Bundle();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0) data.putString(pair.substring(0, eq), pair.substring(eq + 1));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        Service service = Robolectric.buildService(cls).create().get();
        Class<?> remoteMessage = Class.forName("com.google.firebase.messaging.RemoteMessage");
        Object message = remoteMessage.getConstructor(Bundle.class).newInstance(data);
        Method received = cls.getMethod("onMessageReceived", remoteMessage);
        received.invoke(service, message);
    }

    private StatusBarNotification notification(String title) {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (title.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return posted;
            }
        }
        return null;
    }

    /** Tapping a notification in the shade: the system sends its content intent (and clears it if auto-cancel). */
    private void tapNotification(StatusBarNotification posted) throws Exception {
        Notification notification = posted.getNotification();
        if (notification.contentIntent == null) {
            System.out.println("phone: the notification has no content intent; the tap opens nothing");
            return;
        }
        Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("phone: the notification sends " + intent
                + (intent.getExtras() == null ? "" : " extras " + intent.getExtras().toString()));
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
        }
        notification.contentIntent.send();
    }

    private void shot(String file) throws Exception {
        View root = visibleRoot();
        if (root == null) {
            System.out.println("phone: nothing on the screen");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("phone: screenshot " + file);
    }

    private View visibleRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return stack.isEmpty() ? null : top().get().getWindow().getDecorView();
    }

    private View find(String key) {
        List<View> views = new ArrayList<>();
        View root = visibleRoot();
        if (root != null) collect(root, views);
        for (View v : views) {
            if (key.equals(idName(v))) return v;
        }
        for (View v : views) {
            if (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) {
                View target = v;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                return target.isClickable() ? target : v;
            }
        }
        return null;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void show() {
        List<Toast> toasts = Shadows.shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            if (notificationsShown.add(posted.getNotification())) {
                System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        System.out.println("== screen: " + (stack.isEmpty() ? "(none)" : top().get().getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + dialog.getClass().getName());
        }
        View root = visibleRoot();
        if (root == null) return;
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            String id = idName(v);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            if (id == null && (text == null || text.length() == 0)) continue;
            System.out.println((id == null ? "-" : id) + "  " + v.getClass().getSimpleName()
                    + (text == null || text.length() == 0 ? "" : "  \"" + text + "\"")
                    + (v instanceof Checkable ? (((Checkable) v).isChecked() ? "  [checked]" : "  [unchecked]") : ""));
        }
    }
}
