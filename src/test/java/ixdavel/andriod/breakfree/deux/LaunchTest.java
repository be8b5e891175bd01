package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, a fresh install's launch, and the schema that every screen reads at start. */
public class LaunchTest extends AppTestBase {

    @Test
    public void freshInstallLandsOnTheSignUpScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreens.class.getName(), splash.getComponent().getClassName());
        assertNotEquals(0, prefs(R.string.SPUseTime).getLong(ctx.getString(R.string.SPCMidnightServiceFlag), 0));

        Activity splashScreen = Robolectric.buildActivity(SplashScreens.class, splash).setup().get();
        splashScreen.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(SignUpScreen1.class.getName(),
                shadowOf(splashScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void schemaAnswersTheQueries() {
        DatabaseInterface db = new DatabaseInterface(ctx);
        assertEquals(ctx.getString(R.string.guest_email), firstString(db.returnCursor("SELECT email FROM TableProfile")));
        db.saveProfile(ctx.getString(R.string.guest_email), ctx.getString(R.string.busy_worker_bee));
        assertEquals(ctx.getString(R.string.busy_worker_bee), db.getProfileName());

        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL(
                "INSERT INTO TableUsage VALUES (?,?,?,?)", new Object[]{db.getUserID(), 1000L, 60000L, 7});
        Cursor usage = db.getUnlocksBetweenTwoDates(0, 2000);
        assertTrue(usage.moveToFirst());
        usage.close();

        db.addCountToAch(3);
        assertEquals(1, db.achievementCount(3));

        db.addRowToSync(ctx.getString(R.string.SPUseTime), "row1");
        assertEquals(0, db.getDataFromSyncTable().getCount());
        prefs(R.string.SPSettings).edit().putString(ctx.getString(R.string.SPCEmail), "ann@example.com").commit();
        db.addRowToSync(ctx.getString(R.string.SPUseTime), "row1");
        Cursor sync = db.getDataFromSyncTable();
        assertEquals(1, sync.getCount());
        sync.close();
        db.deleteRowFromSync(ctx.getString(R.string.SPUseTime), "row1");
        assertEquals(0, db.getDataFromSyncTable().getCount());
    }

    private static String firstString(Cursor c) {
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }
}
