/*
 * Tracks daily phone use, schedules the app's alarms and notifications, and syncs queued data with
 * a server, all from one object built around a Context. Usage time and unlock counts come from two
 * SharedPreferences files, and time spent in excluded apps is subtracted using the
 * UsageStatsManager event log. The same totals feed the circle scale, the nightly achievement
 * checks, the notification texts and the usage rows posted to the server. Alarms are set and
 * cancelled by rebuilding PendingIntents with matching request codes. Queued rows of a sync table
 * are turned into JSON and posted by a background AsyncTask, whose string result the UI thread
 * maps to a follow-up action; a second task pulls friends' or group usage into the local database.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static android.content.Context.ALARM_SERVICE;
import static android.content.Context.MODE_PRIVATE;

/**
 * Instances hold only the Context and the preference handles opened in the constructor. Every
 * figure is read again from preferences, the usage-stats service or the database on each call, so
 * a new instance sees the same data as one created earlier. The inner tasks use the outer
 * instance's ctx and editors from a background thread.
 */
public class SpaceEngine {
    /**
     * Used for system services, resource strings, starting activities and opening the database
     * interface, including from the AsyncTask threads below. It must stay valid for as long as a
     * task started here is running.
     */
    private Context ctx;
    /**
     * spObj holds user settings such as the time and unlock allowances and the space-time hours.
     * spObjUseTime holds the running counters: total use time, session start, unlocks, excluded
     * time and the event-time lists sent by sendBourenmouthUsageData.
     */
    private SharedPreferences spObj, spObjUseTime;
    /**
     * The editors are created once and reused by every method. Some writes use commit, which
     * blocks until the file is written; others use apply, which writes in the background.
     */
    private SharedPreferences.Editor spEdit, spObjUseTimeEdit;

    /**
     * Request codes for the PendingIntents below. The WakefulReceiver intents differ only in their
     * extras, and PendingIntent matching ignores extras, so the request code is what keeps each
     * alarm separate. It lets a later set replace the alarm and lets cancel find it.
     */
    private static int session_interrupt = 1111;
    private static int space_time_start = 2222;
    private static int space_time_end = 3333;
    /**
     * These three codes are used only for the content intents of notifications; the notification
     * ids passed to notify are separate (0 and 2).
     */
    private static int ach_noti = 4444;
    private static int blocked_noti = 5555;
    private static int screen_dim_noti = 6666;
    /**
     * Used with PendingIntent.getService rather than getBroadcast, because the lock check targets
     * SpaceIntentService.
     */
    private static int pi_lock_check = 7777;
    private static int pause_1_hr_noti = 8888;
    /**
     * Shared by the start and stop methods so that removal builds a PendingIntent equal to the one
     * registered with the recognition client.
     */
    private final int ACTIVITY_RECOGNITION_INTENT = 1414;

    //-------------------------------- CONSTRUCTOR ---------------------------------

    SpaceEngine(Context context) {
        // Both files are opened by names held in string resources, so renaming a resource changes
        // which file is read and leaves the old data behind.
        this.ctx = context;
        spObj = ctx.getSharedPreferences(ctx.getString(R.string.SPPrevSetting), MODE_PRIVATE);
        spEdit = spObj.edit();
        spObjUseTime = ctx.getSharedPreferences(ctx.getString(R.string.SPUseTime), MODE_PRIVATE);
        spObjUseTimeEdit = spObjUseTime.edit();
    }

    //---------------------------------- BASIC FUNCTIONS ----------------------------------------

    int getUnlocks() {
        // Returns 0 when the counter has never been written or after resetTotalUnlocks.
        return spObjUseTime.getInt(ctx.getString(R.string.SPCTotalUnlocks), 0);
    }

    /**
     * Adds the stored total to the length of a session still running, then subtracts today's
     * excluded time. For example, a stored 3,600,000 ms, 600,000 ms excluded and a session that
     * began 10 minutes ago gives 3,000,000 + 600,000 = 3,600,000 ms.
     */
    long getTotalUsageTime() {
        long useTime = spObjUseTime.getLong(ctx.getString(R.string.SPCTotalUseTime), 0) - getAllExcludedTimeTodayAndroidL();
        long useTimeStart = spObjUseTime.getLong(ctx.getString(R.string.SPCUseTimeStart), 0);
        // A positive start time marks a session in progress that has not yet been added to the
        // stored total.
        if (useTimeStart > 0) {
            long currentUseTime = System.currentTimeMillis() - useTimeStart;
            if (currentUseTime < 9000000) // a running session longer than 2.5 hours is ignored
                useTime = useTime + currentUseTime;
        }
        // Clamps to zero, which happens when excluded time is larger than the stored total, for
        // example 100,000 ms stored against 250,000 ms excluded.
        return (useTime >= 0 ? useTime : 0);
    }

    /**
     * Used at the end of a day. It subtracts yesterday's excluded time instead of today's and adds
     * no running session. checkNightlyAchievements reads its result in minutes.
     */
    long getTotalUsageTimeForMidnightStorage() {
        long useTime = spObjUseTime.getLong(ctx.getString(R.string.SPCTotalUseTime), 0) - getAllExcludedTimeYesterdayAndroidL();
        return (useTime >= 0 ? useTime : 0);
    }

    /**
     * commit writes synchronously, so a read straight after this call sees zeros. Only the stored
     * total and the SPCExcludedTime key are cleared.
     */
    void resetTotalUsageTime() {
        spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCTotalUseTime), 0);
        spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCExcludedTime), 0);
        spObjUseTimeEdit.commit();
    }

    /**
     * Synchronous for the same reason as resetTotalUsageTime; getUnlocks reads the same key.
     */
    void resetTotalUnlocks() {
        spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCTotalUnlocks), 0);
        spObjUseTimeEdit.commit();
    }

    /**
     * Returns the share of the daily minute allowance still left, clamped at zero. With an
     * allowance of 150 and 60 minutes used, (1/150) × (150 − 60) = 0.6; with 200 minutes used the
     * result is negative and 0 is returned. Usage is converted to whole minutes first, so 59,999
     * ms counts as 0.
     */
    float getCircleScale() {
        int timeAllowed = spObj.getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 150);
        float res = ((1.0f / timeAllowed) * (timeAllowed - (getTotalUsageTime() / 60000)));
        return (res < 0 ? 0 : res);
    }

    /**
     * Sums time spent in excluded apps today by pairing each package's move-to-foreground event
     * with its next move-to-background event. It then adds the separately stored
     * SPCExcludedPhoneTime. The yesterday variant below repeats the same loop over the previous
     * day.
     */
    long getAllExcludedTimeTodayAndroidL() {
        long duration = 0;
        // Below Lollipop the usage-events API does not exist, so only the stored excluded-phone
        // time is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            HashMap<String, Long> foregroundStarts = new HashMap<>();
            // Queries from time 0 to now and filters to today inside the loop. The system keeps a
            // limited history, so this returns whatever events it still holds.
            UsageEvents events = mUsageStatsManager.queryEvents(0, System.currentTimeMillis());
            // One Event object is reused; getNextEvent overwrites its fields on each call.
            UsageEvents.Event e = new UsageEvents.Event();
            // The exclude-list file is used only for its keys, which are package names; values are
            // not read here.
            SharedPreferences spObjList = ctx.getSharedPreferences(ctx.getString(R.string.SPAppExcludeList), MODE_PRIVATE);
            // Only hour, minute and second are set, so the window runs from 00:00:00 to 23:59:59
            // local time, with the current millisecond left on both ends.
            Calendar dayStart = Calendar.getInstance();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            while (events.hasNextEvent()) {
                events.getNextEvent(e);
                long timeStamp = e.getTimeStamp();
                if (timeStamp >= dayStart.getTimeInMillis() && timeStamp <= dayEnd.getTimeInMillis()) {
                    String key = e.getPackageName();
                    // Events for packages not in the list are skipped entirely, so their
                    // foreground time never counts as excluded.
                    if (spObjList.contains(key)) {
                        // A later foreground event for the same package overwrites the earlier
                        // start. A foreground with no matching background yet, such as an app
                        // still open, adds nothing.
                        if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            foregroundStarts.put(key, timeStamp);
                        } else if (e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && foregroundStarts.containsKey(key)) {
                            // For example, foreground at 10:00:00 and background at 10:05:00 add
                            // 300,000 ms. The entry is removed so a stray second background event
                            // cannot count the same span twice.
                            duration += (timeStamp - foregroundStarts.get(key));
                            foregroundStarts.remove(key);
                        }
                    }
                }
            }
        }
        //For those excluded using set
        return duration + spObjUseTime.getLong(ctx.getString(R.string.SPCExcludedPhoneTime), 0);
    }

    /**
     * Same pairing as the today variant, over the previous local day.
     */
    long getAllExcludedTimeYesterdayAndroidL() {
        long duration = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            HashMap<String, Long> foregroundStarts = new HashMap<>();
            UsageEvents events = mUsageStatsManager.queryEvents(0, System.currentTimeMillis());
            UsageEvents.Event e = new UsageEvents.Event();
            SharedPreferences spObjList = ctx.getSharedPreferences(ctx.getString(R.string.SPAppExcludeList), MODE_PRIVATE);
            Calendar dayStart = Calendar.getInstance();
            // add rolls across month and year boundaries, so on the first of a month the window
            // falls on the last day of the previous month.
            dayStart.add(Calendar.DAY_OF_MONTH, -1);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.add(Calendar.DAY_OF_MONTH, -1);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            while (events.hasNextEvent()) {
                events.getNextEvent(e);
                long timeStamp = e.getTimeStamp();
                if (timeStamp >= dayStart.getTimeInMillis() && timeStamp <= dayEnd.getTimeInMillis()) {
                    String key = e.getPackageName();
                    if (spObjList.contains(key)) {
                        if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            foregroundStarts.put(key, timeStamp);
                        } else if (e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && foregroundStarts.containsKey(key)) {
                            duration += (timeStamp - foregroundStarts.get(key));
                            foregroundStarts.remove(key);
                        }
                    }
                }
            }
        }
        //For those excluded using set
        return duration + spObjUseTime.getLong(ctx.getString(R.string.SPCExcludedPhoneTime), 0);
    }

    /**
     * Schedules the one-hour pause reminder. AlarmManager.RTC does not wake the device, so a
     * sleeping phone gets the broadcast when it next wakes.
     */
    void setAlarmForPauseOneHrNoti() {
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        // The boolean extra tells WakefulReceiver which alarm fired, since all these alarms target
        // the same receiver.
        alarmIntent.putExtra(ctx.getString(R.string.pause_one_hr_noti), true);
        // Same request code and FLAG_UPDATE_CURRENT, so calling this again replaces the pending
        // alarm and pushes it to an hour from the new call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, pause_1_hr_noti, alarmIntent, FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3600000L, pendingIntent); //1 hour
    }

    /**
     * The intent is rebuilt without the extra; matching ignores extras, so this still finds and
     * cancels the alarm set above.
     */
    void cancelAlarmForPauseOneHrNoti() {
        AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, pause_1_hr_noti, alarmIntent, FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
    }

    //---------------------------------- ALARM SERVICES -----------------------------------------

    void setAlarmForSessionInterrupt(int value) {
        // value is in minutes. For example, 15 becomes 15 × 60 × 1000 = 900,000 ms from now. The
        // product is int arithmetic, so value must stay below 35,792 for it to fit before it is
        // added to the long time.
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        // Marks the broadcast as a session interrupt for WakefulReceiver.
        alarmIntent.putExtra(ctx.getString(R.string.session_int), true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, session_interrupt, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC, (System.currentTimeMillis() + (value * 60 * 1000)), pendingIntent);
    }

    /**
     * Asks the recognition client to report entering and leaving a vehicle. Each transition is
     * delivered as a broadcast to ActivityTransitionReceiver through the PendingIntent built here.
     */
    void startActivityRecognitionService() {
        Intent activityIntent = new Intent(ctx, ActivityTransitionReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code before
        // making a new one. The registration therefore uses a new PendingIntent object.
        PendingIntent mActivityTransitionsPendingIntent = PendingIntent.getBroadcast(ctx, ACTIVITY_RECOGNITION_INTENT, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        // Both transitions go into one request, so the receiver hears both the enter and the exit
        // events.
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        // Register for Transitions Updates.
        ActivityRecognition.getClient(ctx)
                .requestActivityTransitionUpdates(request, mActivityTransitionsPendingIntent);
    }

    /**
     * Rebuilds a PendingIntent with the same component and request code so that it equals the
     * registered one, which is what removeActivityTransitionUpdates matches on.
     */
    void stopActivityRecognitionService() {
        Intent activityIntent = new Intent(ctx, ActivityTransitionReceiver.class);
        PendingIntent mActivityTransitionsPendingIntent = PendingIntent.getBroadcast(ctx, ACTIVITY_RECOGNITION_INTENT, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.getClient(ctx)
                .removeActivityTransitionUpdates(mActivityTransitionsPendingIntent);
    }

    void cancelSessionInterrupt() {
        // Uses the session_interrupt code, so only the alarm from setAlarmForSessionInterrupt is
        // cancelled; the pause reminder and space-time alarms keep running.
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, session_interrupt, alarmIntent, FLAG_UPDATE_CURRENT);
        //To cancel PendingIntent, just need to match it with PendingIntent created previously, with Intent filtering not considered as in the case of broadcast receivers
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Schedules the daily start of space time at the stored hour and minute, with defaults of
     * 22:30, then schedules the end alarm. If the time has already passed today, AlarmManager
     * delivers the first alarm promptly and then repeats it every 24 hours.
     */
    void spaceTimeStartAlarmSet() {
        int hourStart = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeStartHr), 22);
        int minStart = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeStartMin), 30);
        // The locale only affects week-based fields; the hour and minute are taken in the device's
        // default time zone.
        Calendar calTimeStart = Calendar.getInstance(Locale.FRANCE);
        calTimeStart.setTimeInMillis(System.currentTimeMillis());
        calTimeStart.set(Calendar.HOUR_OF_DAY, hourStart);
        calTimeStart.set(Calendar.MINUTE, minStart);
        // Seconds are not cleared, so the trigger time keeps the current second within the chosen
        // minute.
        calTimeStart.set(Calendar.MILLISECOND, 0);

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        alarmIntent.putExtra(ctx.getString(R.string.space_time_start), true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, space_time_start, alarmIntent, FLAG_UPDATE_CURRENT);
        // setRepeating with RTC_WAKEUP wakes the device. On Android 4.4 and later, repeating
        // alarms are inexact, so delivery can drift within the window the system chooses.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calTimeStart.getTimeInMillis(), 86400000L /*24 hours*/, pendingIntent);

        // The end alarm is set only from here, as spaceTimeEndAlarmSet is private; both alarms are
        // scheduled together.
        spaceTimeEndAlarmSet();
    }

    private void spaceTimeEndAlarmSet() {
        // Defaults to 06:00.
        int hourEnd = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeEndHr), 6);
        int minEnd = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeEndMin), 0);
        Calendar calTimeEnd = Calendar.getInstance(Locale.FRANCE);
        calTimeEnd.setTimeInMillis(System.currentTimeMillis());
        calTimeEnd.set(Calendar.HOUR_OF_DAY, hourEnd);
        calTimeEnd.set(Calendar.MINUTE, minEnd);
        calTimeEnd.set(Calendar.MILLISECOND, 0);

        // The start time is read again so the end can be placed after it.
        int hourStart = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeStartHr), 22);
        int minStart = spObj.getInt(ctx.getString(R.string.SPCSpaceTimeStartMin), 30);
        Calendar calTimeStart = Calendar.getInstance(Locale.FRANCE);
        calTimeStart.setTimeInMillis(System.currentTimeMillis());
        calTimeStart.set(Calendar.HOUR_OF_DAY, hourStart);
        calTimeStart.set(Calendar.MINUTE, minStart);
        calTimeStart.set(Calendar.MILLISECOND, 0);

        // With start 22:30 and end 06:00, today's 22:30 is later than today's 06:00, so the end
        // moves to 06:00 tomorrow. With start 09:00 and end 17:00 the end stays on today.
        if(calTimeStart.compareTo(calTimeEnd) > 0)
            calTimeEnd.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        alarmIntent.putExtra(ctx.getString(R.string.space_time_end), true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, space_time_end, alarmIntent, FLAG_UPDATE_CURRENT);
        //End time is moved to the next day when it would otherwise fall before the start time
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calTimeEnd.getTimeInMillis(), 86400000L, pendingIntent);
    }

    /**
     * Cancels the start and the end alarm with intents carrying no extras, which still match
     * because the request codes do. It then records that space time is no longer scheduled; apply
     * writes the flag in the background.
     */
    void cancelSpaceTime() {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, WakefulReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, space_time_start, alarmIntent, FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
        PendingIntent pendingIntentSC = PendingIntent.getBroadcast(ctx, space_time_end, alarmIntent, FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntentSC);
        spEdit.putBoolean(ctx.getString(R.string.SPCSpaceScheduled), false);
        spEdit.apply();
    }

    //---------------------- NIGHTLY ACHIEVEMENTS ---------------------

    void checkNightlyAchievements() {
        // Runs once per night on yesterday's figures. It awards achievements 3 (time goal met), 6
        // (time goal met for five days), 12 (unlock goal met) and 10 (60 minutes or less), each
        // only while its count is below the database maximum. Each award shows a notification,
        // records its id as a key in SPAchsToBeShown and adds one to the count.
        DatabaseInterface dbInterface = new DatabaseInterface(ctx);
        SharedPreferences spObjAchs = ctx.getSharedPreferences(ctx.getString(R.string.SPAchsToBeShown), MODE_PRIVATE);
        SharedPreferences.Editor spEditAchs = spObjAchs.edit();
        // Clearing first leaves only tonight's awards in the to-be-shown file.
        spEditAchs.clear();
        spEditAchs.apply();

        int timeAllowance = spObj.getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 150);
        int unlockAllowance = spObj.getInt(ctx.getString(R.string.SPCUnlockAllowanceVal), 50);
        int timeUsed; int unlocksUsed;
        // Any exception ends the remaining checks silently. Awards already recorded before the
        // exception stay recorded.
        try{
            // Whole minutes, truncated: 150.9 minutes of use becomes 150 and so still meets a
            // 150-minute allowance.
            timeUsed = (int)(getTotalUsageTimeForMidnightStorage()/60000);
            unlocksUsed = getUnlocks();

            // The comparison is inclusive, so using exactly the allowance counts as meeting it.
            if(timeUsed <= timeAllowance){
                if(dbInterface.achievementCount(3) < dbInterface.maxAchievementCount(3)){
                    showNoti(ctx.getString(R.string.ach_daily));
                    spEditAchs.putBoolean("3", true);
                    spEditAchs.apply();
                    dbInterface.addCountToAch(3);
                }
                boolean impStreak = false;
                if(dbInterface.achievementCount(6) < dbInterface.maxAchievementCount(6)){
                    // Reads five stored daily totals in milliseconds. The streak holds only if all
                    // five are positive and within the allowance once converted to minutes. A zero
                    // day, such as one with no stored data, ends the loop with impStreak false.
                    long[] usageDataSet = dbInterface.getUsage(5);
                    for(int i = 0; i < 5; i++){
                        if(usageDataSet[i] > 0 && usageDataSet[i]/60000 <= timeAllowance)
                            impStreak = true;
                        else {
                            impStreak = false;
                            break;
                        }
                    }
                    if(impStreak) {
                        showNoti(ctx.getString(R.string.ach_goal_for_5));
                        spEditAchs.putBoolean("6", true);
                        spEditAchs.apply();
                        dbInterface.addCountToAch(6);
                    }
                }
            }
            // Unlock count from the stored counter, compared inclusively with the unlock allowance
            // (default 50).
            if(unlocksUsed <= unlockAllowance) {
                if(dbInterface.achievementCount(12) < dbInterface.maxAchievementCount(12)){
                    showNoti(ctx.getString(R.string.ach_unlock_goal));
                    spEditAchs.putBoolean("12", true);
                    spEditAchs.apply();
                    dbInterface.addCountToAch(12);
                }
            }
            // The threshold is a fixed 60 minutes, checked regardless of the user's own allowance.
            if(timeUsed <= 60){
                if(dbInterface.achievementCount(10) < dbInterface.maxAchievementCount(10)){
                    showNoti(ctx.getString(R.string.ach_one_hour_club));
                    spEditAchs.putBoolean("10", true);
                    spEditAchs.apply();
                    dbInterface.addCountToAch(10);
                }
            }
        }catch (Exception e){}
    }

    //------------------------------------ LOCK CHECK --------------------------------------------------------------------------------

    public void setAlarmForLockCheck() {
        // Starts a repeating wake-up alarm that fires now and then every 300,000 ms (five
        // minutes), delivering an intent marked lock_check to SpaceIntentService. The same request
        // code with FLAG_UPDATE_CURRENT means a second call replaces the alarm rather than adding
        // one.
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, SpaceIntentService.class);
        alarmIntent.putExtra(ctx.getString(R.string.lock_check), true);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, pi_lock_check, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000*5, pendingIntent);
    }

    //-------------------------------- NOTIFICATIONS ------------------------------------------

    void showNoti(String ach_name){
        // Posts an achievement notification whose text is the fixed message followed by the
        // achievement name. It uses notification id 0, the same id as showBlockedNotiNoti, so
        // whichever is posted later replaces the other.
        Intent resultIntent = new Intent(ctx, MainActivity.class);
        // FLAG_ONE_SHOT lets the content intent fire once; FLAG_UPDATE_CURRENT refreshes the
        // existing one under this request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, ach_noti, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        // Posts on the channel id "M_CH_ID"; on Android 8 and later a channel with that id must
        // exist for the notification to appear.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "M_CH_ID");
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(ctx.getString(R.string.noti_ach_title));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.noti_ach_msg) + ach_name));

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Tells the user how many notifications were held back. The count sits between two string
     * parts, and the tap intent carries a flag so MainActivity can tell where it was opened from.
     */
    void showBlockedNotiNoti(int missedNotis) {
        Intent resultIntent = new Intent(ctx, MainActivity.class);
        resultIntent.putExtra(ctx.getString(R.string.from_missed_noti_noti), true);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, blocked_noti, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "M_CH_ID");
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(ctx.getString(R.string.noti_blocked_noti_title));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.noti_blocked_noti_msg_1) + missedNotis + ctx.getString(R.string.noti_blocked_noti_msg_2)));

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared with showNoti.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Chooses the dimming message by profile name. Two profiles get a greeting with the user name,
     * one gets a fixed text, and any other profile gets a greeting with today's minutes used. The
     * notification uses id 2, the same id as updateForegroundNoti, so it replaces that
     * notification until the next update.
     */
    void showScreenDimmingNoti() {
        DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
        String uName = databaseInterface.getUserName();
        String profileName = databaseInterface.getProfileName();

        String text;

        // getProfileName must return a non-null string, since equals is called on it.
        if(profileName.equals(ctx.getString(R.string.black_hole_wanderer))) {
            text = ctx.getString(R.string.hey) + uName + "," + ctx.getString(R.string.screen_dim_not_bbh);
        } else if(profileName.equals(ctx.getString(R.string.social_sticky_mitt))) {
            text = ctx.getString(R.string.hey) + uName + "," + ctx.getString(R.string.screen_dim_not_ssm);
        } else if(profileName.equals(ctx.getString(R.string.boredom_battler))) {
            text = ctx.getString(R.string.screen_dim_not_bb);
        } else{
            // Minutes are truncated, so 59,999 ms shows as 0.
            text = ctx.getString(R.string.hey) + uName + "," + (int)(getTotalUsageTime()/60000) + ctx.getString(R.string.screen_dim_not_bbee);
        }

        Intent resultIntent = new Intent(ctx, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, screen_dim_noti, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "M_CH_ID");
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(ctx.getString(R.string.screen_dimmed_noti_title));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(2, mBuilder.build());
    }

    /**
     * Returns a value between min and max inclusive. For randNo(3, 7), nextInt(5) gives 0 to 4,
     * plus 3 gives 3 to 7. If max is less than min the bound is zero or negative and nextInt
     * throws IllegalArgumentException.
     */
    int randNo(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    //----------------------------------- BACKGROUND SYNC -------------------------------------------------------

    private class sendDataToCloud extends AsyncTask<String, Void, String> {
        /**
         * Walks the sync table row by row. Column 0 names the kind of data and column 1 holds a
         * key such as a date, email or id. Each row becomes a one-element JSON array, is posted to
         * the matching script, and the row is deleted or kept depending on the reply. Several
         * outcomes return early, so one run can leave later rows queued for the next call of
         * sendDataToCloud.
         */
        @Override
        protected String doInBackground(String... strings) {
            DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
            String regId;
            // If the table is empty the loop is skipped and the task reports success.
            Cursor cursor = databaseInterface.getDataFromSyncTable();
            if (cursor.moveToFirst()) {
                // The argument order is regId, email, name, profile id, as packed by
                // sendDataToCloud().
                regId = strings[0];
                String email = strings[1];
                String name = strings[2];
                String profileID = strings[3];

                String fromDate;
                long dateTime;
                // cal is a UTC calendar at 00:00:00. The day, month and year of each local date
                // are copied onto it, so a date is sent as midnight UTC of the local calendar day
                // in whole seconds. Its millisecond field is never cleared, and the division by
                // 1000 drops it.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                Calendar cal2 = Calendar.getInstance();

                // A new array per row keeps each post to a single object.
                do {
                    JSONObject timeUsageJObj;
                    JSONArray timeUsageJArr = new JSONArray();

                    try {
                        timeUsageJObj = new JSONObject();
                        // Today's usage is taken from the live totals, not from the database, so
                        // it includes a running session and subtracts today's excluded time.
                        if (cursor.getString(0).equals(ctx.getString(R.string.send_today_usage))) {
                            timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                            cal2.setTimeInMillis(System.currentTimeMillis());
                            cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                            cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                            cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                            dateTime = cal.getTimeInMillis();
                            // Seconds since the epoch; the long division has already truncated, so
                            // rounding does not change the value.
                            fromDate = String.valueOf(Math.round(dateTime / 1000L));
                            timeUsageJObj.put(ctx.getString(R.string.php_date), fromDate);
                            timeUsageJObj.put(ctx.getString(R.string.php_time_spent), String.valueOf(getTotalUsageTime() / 1000L));
                            timeUsageJObj.put(ctx.getString(R.string.php_unlocks), String.valueOf(getUnlocks()));
                            // Putting at index length appends, so the array holds one element.
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if (cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time))) {
                            // Reads the first profile row. By the keys they fill, column 0 is the
                            // email, 1 the name, 3 the opt-out flag, 4 the profile id, 5 the
                            // program start time in milliseconds, 6 the pro flag and 7 the invites
                            // remaining.
                            Cursor cur = databaseInterface.returnCursor("select * from TableProfile");
                            if (cur.moveToNext()) {
                                timeUsageJObj.put(ctx.getString(R.string.php_reg_id), regId);
                                timeUsageJObj.put(ctx.getString(R.string.php_profile_id), String.valueOf(cur.getInt(4)));
                                timeUsageJObj.put(ctx.getString(R.string.php_name), cur.getString(1));
                                timeUsageJObj.put(ctx.getString(R.string.php_email), cur.getString(0));
                                cal2.setTimeInMillis(cur.getLong(5));
                                cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                                cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                                cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                                dateTime = cal.getTimeInMillis();
                                fromDate = String.valueOf(Math.round(dateTime / 1000L));
                                timeUsageJObj.put(ctx.getString(R.string.php_prg_st_dt), fromDate);
                                timeUsageJObj.put(ctx.getString(R.string.php_opt_out), String.valueOf(cur.getInt(3)));
                                timeUsageJObj.put(ctx.getString(R.string.php_pro_user), cur.getInt(6));
                                timeUsageJObj.put(ctx.getString(R.string.php_invites_remaining), cur.getInt(7));
                                cur.close();
                                timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                            } else {
                                // With no profile row the queued row is dropped and the array
                                // stays empty, so nothing is posted for it.
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                cur.close();
                            }
                        } else if (cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_update))) {
                            // The profile update also sends profession, age, gender, country,
                            // colour and time format from columns 8 to 13.
                            Cursor cur = databaseInterface.returnCursor("select * from TableProfile");
                            if (cur.moveToNext()) {
                                timeUsageJObj.put(ctx.getString(R.string.php_email), cur.getString(0));
                                timeUsageJObj.put(ctx.getString(R.string.php_profile_id), String.valueOf(cur.getInt(4)));
                                timeUsageJObj.put(ctx.getString(R.string.php_name), cur.getString(1));
                                timeUsageJObj.put(ctx.getString(R.string.php_opt_out), String.valueOf(cur.getInt(3)));
                                timeUsageJObj.put(ctx.getString(R.string.php_profession), cur.getString(8));
                                timeUsageJObj.put(ctx.getString(R.string.php_age), cur.getString(9));
                                timeUsageJObj.put(ctx.getString(R.string.php_gender), cur.getString(10));
                                timeUsageJObj.put(ctx.getString(R.string.php_country), cur.getString(11));
                                timeUsageJObj.put(ctx.getString(R.string.php_colour), cur.getString(12));
                                timeUsageJObj.put(ctx.getString(R.string.php_time_format), cur.getInt(13));
                                cur.close();
                                timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                            } else {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                cur.close();
                            }
                        } else if (cursor.getString(0).equals("TableGoal")) {
                            // Goals are read from settings with defaults 150 minutes and 50
                            // unlocks. The row is posted unless both are zero or less, in which
                            // case it is dropped.
                            int mins = spObj.getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 150);
                            int unlocks = spObj.getInt(ctx.getString(R.string.SPCUnlockAllowanceVal), 50);
                            if (mins > 0 || unlocks > 0) {
                                timeUsageJObj.put(ctx.getString(R.string.php_time), String.valueOf(mins));
                                timeUsageJObj.put(ctx.getString(R.string.php_unlocks), String.valueOf(unlocks));
                                timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                            } else {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            }
                        } else if (cursor.getString(0).equals("TableAch")) {
                            // Column 1 holds the achievement number as text; the current count for
                            // it is read from the database when sending.
                            int achNo = Integer.valueOf(cursor.getString(1));
                            timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                            timeUsageJObj.put(ctx.getString(R.string.php_ach_id), String.valueOf(achNo));
                            timeUsageJObj.put(ctx.getString(R.string.php_ach_cnt), String.valueOf(databaseInterface.achievementCount(achNo)));
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if (cursor.getString(0).equals("TableUsage")) {
                            // Column 1 is the date value stored with the row, concatenated into
                            // the query to find that day's usage.
                            String query2 = "select * from TableUsage where date=" + cursor.getString(1);
                            Cursor cur2 = databaseInterface.returnCursor(query2);
                            if (cur2.moveToNext()) {
                                timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                                // In the usage row, column 1 is the date in milliseconds, column 2
                                // the time used in milliseconds (sent in seconds) and column 3 the
                                // unlock count.
                                cal2.setTimeInMillis(cur2.getLong(1));
                                cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                                cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                                cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                                dateTime = cal.getTimeInMillis();
                                fromDate = String.valueOf(Math.round(dateTime / 1000L));
                                timeUsageJObj.put(ctx.getString(R.string.php_date), fromDate);
                                timeUsageJObj.put(ctx.getString(R.string.php_time_spent), String.valueOf(cur2.getLong(2) / 1000L));
                                timeUsageJObj.put(ctx.getString(R.string.php_unlocks), String.valueOf(cur2.getInt(3)));
                                timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                            } else {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            }
                            cur2.close();
                        } else if (cursor.getString(0).equals("TableAppUsage")) {
                            // The app usage row holds 30 package-and-time pairs: package names in
                            // the even columns 2 to 60 and times in the odd columns 3 to 61. Each
                            // time is sent as stored.
                            String query2 = "select * from TableAppUsage where date=" + cursor.getString(1);
                            Cursor cur2 = databaseInterface.returnCursor(query2);
                            if (cur2.moveToNext()) {
                                PackageManager pManager = ctx.getPackageManager();
                                timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                                cal2.setTimeInMillis(cur2.getLong(1));
                                cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                                cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                                cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                                dateTime = cal.getTimeInMillis();
                                fromDate = String.valueOf(Math.round(dateTime / 1000L));
                                timeUsageJObj.put(ctx.getString(R.string.php_date), fromDate);
                                try {
                                    // Each package name is sent as its app label. If the package
                                    // is no longer installed, the lookup throws
                                    // NameNotFoundException and the raw package name is sent
                                    // instead. The same pattern repeats for all 30 pairs.
                                    timeUsageJObj.put(ctx.getString(R.string.php_app1_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(2), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app1_name), cur2.getString(2));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app1_time), String.valueOf(cur2.getLong(3)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app2_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(4), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app2_name), cur2.getString(4));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app2_time), String.valueOf(cur2.getLong(5)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app3_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(6), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app3_name), cur2.getString(6));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app3_time), String.valueOf(cur2.getLong(7)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app4_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(8), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app4_name), cur2.getString(8));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app4_time), String.valueOf(cur2.getLong(9)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app5_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(10), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app5_name), cur2.getString(10));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app5_time), String.valueOf(cur2.getLong(11)));

                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app6_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(12), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app6_name), cur2.getString(12));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app6_time), String.valueOf(cur2.getLong(13)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app7_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(14), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app7_name), cur2.getString(14));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app7_time), String.valueOf(cur2.getLong(15)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app8_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(16), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app8_name), cur2.getString(16));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app8_time), String.valueOf(cur2.getLong(17)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app9_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(18), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app9_name), cur2.getString(18));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app9_time), String.valueOf(cur2.getLong(19)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app10_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(20), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app10_name), cur2.getString(20));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app10_time), String.valueOf(cur2.getLong(21)));

                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app11_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(22), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app11_name), cur2.getString(22));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app11_time), String.valueOf(cur2.getLong(23)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app12_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(24), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app12_name), cur2.getString(24));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app12_time), String.valueOf(cur2.getLong(25)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app13_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(26), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app13_name), cur2.getString(26));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app13_time), String.valueOf(cur2.getLong(27)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app14_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(28), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app14_name), cur2.getString(28));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app14_time), String.valueOf(cur2.getLong(29)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app15_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(30), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app15_name), cur2.getString(30));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app15_time), String.valueOf(cur2.getLong(31)));

                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app16_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(32), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app16_name), cur2.getString(32));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app16_time), String.valueOf(cur2.getLong(33)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app17_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(34), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app17_name), cur2.getString(34));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app17_time), String.valueOf(cur2.getLong(35)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app18_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(36), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app18_name), cur2.getString(36));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app18_time), String.valueOf(cur2.getLong(37)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app19_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(38), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app19_name), cur2.getString(38));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app19_time), String.valueOf(cur2.getLong(39)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app20_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(40), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app20_name), cur2.getString(40));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app20_time), String.valueOf(cur2.getLong(41)));

                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app21_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(42), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app21_name), cur2.getString(42));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app21_time), String.valueOf(cur2.getLong(43)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app22_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(44), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app22_name), cur2.getString(44));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app22_time), String.valueOf(cur2.getLong(45)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app23_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(46), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app23_name), cur2.getString(46));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app23_time), String.valueOf(cur2.getLong(47)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app24_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(48), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app24_name), cur2.getString(48));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app24_time), String.valueOf(cur2.getLong(49)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app25_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(50), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app25_name), cur2.getString(50));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app25_time), String.valueOf(cur2.getLong(51)));

                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app26_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(52), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app26_name), cur2.getString(52));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app26_time), String.valueOf(cur2.getLong(53)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app27_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(54), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app27_name), cur2.getString(54));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app27_time), String.valueOf(cur2.getLong(55)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app28_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(56), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app28_name), cur2.getString(56));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app28_time), String.valueOf(cur2.getLong(57)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app29_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(58), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app29_name), cur2.getString(58));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app29_time), String.valueOf(cur2.getLong(59)));
                                try {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app30_name), String.valueOf(pManager.getApplicationLabel(pManager.getApplicationInfo(cur2.getString(60), 0))));
                                } catch (PackageManager.NameNotFoundException e) {
                                    timeUsageJObj.put(ctx.getString(R.string.php_app30_name), cur2.getString(60));
                                }
                                timeUsageJObj.put(ctx.getString(R.string.php_app30_time), String.valueOf(cur2.getLong(61)));
                                timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                            } else {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            }
                            cur2.close();
                        } else if(cursor.getString(0).equals("Albany Usage")) {
                            // That method posts its own request and deletes its own row. The array
                            // here stays empty, so this loop posts nothing for the row.
                            sendBourenmouthUsageData(databaseInterface);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.SPQuestionnaire))) {
                            // Five questionnaire answers are read as ints from their own
                            // preference file, each defaulting to 0.
                            SharedPreferences spObjQuestionnaire = ctx.getSharedPreferences(ctx.getString(R.string.SPQuestionnaire), MODE_PRIVATE);
                            timeUsageJObj.put(ctx.getString(R.string.SPCQ1), spObjQuestionnaire.getInt(ctx.getString(R.string.SPCQ1), 0));
                            timeUsageJObj.put(ctx.getString(R.string.SPCQ2), spObjQuestionnaire.getInt(ctx.getString(R.string.SPCQ2), 0));
                            timeUsageJObj.put(ctx.getString(R.string.SPCQ3), spObjQuestionnaire.getInt(ctx.getString(R.string.SPCQ3), 0));
                            timeUsageJObj.put(ctx.getString(R.string.SPCQ4_1), spObjQuestionnaire.getInt(ctx.getString(R.string.SPCQ4_1), 0));
                            timeUsageJObj.put(ctx.getString(R.string.SPCQ4_2), spObjQuestionnaire.getInt(ctx.getString(R.string.SPCQ4_2), 0));
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_user_profile_invite))) {
                            // The friend's email is escaped before it is placed in the query. The
                            // invite is sent only while the friend's status column equals the
                            // requested status; otherwise, or if no friend row exists, the queued
                            // row is dropped.
                            Cursor cur2 = databaseInterface.returnCursor("select * from TableFriends where friendEmail=" + DatabaseUtils.sqlEscapeString(cursor.getString(1)));
                            if (cur2.moveToNext()) {
                                if (cur2.getString(2) != null && cur2.getString(2).equals(ctx.getString(R.string.friend_status_requested))) {
                                    // The current number of remaining invites goes along with the
                                    // invite.
                                    int numOfInvitesReq = databaseInterface.getRemainingInvites();
                                    timeUsageJObj.put(ctx.getString(R.string.php_from_email), email);
                                    timeUsageJObj.put(ctx.getString(R.string.php_from_name), name);
                                    timeUsageJObj.put(ctx.getString(R.string.php_from_profile_id), profileID);
                                    timeUsageJObj.put(ctx.getString(R.string.php_to_email), cursor.getString(1));
                                    timeUsageJObj.put(ctx.getString(R.string.php_from_invite_remaining), numOfInvitesReq);
                                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                                } else {
                                    databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                }
                            } else {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            }
                            cur2.close();
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_delete_friend_request))) {
                            // Delete and accept requests carry the same three fields and differ
                            // only in the script they are posted to.
                            timeUsageJObj.put(ctx.getString(R.string.php_from_email), email);
                            timeUsageJObj.put(ctx.getString(R.string.php_from_name), name);
                            timeUsageJObj.put(ctx.getString(R.string.php_to_email), cursor.getString(1));
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_accept_friend_request))) {
                            timeUsageJObj.put(ctx.getString(R.string.php_from_email), email);
                            timeUsageJObj.put(ctx.getString(R.string.php_from_name), name);
                            timeUsageJObj.put(ctx.getString(R.string.php_to_email), cursor.getString(1));
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_send_email))) {
                            timeUsageJObj.put(ctx.getString(R.string.php_from_email), email);
                            timeUsageJObj.put(ctx.getString(R.string.php_from_name), name);
                            timeUsageJObj.put(ctx.getString(R.string.php_to_email), cursor.getString(1));
                            // The message body is built from two strings around the user's name.
                            // The device language code goes along so the server can pick the
                            // language.
                            timeUsageJObj.put(ctx.getString(R.string.php_msg_body), ctx.getString(R.string.email_body_1) + name + ctx.getString(R.string.email_body_2));
                            timeUsageJObj.put(ctx.getString(R.string.php_language), Locale.getDefault().getLanguage());
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_go_pro))) {
                            // The pro flag and remaining invites are read at send time, so a later
                            // change made before the sync runs is what gets sent.
                            timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                            timeUsageJObj.put(ctx.getString(R.string.php_pro_user), databaseInterface.getProType());
                            timeUsageJObj.put(ctx.getString(R.string.php_invites_remaining), databaseInterface.getRemainingInvites());
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_reg_id))) {
                            // Column 1 holds the previously stored registration id, and regId from
                            // the arguments is the new one.
                            timeUsageJObj.put(ctx.getString(R.string.php_reg_id), cursor.getString(1));
                            timeUsageJObj.put(ctx.getString(R.string.php_new_reg_id), regId);
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_user_review))) {
                            timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                            // The review text is everything after the first period. For example
                            // "5.Great app" sends "Great app". With no period, indexOf returns −1
                            // and the whole string is sent.
                            String rev = cursor.getString(1);
                            timeUsageJObj.put(ctx.getString(R.string.php_review), rev.substring(rev.indexOf(".")+1));
                            // The like flag depends on that phrase appearing anywhere in the
                            // stored text.
                            if(cursor.getString(1).contains("User enjoying app"))
                                timeUsageJObj.put(ctx.getString(R.string.php_likes), "YES");
                            else
                                timeUsageJObj.put(ctx.getString(R.string.php_likes), "NO");
                            timeUsageJObj.put(ctx.getString(R.string.php_os), "Android");
                            timeUsageJObj.put(ctx.getString(R.string.php_version), ctx.getString(R.string.version));
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_logout))) {
                            timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                            // The logout flag is sent as the int 1 together with the email.
                            timeUsageJObj.put(ctx.getString(R.string.php_logout), 1);
                            timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error while building a row ends the run with "fail" and leaves
                        // that row and the rest queued.
                        return "fail";
                    }
                    // Only rows that produced an object are posted. The script is chosen by the
                    // row's kind, and today's usage and stored usage share one script.
                    if (timeUsageJArr.length() > 0) {
                        // Stays null if the kind matches none of the branches below; the catch for
                        // NullPointerException then handles the row.
                        JSONObject timeUsageJObjRet = null;
                        JSONParser jParser = new JSONParser();
                        if (cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_profile_first_time), timeUsageJArr);
                        } else if (cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_update))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_profile_update), timeUsageJArr);
                        } else if (cursor.getString(0).equals("TableGoal")) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_goal), timeUsageJArr);
                        } else if (cursor.getString(0).equals("TableAch")) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_ach), timeUsageJArr);
                        } else if (cursor.getString(0).equals("TableUsage") || cursor.getString(0).equals(ctx.getString(R.string.send_today_usage))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_usage), timeUsageJArr);
                        } else if (cursor.getString(0).equals("TableAppUsage")) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_app_usage), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.SPQuestionnaire))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_questionnaire), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_send_email))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_send_email), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_delete_friend_request))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_delete_friend_request), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_accept_friend_request))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_accept_friend_request), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_user_profile_invite))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_user_profile_invite), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_go_pro))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_go_pro), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_reg_id))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_reg_id), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_user_review))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_user_review), timeUsageJArr);
                        } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_logout))) {
                            timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_logout), timeUsageJArr);
                        }
                        // The reply gives its result under "status" or, failing that, "success".
                        // With neither, replyStatus stays 0 and the row takes the failure path.
                        int replyStatus = 0;
                        try {
                            if(timeUsageJObjRet.has("status")){
                                replyStatus = timeUsageJObjRet.getInt("status");
                            } else if(timeUsageJObjRet.has("success")){
                                replyStatus = timeUsageJObjRet.getInt("success");
                            }
                            // The last-update time is stored once a reply has been read, before
                            // its status is checked, so a failed usage post still moves it
                            // forward.
                            if (cursor.getString(0).equals("TableUsage") || cursor.getString(0).equals(ctx.getString(R.string.send_today_usage))) {
                                spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCLastUsageUpdate), System.currentTimeMillis());
                                spObjUseTimeEdit.apply();
                            }

                            // A positive status deletes the row first, so the branches below can
                            // return early without leaving it queued.
                            if (replyStatus > 0){
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                // For most kinds, success simply moves on to the next row. Invite,
                                // delete and accept results return at once so the friends screen
                                // refreshes, leaving any later rows for the next run.
                                if(!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time))) {
                                    if(cursor.getString(0).equals(ctx.getString(R.string.php_script_user_profile_invite))) {
                                        // An invite reply without a message is treated as done,
                                        // and the loop moves on.
                                        if(!timeUsageJObjRet.has(ctx.getString(R.string.php_response_msg)))
                                            continue;
                                        // The message is lowercased and searched for the success
                                        // or not-found phrase; a reply matching neither falls
                                        // through to the continue below.
                                        String res = timeUsageJObjRet.getString(ctx.getString(R.string.php_response_msg)).toLowerCase();
                                        if (res.contains(ctx.getString(R.string.php_response_succ_msg))) {
                                            String toName = timeUsageJObjRet.getString(ctx.getString(R.string.php_to_name));
                                            String profileId = timeUsageJObjRet.getString(ctx.getString(R.string.php_to_profileId));
                                            // Stores the invited friend's name and profile id from
                                            // the reply, then stops so the UI refreshes.
                                            databaseInterface.updateFriendsNameProfileID(cursor.getString(1), toName, profileId);
                                            return "refresh invite friends";
                                        } else if (res.contains(ctx.getString(R.string.php_response_email_not_found))) {
                                            // When the server reports the email unknown, a popup
                                            // of type 2 shows the message together with the
                                            // address. The friend entry is removed and the used
                                            // invite is given back.
                                            Intent noti_intent = new Intent(ctx, GenericPopup.class);
                                            noti_intent.putExtra(ctx.getString(R.string.generic_popup_type), 2);
                                            noti_intent.putExtra(ctx.getString(R.string.generic_popup_msg), ctx.getString(R.string.added_email_not_found));
                                            noti_intent.putExtra(ctx.getString(R.string.php_to_email), cursor.getString(1));
                                            noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // the sync also runs from services and receivers
                                            ctx.startActivity(noti_intent);
                                            databaseInterface.deleteFromFriends(cursor.getString(1));
                                            databaseInterface.addBackAnInvite();
                                            return "refresh invite friends";
                                        }
                                    } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_delete_friend_request))) {
                                        // The friend is removed locally whatever the reply. The
                                        // invite is given back only when the reply says the user
                                        // had sent it ("1").
                                        databaseInterface.deleteFromFriends(cursor.getString(1));
                                        if(timeUsageJObjRet.has(ctx.getString(R.string.php_have_i_invited))){
                                            if(timeUsageJObjRet.getString(ctx.getString(R.string.php_have_i_invited)).equals("1")){
                                                databaseInterface.addBackAnInvite();
                                            }
                                        }
                                        return "refresh invite friends";
                                    } else if(cursor.getString(0).equals(ctx.getString(R.string.php_script_accept_friend_request))) {
                                        // Marks the friendship confirmed locally.
                                        databaseInterface.updateStatusToConfirmed(cursor.getString(1));
                                        return "refresh invite friends";
                                    }
                                    // continue in a do-while goes to the condition, so the cursor
                                    // advances to the next row.
                                    continue;
                                }
                                // First-time profile upload: store the returned profile and friends
                                if(timeUsageJObjRet.has(ctx.getString(R.string.php_user_profile))){
                                    // The first-time profile reply can carry the stored pro type,
                                    // invites remaining and opt-out flag (1 means opted out). They
                                    // overwrite the local profile.
                                    JSONObject proUserProfile = timeUsageJObjRet.getJSONObject(ctx.getString(R.string.php_user_profile));
                                    int proType = proUserProfile.getInt(ctx.getString(R.string.php_pro_user));
                                    int invitesRemaining = proUserProfile.getInt(ctx.getString(R.string.php_invites_remaining));
                                    int optOut = proUserProfile.getInt(ctx.getString(R.string.php_opt_out));
                                    databaseInterface.updateProUserStatus(proType);
                                    databaseInterface.updateInvitesRemaining(invitesRemaining);
                                    if(optOut == 1)
                                        databaseInterface.updateProfileOptOut(true);
                                    else
                                        databaseInterface.updateProfileOptOut(false);
                                }
                                // Friends returned by the server are inserted one by one with
                                // their email, name, status and profile id.
                                if(timeUsageJObjRet.has(ctx.getString(R.string.php_friends))){
                                    JSONArray friendsUserProfile = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_friends));
                                    for(int p = 0; p<friendsUserProfile.length() ; p++) {
                                        JSONObject data = friendsUserProfile.getJSONObject(p);
                                        String email1 = data.getString(ctx.getString(R.string.php_email));
                                        String name1 = data.getString(ctx.getString(R.string.php_name));
                                        String status = data.getString(ctx.getString(R.string.php_status));
                                        String profileId = data.getString(ctx.getString(R.string.php_profile_id));
                                        databaseInterface.insertIntoFriends(email1, name1, status, profileId);
                                    }
                                    // Both paths end the sign-up flow the same way, with or
                                    // without a friends list.
                                    return "cancel screen 2 dialog and go to screen 3";
                                }
                                return "cancel screen 2 dialog and go to screen 3";
                            } else {
                                // On a failed status the row is deleted, except the first-time
                                // profile row, which stays queued so the upload can be tried
                                // again.
                                if(!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time)))
                                    databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                // getJSONObject throws JSONException when the reply has no
                                // "errors" object. The catch below then applies the same deletion
                                // rule and also returns "fail".
                                timeUsageJObjRet.getJSONObject("errors");
                                return "fail";
                            }
                        } catch (JSONException e) {
                            // JSON errors in the reply follow the same rule as a failed status:
                            // delete the row unless it is the first-time profile row.
                            if(!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time)))
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            e.printStackTrace();
                            return "fail";
                        } catch (NullPointerException e) {
                            // Raised chiefly when the post returned no reply object. For a
                            // first-time profile row that is the only queued row, sign-up still
                            // moves on to screen 3. If other rows are queued, all rows except
                            // first-time profile rows are deleted and the run fails.
                            e.printStackTrace();
                            if(!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time))) {
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                return "fail";
                            } else {
                                if(cursor.getString(0).equals("TableUsage") || cursor.getString(0).equals(ctx.getString(R.string.send_today_usage))) {
                                    spObjUseTimeEdit.putLong(ctx.getString(R.string.SPCLastUsageUpdate), System.currentTimeMillis());
                                    spObjUseTimeEdit.apply();
                                } else if(cursor.getCount() == 1) {
                                    return "cancel screen 2 dialog and go to screen 3";
                                } else {
                                    // The cursor is rewound and walked once over its count,
                                    // deleting every row that is not a first-time profile row.
                                    cursor.moveToFirst();
                                    for (int x = 0; x < cursor.getCount(); x++) {
                                        if (!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time)))
                                            databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                                        cursor.moveToNext();
                                    }
                                    return "fail";
                                }
                            }
                        } catch (Exception e) {
                            // Any other exception follows the same deletion rule as a JSON error.
                            if(!cursor.getString(0).equals(ctx.getString(R.string.php_script_profile_first_time)))
                                databaseInterface.deleteRowFromSync(cursor.getString(0), cursor.getString(1));
                            e.printStackTrace();
                            return "fail";
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Reached only when every row was handled without an early return.
            return "success";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread. On failure it reports an event with the kind of the first row
            // still queued, read from a new cursor.
            if(s.equals("fail")) {
                DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
                Cursor cursor1 = databaseInterface.getDataFromSyncTable();
                if(cursor1.moveToFirst())
                    ((SpaceApplication) ctx.getApplicationContext()).sendEvent("Send_to_cloud_FAIL", cursor1.getString(0));
                cursor1.close();
            } else if(s.equals("refresh invite friends")) {
                // InviteFriends.refreshView is called statically, so the screen is redrawn if it
                // is open.
                InviteFriends.refreshView();
            } else if(s.equals("kill generic popup")) {
                GenericPopup.killPopUp();
            } else if(s.equals("cancel screen 2 dialog and go to screen 3")) {
                // The sign-up step's dialog (other versions' AlmostReady, EmailRegister and Login
                // dialogs). A failure to dismiss is ignored, so MainActivity is still started.
                if (SignUpScreen2.dialog != null && SignUpScreen2.dialog.isShowing()) {
                    try {
                        SignUpScreen2.dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                Intent intent = new Intent(ctx, MainActivity.class);
                //Start MainActivity in a fresh task
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Starts a sync only for signed-in users, since the guest email skips everything. Online, it
     * packs regId, email, name and profile id in that order and starts the task. Offline, it
     * enables InternetStateChangeReceiver and sets a send-later flag so the sync can run once the
     * network returns.
     */
    void sendDataToCloud() {
        SharedPreferences spObjSettings = ctx.getSharedPreferences(ctx.getString(R.string.SPSettings), MODE_PRIVATE);
        String sEmail = spObjSettings.getString(ctx.getString(R.string.SPCEmail), ctx.getString(R.string.guest_email));
        if (!sEmail.equals(ctx.getString(R.string.guest_email))) {
            if (isConnectingToInternet()) {
                // Missing settings give empty strings, which are sent as they are.
                String regId = spObjSettings.getString(ctx.getString(R.string.SPCRegID), "");
                String email = spObjSettings.getString(ctx.getString(R.string.SPCEmail), "");
                DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
                String uName = databaseInterface.getUserName();
                int profileID = databaseInterface.getProfileId();
                String[] arr = new String[4];
                arr[0] = regId;
                arr[1] = email;
                arr[2] = uName;
                arr[3] = String.valueOf(profileID);
                // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting
                // behind them on the default serial executor.
                new sendDataToCloud().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
            } else {
                // Enable the receiver so the sync is retried once the network is back
                ComponentName componentName = new ComponentName(ctx, InternetStateChangeReceiver.class);
                // DONT_KILL_APP keeps the running process alive while the receiver is switched on.
                ctx.getPackageManager().setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                SharedPreferences spObjSync = ctx.getSharedPreferences(ctx.getString(R.string.SPSync), MODE_PRIVATE);
                SharedPreferences.Editor spEditSync = spObjSync.edit();
                spEditSync.putBoolean(ctx.getString(R.string.SPCSendSyncLater), true);
                spEditSync.apply();
            }
        }
    }

    //------------------------ FRIENDS DATA FROM CLOUD -----------------------

    private class fetchUsageFromCloud extends AsyncTask<String, Void, String> {
        /**
         * Both fields are set by fetchUsageFromCloud(...) before execution. frag receives the
         * callback on success, and updateTime decides whether the fetch time is recorded.
         */
        Progress frag; boolean updateTime;
        private ProgressDialog dialog;
        /**
         * A ProgressDialog needs a Context that can show windows. Exceptions are swallowed so the
         * fetch still runs without a dialog, and dialog may then be null or not showing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                dialog = new ProgressDialog(ctx);
                dialog.setMessage(ctx.getString(R.string.fetching_data));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }catch (Exception e){}
        }
        /**
         * Arguments are the email, the friend's email, and the from and to dates in seconds. A set
         * of fixed addresses picks a group average: the overall average uses its own script, while
         * age, gender, profession and country share one script and differ in the table name, group
         * and the user's own value sent. Any other email fetches that person's usage.
         */
        @Override
        protected String doInBackground(String... strings) {
            String email = strings[0];
            String friendEmail = strings[1];
            String fromDate = strings[2];
            String toDate = strings[3];
            DatabaseInterface db = new DatabaseInterface(ctx);
            JSONArray timeUsageJArr = new JSONArray();
            JSONObject timeUsageJObj = new JSONObject();
            try {
                timeUsageJObj.put(ctx.getString(R.string.php_email), email);
                timeUsageJObj.put(ctx.getString(R.string.php_from_date), fromDate);
                timeUsageJObj.put(ctx.getString(R.string.php_to_date), toDate);
                JSONParser jParser = new JSONParser();
                JSONObject timeUsageJObjRet;
                if(email.equals("average@dummy.com")) {
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_avg_user), timeUsageJArr);
                } else if(email.equals("age@dummy.com")) {
                    timeUsageJObj.put(ctx.getString(R.string.php_tname), "avg_age");
                    timeUsageJObj.put(ctx.getString(R.string.php_group), "age");
                    timeUsageJObj.put(ctx.getString(R.string.php_type), db.getUserAge());
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_avg_age), timeUsageJArr);
                } else if(email.equals("gender@dummy.com")) {
                    timeUsageJObj.put(ctx.getString(R.string.php_tname), "avg_gender");
                    timeUsageJObj.put(ctx.getString(R.string.php_group), "gender");
                    timeUsageJObj.put(ctx.getString(R.string.php_type), db.getUserGender());
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_avg_age), timeUsageJArr);
                } else if(email.equals("profession@dummy.com")) {
                    timeUsageJObj.put(ctx.getString(R.string.php_tname), "avg_profession");
                    timeUsageJObj.put(ctx.getString(R.string.php_group), "profession");
                    timeUsageJObj.put(ctx.getString(R.string.php_type), db.getUserProf());
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_avg_age), timeUsageJArr);
                } else if(email.equals("country@dummy.com")) {
                    timeUsageJObj.put(ctx.getString(R.string.php_tname), "avg_country");
                    timeUsageJObj.put(ctx.getString(R.string.php_group), "country");
                    timeUsageJObj.put(ctx.getString(R.string.php_type), db.getUserCountry());
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_avg_age), timeUsageJArr);
                } else {
                    timeUsageJArr.put(timeUsageJArr.length(), timeUsageJObj);
                    timeUsageJObjRet = jParser.makeHttpPostCall(ctx.getString(R.string.php_script_friend_phone_usage), timeUsageJArr);
                }
                // A missing "status" throws JSONException and the catch below returns "fail".
                if (timeUsageJObjRet.getInt("status") > 0) {
                    JSONArray usageJSON;
                    String msg = null;
                    if(timeUsageJObjRet.has("message")) {
                        msg = timeUsageJObjRet.getString("message");
                    }
                    // A "no record found" message, matched ignoring case, returns a separate
                    // result so the UI can show a different toast.
                    if(msg != null && msg.equalsIgnoreCase("no record found")) {
                        return "no records found";
                    }
                    // Group replies carry their rows under the average-usage key; a friend's reply
                    // uses the phone-usage key.
                    if(email.equals("average@dummy.com")) {
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_avg_phone_usage));
                    } else if(email.equals("age@dummy.com")) {
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_avg_phone_usage));
                    } else if(email.equals("gender@dummy.com")) {
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_avg_phone_usage));
                    } else if(email.equals("profession@dummy.com")) {
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_avg_phone_usage));
                    } else if(email.equals("country@dummy.com")) {
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_avg_phone_usage));
                    } else{
                        usageJSON = timeUsageJObjRet.getJSONArray(ctx.getString(R.string.php_phone_usage));
                    }
                    if(usageJSON.length() > 0) {
                        for (int z = 0; z < usageJSON.length(); z++) {
                            timeUsageJObj = usageJSON.getJSONObject(z);
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            // The server date is in UTC seconds. Its UTC day, month and year are
                            // moved onto local midnight, so a day sent as 00:00 UTC is stored
                            // under the same calendar day in local time.
                            cal.setTimeInMillis(timeUsageJObj.getLong(ctx.getString(R.string.php_date)) * 1000);
                            Calendar cal2 = Calendar.getInstance();
                            cal2.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                            cal2.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                            cal2.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                            cal2.set(Calendar.HOUR_OF_DAY, 0);
                            cal2.set(Calendar.MINUTE, 0);
                            cal2.set(Calendar.SECOND, 0);
                            cal2.set(Calendar.MILLISECOND, 0);
                            // Group rows, other than the overall average, are stored under
                            // friendEmail, the label the caller passed for that group. The overall
                            // average and friends are stored under email.
                            if (email.contains("@dummy.com") && !email.equals("average@dummy.com"))
                                db.insertIntoFriendUsage(friendEmail, cal2.getTimeInMillis(), timeUsageJObj.getLong(ctx.getString(R.string.php_time_spent))*1000, timeUsageJObj.getInt(ctx.getString(R.string.php_unlocks)));
                            else
                                db.insertIntoFriendUsage(email, cal2.getTimeInMillis(), timeUsageJObj.getLong(ctx.getString(R.string.php_time_spent))*1000, timeUsageJObj.getInt(ctx.getString(R.string.php_unlocks)));
                        }
                    }
                    if(updateTime) {
                        // 8 × 24 × 3600 = 691,200 seconds. A week request from 00:00:00 on the
                        // first day to 23:59:59 on the seventh spans 604,799 seconds and is
                        // recorded as "Weekly"; anything from eight days up is recorded as
                        // "Program".
                        int eightDaysInSecs = 8 * 24 * 3600;
                        if((Long.valueOf(toDate)-Long.valueOf(fromDate)) < eightDaysInSecs) {
                            if (email.contains("@dummy.com") && !email.equals("average@dummy.com"))
                                db.updateLastUpdatedTime(friendEmail, "Weekly", System.currentTimeMillis());
                            else
                                db.updateLastUpdatedTime(email, "Weekly", System.currentTimeMillis());
                        } else {
                            if (email.contains("@dummy.com") && !email.equals("average@dummy.com"))
                                db.updateLastUpdatedTime(friendEmail, "Program", System.currentTimeMillis());
                            else
                                db.updateLastUpdatedTime(email, "Program", System.currentTimeMillis());
                        }
                    }
                    return "refresh progress";
                } else {
                    // Throws JSONException when the message is not an object, which also ends in
                    // "fail".
                    timeUsageJObjRet.getJSONObject("message");
                    return "fail";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "fail";
            }
        }
        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed first; dismissing can fail if its window is gone, so errors
            // are ignored.
            if (dialog != null && dialog.isShowing()) {
                try{
                    dialog.dismiss();
                }catch (Exception e){}
            }
            if(s.equals("refresh progress")) {
                // frag must be non-null for the refresh result, since the callback is called on it
                // directly.
                frag.friendDataFetched();
            } else if(s.equals("no records found"))
                Toast.makeText(ctx, ctx.getString(R.string.no_rec_found), Toast.LENGTH_LONG).show();
            else if(s.equals("fail"))
                Toast.makeText(ctx, ctx.getString(R.string.err_sync), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the range as whole calendar days. The from date becomes 00:00:00 UTC and the to date
     * 23:59:59 UTC on the local day numbers, both in whole seconds. Guest accounts get nothing, and
     * without a connection only a toast is shown.
     */
    void fetchUsageFromCloud(String email, String friendEmail, long friendFrom, long friendTo, Progress frag, boolean updateTime) {
        SharedPreferences spObjSettings = ctx.getSharedPreferences(ctx.getString(R.string.SPSettings), MODE_PRIVATE);
        String sEmail = spObjSettings.getString(ctx.getString(R.string.SPCEmail), ctx.getString(R.string.guest_email));
        if (!sEmail.equals(ctx.getString(R.string.guest_email))) {
            if (isConnectingToInternet()) {
                long fromDate;
                long toDate;
                // cal is UTC and cal2 is local. Day, month and year are copied from the local
                // dates, so from becomes 00:00:00 UTC and to becomes 23:59:59 UTC of those local
                // days. A from time anywhere on local day D is sent as day D at 00:00:00 UTC.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar cal2 = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal2.setTimeInMillis(friendFrom);
                cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                fromDate = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal2.setTimeInMillis(friendTo);
                cal.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
                cal.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
                toDate = cal.getTimeInMillis();
                String[] arr = new String[4];
                arr[0] = email;
                arr[1] = friendEmail;
                arr[2] = String.valueOf(fromDate / 1000L);
                arr[3] = String.valueOf(toDate / 1000L);
                // The fields are assigned before execute so the background and post-execute steps
                // see them.
                fetchUsageFromCloud task = new fetchUsageFromCloud();
                task.frag = frag;
                task.updateTime = updateTime;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
            } else
                Toast.makeText(ctx, ctx.getString(R.string.err_internet), Toast.LENGTH_SHORT).show();
        }
    }

    //---------------------------------- INTERNET RELATED FUNCTIONALITY ---------------------------

    boolean isConnectingToInternet() {
        // Returns true as soon as any network reports CONNECTED. That says a link is up, not that
        // the server can be reached.
        ConnectivityManager connectivity = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;
    }

    //---------------- OTHER FUNCTIONS ---------------

    void makePro(boolean btnClick) {
        // Sets the pro flag to 1. Initial invites are added when the user pressed the button or
        // has none left, so a restored pro status with invites remaining keeps its count. A go-pro
        // row is queued and a sync started, which sends the new flag and invite count.
        DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
        databaseInterface.makeProUser(1);
        if(btnClick || databaseInterface.getRemainingInvites() == 0)
            databaseInterface.addInitialInvites();
        databaseInterface.addRowToSync(ctx.getString(R.string.php_script_go_pro), "dummy");
        sendDataToCloud();
    }

    void makeNonPro() {
        // Clears friends and invites along with the pro flag, then queues the same go-pro row so
        // the server receives the pro flag of 0.
        DatabaseInterface databaseInterface = new DatabaseInterface(ctx);
        databaseInterface.makeProUser(0);
        databaseInterface.deleteAllFriends();
        databaseInterface.updateInvitesRemaining(0);
        databaseInterface.addRowToSync(ctx.getString(R.string.php_script_go_pro), "dummy");
        sendDataToCloud();
    }

    /**
     * Rebuilds the persistent usage notification from a custom layout: the time and unlock texts
     * passed in, the allowances, the focus button state and the chosen colour. It posts under id
     * 2, the same id showScreenDimmingNoti uses, so each replaces the other.
     */
    void updateForegroundNoti(String timeUsed, String unlocks) {
        //Create the expanded remoteView
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);
        rv.setTextViewText(R.id.tvMinsVal, timeUsed);
        rv.setTextViewText(R.id.tvUnlockVal, unlocks);

        int timeAllowance = spObj.getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 150);
        // The allowance is formatted with convertToHM, so it follows the user's time format
        // setting.
        rv.setTextViewText(R.id.tvOutOfMins, ctx.getString(R.string.out_of) + " " + convertToHM(timeAllowance));

        int unlockAllowance = spObj.getInt(ctx.getString(R.string.SPCUnlockAllowanceVal), 50);
        rv.setTextViewText(R.id.tvOutOfUnlocks, ctx.getString(R.string.out_of) + " " + unlockAllowance + " "+  ctx.getString(R.string.times));

        // SpaceService.focus is read directly; the button is highlighted while focus is on and has
        // no background otherwise.
        if(SpaceService.focus) {
            rv.setInt(R.id.btnFocus, "setBackgroundResource", R.drawable.rounded_opaque_less_radius);
        } else {
            rv.setInt(R.id.btnFocus, "setBackgroundResource", 0);
        }

        // Unknown or default colour names fall through to purple.
        String colourName = new DatabaseInterface(ctx).getColour();
        if(colourName.equals(ctx.getString(R.string.const_orange))) {
            rv.setInt(R.id.noti_main, "setBackgroundResource", R.drawable.orange_horizontal_gradient);
        } else if(colourName.equals(ctx.getString(R.string.const_blue))) {
            rv.setInt(R.id.noti_main, "setBackgroundResource", R.drawable.blue_horizontal_gradient);
        } else if(colourName.equals(ctx.getString(R.string.const_green))) {
            rv.setInt(R.id.noti_main, "setBackgroundResource", R.drawable.green_horizontal_gradient);
        } else {
            rv.setInt(R.id.noti_main, "setBackgroundResource", R.drawable.purple_horizontal_gradient);
        }

        Intent intent = new Intent(ctx, NotiReceiver.class);
        intent.putExtra(ctx.getString(R.string.focus_from_noti), true);
        // The focus button sends a broadcast to NotiReceiver. Request code 0 is shared with the
        // content intent below, but one is a broadcast and the other an activity, so they do not
        // replace each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btnFocus, pendingIntent);

        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "M_CH_ID");
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setSmallIcon(R.drawable.ic_noti_small);
        builder.setContent(rv);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, builder.build());

        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close open system dialogs such as the
        // notification shade.
        ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Formats minutes by the stored time format. Format 1 gives hours and two-digit minutes, so
     * 125 gives "2:05" and 45 gives "0:45". Format 2 gives words, so 125 gives 2, the hours text,
     * " 05" and the minutes text, while 45 gives "45 " and the minutes text. Any other format
     * gives the minutes followed by the minutes text.
     */
    String convertToHM(int min) {
        int timeSetting = new DatabaseInterface(ctx).getTimeFormat();
        if (timeSetting == 1) {
            String res;
            int hours = min / 60;
            int minutes = min % 60;
            if (hours == 0)
                res = "0" + ":" + String.format(Locale.ENGLISH, "%02d", minutes); // just minutes lesser than 60
            else
                res = hours + ":" + String.format(Locale.ENGLISH, "%02d", minutes);
            return res;
        } else if (timeSetting == 2) { //hr
            String res;
            int hours = min / 60;
            int minutes = min % 60;
            if (hours == 0)
                res = minutes + " " + ctx.getString(R.string.mi); // just minutes lesser than 60
            else
                res = hours + ctx.getString(R.string.hrs) + " " + String.format(Locale.ENGLISH, "%02d", minutes) + ctx.getString(R.string.mi);
            return res;
        } else {
            return min + ctx.getString(R.string.mi);
        }
    }

    /**
     * Builds one JSON object from event-time lists and counters kept in the use-time file, posts
     * it, and clears them when the server returns status 1. It then checks whether the program has
     * run 21 days and, if so, shows a one-time survey notification. It is called from the sync
     * loop for its own row kind.
     */
    void sendBourenmouthUsageData(DatabaseInterface db) {
        Calendar c = Calendar.getInstance();
        JSONObject bourenmouthUsageJObj = new JSONObject();
        try {
            // Each list is a string of millisecond times, each preceded by a comma. An empty
            // string means none were recorded.
            String pauseTimeString = spObjUseTime.getString(ctx.getString(R.string.SPCPauseTimes), "");
            if (!pauseTimeString.isEmpty()) {
                // substring(1) drops the leading comma before splitting. For example ",1000,2000"
                // gives ["1000", "2000"]. split drops trailing empty strings, and empty ones in
                // between are skipped by the check below.
                String[] pauseTimeList = pauseTimeString.substring(1,pauseTimeString.length()).split(",");
                for(int i=0; i<pauseTimeList.length;i++) {
                    if (pauseTimeList[i] != null && !pauseTimeList[i].isEmpty()) {
                        c.setTimeInMillis(Long.valueOf(pauseTimeList[i]));
                        // Each time becomes day-month and H:MM:SS in the device time zone, with
                        // English month names so the text does not depend on the device language.
                        pauseTimeList[i] = c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND));
                    }
                }
                JSONArray jArr = new JSONArray(Arrays.asList(pauseTimeList));
                bourenmouthUsageJObj.put("pause", jArr);
                // The count is the number of list entries, so an empty entry left between two
                // commas still counts as one.
                bourenmouthUsageJObj.put("pause_used", pauseTimeList.length);
            } else {
                bourenmouthUsageJObj.put("pause_used", 0);
            }
            String resumeTimeString = spObjUseTime.getString(ctx.getString(R.string.SPCResumeTimes), "");
            if (!resumeTimeString.isEmpty()) {
                // Resume, focus-finish and goal lists are sent only when present; unlike pause and
                // focus, they send no count.
                String[] resumeTimeList = resumeTimeString.substring(1,resumeTimeString.length()).split(",");
                for(int i=0; i<resumeTimeList.length;i++) {
                    if (resumeTimeList[i] != null && !resumeTimeList[i].isEmpty()) {
                        c.setTimeInMillis(Long.valueOf(resumeTimeList[i]));
                        resumeTimeList[i] = c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND));
                    }
                }
                JSONArray jArr = new JSONArray(Arrays.asList(resumeTimeList));
                bourenmouthUsageJObj.put("resume", jArr);
            }
            String focusTimeString = spObjUseTime.getString(ctx.getString(R.string.SPCFocusTimes), "");
            if (!focusTimeString.isEmpty()) {
                String[] focusTimeList = focusTimeString.substring(1,focusTimeString.length()).split(",");
                for(int i=0; i<focusTimeList.length;i++) {
                    if (focusTimeList[i] != null && !focusTimeList[i].isEmpty()) {
                        c.setTimeInMillis(Long.valueOf(focusTimeList[i]));
                        focusTimeList[i] = c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND));
                    }
                }
                JSONArray jArr = new JSONArray(Arrays.asList(focusTimeList));
                bourenmouthUsageJObj.put("focus", jArr);
                bourenmouthUsageJObj.put("focus_used", focusTimeList.length);
            } else {
                bourenmouthUsageJObj.put("focus_used", 0);
            }
            String finishFocusTimeString = spObjUseTime.getString(ctx.getString(R.string.SPCFinishFocusTimes), "");
            if (!finishFocusTimeString.isEmpty()) {
                String[] finishFocusTimeList = finishFocusTimeString.substring(1,finishFocusTimeString.length()).split(",");
                for(int i=0; i<finishFocusTimeList.length;i++) {
                    if (finishFocusTimeList[i] != null && !finishFocusTimeList[i].isEmpty()) {
                        c.setTimeInMillis(Long.valueOf(finishFocusTimeList[i]));
                        finishFocusTimeList[i] = c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND));
                    }
                }
                JSONArray jArr = new JSONArray(Arrays.asList(finishFocusTimeList));
                bourenmouthUsageJObj.put("focus_finish", jArr);
            }
            String goalTimeString = spObjUseTime.getString(ctx.getString(R.string.SPCGoalTimes), "");
            if (!goalTimeString.isEmpty()) {
                String[] goalTimeList = goalTimeString.substring(1,goalTimeString.length()).split(",");
                for(int i=0; i<goalTimeList.length;i++) {
                    // Only entries longer than 10 characters are parsed as times (a current
                    // millisecond time has 13 digits); shorter entries are sent as text.
                    if (goalTimeList[i] != null && !goalTimeList[i].isEmpty() &&  goalTimeList[i].length() > 10) {
                        c.setTimeInMillis(Long.valueOf(goalTimeList[i]));
                        goalTimeList[i] = c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" + String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND));
                    }
                }
                JSONArray jArr = new JSONArray(Arrays.asList(goalTimeList));
                bourenmouthUsageJObj.put("goals", jArr);
            }
            String appExcludeString = spObjUseTime.getString(ctx.getString(R.string.SPCAppExclude), "");
            if (!appExcludeString.isEmpty()) {
                // The string is sent as stored; the number of '~' characters in it is sent as the
                // count of exclusions set. For example "a~b~" counts 2.
                bourenmouthUsageJObj.put("app_exclude", appExcludeString);
                int count = 0;
                for(int i=0; i<appExcludeString.length(); i++)
                    if(appExcludeString.charAt(i) == '~')
                        count++;
                bourenmouthUsageJObj.put("app_excluded_set", count);
            } else {
                bourenmouthUsageJObj.put("app_excluded_set", 0);
            }
            SharedPreferences spObjList = ctx.getSharedPreferences(ctx.getString(R.string.SPAppExcludeList), MODE_PRIVATE);
            // Excluded packages are the keys of the exclude-list file, and each is sent by its app
            // label.
            ArrayList<String> packageList = new ArrayList<>(spObjList.getAll().keySet());
            PackageManager packageManager = ctx.getPackageManager();
            String arr = "";
            if (packageList.size() > 0) {
                for (int k = 0; k < packageList.size(); k++) {
                    // A package no longer installed is sent by its name.
                    try {
                        arr += "," + packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageList.get(k), 0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        arr += "," + packageList.get(k);
                    }
                }
                // Drops the leading comma added before the first name; an empty list sends an
                // empty string.
                arr = arr.substring(1);
            }
            bourenmouthUsageJObj.put("app_excluded_list", arr);
            bourenmouthUsageJObj.put("time_goal_changed", spObjUseTime.getInt(ctx.getString(R.string.SPCTimeGoalChanged), 0));
            bourenmouthUsageJObj.put("unlock_goal_changed", spObjUseTime.getInt(ctx.getString(R.string.SPCUnlockGoalChanged), 0));
            bourenmouthUsageJObj.put("app_opens", spObjUseTime.getInt(ctx.getString(R.string.SPCAppOpen), 0));
            SharedPreferences spObjSettings = ctx.getSharedPreferences(ctx.getString(R.string.SPSettings), MODE_PRIVATE);
            String email = spObjSettings.getString(ctx.getString(R.string.SPCEmail), "");
            // Without a stored email nothing is posted or cleared. The row stays queued and the
            // survey check is skipped.
            if (!email.isEmpty()) {
                bourenmouthUsageJObj.put(ctx.getString(R.string.php_email), email);
                c.setTimeInMillis(System.currentTimeMillis());
                bourenmouthUsageJObj.put("date", c.get(Calendar.DAY_OF_MONTH) + "-" + c.getDisplayName(Calendar.MONTH, c.SHORT, Locale.ENGLISH));
                JSONParser jParser = new JSONParser();
                // Unlike makeHttpPostCall in the sync loop, this posts a single object rather than
                // an array.
                JSONObject returnJSON = jParser.makeJSONObjPostCall(ctx.getString(R.string.php_albany_usage), bourenmouthUsageJObj);
                // Only a status of exactly 1 clears the lists and counters and deletes the row. A
                // different status leaves them to be sent again with later data added.
                if (returnJSON.getInt("status") == 1) {
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCPauseTimes), "");
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCResumeTimes), "");
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCFocusTimes), "");
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCFinishFocusTimes), "");
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCGoalTimes), "");
                    spObjUseTimeEdit.putString(ctx.getString(R.string.SPCAppExclude), "");
                    spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCTimeGoalChanged), 0);
                    spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCUnlockGoalChanged), 0);
                    spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCAppOpen), 0);
                    spObjUseTimeEdit.apply();
                    // The row is identified by its kind literal and the key "true".
                    db.deleteRowFromSync("Albany Usage", "true");
                }

                // Survey notification once the program has run for 21 days
                long date = db.getProgramStartDate();
                // A program start time of 0 or less means none is stored, so the survey check is
                // skipped.
                if(date > 0) {
                    Calendar cal1 = Calendar.getInstance(Locale.FRANCE);
                    cal1.setTimeInMillis(date);
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    cal1.set(Calendar.MILLISECOND, 0);

                    Calendar cal2 = Calendar.getInstance(Locale.FRANCE);
                    cal2.setTimeInMillis(System.currentTimeMillis());
                    cal2.set(Calendar.HOUR_OF_DAY, 0);
                    cal2.set(Calendar.MINUTE, 0);
                    cal2.set(Calendar.SECOND, 0);
                    cal2.set(Calendar.MILLISECOND, 0);

                    // Both calendars are at local midnight, so the difference is a whole number of
                    // days plus one for the start day. Starting twenty days before today gives 21.
                    int noOfDaysOfUse = (int) ((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
                    if (noOfDaysOfUse >= 21) {
                        // The notification is shown once: it is skipped after the survey intro has
                        // been shown or after this notification has already been posted.
                        if (!spObjSettings.getBoolean(ctx.getString(R.string.SPCSurveyIntroShown), false)) {
                            if(!spObjSettings.getBoolean(ctx.getString(R.string.SPCSurveyNotiShown), false)) {
                                Intent resultIntent = new Intent(ctx, MainActivity.class);
                                resultIntent.putExtra("show survey",true);
                                // Request code 789 and notification id 789 keep the survey
                                // separate from the other notifications, so it does not replace
                                // them.
                                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 789, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "M_CH_ID");
                                mBuilder.setSmallIcon(R.drawable.ic_noti_small);
                                mBuilder.setContentIntent(pendingIntent);
                                mBuilder.setAutoCancel(true);
                                mBuilder.setContentTitle("Would you like an Amazon gift card?");
                                mBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher));
                                mBuilder.setContentText("Take this short survey and stand a chance to win the gift card!!");

                                NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(789, mBuilder.build());

                                SharedPreferences.Editor spObjSettingsEdit = spObjSettings.edit();
                                // Setting this flag is what stops the notification from appearing
                                // on later syncs.
                                spObjSettingsEdit.putBoolean(ctx.getString(R.string.SPCSurveyNotiShown), true);
                                spObjSettingsEdit.apply();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a JSON error or a null reply, discards all collected times and
            // counters and drops the sync row, so that data is not retried.
            e.printStackTrace();
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCPauseTimes), "");
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCResumeTimes), "");
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCFocusTimes), "");
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCFinishFocusTimes), "");
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCGoalTimes), "");
            spObjUseTimeEdit.putString(ctx.getString(R.string.SPCAppExclude), "");
            spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCTimeGoalChanged), 0);
            spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCUnlockGoalChanged), 0);
            spObjUseTimeEdit.putInt(ctx.getString(R.string.SPCAppOpen), 0);
            spObjUseTimeEdit.apply();
            db.deleteRowFromSync("Albany Usage", "true");
        }
    }
}
