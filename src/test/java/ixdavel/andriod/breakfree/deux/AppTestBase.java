package ixdavel.andriod.breakfree.deux;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;


import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's context and prefs, and a clean shared DB and mode flags after each. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void closeSharedState() {
        DatabaseHelper.closeDB();
        SpaceService.focus = false;
        SpaceService.pause = false;
    }

    protected SharedPreferences prefs(int nameRes) {
        return ctx.getSharedPreferences(ctx.getString(nameRes), Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks talk to the server). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
