package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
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
import java.util.concurrent.ThreadPoolExecutor;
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
 * the steps given in -Dapp.steps (separated by ';'), prints the texts and the charts' data on the
 * screen after each step (and the latest toast, if one was shown) and saves a screenshot of the
 * last screen to -Dapp.screenshot. The host has Play services and a few other apps, as a phone has
 * (only GoogleApiAvailability is instrumented of Play services: the whole gms.common package breaks
 * its Logger, used by Google sign-in). The app runs on the host's clock (its package instrumented),
 * set to now at launch, and the services it starts run.
 * <p>
 * The user's steps: "click:viewId" ("viewId@n" for the n-th such view from 0), "type:viewId=text"
 * and "set:viewId=value" (drags a seek bar, rates a rating bar in stars, picks a spinner item by
 * position or text, turns a number picker) take the views the user sees (isShown(), not under an
 * open drawer); "back" goes to a screen of another app or a dialog on top first; "menu:itemId" (an
 * action-bar item); "dialog:text" presses the button or picks the list item with that text in the
 * dialog on top (or in a popup screen such as GenericPopup); "tap:id" opens a notification as the
 * status bar does (its content intent; auto-cancel respected), "tap:id/viewId" presses a button in
 * its custom view.
 * <p>
 * The system's and the host's steps: "allow:name" and "deny:name" answer the system: the host
 * grants or denies, and the permission dialog or the Settings screen for it shown over the app
 * closes with its result (onRequestPermissionsResult, or onActivityResult RESULT_OK /
 * RESULT_CANCELED if started for a result). Names: location, phone (state and outgoing calls),
 * activity (recognition) are runtime permissions; notifications (listener access), usage (access),
 * settings (write settings) and battery (optimisation exemption) are Settings screens; as after an
 * install, all start off. "open:extra=value,..." opens the app as a tap on a server's notification
 * would (MainActivity with those extras; "true"/"false" are booleans, a bare name is true). "lock"
 * and "unlock" (the screen goes off and stops the shown screen; the screen comes on, the user gets
 * past the lock screen and the screen resumes), "broadcast:ACTION" ("android.intent.action." added
 * to a bare name), "wait:minutes" (time passes: alarms ring), "widget" (the user places the app's
 * widget), "call:minutes" (a phone call off-hook for that long, then idle), "location:lat,long" (a
 * location fix), "notify:app=text" (another app posts a notification, handed to the app's listener
 * if it has notification access), "use:app=minutes" (the user is in another app that long: usage
 * events), "drive:enter" and "drive:exit" (Play services' IN_VEHICLE transition), "offline" and
 * "online" (the network goes and comes back), "token" (Firebase's token is renewed),
 * "google:email=name" (the account picked in Google's sign-in screen, whose result goes back to the
 * screen that opened it) and "sql:statement" on the app's database as adb's sqlite3 would, where
 * {day-N} is the local midnight N days ago; a statement that names proUser or invitesRemaining, or
 * inserts a profile row, is refused: a run may not make the user pro.
 * <p>
 * After each step the screen draws its frames (animations end) and the app's AsyncTasks finish.
 * The dialogs shown over the screen are printed and drawn into the screenshot; every notification
 * the app has posted and the widget's texts are printed too. A screen of another app or of the
 * system that the app opens (browser, share chooser, Settings, store, permission dialog: an intent
 * without a component) is printed ("opened:", with the request code if started for a result) and
 * stays over the app until "back" (the user returns: RESULT_CANCELED) or an answer. When the app
 * closes its last screen the run says so and takes no more steps.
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
    private final StringBuilder said = new StringBuilder();   // printed under the step's heading
    private Bitmap shot;
    private final Deque<ShadowActivity.IntentForResult> outside = new ArrayDeque<>();   // other apps' screens over the app
    private ActivityController<? extends Activity> under;   // the app's screen below them
    private static final Map<String, String[]> PERMISSIONS = Map.of(   // allow:/deny: names of runtime permissions
            "location", new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
            "phone", new String[]{"android.permission.READ_PHONE_STATE", "android.permission.PROCESS_OUTGOING_CALLS"},
            "activity", new String[]{"android.permission.ACTIVITY_RECOGNITION"});
    private static final Map<String, String> SCREENS = Map.of(   // ... and of the Settings screens that grant the others
            "notifications", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, "usage", Settings.ACTION_USAGE_ACCESS_SETTINGS,
            "settings", Settings.ACTION_MANAGE_WRITE_SETTINGS, "battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    private NotiListener notiListener;   // bound by the system once the app has notification access
    private int notis;

    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowAlarmManager.setAutoSchedule(true);
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_WRITE_SETTINGS})   // off after an install
            shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE)).setMode(op, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_DEFAULT);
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
        if (closed("launch")) return;
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("back") && !outside.isEmpty()) {
                leaveOutside(Activity.RESULT_CANCELED, null);
            } else if (parts[0].equals("back") && !dialogs().isEmpty()) {
                dialogs().get(dialogs().size() - 1).onBackPressed();   // the dialog on top takes it
            } else if (parts[0].equals("back")) {
                current.onBackPressed();
            } else if (parts[0].equals("type")) {
                String[] idText = parts[1].split("=", 2);
                ((EditText) view(idText[0])).setText(idText[1]);
            } else if (parts[0].equals("click")) {
                tap(view(parts[1]));
            } else if (parts[0].equals("dialog")) {
                tap(dialogView(parts[1]));
            } else if (parts[0].equals("menu")) {
                // "android:home" is the platform's id of the action bar's drawer button.
                String[] name = parts[1].contains(":") ? parts[1].split(":") : new String[]{current.getPackageName(), parts[1]};
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(name[1], "id", name[0]));   // settle() draws the frames: the drawer slides open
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
            } else if (parts[0].equals("allow") || parts[0].equals("deny")) {
                answer(parts[1], parts[0].equals("allow"));
            } else if (parts[0].equals("tap")) {
                tap(parts[1]);
            } else if (parts[0].equals("open")) {
                Intent open = new Intent(current, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (String extra : parts[1].split(",")) {
                    String[] kv = extra.split("=", 2);
                    if (kv.length < 2 || kv[1].matches("true|false")) open.putExtra(kv[0], kv.length < 2 || Boolean.parseBoolean(kv[1]));
                    else open.putExtra(kv[0], kv[1]);
                }
                while (!outside.isEmpty()) leaveOutside(Activity.RESULT_CANCELED, null);   // the app comes to the front
                current.getApplicationContext().startActivity(open);
            } else if (parts[0].equals("widget")) {
                widgetId = shadowOf(AppWidgetManager.getInstance(current)).createWidget(SpaceWidget.class, R.layout.space_widget);
            } else if (parts[0].equals("sql") && Pattern.compile("\\b(proUser|invitesRemaining)\\b|into\\s+TableProfile\\b",
                    Pattern.CASE_INSENSITIVE).matcher(parts[1]).find()) {
                said.append("   [refused] what a purchase gives is not set by a run: " + parts[1]).append('\n');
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
            if (closed(step.trim())) break;
            print(step.trim());
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.screenshot", "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** When the app has finished its last screen, the phone destroys it and the run says so. */
    private boolean closed(String step) {
        if (!current.isFinishing()) return false;
        controller.pause().stop().destroy();
        System.out.println("== " + step + " -> the app's last screen closed");
        return true;
    }

    /** A tap on v: the nearest clickable view takes it, or the list holding it picks that item. */
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else v.performClick();
    }

    /** The dialogs shown over the current screen (not those of the screens below), the top one last. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == current && !shown.contains(d)) shown.add(d);
        }
        return shown;
    }

    /** The shown view with that text (a button, a list item) in the top dialog, or in a popup screen (a floating window). */
    private View dialogView(String text) {
        List<Dialog> shown = dialogs();
        Window top = !shown.isEmpty() ? shown.get(shown.size() - 1).getWindow() : current.getWindow().isFloating() ? current.getWindow() : null;
        View v = top == null ? null : withText(top.getDecorView(), text);
        if (v == null) throw new IllegalStateException("no dialog with " + text + " on " + current.getLocalClassName());
        return v;
    }

    private static View withText(View v, String text) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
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
        for (ShadowLog.LogItem item : logged.subList(before, logged.size())) said.append("  logged: " + item.msg).append('\n');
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
        for (Dialog d : dialogs()) collect(d.getWindow().getDecorView(), id, found);
        collect(current.getWindow().getDecorView(), id, found);
        int n = idNth.length > 1 ? Integer.parseInt(idNth[1]) : 0;
        if (found.size() <= n) throw new IllegalStateException("no view " + idName + " on " + current.getLocalClassName());
        return found.get(n);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id && v.isShown()) found.add(v);   // the one the user sees
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (!covered(v, ((ViewGroup) v).getChildAt(i))) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** The screen under an open drawer: a tap there lands on the drawer's shade, not on its views. */
    private static boolean covered(View parent, View child) {
        return parent instanceof DrawerLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY
                && (((DrawerLayout) parent).isDrawerOpen(GravityCompat.START) || ((DrawerLayout) parent).isDrawerOpen(GravityCompat.END));
    }

    /**
     * Lets the app's posted work and background tasks finish, moves to the screen it started (the
     * one shown is stopped and kept below it; it comes back when the new one finishes) and runs
     * the services started (a service already running gets the new start).
     */
    private void settle() throws Exception {
        frames();
        Intent next;
        while ((next = shadowOf(current.getApplication()).getNextStartedActivity()) != null
                || (current.isFinishing() && !screens.isEmpty())) {
            if (next == null) {
                controller = screens.pop();
                current = controller.get();
                controller.restart().resume();
                continue;
            }
            if (next.getComponent() == null) { openOutside(next); continue; }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                boolean noHistory = !current.isFinishing() && (current.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) screens.clear();
                else if (!current.isFinishing()) screens.push(controller.pause().stop());
                controller = Robolectric.buildActivity(cls, next).setup();
                current = controller.get();
                // A no-history screen goes once another screen hides it (a popup window does not).
                if (noHistory && !screens.isEmpty() && !current.getWindow().isFloating()) screens.pop().destroy();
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
        frames();
        if (shadowOf(current.getApplication()).peekNextStartedActivity() != null || shadowOf(current.getApplication()).peekNextStartedService() != null
                || (current.isFinishing() && !screens.isEmpty())) settle();   // the app started more meanwhile
    }

    /**
     * The phone runs on: the main looper runs, a frame is drawn every 16 ms (animations such as a
     * drawer sliding go to their end, for a second at most) and the app's AsyncTasks (its server
     * calls) finish, for 20 s at most.
     */
    private void frames() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0, quiet = 0; quiet < 3 && System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            boolean moving = draw() || (next.toMillis() > 0 && next.toMillis() < SystemClock.uptimeMillis() + 50);
            boolean tasks = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = tasks || (moving && i < 60) ? 0 : quiet + 1;
            if (tasks) Thread.sleep(10);
        }
    }

    /**
     * Draws the screen into the screenshot: the current screen (over the one below when it is a
     * floating window, such as a popup activity), then each dialog at its place over a dimmed screen.
     * Says whether any window had changed since its last frame.
     */
    private boolean draw() {
        int w = current.getResources().getDisplayMetrics().widthPixels, h = current.getResources().getDisplayMetrics().heightPixels;
        if (shot == null || shot.getWidth() != w || shot.getHeight() != h) shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        List<Window> windows = new ArrayList<>();
        if (current.getWindow().isFloating() && !screens.isEmpty()) windows.add(screens.peek().get().getWindow());
        windows.add(current.getWindow());
        for (Dialog d : dialogs()) windows.add(d.getWindow());
        boolean changed = false;
        for (Window win : windows) {
            View v = win.getDecorView();
            WindowManager.LayoutParams lp = win.getAttributes();
            changed |= v.isDirty() || v.isLayoutRequested();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            v.draw(canvas);
            canvas.restore();
        }
        return changed;
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + current.getLocalClassName());
        System.out.print(said);   // what happened during the step, outside the screen
        said.setLength(0);
        if (controller != under) outside.clear();   // the screen that opened them has finished
        if (!outside.isEmpty()) System.out.println("  shown over it: " + describe(outside.peek().intent));
        printTexts(current.getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            System.out.println("  dialog:");
            printTexts(d.getWindow().getDecorView());
        }
        // A toast shown since the last step, as the user sees it over the screen.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification sbn : shadowOf((NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification noti = sbn.getNotification();
            CharSequence text = noti.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, noti.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("  notification " + sbn.getId() + ": " + (noti.contentView == null ? noti.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : " | " + text) : ""));
            if (noti.contentView != null) printTexts(noti.contentView.apply(current.getApplicationContext(), null));
        }
        printSyncQueue();
        if (widgetId != 0) {
            System.out.println("  widget:");
            printTexts(shadowOf(AppWidgetManager.getInstance(current)).getViewFor(widgetId));
        }
    }

    /** Another app's screen opens over the app's (found among the starts for its request code). */
    private void openOutside(Intent intent) {
        ShadowActivity.IntentForResult started;
        do started = shadowOf(current).getNextStartedActivityForResult(); while (started != null && started.intent != intent);
        int requestCode = started == null ? -1 : started.requestCode;
        said.append("  opened: " + describe(intent) + (requestCode >= 0 ? " (for result, request code " + requestCode + ")" : "")).append('\n');
        if (outside.isEmpty()) under = controller.pause();
        if (outside.isEmpty() && !intent.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) controller.stop();   // a permission dialog only pauses
        outside.push(new ShadowActivity.IntentForResult(intent, requestCode));
    }

    /** The user leaves the other app's screen on top: the app's screen gets its result, if it asked, and resumes. */
    private void leaveOutside(int resultCode, Intent data) {
        ShadowActivity.IntentForResult top = outside.pop();
        if (outside.isEmpty() && !top.intent.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) controller.restart();
        if (top.requestCode >= 0) shadowOf(current).receiveResult(top.intent, resultCode, data);
        if (outside.isEmpty()) controller.resume();
    }

    private static String describe(Intent i) {
        Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        String[] asked = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        return i.getAction() + (i.getData() == null ? "" : " " + i.getData()) + (i.getType() == null ? "" : " " + i.getType())
                + (i.getPackage() == null ? "" : " package " + i.getPackage()) + (text == null ? "" : " \"" + text.replace('\n', ' ') + "\"") + (asked == null ? "" : " " + Arrays.toString(asked))
                + (target == null ? "" : " [" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + ": " + describe(target) + "]");
    }

    /**
     * The user answers the system: the host grants or denies; the system's permission dialog
     * showing for these permissions closes with the results (onRequestPermissionsResult), and the
     * Settings screen the app opened for this closes with its result.
     */
    private void answer(String name, boolean allow) {
        Context app = current.getApplicationContext();
        String[] permissions = PERMISSIONS.get(name);
        if (permissions != null) {
            String[] asked = outside.isEmpty() ? null : outside.peek().intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            boolean pending = asked != null && Arrays.asList(permissions).containsAll(Arrays.asList(asked));
            if (pending) permissions = asked;   // only what was asked
            if (allow) shadowOf(current.getApplication()).grantPermissions(permissions);
            else shadowOf(current.getApplication()).denyPermissions(permissions);
            if (!pending) return;
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(permissions[i]);
            leaveOutside(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        if (name.equals("notifications"))
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", allow ? new ComponentName(app, NotiListener.class).flattenToString() : "");
        else if (name.equals("usage") || name.equals("settings"))
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(name.equals("usage") ? AppOpsManager.OPSTR_GET_USAGE_STATS : AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        else if (name.equals("battery"))
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), allow);
        else throw new IllegalArgumentException("nothing to allow named " + name);
        if (!outside.isEmpty() && SCREENS.get(name).equals(outside.peek().intent.getAction())) leaveOutside(allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The user taps a notification (its content intent), or a button (view id) in its custom view. */
    private void tap(String what) throws Exception {
        String[] idView = what.split("/");
        NotificationManager nm = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = shadowOf(nm).getNotification(Integer.parseInt(idView[0]));
        if (noti == null) throw new IllegalStateException("no notification " + idView[0]);
        while (!outside.isEmpty()) leaveOutside(Activity.RESULT_CANCELED, null);   // the app comes to the front
        if (idView.length > 1) {
            View content = noti.contentView.apply(current.getApplicationContext(), null);
            content.findViewById(current.getResources().getIdentifier(idView[1], "id", current.getPackageName())).performClick();
            return;
        }
        try {
            noti.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {   // a one-shot intent already used: the status bar only logs it
            said.append("  notification " + idView[0] + "'s intent was used already: nothing opens\n");
        }
        if ((noti.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(Integer.parseInt(idView[0]));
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
