package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's run command: the host (Robolectric) starts the launcher activity as a user's tap would,
 * follows each activity the app starts, carries out the steps given in -Dapp.steps
 * ("click:viewId", "type:viewId=text", "back", separated by ';'), prints the texts on the screen
 * after each step (and the latest toast, if one was shown) and saves a screenshot of the last screen to -Dapp.screenshot. The host has
 * Play services, as a phone has (only GoogleApiAvailability is instrumented of it: the
 * whole gms.common package breaks its Logger, used by Google sign-in). Host steps: "lock" and "unlock" (the screen goes off and stops the
 * shown screen; the screen comes on, the user gets past the lock screen and the screen resumes),
 * "broadcast:ACTION" (the host sends a broadcast, "android.intent.action." added to a bare name),
 * "wait:minutes" (time passes: alarms ring), "menu:itemId" (an action-bar item) and "widget" (the
 * user places the app's widget). The app runs on the host's clock (its package instrumented), set
 * to now at launch, and the services it starts run; the foreground notification's and the
 * widget's texts are printed too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = {"com.google.android.gms.common.GoogleApiAvailability", "ixdavel.andriod.breakfree.deux"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppRun {
    private Activity current;
    private int toastsShown;
    private ActivityController<? extends Activity> controller;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int widgetId;

    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowAlarmManager.setAutoSchedule(true);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        current = controller.get();
        settle();
        print("launch");
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("back")) {
                current.onBackPressed();
            } else if (parts[0].equals("type")) {
                String[] idText = parts[1].split("=", 2);
                ((EditText) view(idText[0])).setText(idText[1]);
            } else if (parts[0].equals("click")) {
                view(parts[1]).performClick();
            } else if (parts[0].equals("menu")) {
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(parts[1], "id", current.getPackageName()));
            } else if (parts[0].equals("lock")) {
                controller.pause().stop();
                broadcast(Intent.ACTION_SCREEN_OFF);
            } else if (parts[0].equals("unlock")) {
                broadcast(Intent.ACTION_SCREEN_ON);
                broadcast(Intent.ACTION_USER_PRESENT);
                settle();
                controller.restart().resume();
            } else if (parts[0].equals("broadcast")) {
                broadcast(parts[1].contains(".") ? parts[1] : "android.intent.action." + parts[1]);
            } else if (parts[0].equals("wait")) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(parts[1])));
            } else if (parts[0].equals("widget")) {
                widgetId = shadowOf(AppWidgetManager.getInstance(current)).createWidget(SpaceWidget.class, R.layout.space_widget);
            }
            settle();
            print(step.trim());
        }
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.screenshot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void broadcast(String action) {
        current.sendBroadcast(new Intent(action));
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View v = current.findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + idName + " on " + current.getLocalClassName());
        return v;
    }

    /**
     * Lets the app's posted work and background tasks finish, moves to the screen it started (the
     * one shown is stopped and kept below it; it comes back when the new one finishes) and runs
     * the services started (a service already running gets the new start).
     */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Intent next;
        while ((next = shadowOf(current.getApplication()).getNextStartedActivity()) != null
                || (current.isFinishing() && !screens.isEmpty())) {
            if (next == null) {
                controller = screens.pop();
                current = controller.get();
                controller.restart().resume();
                continue;
            }
            if (next.getComponent() == null) continue;
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) screens.clear();
                else if (!current.isFinishing()) screens.push(controller.pause().stop());
                controller = Robolectric.buildActivity(cls, next).setup();
                current = controller.get();
            } catch (ClassNotFoundException e) {
                continue;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        while ((next = shadowOf(current.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), next).create().handleIntent().destroy();
            } else if (services.containsKey(cls.getName())) {
                services.get(cls.getName()).startCommand(0, 1);
            } else {
                services.put(cls.getName(), Robolectric.buildService(cls, next).create().startCommand(0, 1));
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + current.getLocalClassName());
        printTexts(current.getWindow().getDecorView());
        // A toast shown since the last step, as the user sees it over the screen.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
        Notification noti = shadowOf((NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        if (noti != null) {
            System.out.println("  notification: " + (noti.contentView == null ? noti.extras.getCharSequence(Notification.EXTRA_TITLE) : ""));
            if (noti.contentView != null) printTexts(noti.contentView.apply(current.getApplicationContext(), null));
        }
        if (widgetId != 0) {
            System.out.println("  widget:");
            printTexts(shadowOf(AppWidgetManager.getInstance(current)).getViewFor(widgetId));
        }
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
