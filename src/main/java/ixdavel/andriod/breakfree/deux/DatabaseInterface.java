/*
 * Reads and writes the app's SQLite database through the DatabaseHelper singleton: a profile table
 * treated as one row, friends and their daily usage, the user's own daily and per-app usage,
 * achievements, a sync queue and location records. Every database method first calls openWritable
 * or openReadable, which set the shared dbHelper and database fields, and then uses those fields
 * in the same call. storeYesterdaysUsage is the nightly path: it writes yesterday's totals from
 * SpaceEngine, builds per-app time from UsageStatsManager through getAllActivities and
 * getTopActivities, and queues keys in TableSync through addRowToSync. It then resets the
 * counters, restores screen brightness and may post an upgrade notification. Methods that return a
 * Cursor leave it open for the caller.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds no open transaction or cursor between calls; only the helper, the database handle and the
 * context persist, and the handle is replaced by whichever open method ran last.
 */
public class DatabaseInterface {
    /**
     * Set by both open methods each time they run; every query below reads the database field
     * right after such a call.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    /**
     * Request code passed to PendingIntent.getActivity for the upgrade notification built in
     * storeYesterdaysUsage.
     */
    private final int pro_invite_noti = 777;

    /**
     * Only stores the context; no database is opened until the first method call.
     */
    DatabaseInterface(Context context){
        this.context = context;
    }

    /**
     * Fetches the helper singleton and its writable database and stores both in the shared fields,
     * returning this.
     */
    private DatabaseInterface openWritable() {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Same as openWritable but asks the helper for a readable database.
     */
    private DatabaseInterface openReadable() {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * The null where clause makes the update apply to every row of TableProfile, so the table is
     * treated as holding one profile; on an empty table nothing is written and the returned count
     * of 0 is ignored.
     */
    void updateProfileEmail(String email){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("email", email);
        database.update("TableProfile", values, null, null);
    }
    void updateProfileName(String name){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.update("TableProfile", values, null, null);
    }
    void updateProfileEmailName(String email, String name){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("name", name);
        database.update("TableProfile", values, null, null);
    }
    /**
     * ContentValues keeps the boolean, and SQLite stores it as the integer 1 or 0.
     */
    void updateProfileOptOut(boolean opt_out){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("optOut", opt_out);
        database.update("TableProfile", values, null, null);
    }
    void updateColour(String colour){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("colour", colour);
        database.update("TableProfile", values, null, null);
    }
    void updateTimeFormat(int timeFormat){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("timeFormat", timeFormat);
        database.update("TableProfile", values, null, null);
    }
    /**
     * Writes all seven profile fields in a single update over every profile row.
     */
    void updateFromMyProfile(String name, String prof, String age, String gender, String country, String colour, int timeFormat){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("profession", prof);
        values.put("age", age);
        values.put("gender", gender);
        values.put("country", country);
        values.put("colour", colour);
        values.put("timeFormat", timeFormat);
        database.update("TableProfile", values, null, null);
    }
    /**
     * Looks up the profileId whose personalityType equals the given text; when no type matches,
     * the profile is left unchanged. Unlike the other profile updates, only rows whose email
     * equals the argument are changed.
     */
    void saveProfile(String email, String profile){
        openWritable();
        String query = "select profileId from TablePersonalityTypes where personalityType=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(profile)});
        if(cursor.moveToFirst()){
            int profileId = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("profileId", profileId);
            database.update("TableProfile", values, "email=?", new String[]{String.valueOf(email)});
        }
        cursor.close();
    }
    /**
     * Copies the id into every row of four tables, so later reads that filter on userId (getUsage,
     * achievementCount and others) also match rows written before this call.
     */
    void saveUserID(String userID){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("userId", userID);
        database.update("TableProfile", values, null, null);
        database.update("TableUsage", values, null, null);
        database.update("TableAch", values, null, null);
        database.update("TableAppUsage", values, null, null);
    }
    /**
     * Returns the first profile row's userId, or "" when the profile table is empty; many queries
     * below bind this value as their userId filter.
     */
    String getUserID(){
        openReadable();
        String query = "select userId from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String userId = cursor.getString(0);
            cursor.close();
            return userId;
        }
        return "";
    }
    /**
     * Starts from the boredom_battler string and keeps it when the profile has no matching
     * personality type; the scalar subquery uses the profileId of the first profile row.
     */
    String getProfileName(){
        openReadable();
        String profName = context.getString(R.string.boredom_battler);
        String query = "select personalityType from TablePersonalityTypes where profileId=(select profileId from TableProfile)";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            profName = cursor.getString(0);
        }
        cursor.close();
        return profName;
    }
    /**
     * Returns 4 when the profile table has no row.
     */
    int getProfileId(){
        openReadable();
        int profileId = 4;
        String query = "select profileId from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            profileId = cursor.getInt(0);
            cursor.close();
        }
        return profileId;
    }
    String getUserName(){
        openReadable();
        String query = "select name from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        return "";
    }
    String getUserProf(){
        openReadable();
        String query = "select profession from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        return "";
    }
    String getUserAge(){
        openReadable();
        String query = "select age from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        return "";
    }
    String getUserGender(){
        openReadable();
        String query = "select gender from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        return "";
    }
    String getUserCountry(){
        openReadable();
        String query = "select country from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String text = cursor.getString(0);
            cursor.close();
            return text;
        }
        return "";
    }
    /**
     * Returns 0 when there is no profile row; storeYesterdaysUsage subtracts this value to count
     * program days.
     */
    long getProgramStartDate(){
        openReadable();
        String query = "select programStartDate from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            long startDate = cursor.getLong(0);
            cursor.close();
            return startDate;
        }
        return 0;
    }
    /**
     * Returns 0 when there is no profile row, the same value storeYesterdaysUsage tests for.
     */
    int getProType(){
        openReadable();
        String query = "select proUser from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            int proId = cursor.getInt(0);
            return proId;
        }
        return 0;
    }
    /**
     * Falls back to the const_green string when there is no profile row.
     */
    String getColour(){
        openReadable();
        String query = "select colour from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String colour = cursor.getString(0);
            cursor.close();
            return colour;
        }
        return context.getString(R.string.const_green);
    }
    /**
     * Returns 1 when there is no profile row.
     */
    int getTimeFormat(){
        openReadable();
        String query = "select timeFormat from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            int timeF = cursor.getInt(0);
            cursor.close();
            return timeF;
        }
        return 1;
    }
    /**
     * Overwrites proUser on every profile row with the given type.
     */
    void makeProUser(int type){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("proUser", type);
        database.update("TableProfile", values, null, null);
    }
    /**
     * Sets invitesRemaining to 4 on every profile row, replacing any current count.
     */
    void addInitialInvites(){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("invitesRemaining", 4);
        database.update("TableProfile", values, null, null);
    }
    /**
     * Read then write: getRemainingInvites returns the stored count and the update writes it plus
     * one, so 2 becomes 3, and an absent profile row reads as 0.
     */
    void addBackAnInvite(){
        openWritable();
        int remaining = getRemainingInvites();
        remaining++;
        ContentValues values = new ContentValues();
        values.put("invitesRemaining", remaining);
        database.update("TableProfile", values, null, null);
    }
    /**
     * Floors at zero: a count of 3 is written back as 2, while 0 is written back unchanged as 0.
     */
    void deductInvite(){
        openWritable();
        int remaining = getRemainingInvites();
        if(remaining>0)
            remaining--;
        ContentValues values = new ContentValues();
        values.put("invitesRemaining", remaining);
        database.update("TableProfile", values, null, null);
    }
    int getRemainingInvites(){
        openReadable();
        String query = "select invitesRemaining from TableProfile";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            int remaining = cursor.getInt(0);
            return remaining;
        }
        return 0;
    }
    /**
     * The id is placed directly into the SQL text; returns "" when no personality type has that
     * id.
     */
    String getProfileNameFromID(int id){
        openReadable();
        String query = "select personalityType from TablePersonalityTypes where profileId="+id;
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String name = cursor.getString(0);
            cursor.close();
            return name;
        }
        cursor.close();
        return "";
    }
    /**
     * Returns the number of profile rows the update changed.
     */
    int updateProUserStatus(int newStatus){
        openReadable();
        ContentValues values = new ContentValues();
        values.put("proUser", newStatus);
        return database.update("TableProfile", values, null, null);
    }

    /**
     * Returns the number of profile rows the update changed.
     */
    int updateInvitesRemaining(int newCount){
        openReadable();
        ContentValues values = new ContentValues();
        values.put("invitesRemaining", newCount);
        return database.update("TableProfile", values, null, null);
    }
    /**
     * Returns all friend rows with an open cursor that the caller closes.
     */
    Cursor getFriends(){
        openReadable();
        String query = "select * from TableFriends";
        return database.rawQuery(query, null);
    }
    /**
     * count(0) counts every row, so this is the number of friends, and 0 for an empty table.
     */
    int getFriendCount(){
        openReadable();
        String query = "select count(0) from TableFriends";
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            int count = cursor.getInt(0);
            return count;
        }
        return 0;
    }
    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    long insertIntoFriends(String email, String name, String status, String profile){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("friendEmail", email);
        values.put("friendName", name);
        values.put("status", status);
        values.put("friendProfile", profile);
        return database.insert("TableFriends", null, values);
    }
    /**
     * After the delete, a profile whose proType is 2 with no friends left is passed to
     * SpaceEngine.makeNonPro; the return value is the number of friend rows removed.
     */
    int deleteFromFriends(String email){
        openWritable();
        int rowsDeleted = database.delete("TableFriends", "friendEmail=?", new String[]{String.valueOf(email)});
        if(getProType()==2 && getFriendCount()==0){
            SpaceEngine space = new SpaceEngine(context);
            space.makeNonPro();
        }
        return rowsDeleted;
    }
    /**
     * Removes every friend row without checking the profile type, unlike deleteFromFriends.
     */
    int deleteAllFriends(){
        openWritable();
        return database.delete("TableFriends", null, null);
    }
    /**
     * Changes name and profile only on rows matching the email; returns 0 when that friend does
     * not exist.
     */
    int updateFriendsNameProfileID(String email, String name, String profile){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("friendName", name);
        values.put("friendProfile", profile);
        return database.update("TableFriends", values, "friendEmail=?", new String[]{String.valueOf(email)});
    }
    /**
     * The stored status is the text of the friend_status_confirmed string, so readers must compare
     * against the same string.
     */
    int updateStatusToConfirmed(String email){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("status", context.getString(R.string.friend_status_confirmed));
        return database.update("TableFriends", values, "friendEmail=?", new String[]{String.valueOf(email)});
    }
    /**
     * The exact text "Weekly" selects lastUpdatedWeekly; any other value selects
     * lastUpdatedProgram. Returns 0 when the friend has no row.
     */
    long getLastUpdatedTime(String email, String weekly_program){
        openReadable();
        String query = "select lastUpdatedWeekly from TableFriends where friendEmail=?";
        if(!weekly_program.equals("Weekly")){
            query = "select lastUpdatedProgram from TableFriends where friendEmail=?";
        }
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(email)});
        if(cursor.moveToFirst()){
            long lastUpdated = cursor.getLong(0);
            cursor.close();
            return lastUpdated;
        }
        cursor.close();
        return 0;
    }
    /**
     * Update first, then insert when nothing matched: the inserted friend row holds only the email
     * and the one timestamp column already in values.
     */
    void updateLastUpdatedTime(String email, String weekly_program, long lastUpdated){
        openWritable();
        ContentValues values = new ContentValues();
        if(weekly_program.equals("Weekly")){
            values.put("lastUpdatedWeekly", lastUpdated);
        }else{
            values.put("lastUpdatedProgram", lastUpdated);
        }
        int count = database.update("TableFriends", values, "friendEmail=?", new String[]{String.valueOf(email)});
        if(count==0){
            values.put("friendEmail", email);
            database.insert("TableFriends", null, values);
        }
    }
    /**
     * With CONFLICT_REPLACE a constraint conflict replaces the existing row instead of failing;
     * the long row id is cast to int, and -1 means failure.
     */
    int insertIntoFriendUsage(String email, long date, long timeSpent, int unlocks){
        openWritable();
        ContentValues values = new ContentValues();
        values.put("friendEmail", email);
        values.put("date", date);
        values.put("timeSpent", timeSpent);
        values.put("unlocks", unlocks);
        return (int)database.insertWithOnConflict("TableFriendsUsage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Both date bounds are inclusive; the returned cursor is open and the caller closes it.
     */
    Cursor getFriendUsageBetweenTwoDates(String email, long start_date, long end_date){
        openReadable();
        String query = "select timeSpent, date from TableFriendsUsage where date>="+start_date+" and date<="+end_date+" and friendEmail=?";
        return database.rawQuery(query, new String[]{String.valueOf(email)});
    }
    /**
     * Same inclusive range as getFriendUsageBetweenTwoDates, but returns unlock counts.
     */
    Cursor getFriendUnlocksBetweenTwoDates(String email, long start_date, long end_date){
        openReadable();
        String query = "select unlocks, date from TableFriendsUsage where date>="+start_date+" and date<="+end_date+" and friendEmail=?";
        return database.rawQuery(query, new String[]{String.valueOf(email)});
    }
    /**
     * True only when at least one usage row for that friend has exactly this date value, so the
     * date must match the stored timestamp to the millisecond.
     */
    boolean checkEndDateForFriend(String email, long date){
        openReadable();
        String query = "select count(*) from TableFriendsUsage where date="+date+" and friendEmail=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(email)});
        if(cursor.moveToFirst()){
            int count = cursor.getInt(0);
            if(count>=1){
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
    /**
     * Called once per night. The first run only records today's midnight in SPCMidnightServiceFlag
     * and stores nothing; later runs write yesterday's usage and then reset the daily state. The
     * flag is only tested against 0 here, never against the current time.
     */
    void storeYesterdaysUsage(){
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.SPUseTime), context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        long serviceFlag = pref.getLong(context.getString(R.string.SPCMidnightServiceFlag), 0);
        if(serviceFlag==0){
            // Calendar.getInstance with a locale still uses the default time zone, so the fields
            // cleared below give local midnight of the current day.
            Calendar calendar = Calendar.getInstance(Locale.FRANCE);
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            editor.putLong(context.getString(R.string.SPCMidnightServiceFlag), calendar.getTimeInMillis());
            editor.apply();
        }else{
            // SpaceEngine supplies yesterday's running totals and is also used in the catch block
            // to reset them.
            SpaceEngine space = new SpaceEngine(context);
            try{
                // Any exception in the steps below is handled by the catch, which skips whatever
                // steps had not yet run.
                openWritable();
                String userId = getUserID();
                Calendar calendar = Calendar.getInstance(Locale.FRANCE);
                long current_time = System.currentTimeMillis();
                calendar.setTimeInMillis(current_time);
                // The default lenient Calendar rolls over month ends: on 1 March, DATE minus 1
                // becomes 0 March, which resolves to the last day of February.
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)-1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                values.put("date", calendar.getTimeInMillis());
                values.put("timeSpent", space.getTotalUsageTimeForMidnightStorage());
                values.put("unlocks", space.getUnlocks());
                // The row's date is yesterday at local midnight, the exact key that getUsage later
                // looks up.
                database.insert("TableUsage", null, values);
                // The sync key for this row is yesterday's midnight in milliseconds, written as a
                // decimal string.
                addRowToSync("TableUsage", String.valueOf(calendar.getTimeInMillis()));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    if(isAppUsagePermissionGranted()){
                        // When yesterday's midnight is at or after the program start date, the
                        // window begins at yesterday's midnight and spans exactly one day; when
                        // the start date is later, the start date is used as the window start
                        // instead.
                        long start_time = calendar.getTimeInMillis();
                        long program_start_date = getProgramStartDate();
                        if(calendar.getTimeInMillis() >= program_start_date){
                            program_start_date = start_time;
                        }
                        addAppUsage(userId, program_start_date, calendar.getTimeInMillis()+86400000L);
                    }
                }
                // Counters are reset only after their values were written into the TableUsage row
                // above.
                space.checkNightlyAchievements();
                space.resetTotalUsageTime();
                space.resetTotalUnlocks();
                addRowToSync("Albany Usage", "true");
                space.sendDataToCloud();
                // Yesterday's midnight plus one day is today's midnight, which becomes the new
                // flag value.
                editor.putLong(context.getString(R.string.SPCMidnightServiceFlag), calendar.getTimeInMillis()+86400000L);
                editor.apply();
                SharedPreferences pref_pre = context.getSharedPreferences(context.getString(R.string.SPPrevSetting), context.MODE_PRIVATE);
                SharedPreferences.Editor editor_pre = pref_pre.edit();
                boolean dimmed = pref_pre.getBoolean(context.getString(R.string.SPCScreenDimmingDone), false);
                // Saved brightness is restored only below API 23 or when Settings.System.canWrite
                // allows it; otherwise the dimmed flag stays true and the restore is tried again
                // on the next run. Notification 2 is cancelled only after a restore.
                if(dimmed) {
                    int brightness = pref_pre.getInt(context.getString(R.string.SPCBrightnessValue), 0);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)){
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                        editor_pre.putBoolean(context.getString(R.string.SPCScreenDimmingDone), false);
                        editor_pre.apply();
                        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(2);
                    }
                }
                // These two flags are reset every night whether or not brightness was restored.
                editor_pre.putBoolean(context.getString(R.string.SPCTimeUpPopUpShown), false);
                editor_pre.apply();
                editor.putLong(context.getString(R.string.SPCExcludedPhoneTime), 0);
                editor.apply();

                // For proType 0 the elapsed program time counts yesterday as a whole day. Example:
                // a program that started at midnight seven days before today gives 6 days plus 1
                // day = 604800000 ms, so the notification is posted; on the next night the value
                // is 8 days (691200000 ms) and it is not. It is posted on one night only.
                int pro_type = getProType();
                if(pro_type==0){
                    long program_start_date = getProgramStartDate();
                    long time_spent_real = calendar.getTimeInMillis() - program_start_date + 86400000L;
                    if(time_spent_real >= 604800000L){
                        if(time_spent_real<691200000L){
                            Intent resultIntent = new Intent(context, MainActivity.class);
                            resultIntent.putExtra(context.getString(R.string.from_thirty_day_noti), true);
                            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                            // with the same request code, and FLAG_ONE_SHOT lets it fire once.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, pro_invite_noti, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                            // The builder is bound to the channel id "M_CH_ID", which must be
                            // created elsewhere for the notification to appear on Android 8 and
                            // later.
                            NotificationCompat.Builder mBuilderHappiness = new NotificationCompat.Builder(context, "M_CH_ID");
                            mBuilderHappiness.setSmallIcon(R.mipmap.ic_launcher);
                            mBuilderHappiness.setContentIntent(resultPendingIntent);
                            mBuilderHappiness.setAutoCancel(true);
                            mBuilderHappiness.setContentTitle(context.getString(R.string.upgrade_noti_title));
                            mBuilderHappiness.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                            mBuilderHappiness.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.upgrade_noti_msg)));
                            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Posted with id 0, so a later notify with id 0 replaces it.
                            mgr.notify(0, mBuilderHappiness.build());
                        }
                    }
                }
                ((SpaceApplication)context.getApplicationContext())
                        .sendEvent("Active", "Midnight run");
            }catch (Exception e){
                // Reports the exception message as an event and resets the counters so the next
                // day starts from zero. The midnight flag has been advanced only if the failure
                // came after that step.
                e.printStackTrace();
                ((SpaceApplication)context.getApplicationContext())
                        .sendEvent("Err_in_Store_Yest_Data", e.getMessage());
                space.resetTotalUsageTime();
                space.resetTotalUnlocks();
            }
        }

    }
    /**
     * Index 0 holds yesterday, index 1 the day before, up to numDays days back. Days without a row
     * stay 0, numDays 0 gives an empty array, and a negative value throws
     * NegativeArraySizeException.
     */
    long[] getUsage(int numDays){
        openReadable();
        long[] list = new long[numDays];
        String userId = getUserID();

        Calendar calendar = Calendar.getInstance(Locale.FRANCE);
        for(int i=1; i<=numDays; i++) {
            // The calendar is reset to now on each pass, so subtracting i days does not build on
            // the previous iteration.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)-i);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The date must equal a stored local midnight exactly, which matches the dates
            // storeYesterdaysUsage writes.
            String query = "select timeSpent from TableUsage where date="+calendar.getTimeInMillis()+" and userId=?";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
            if(cursor.moveToFirst()){
                list[i-1] = cursor.getLong(0);
            }
            cursor.close();
        }
        return list;
    }
    /**
     * Inclusive on both bounds and limited to the current userId; the caller closes the cursor.
     */
    Cursor getUsageBetweenTwoDates(long startDate, long endDate){
        openReadable();
        String userId = getUserID();
        String query = "select timeSpent, date from TableUsage where date>="+startDate+" and date<="+endDate+" and userId=?";
        return database.rawQuery(query, new String[]{String.valueOf(userId)});
    }
    /**
     * Inclusive on both bounds; unlike getUsageBetweenTwoDates, no userId filter is applied.
     */
    Cursor getUnlocksBetweenTwoDates(long startDate, long endDate){
        openReadable();
        String query = "select unlocks, date from TableUsage where date>="+startDate+" and date<="+endDate;
        return database.rawQuery(query, null);
    }
    /**
     * With integer millisecond values, SQLite integer division truncates to whole minutes:
     * 1,799,000 ms is 29 minutes, so it counts for a goal of 29. Days with zero time spent are
     * excluded.
     */
    int getUsageCntBelowGoal(int goal){
        openReadable();
        String userId = getUserID();
        String query = "select count(*) from TableUsage where timeSpent/(1000 * 60)<="+goal+" and timeSpent>0 and userId=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
        if(cursor.moveToFirst()){
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        return 0;
    }
    /**
     * Computes per-app foreground time in seconds for the window and inserts at most one
     * TableAppUsage row, queuing its start date for sync.
     */
    private void addAppUsage(String userId, long start_date, long end_date){
        UsageStatsManager usm;
        // Context.USAGE_STATS_SERVICE exists from API 22, so older devices look up the service by
        // its literal name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }else{
            usm = (UsageStatsManager) context.getSystemService("usagestats");
        }
        // The query begins two hours before start_date, but getAllActivities drops every event
        // outside start_date to end_date.
        UsageEvents usageEvents = usm.queryEvents(start_date-2*60*60*1000, end_date);
        Map<String, Integer> allActivities = getAllActivities(usageEvents, start_date, end_date);
        // Ordering comes from Progress.ValueComparator, applied in getTopActivities.
        TreeMap<String, Integer> topActivities = getTopActivities(allActivities);
        context.getSharedPreferences(context.getString(R.string.SPUseTime), context.MODE_PRIVATE);
        // values starts with userId and date, so it reaches three entries only when at least one
        // app has been added.
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("date", start_date);
        int i = 0;
        // Only the ten most used apps are stored
        for (Map.Entry<String, Integer> entry : topActivities.descendingMap().entrySet()) {
            // i counts the entries written; the loop stops after ten, so only columns app1 to
            // app10 are filled.
            if(i>=10){
                break;
            }
            String key = entry.getKey();
            int value = entry.getValue();
            switch (i){
                case 0: values.put("app1Name", key); values.put("app1TimeSpent", value); break;
                case 1: values.put("app2Name", key); values.put("app2TimeSpent", value); break;
                case 2: values.put("app3Name", key); values.put("app3TimeSpent", value); break;
                case 3: values.put("app4Name", key); values.put("app4TimeSpent", value); break;
                case 4: values.put("app5Name", key); values.put("app5TimeSpent", value); break;
                case 5: values.put("app6Name", key); values.put("app6TimeSpent", value); break;
                case 6: values.put("app7Name", key); values.put("app7TimeSpent", value); break;
                case 7: values.put("app8Name", key); values.put("app8TimeSpent", value); break;
                case 8: values.put("app9Name", key); values.put("app9TimeSpent", value); break;
                case 9: values.put("app10Name", key); values.put("app10TimeSpent", value); break;
                case 10: values.put("app11Name", key); values.put("app11TimeSpent", value); break;
                case 11: values.put("app12Name", key); values.put("app12TimeSpent", value); break;
                case 12: values.put("app13Name", key); values.put("app13TimeSpent", value); break;
                case 13: values.put("app14Name", key); values.put("app14TimeSpent", value); break;
                case 14: values.put("app15Name", key); values.put("app15TimeSpent", value); break;
                case 15: values.put("app16Name", key); values.put("app16TimeSpent", value); break;
                case 16: values.put("app17Name", key); values.put("app17TimeSpent", value); break;
                case 17: values.put("app18Name", key); values.put("app18TimeSpent", value); break;
                case 18: values.put("app19Name", key); values.put("app19TimeSpent", value); break;
                case 19: values.put("app20Name", key); values.put("app20TimeSpent", value); break;
                case 20: values.put("app21Name", key); values.put("app21TimeSpent", value); break;
                case 21: values.put("app22Name", key); values.put("app22TimeSpent", value); break;
                case 22: values.put("app23Name", key); values.put("app23TimeSpent", value); break;
                case 23: values.put("app24Name", key); values.put("app24TimeSpent", value); break;
                case 24: values.put("app25Name", key); values.put("app25TimeSpent", value); break;
                case 25: values.put("app26Name", key); values.put("app26TimeSpent", value); break;
                case 26: values.put("app27Name", key); values.put("app27TimeSpent", value); break;
                case 27: values.put("app28Name", key); values.put("app28TimeSpent", value); break;
                case 28: values.put("app29Name", key); values.put("app29TimeSpent", value); break;
                case 29: values.put("app30Name", key); values.put("app30TimeSpent", value); break;
            }
            i++;
        }
        // Skips the insert and the sync entry when no app had any recorded time in the window.
        if(values.size()>=3) {
            database.insert("TableAppUsage", null, values);
            // The sync key is the window start in milliseconds, written as a decimal string.
            addRowToSync("TableAppUsage", String.valueOf(start_date));
        }
    }
    /**
     * Pairs each package's foreground event with its next background event and sums the gaps in
     * whole seconds per package. Only events inside start_time to end_time count, and packages
     * listed in the exclusion preferences or registered as home launchers are ignored.
     */
    HashMap<String, Integer> getAllActivities(UsageEvents mStats, long start_time, long end_time){
        HashMap<String, Integer> activityMap = new HashMap<>();
        HashMap<String, Long> init = new HashMap<>();
        HashMap<String, Long> end = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        PackageManager pm = context.getPackageManager();
        TreeMap<String, Integer> unlockTimes = new TreeMap<>();
        // A package is excluded when its name exists as a key in the SPAppExcludeList preferences,
        // whatever value it has.
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.SPAppExcludeList), context.MODE_PRIVATE);
        ArrayList<String> excl_apps = new ArrayList<>();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // Every app that answers the home intent is collected so launcher time is never counted.
        List<ResolveInfo> launchers = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo e : launchers){
            String packageName = e.activityInfo.packageName;
            excl_apps.add(packageName);
        }
        while(mStats.hasNextEvent()){
            mStats.getNextEvent(event);
            long ts = event.getTimeStamp();
            String packageName = event.getPackageName();
            if(pref.contains(packageName)){
                continue;
            }else if(ts<start_time || ts>end_time || excl_apps.contains(packageName)){
                continue;
            }else if(event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND){
                // The latest foreground time is recorded even when the launch is not counted
                // below, so time is still measured from this event.
                init.put(packageName, ts);
                // A return to the foreground within a second of leaving it is not counted as a new launch
                if(end.containsKey(packageName)){
                    if(ts - end.get(packageName) < 1000){
                        continue;
                    }
                }
                // Counts launches per package in a local map.
                if(unlockTimes.containsKey(packageName)){
                    int time = unlockTimes.get(packageName);
                    unlockTimes.put(packageName, time+1);
                }else {
                    unlockTimes.put(packageName, 1);
                }
            }else if(event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND){
                // A background event without an open foreground event is skipped, for example when
                // the app was already in front before the window began.
                if(!init.containsKey(packageName)){
                    continue;
                }
                end.put(packageName, ts);
                // The millisecond gap is cast to int before dividing, so gaps up to about 24.8
                // days fit; 90,500 ms becomes 90 seconds.
                int seconds = (int)(ts - init.get(packageName)) / 1000;
                if(activityMap.containsKey(packageName)){
                    activityMap.put(packageName, activityMap.get(packageName)+seconds);
                }else{
                    activityMap.put(packageName, seconds);
                }
                // Removing the start time means a second background event without a new foreground
                // event is ignored.
                init.remove(packageName);
            }
        }
        return activityMap;
    }
    /**
     * Returns every entry of allActivities in a TreeMap whose order is set by
     * Progress.ValueComparator over those same values.
     */
    TreeMap<String, Integer> getTopActivities(Map<String, Integer> allActivities){
        Progress.ValueComparator comparator =  new Progress.ValueComparator(allActivities);
        TreeMap<String,Integer> sortedActivities = new TreeMap<>(comparator);
        sortedActivities.putAll(allActivities);
        return sortedActivities;
    }
    /**
     * Inclusive on both bounds and limited to the current userId; the caller closes the cursor.
     */
    Cursor getAppUsageBetwenTwoDates(long start_date, long end_date){
        openReadable();
        String userId = getUserID();
        String query = "select * from TableAppUsage where date>="+start_date+" and date<="+end_date+" and userId=?";
        return database.rawQuery(query, new String[]{String.valueOf(userId)});
    }
    /**
     * checkOpNoThrow returns a mode rather than throwing. MODE_DEFAULT falls back to the
     * PACKAGE_USAGE_STATS permission check, and any other mode counts only if it is MODE_ALLOWED.
     */
    private boolean isAppUsagePermissionGranted(){
        AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        boolean granted = false;
        if(mode == AppOpsManager.MODE_DEFAULT){
            granted = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        }else{
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }
        return granted;
    }
    /**
     * Returns every achievement row with no userId filter; the caller closes the cursor.
     */
    Cursor fetchAchievements(){
        openReadable();
        String query = "select * from TableAch";
        return database.rawQuery(query, null);
    }
    /**
     * Returns 0 when the current user has no row for this achievement id.
     */
    int achievementCount(int achId){
        openReadable();
        String userId = getUserID();
        String query = "select achCount from TableAch where achId="+achId+" and userId=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
        if(cursor.moveToFirst()){
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        return 0;
    }
    /**
     * Returns 0 when the current user has no row for this achievement id.
     */
    int maxAchievementCount(int achId){
        openReadable();
        String userId = getUserID();
        String query = "select achMaxCount from TableAch where achId="+achId+" and userId=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
        if(cursor.moveToFirst()){
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        return 0;
    }
    /**
     * Reads the current count through achievementCount and writes it plus one, so 2 becomes 3. No
     * row is created when none exists, and changes to achievement 1 are not queued for sync.
     */
    void addCountToAch(int achId){
        openWritable();
        String userId = getUserID();
        ContentValues values = new ContentValues();
        int achCount = achievementCount(achId);
        achCount += 1;
        values.put("achCount", achCount);
        database.update("TableAch", values, "achId="+achId+" and userId=?", new String[]{String.valueOf(userId)});
        if(achId!=1) {
            addRowToSync("TableAch", String.valueOf(achId));
        }
    }
    /**
     * Only achievements earned at least once are returned; the caller closes the cursor.
     */
    Cursor getUnlockedAchs(){
        openReadable();
        String userId = getUserID();
        String query = "select achId, achCount from TableAch where achCount>=1 and userId=?";
        return database.rawQuery(query, new String[]{String.valueOf(userId)});
    }
    /**
     * Queues a table name and key pair only when the stored email differs from the guest_email
     * string; guests return 0 and nothing is written. A constraint conflict replaces the existing
     * row, and the row id is returned as an int.
     */
    int addRowToSync(String tableName, String row){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.SPSettings), context.MODE_PRIVATE);
        String email = prefs.getString(context.getString(R.string.SPCEmail), context.getString(R.string.guest_email));
        if(!email.equals(context.getString(R.string.guest_email))) {
            openWritable();
            ContentValues values = new ContentValues();
            values.put("tableName", tableName);
            values.put("row", row);
            return (int) database.insertWithOnConflict("TableSync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return 0;
    }
    /**
     * Returns every queued sync entry; the caller closes the cursor.
     */
    Cursor getDataFromSyncTable(){
        openReadable();
        String query = "select * from TableSync";
        return database.rawQuery(query, null);
    }
    /**
     * Runs the given SQL as is with no arguments; the caller closes the cursor.
     */
    Cursor returnCursor(String query){
        openReadable();
        return database.rawQuery(query, null);
    }
    int deleteRowFromSync(String tableName, String row){
        openWritable();
        // Doubles each single quote so the key fits inside the quoted literal below, so it's
        // becomes it''s.
        if(row.contains("'")){
            row = row.replace("'", "''");
        }
        return database.delete("TableSync", "tableName='"+tableName+"' and row='"+row+"'", null);
    }
    /**
     * Adds one visit to a per-day location bucket. The date is cut to local midnight and the
     * coordinates are rounded, then the matching row gets the time added and one more unlock, or a
     * new row starts with an unlock count of 1.
     */
    void checkLatLongAndUpdIns(double latitude, double longitude, long date, long timeSpent){
        openWritable();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Round to three decimal places
        latitude = Math.round(latitude * 1000) / 1000.0;
        // Math.round rounds half up: 51.50735 becomes 51507 thousandths, that is 51.507, and
        // -0.12776 becomes -128 thousandths, that is -0.128.
        longitude = Math.round(longitude * 1000) / 1000.0;
        // The rounded doubles are matched by their string form, so a row is found only when its
        // stored values equal these exactly.
        String query = "select * from TableLocation where date="+calendar.getTimeInMillis()+" and lat="+latitude+" and longi="+longitude;
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            // Columns are read by position, so this relies on TableLocation placing timeSpent at
            // index 3 and unlocks at index 4.
            long newTimeSpent = cursor.getLong(3) + timeSpent;
            int prevUnlocks = cursor.getInt(4);
            prevUnlocks++;
            ContentValues values = new ContentValues();
            values.put("timeSpent", newTimeSpent);
            values.put("unlocks", prevUnlocks);
            database.update("TableLocation", values, "date="+calendar.getTimeInMillis()+" and lat="+latitude+" and longi="+longitude, null);
        }else{
            ContentValues values = new ContentValues();
            values.put("date", calendar.getTimeInMillis());
            values.put("lat", latitude);
            values.put("longi", longitude);
            values.put("timeSpent", timeSpent);
            values.put("unlocks", 1);
            database.insert("TableLocation", null, values);
        }
        cursor.close();
    }
    /**
     * Matches the date exactly, so it must be a local midnight as stored by checkLatLongAndUpdIns;
     * the caller closes the cursor.
     */
    Cursor getMapData(long date){
        openReadable();
        String query = "select * from TableLocation where date="+date;
        return database.rawQuery(query, null);
    }

}
