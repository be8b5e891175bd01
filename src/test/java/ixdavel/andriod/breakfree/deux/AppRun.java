package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.AbsSeekBar;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's run command: the host (Robolectric) starts the launcher activity as a user's tap would,
 * follows each activity the app starts and returns to the one below when it finishes, carries out
 * the steps given in -Dapp.steps ("click:viewId", "click:viewId@n" for the n-th such view from 0,
 * "type:viewId=text", "back", "sql:statement" on the app's database as adb's sqlite3 would, where
 * {day-N} is the local midnight N days ago; separated by ';'), prints the texts and the charts'
 * data on the screen after each step (and the latest toast, if one was shown) and saves a
 * screenshot of the last screen to -Dapp.screenshot. The host has Play services and a few other
 * apps, as a phone has (only GoogleApiAvailability is instrumented of Play services: the whole
 * gms.common package breaks its Logger, used by Google sign-in). Host steps: "lock" and "unlock"
 * (the screen goes off and stops the shown screen; the screen comes on, the user gets past the
 * lock screen and the screen resumes), "broadcast:ACTION" (the host sends a broadcast,
 * "android.intent.action." added to a bare name), "wait:minutes" (time passes: alarms ring),
 * "menu:itemId" (an action-bar item) and "widget" (the user places the app's widget). The app
 * runs on the host's clock (its package instrumented), set to now at launch, and the services it
 * starts run; the foreground notification's and the widget's texts are printed too.
 * "set:viewId=value" drags a seek bar, rates a rating bar (stars), picks a spinner item (position
 * or text) or turns a number picker. Outside events: "call:minutes" (a phone call off-hook for that
 * long, then idle), "location:lat,long" (a location fix), "notify:app=text" (another app posts a
 * notification, handed to the app's listener if it has notification access), "use:app=minutes"
 * (the user is in another app that long: usage events), "drive:enter" and "drive:exit" (Play
 * services' IN_VEHICLE transition), "offline" and "online" (the network goes and comes back),
 * "token" (Firebase's token is renewed) and "google:email=name" (the account picked in Google's
 * sign-in screen, whose result goes back to the screen that opened it).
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
    private int syncRows = -1;
    private NotiListener notiListener;   // bound by the system once the app has notification access
    private int notis;

    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowAlarmManager.setAutoSchedule(true);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");   // a spinner tells its listener after layout, as on a phone
        for (String app : new String[]{"Chat", "Maps", "Music", "News", "Photos", "Video"}) {
            AppTestBase.installApp("com.example." + app.toLowerCase(), app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setApplicationIcon("com.example." + app.toLowerCase(), new ColorDrawable(0xff000000 | app.hashCode()));
        }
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
                View v = view(parts[1]);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();   // as a touch goes
                v.performClick();
            } else if (parts[0].equals("menu")) {
                // "android:home" is the platform's id of the action bar's drawer button.
                String[] name = parts[1].contains(":") ? parts[1].split(":") : new String[]{current.getPackageName(), parts[1]};
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(name[1], "id", name[0]));
                View root = current.getWindow().getDecorView();   // the screen draws its frames: the drawer slides open
                Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
                for (int i = 0; i < 60; i++) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    root.draw(frame);
                }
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
            } else if (parts[0].equals("set")) {
                String[] idValue = parts[1].split("=", 2);
                set(view(idValue[0]), idValue[1]);
            } else if (parts[0].equals("call")) {
                call(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(parts[1])));
                call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
            } else if (parts[0].equals("location")) {
                String[] latLong = parts[1].split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);   // the passive provider gets it too
                fix.setLatitude(Double.parseDouble(latLong[0]));
                fix.setLongitude(Double.parseDouble(latLong[1]));
                fix.setTime(ShadowSystem.currentTimeMillis());
                shadowOf((LocationManager) current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            } else if (parts[0].equals("notify")) {
                String[] appText = parts[1].split("=", 2);
                notify("com.example." + appText[0].toLowerCase(), appText[1]);
            } else if (parts[0].equals("use")) {
                String[] appMinutes = parts[1].split("=", 2);
                use("com.example." + appMinutes[0].toLowerCase(), Long.parseLong(appMinutes[1]));
            } else if (parts[0].equals("drive")) {
                drive(parts[1].equals("enter") ? ActivityTransition.ACTIVITY_TRANSITION_ENTER : ActivityTransition.ACTIVITY_TRANSITION_EXIT);
            } else if (parts[0].equals("offline") || parts[0].equals("online")) {
                network(parts[0].equals("online"));
            } else if (parts[0].equals("token")) {
                // Firebase has a new token: the system starts the service the app declares for the event.
                Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(current.getPackageName());
                ServiceInfo service = current.getPackageManager().resolveService(event, 0).serviceInfo;
                current.startService(event.setClassName(service.packageName, service.name));
            } else if (parts[0].equals("google")) {
                String[] emailName = parts[1].split("=", 2);
                google(emailName[0], emailName[1]);
            } else if (parts[0].equals("sql")) {
                Matcher day = Pattern.compile("\\{day-(\\d+)\\}").matcher(parts[1]);
                StringBuffer sql = new StringBuffer();
                while (day.find()) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(day.group(1)));
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    day.appendReplacement(sql, String.valueOf(c.getTimeInMillis()));
                }
                DatabaseHelper.getInstance(current).getWritableDatabase().execSQL(day.appendTail(sql).toString());
            }
            printSyncQueue();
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

    /**
     * What a finger does: a seek bar or rating bar (value in stars) is touched, dragged to the value
     * and let go (the framework's touch route, hidden, so the listener hears fromUser); a spinner's
     * drop-down item (position or text) is picked; a number picker is turned to the value.
     */
    private static void set(View v, String value) throws Exception {
        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            int pos = -1;
            for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) pos = i;
            spinner.setSelection(pos >= 0 ? pos : Integer.parseInt(value));
        } else if (v instanceof NumberPicker) {
            hidden(NumberPicker.class, "setValueInternal", int.class, boolean.class).invoke(v, Integer.parseInt(value), true);
        } else {
            AbsSeekBar bar = (AbsSeekBar) v;
            float stars = v instanceof RatingBar ? bar.getMax() / (float) ((RatingBar) v).getNumStars() : 1;
            hidden(AbsSeekBar.class, "onStartTrackingTouch").invoke(v);
            hidden(ProgressBar.class, "setProgressInternal", int.class, boolean.class, boolean.class).invoke(v, Math.round(Float.parseFloat(value) * stars), true, false);
            hidden(AbsSeekBar.class, "onStopTrackingTouch").invoke(v);
        }
    }

    private static Method hidden(Class<?> cls, String name, Class<?>... args) throws Exception {
        Method m = cls.getDeclaredMethod(name, args);
        m.setAccessible(true);
        return m;
    }

    /** The phone's call state changes: the listeners and the receivers of PHONE_STATE hear it. */
    private void call(int state, String extra) {
        shadowOf((TelephonyManager) current.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "");
        current.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Another app posts a notification: the system hands it to the app's listener only while it has notification access. */
    private void notify(String pkg, String text) {
        String access = Settings.Secure.getString(current.getContentResolver(), "enabled_notification_listeners");
        if (access == null || !access.contains(current.getPackageName())) return;
        if (notiListener == null) notiListener = Robolectric.buildService(NotiListener.class).create().get();
        Notification noti = new Notification.Builder(current, "default").setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(text).build();
        notiListener.onNotificationPosted(new StatusBarNotification(pkg, pkg, ++notis, null, 0, 0, noti, android.os.Process.myUserHandle(), null, ShadowSystem.currentTimeMillis()));
    }

    /** The user leaves for another app, uses it for minutes (the system logs its usage events) and comes back. */
    private void use(String pkg, long minutes) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) current.getSystemService(Context.USAGE_STATS_SERVICE));
        controller.pause().stop();
        usage.addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        usage.addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the way back takes a moment
        controller.restart().resume();
    }

    /**
     * Play services sees the phone enter or leave a vehicle: the result goes, as it does, into the
     * PendingIntent the app registered (SpaceEngine's request code 1414), else to the receiver.
     */
    private void drive(int transition) throws Exception {
        Intent result = new Intent();
        int before = ShadowLog.getLogsForTag("SpaceApplication").size();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(new ActivityTransitionEvent(
                DetectedActivity.IN_VEHICLE, transition, SystemClock.elapsedRealtimeNanos()))), result, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        PendingIntent registered = PendingIntent.getBroadcast(current, 1414, new Intent(current, ActivityTransitionReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (registered != null) registered.send(current, 0, result);
        else current.sendBroadcast(result.setClass(current, ActivityTransitionReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("SpaceApplication");   // what the app's receiver logged
        for (ShadowLog.LogItem item : logged.subList(before, logged.size())) System.out.println("  logged: " + item.msg);
    }

    /** The phone's network goes or comes back (the host's ConnectivityManager state) and CONNECTIVITY_CHANGE is sent. */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        current.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    /**
     * The account is picked in Google's sign-in screen: it closes and its result, the signed-in
     * account (its ID token names the email and the name), goes to the screen that asked for it.
     */
    private void google(String email, String name) throws Exception {
        String claims = new JSONObject().put("email", email).put("name", name).toString();
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(String.valueOf(email.hashCode() & 0x7fffffff), idToken, email, name, name, null, null,
                ShadowSystem.currentTimeMillis() / 1000 + 3600, String.valueOf(email.hashCode()), new HashSet<>());
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        ActivityController<? extends Activity> hub = controller;
        current.finish();
        controller = screens.pop();   // the screen below restarts, gets the result, then resumes
        current = controller.restart().get();
        shadowOf(current).receiveResult(hub.get().getIntent(), Activity.RESULT_OK, data);
        controller.resume();
        hub.pause().stop().destroy();
    }

    private View view(String idName) {
        String[] idNth = idName.split("@");
        int id = current.getResources().getIdentifier(idNth[0], "id", current.getPackageName());
        List<View> found = new ArrayList<>();
        collect(current.getWindow().getDecorView(), id, found);
        int n = idNth.length > 1 ? Integer.parseInt(idNth[1]) : 0;
        if (found.size() <= n) throw new IllegalStateException("no view " + idName + " on " + current.getLocalClassName());
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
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
        printSyncQueue();
        if (widgetId != 0) {
            System.out.println("  widget:");
            printTexts(shadowOf(AppWidgetManager.getInstance(current)).getViewFor(widgetId));
        }
    }

    /** The rows queued for the server, when their number changes: a sent row leaves the queue. */
    private void printSyncQueue() {
        Cursor sync = new DatabaseInterface(current).getDataFromSyncTable();
        if (sync.getCount() != syncRows) System.out.println("  rows waiting to sync: " + (syncRows = sync.getCount()));
        sync.close();
    }

    /** What a chart was given: the goal line, each data set's values (bars as their parts), a pie's centre. */
    private static String chart(Chart<?> c) {
        StringBuilder sb = new StringBuilder("[" + c.getClass().getSimpleName());
        if (c instanceof BarLineChartBase)
            for (LimitLine l : ((BarLineChartBase<?>) c).getAxisLeft().getLimitLines()) sb.append(" goal ").append(l.getLimit());
        if (c instanceof PieChart) sb.append(" '").append(((PieChart) c).getCenterText().toString().replace('\n', ' ')).append("'");
        if (c.getData() == null) return sb.append(" ").append(c.getNoDataText()).append("]").toString();
        for (DataSet<?> set : c.getData().getDataSets()) {
            sb.append(" |");
            for (Entry e : set.getValues()) sb.append(' ').append(e instanceof BarEntry ? Arrays.toString(((BarEntry) e).getYVals()) : String.valueOf(e.getY()));
        }
        return sb.append("]").toString();
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) System.out.println("   [checked]");
        if (v instanceof Chart) System.out.println("   " + chart((Chart<?>) v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
