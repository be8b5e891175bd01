/*
 * Drives the app under Robolectric as the system would: each test builds screens and services,
 * sends system broadcasts and lets the main looper idle, which moves the clock forward and rings
 * the alarms that fall due. Each test then reads back what the user sees (the ongoing
 * notification, the widget, screen views) and what was stored (shared preferences and SQLite
 * tables). Every test starts at noon with sign-up marked done. The helpers at the end drain
 * Robolectric's queues of started services and activities, so each started intent can be taken
 * only once and the order of calls in a test matters.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Tracking as the host drives it: screen and unlock broadcasts, alarms ringing as time passes,
 * the services the app starts. The app's package is instrumented so it runs on the host's clock,
 * set to noon of a fixed day; time passes when the looper idles.
 */
@Config(instrumentedPackages = "ixdavel.andriod.breakfree.deux")
public class TrackingTest extends AppTestBase {
    /**
     * One minute in milliseconds, the unit of every stored time compared here, e.g. pass(20) is
     * checked against 20 * MIN = 1,200,000 ms.
     */
    private static final long MIN = 60000;
    /**
     * Midnight tests set the clock to noon + 12 h + 3 min, three minutes into the next day, and
     * look up the stored day under noon - 12 h, the midnight that began this day.
     */
    private long noon;
    /**
     * Lets runStartedServices create SpaceService at most once in a test; JUnit makes a new
     * instance per test, so it starts false each time.
     */
    private boolean serviceRunning;

    @Before
    public void noonOfASignedUpDay() {
        Calendar cal = Calendar.getInstance();
        // Seconds are set here, but Calendar.getInstance keeps the current millisecond, so the
        // next line clears it to make noon the same on every run.
        cal.set(2026, Calendar.MARCH, 10, 12, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        noon = cal.getTimeInMillis();
        // Robolectric's clock; the app's package is instrumented, so its calls to the clock read
        // this value.
        SystemClock.setCurrentTimeMillis(noon);
        // With auto-schedule on, each PendingIntent set through AlarmManager is sent when the
        // looper idles past its trigger time, which is how pass() rings alarms.
        ShadowAlarmManager.setAutoSchedule(true);
        // commit writes synchronously, so the flag is stored before any screen or service created
        // below reads it.
        prefs(R.string.SPSettings).edit().putBoolean(ctx.getString(R.string.SPCSignUpDone), true).commit();
    }

    @Test
    public void unlockingAndLockingCountIntoTheNotificationAndHome() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Running the services MainActivity started creates SpaceService, whose ongoing
        // notification (id 2) figures() reads.
        runStartedServices();
        assertEquals("0:00 0", figures());
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_USER_PRESENT);
        // Twenty minutes pass between the unlock and the screen going off, which is the whole
        // session counted below.
        pass(20);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(20 * MIN, useTime());
        // After the screen goes off the session start is stored as 0, so no open session is left.
        assertEquals(0, prefs(R.string.SPUseTime).getLong(ctx.getString(R.string.SPCUseTimeStart), -1));
        assertEquals("0:20 1", figures());
        // Pausing and resuming redraws the home screen from the stored totals.
        main.pause().resume();
        assertEquals("0:20", text(main.get().findViewById(android.R.id.content), R.id.tvTimeVal));
        assertEquals("1", text(main.get().findViewById(android.R.id.content), R.id.tvUnlocksVal));
    }

    @Test
    public void lockCheckRedrawsTheRunningSessionAndStoresNothingBeforeMidnight() {
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(5);
        // Runs the services started while the five minutes passed, which redraw the notification
        // with the open session; no usage row is stored before midnight.
        runStartedServices();
        assertEquals("0:05 1", figures());
        assertEquals(0, count("TableUsage"));
    }

    @Test
    public void pauseStopsCountingAndResumeRestartsIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(10);
        // Pausing must stop counting at the 10 minutes already used and post the pause
        // notification under MainActivity.pause_noti.
        shadowOf(main.get()).clickMenuItem(R.id.action_pause);
        runStartedServices();
        assertEquals(10 * MIN, useTime());
        assertEquals(ctx.getString(R.string.pause_noti_title), title(MainActivity.pause_noti));
        // While paused, a lock and unlock add neither an unlock nor any time: the totals stay at 1
        // and 10 minutes.
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(10);
        assertEquals(1, unlocks());
        assertEquals(10 * MIN, new SpaceEngine(ctx).getTotalUsageTime());

        // Takes the Pause screen's intent off the queue so the next started(Pause.class) only
        // finds the one started again on resume.
        started(Pause.class);
        SpaceService.pause = false;   // the process restarts: the flag comes back from SPCPause as it starts
        ((SpaceApplication) ctx).onCreate();
        main.pause().resume();   // the pause screen comes back over the main screen
        Pause pause = Robolectric.buildActivity(Pause.class, started(Pause.class)).setup().get();
        // Resuming clears the flag and the pause notification; the next five minutes count again,
        // giving 10 + 5 = 15.
        pause.findViewById(R.id.btnResume).performClick();
        assertFalse(SpaceService.pause);
        assertNull(title(MainActivity.pause_noti));
        pass(5);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(15 * MIN, useTime());
        // Sixty more minutes reach the time of the one-hour reminder, which must not appear.
        pass(60);
        assertNull("the one-hour reminder was cancelled", title(MainActivity.pause_noti));
    }

    @Test
    public void focusHoldsANotificationBackAndMissedNotiShowsIt() {
        // Without notification access the action bar's focus and the notification's focus button ask for it
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Without notification access the focus item opens the fragment tagged "noti access"
        // instead of turning focus on.
        shadowOf(main.get()).clickMenuItem(R.id.action_focus);
        idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("noti access") instanceof MainActivity.NotiAcessFragment);
        // The focus button of the notification, sent to NotiReceiver; without access it leaves
        // focus off and starts MainActivity asking to show the access screen.
        Intent focusButton = new Intent(ctx, NotiReceiver.class).putExtra(ctx.getString(R.string.focus_from_noti), true);
        ctx.sendBroadcast(focusButton);
        idle();
        assertFalse(SpaceService.focus);
        assertTrue(started(MainActivity.class).getBooleanExtra(ctx.getString(R.string.show_noti_access), false));
        // Grants notification-listener access by naming this package's NotiListener in the secure
        // setting the platform reads.
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                ctx.getPackageName() + "/" + NotiListener.class.getName());
        shadowOf(main.get()).clickMenuItem(R.id.action_focus);
        assertTrue(SpaceService.focus);
        // Turning focus on appends to the stored focus times, which begin with a comma separator.
        assertTrue(prefs(R.string.SPUseTime).getString(ctx.getString(R.string.SPCFocusTimes), "").startsWith(","));
        // Kept for later: the Focus screen is built from this intent after the notification
        // arrives.
        Intent focusScreen = started(Focus.class);

        NotiListener listener = Robolectric.buildService(NotiListener.class).create().get();
        ShadowNotificationListenerService shadowListener = extract(listener);
        shadowListener.addActiveNotification("com.example.chat", 1,
                new Notification.Builder(ctx, "M_CH_ID").setContentTitle("Bob").setContentText("Lunch?").build());
        // During focus the posted notification is removed from the active ones and counted; the
        // app then posts its own alert under id 0, opening the missed list, with the count 1 in
        // its big text.
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        assertEquals(0, listener.getActiveNotifications().length);
        Notification alert = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertTrue(shadowOf(alert.contentIntent).getSavedIntent().getBooleanExtra(ctx.getString(R.string.from_missed_noti_noti), false));
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("1"));

        Focus focus = Robolectric.buildActivity(Focus.class, focusScreen).setup().get();
        // Resuming ends focus and starts MissedNoti, whose list shows each held notification as
        // "package: title text".
        focus.findViewById(R.id.btnResume).performClick();
        assertFalse(SpaceService.focus);
        MissedNoti missed = Robolectric.buildActivity(MissedNoti.class, started(MissedNoti.class)).setup().get();
        ListView list = missed.findViewById(R.id.lvMissedNotis);
        assertEquals("com.example.chat: Bob Lunch?", list.getAdapter().getItem(0));
        // Showing the missed list empties the stored blocked notifications.
        assertTrue(prefs(R.string.SPBlockedNotis).getAll().isEmpty());

        // The same focus button, now with access, turns focus on and starts the Focus screen.
        ctx.sendBroadcast(focusButton);
        idle();
        assertTrue(SpaceService.focus);
        started(Focus.class);
    }

    @Test
    public void drivingTransitionsReachTheirReceiver() {
        Intent transition = new Intent(ctx, ActivityTransitionReceiver.class);
        // Builds the intent as Play services delivers a transition: a one-event result (entering a
        // vehicle) serialized under the extra name the library reads.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                        new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))),
                transition, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        ctx.sendBroadcast(transition);
        idle();
        // The receiver reports through SpaceApplication's log tag, so the log line is the evidence
        // that the event was parsed.
        assertTrue(ShadowLog.getLogsForTag("SpaceApplication").stream().anyMatch(l -> l.msg.equals("Event: Driving / Enter")));
    }

    @Test
    @Config(shadows = RecordingRecognition.class, instrumentedPackages = "com.google.android.gms.location.ActivityRecognition")
    public void drivingUpdatesAreRemovedWithTheIntentTheyWereRequestedWith() {
        // The list is static, so it is cleared before use.
        RecordingRecognition.sent.clear();
        SpaceEngine engine = new SpaceEngine(ctx);
        engine.startActivityRecognitionService();
        engine.stopActivityRecognitionService();
        // assertSame checks identity: the removal must be given the very PendingIntent the request
        // was given.
        assertSame(RecordingRecognition.sent.get(0), RecordingRecognition.sent.get(1));
    }

    /** Play services' client, keeping the PendingIntent each request or removal is given. */
    @Implements(ActivityRecognition.class)
    public static class RecordingRecognition {
        /**
         * The last argument of every client call, in call order.
         */
        static final List<Object> sent = new ArrayList<>();

        @Implementation
        public static ActivityRecognitionClient getClient(Context context) {
            // Every method of the proxied client records its last argument and returns null; both
            // the transition request and its removal take the PendingIntent last.
            return (ActivityRecognitionClient) Proxy.newProxyInstance(ActivityRecognitionClient.class.getClassLoader(),
                    new Class<?>[]{ActivityRecognitionClient.class}, (client, call, args) -> {
                        sent.add(args[args.length - 1]);
                        return null;
                    });
        }
    }

    @Test
    public void widgetShowsTheFiguresAgainstTheGoals() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Creates a widget instance of SpaceWidget; its id is used to read the views the provider
        // set.
        int id = widgets.createWidget(SpaceWidget.class, R.layout.space_widget);
        startService();
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(45);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A 45-minute session with one unlock shows as "0:45" and "1".
        assertEquals("0:45", text(widgets.getViewFor(id), R.id.tvWidgetMins));
        assertEquals("1", text(widgets.getViewFor(id), R.id.tvWidgetUnlocks));

        // A new goal, and the broadcast the goal screens send
        prefs(R.string.SPPrevSetting).edit().putInt(ctx.getString(R.string.SPCTimeAllowanceVal), 90).commit();
        ctx.sendBroadcast(new Intent(ctx, SpaceWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra(ctx.getString(R.string.widget_goal), true));
        idle();
        assertEquals(ctx.getString(R.string.out_of) + " 1:30", text(widgets.getViewFor(id), R.id.tvWidgetOutOfMins));
    }

    @Test
    public void timeUpDimsTheScreenOnceAndMidnightUndoesIt() {
        // A 10-minute allowance, so the 11 minutes used below go over it.
        prefs(R.string.SPPrevSetting).edit().putInt(ctx.getString(R.string.SPCTimeAllowanceVal), 10).commit();
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // A first lock check at noon, before any use is counted.
        lockCheck();
        startService();
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(11);
        lockCheck();
        // Over the allowance the lock check lowers brightness from 200 to 20 and the ongoing
        // notification (id 2) takes the dimmed title.
        assertEquals(20, brightness());
        assertEquals(ctx.getString(R.string.screen_dimmed_noti_title), title(2));

        // The user raises brightness to 150; a later lock check the same day must leave it, as the
        // dimming is done once a day.
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 150);
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_USER_PRESENT);
        lockCheck();
        assertEquals("dimmed once a day", 150, brightness());

        // Three minutes past midnight: the lock check restores the brightness saved before dimming
        // (200) and stores the pop-up flag as false; the default of true makes the assertFalse
        // prove it was stored.
        SystemClock.setCurrentTimeMillis(noon + 12 * 60 * MIN + 3 * MIN);
        lockCheck();
        assertEquals(200, brightness());
        assertFalse(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCTimeUpPopUpShown), true));
    }

    @Test
    public void midnightStoresTheDayAndAwardsAchievement3WithinTheGoal() {
        // A lock check at noon first, so the one after midnight is the one that sees the day
        // change.
        lockCheck();
        startService();
        broadcast(Intent.ACTION_USER_PRESENT);
        pass(30);
        broadcast(Intent.ACTION_SCREEN_OFF);
        SystemClock.setCurrentTimeMillis(noon + 12 * 60 * MIN + 3 * MIN);
        lockCheck();

        // The day's row is keyed by the millis of the midnight that began it.
        Cursor day = DatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "SELECT timeSpent, unlocks FROM TableUsage WHERE date=?", new String[]{String.valueOf(noon - 12 * 60 * MIN)});
        assertTrue(day.moveToFirst());
        assertEquals(30 * MIN, day.getLong(0));
        assertEquals(1, day.getInt(1));
        day.close();
        // A 30-minute day counts achievement 3 once and marks "3" to be shown.
        assertEquals(1, new DatabaseInterface(ctx).achievementCount(3));
        assertTrue(prefs(R.string.SPAchsToBeShown).getBoolean("3", false));
        // The totals start again at zero for the new day.
        assertEquals(0, useTime());
        assertEquals(0, unlocks());
        // Another lock check after midnight must not store a second row for the day.
        lockCheck();
        assertEquals("stored once a day", 1, count("TableUsage"));
    }

    @Test
    public void alarmsShowTheirNotifications() {
        SpaceEngine engine = new SpaceEngine(ctx);
        // Each alarm posts its notification when the clock reaches it: 15 minutes (id 3), 15 + 45
        // = 60 minutes (pause_noti).
        engine.setAlarmForSessionInterrupt(15);
        engine.setAlarmForPauseOneHrNoti();
        engine.spaceTimeStartAlarmSet();
        pass(15);
        assertEquals(ctx.getString(R.string.session_int_noti_title), title(3));
        pass(45);
        assertEquals(ctx.getString(R.string.pause_hr_noti_title), title(MainActivity.pause_noti));
        // 60 + 570 = 630 minutes after noon, 22:30, brings the start notification on id 4; 480
        // more, 06:30, replaces it with the end notification on the same id.
        pass(9 * 60 + 30);
        assertEquals(ctx.getString(R.string.space_time_start_noti_title), title(4));
        pass(8 * 60);
        assertEquals(ctx.getString(R.string.space_time_end_noti_title), title(4));
    }

    @Test
    public void callTimeIsLeftOutAndThePlaceOfUseKept() {
        // With calls excluded, the 12 minutes off-hook are left out and only the 3 minutes after
        // the call count.
        prefs(R.string.SPPrevSetting).edit().putBoolean(ctx.getString(R.string.SPCExcludeCalls), true).commit();
        // Granting location permission and setting a last known passive location lets the app
        // record where the phone was used.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(51.50749);
        here.setLongitude(-0.12775);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        startService();
        broadcast(Intent.ACTION_USER_PRESENT);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        pass(12);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        pass(3);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals("0:03 1", figures());

        Cursor place = new DatabaseInterface(ctx).getMapData(noon - 12 * 60 * MIN);
        assertTrue(place.moveToFirst());
        // The latitude is stored at three decimals, so delta 0 holds; column 3 keeps all 15
        // minutes of the session, call included.
        assertEquals(51.507, place.getDouble(1), 0);
        assertEquals(15 * MIN, place.getLong(3));
        place.close();
    }

    // ---- the host's side

    private void broadcast(String action) {
        // Idling after each broadcast lets the receivers and anything they post run before the
        // next step.
        ctx.sendBroadcast(new Intent(action));
        idle();
    }

    private void phoneState(String state) {
        ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    /**
     * idleFor runs every task and alarm due within the span and moves the clock to its end.
     */
    private static void pass(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private void startService() {
        // Creates SpaceService and delivers one start command (flags 0, start id 1).
        Robolectric.buildService(SpaceService.class).create().startCommand(0, 1);
        serviceRunning = true;
    }

    /** The five-minute alarm's start of SpaceIntentService. */
    private void lockCheck() {
        // handleIntent runs the intent on the test thread, so its work is done when this returns.
        Robolectric.buildIntentService(SpaceIntentService.class,
                new Intent(ctx, SpaceIntentService.class).putExtra(ctx.getString(R.string.lock_check), true)).create().handleIntent();
    }

    /** Runs the services the app and its alarms started; SpaceService is created once. */
    private void runStartedServices() {
        Intent next;
        // Each intent is taken off Robolectric's queue; SpaceIntentService intents are handled in
        // place, and any other started service starts SpaceService unless it already runs.
        while ((next = shadowOf((Application) ctx).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(SpaceIntentService.class.getName())) {
                Robolectric.buildIntentService(SpaceIntentService.class, next).create().handleIntent();
            } else if (!serviceRunning) {
                startService();
            }
        }
        // Idles once the queue is empty so what the services posted is run.
        idle();
    }

    private Intent started(Class<?> screen) {
        Intent next;
        // Intents for other screens before the match are dropped from the queue; if none match,
        // the test fails.
        while ((next = shadowOf((Application) ctx).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    // ---- what the user sees

    private String figures() {
        // Inflates the ongoing notification's RemoteViews and reads minutes and unlocks, e.g.
        // "0:20 1".
        View noti = shadowOf(notis()).getNotification(2).contentView.apply(ctx, null);
        return text(noti, R.id.tvMinsVal) + " " + text(noti, R.id.tvUnlockVal);
    }

    private String title(int id) {
        Notification noti = shadowOf(notis()).getNotification(id);
        // null when nothing is posted under that id, which lets tests assert a notification was
        // cancelled.
        return noti == null ? null : String.valueOf(noti.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private NotificationManager notis() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private long useTime() {
        // 0 when nothing is stored yet.
        return prefs(R.string.SPUseTime).getLong(ctx.getString(R.string.SPCTotalUseTime), 0);
    }

    private int unlocks() {
        return prefs(R.string.SPUseTime).getInt(ctx.getString(R.string.SPCTotalUnlocks), 0);
    }

    private int brightness() {
        return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    private long count(String table) {
        // Row count of the table in the app's database.
        return android.database.DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(ctx).getReadableDatabase(), table);
    }
}
