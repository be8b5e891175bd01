package ixdavel.andriod.breakfree.deux;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;


import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's context and prefs, and a clean shared DB and mode flags after each. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void closeSharedState() throws InterruptedException {
        // A task still talking to the server would write into the next test's DB: let it end first.
        for (int i = 0; i < 200 && !tasksDone(); i++) Thread.sleep(50);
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

    /** No AsyncTask (they talk to the server) is queued or running. */
    protected static boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper until the condition holds (background tasks talk to the server). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** What sign-up leaves (SignUpScreen1/2): the flag, the email, and the user id on the profile. */
    protected void signedUp(String email) {
        prefs(R.string.SPSettings).edit().putBoolean(ctx.getString(R.string.SPCSignUpDone), true)
                .putString(ctx.getString(R.string.SPCEmail), email).commit();
        DatabaseInterface db = new DatabaseInterface(ctx);
        db.saveUserID("id-" + email);
        db.updateProfileEmail(email);
    }

    /** Another app on the phone, with a launcher entry. */
    static void installApp(String pkg, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
