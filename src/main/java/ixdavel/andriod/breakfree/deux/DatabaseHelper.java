package ixdavel.andriod.breakfree.deux;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite schema. Column orders matter: DatabaseInterface, SpaceEngine and Progress read
 * "select *" rows by index. Every caller goes through the shared instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SpaceDB";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper instance;
    private Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the shared database. The next getInstance opens a new helper.
     */
    static synchronized void closeDB() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table TableProfile (email text, name text, userId text default '', optOut integer default 0, "
                + "profileId integer, programStartDate integer, proUser integer default 0, invitesRemaining integer default 0, "
                + "profession text, age text, gender text, country text, colour text, timeFormat integer default 1)");
        db.execSQL("create table TablePersonalityTypes (profileId integer primary key, personalityType text)");
        db.execSQL("create table TableUsage (userId text, date integer, timeSpent integer, unlocks integer)");
        StringBuilder appUsage = new StringBuilder("create table TableAppUsage (userId text, date integer");
        for (int i = 1; i <= 30; i++) {
            appUsage.append(", app").append(i).append("Name text, app").append(i).append("TimeSpent integer");
        }
        db.execSQL(appUsage.append(")").toString());
        db.execSQL("create table TableAch (achId integer, achCount integer default 0, achMaxCount integer, userId text default '')");
        db.execSQL("create table TableSync (tableName text, row text, unique (tableName, row))");
        db.execSQL("create table TableFriends (friendEmail text, friendName text, status text, friendProfile text, "
                + "lastUpdatedWeekly integer, lastUpdatedProgram integer)");
        db.execSQL("create table TableFriendsUsage (friendEmail text, date integer, timeSpent integer, unlocks integer, "
                + "unique (friendEmail, date))");
        db.execSQL("create table TableLocation (date integer, lat real, longi real, timeSpent integer, unlocks integer)");

        // The one profile row: the guest until sign-up writes the email. Colour and time format
        // start at the values the getters fall back to. userId starts empty (not null) so the
        // queries that match on it find the guest's rows until saveUserID stamps the real id.
        ContentValues values = new ContentValues();
        values.put("email", context.getString(R.string.guest_email));
        values.put("programStartDate", System.currentTimeMillis());
        values.put("colour", context.getString(R.string.const_green));
        db.insert("TableProfile", null, values);

        int[] profileNames = {R.string.black_hole_wanderer, R.string.social_sticky_mitt, R.string.boredom_battler, R.string.busy_worker_bee};
        for (int i = 0; i < profileNames.length; i++) {
            values = new ContentValues();
            values.put("profileId", i + 1);
            values.put("personalityType", context.getString(profileNames[i]));
            db.insert("TablePersonalityTypes", null, values);
        }

        // The achievements the code awards: 1 once at sign-up, the nightly ones (3, 6, 10, 12)
        // at most once a night, so up to the 60 days of the program.
        int[][] achs = {{1, 1}, {3, 60}, {6, 60}, {10, 60}, {12, 60}};
        for (int[] ach : achs) {
            values = new ContentValues();
            values.put("achId", ach[0]);
            values.put("achMaxCount", ach[1]);
            db.insert("TableAch", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
