/*
 * Tests a fresh install's first launch and the rules of the sync queue. With nothing stored,
 * MainActivity forwards to SplashScreens and records a non-zero midnight-service timestamp, and
 * Get Started there leads to SignUpScreen1. The second test shows that addRowToSync queues nothing
 * while no email is saved and ignores an identical second row, and that deleteRowFromSync removes
 * a row containing an apostrophe; rows counts the table through a cursor it closes.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install's launch, and the sync queue's rules that every job's sync rests on. */
public class LaunchTest extends AppTestBase {

    @Test
    public void freshInstallLandsOnTheSignUpScreen() {
        // With no sign-up stored, this launch behaves as a fresh install.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreens.class.getName(), splash.getComponent().getClassName());
        // A non-zero value shows that the launch itself stored the midnight-service timestamp.
        assertNotEquals(0, prefs(R.string.SPUseTime).getLong(ctx.getString(R.string.SPCMidnightServiceFlag), 0));

        Activity splashScreen = Robolectric.buildActivity(SplashScreens.class, splash).setup().get();
        splashScreen.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(SignUpScreen1.class.getName(),
                shadowOf(splashScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestQueuesNothingAndAQueuedRowWithAQuoteCanLeave() {
        DatabaseInterface db = new DatabaseInterface(ctx);
        String review = ctx.getString(R.string.php_script_user_review);
        db.addRowToSync(review, "1.It's great");
        // No email is saved yet, so the add is dropped and the table stays empty.
        assertEquals(0, rows(db));
        prefs(R.string.SPSettings).edit().putString(ctx.getString(R.string.SPCEmail), "ann@example.com").commit();
        db.addRowToSync(review, "1.It's great");
        // An identical row is not queued twice: the count stays at one.
        db.addRowToSync(review, "1.It's great");
        assertEquals(1, rows(db));
        // The apostrophe must not stop the delete from matching; a count of zero shows that the
        // row was found and removed.
        db.deleteRowFromSync(review, "1.It's great");
        assertEquals(0, rows(db));
    }

    private static int rows(DatabaseInterface db) {
        // The cursor is closed before returning, so counting repeatedly leaves no cursor open.
        Cursor c = db.getDataFromSyncTable();
        int n = c.getCount();
        c.close();
        return n;
    }
}
