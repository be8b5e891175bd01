/*
 * Tests that drive the ExcludeApps screen under Robolectric against fake installed apps, ticking
 * checkboxes in the drawn list and reading back the SharedPreferences the screen writes. The first
 * test reaches the screen from MainActivity's My Profile goals. It checks that a free user is held
 * at five apps and that Go Pro opens, then feeds fake usage events and checks that SpaceEngine
 * subtracts only an excluded app's foreground time. The other two check the pro cap of ten, and
 * that saved exclusions whose rows were never drawn stay saved after closing. shownList waits for
 * the background-loaded adapter and forces a layout so that rows exist as children before they are
 * clicked.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The apps the user excludes, kept within the limits, shown in My Profile and left out of the totals. */
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class ExcludeAppsTest extends AppTestBase {

    @Test
    public void fiveAppsAreExcludedOnBackAndTheirTimeLeavesTheTotal() throws Exception {
        // Six apps, A to F, are one more than a free user may exclude, so the sixth click meets
        // the limit.
        for (char c = 'A'; c <= 'F'; c++) installApp("com.example." + c, "App " + c);
        signedUp("ann-exclude@example.com");
        // The user is stored as signed up before setup runs, so MainActivity opens for a signed-up
        // user rather than a fresh install.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        main.findViewById(R.id.layoutMyProfile).performClick();
        // Idling runs the posted fragment transaction, so My Profile's buttons exist before they
        // are clicked.
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Every activity started so far has just been drained, so the intent read after these two
        // clicks is the one the exclude-apps row starts.
        main.findViewById(R.id.btnMyGoals).performClick();
        main.findViewById(R.id.layoutExcludeAppsBottom).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused and stopped while ExcludeApps is in front, so the later restart
        // and resume take it through its return path.
        mainCtl.pause().stop();

        // Built from the captured intent, so the screen gets whatever extras My Profile put on it.
        ActivityController<ExcludeApps> ctl = Robolectric.buildActivity(ExcludeApps.class, open).setup();
        ListView list = shownList(ctl.get());
        assertEquals("App A", ((TextView) list.getChildAt(0).findViewById(R.id.textViewApp)).getText().toString());
        // Seven rows: the six installed apps plus the app under test itself.
        assertEquals(7, list.getCount());   // the six and this app, each once though no icon loads
        // Clicks all six rows in order; with the free cap of five, the sixth click (index 5) is
        // refused and its box stays unticked.
        for (int i = 0; i < 6; i++) list.getChildAt(i).findViewById(R.id.checkBoxApp).performClick();
        assertFalse(((CheckBox) list.getChildAt(5).findViewById(R.id.checkBoxApp)).isChecked());
        Intent next;
        // Other started activities, such as a first-day warning, are skipped until GoPro turns up;
        // if it never does, next ends as null and the assertion that follows fails.
        do next = shadowOf(ctl.get()).getNextStartedActivity();   // past the first day's warning
        while (next != null && !next.getComponent().getClassName().equals(GoPro.class.getName()));
        assertEquals(GoPro.class.getName(), next.getComponent().getClassName());
        // Closing through the cross is what saves the ticked apps.
        ctl.get().findViewById(R.id.ivCross).performClick();
        ctl.pause().stop().destroy();
        // Bringing MainActivity back lets My Profile refresh its count text from the saved list.
        mainCtl.restart().resume();
        idle();

        // Five keys, A to E, are the first five ticked; F was refused.
        assertEquals(5, prefs(R.string.SPAppExcludeList).getAll().size());
        assertTrue(prefs(R.string.SPAppExcludeList).contains("com.example.E"));
        // Only the tail is checked: after ":::" come the labels of the excluded apps,
        // comma-separated, in list order.
        assertTrue(prefs(R.string.SPUseTime).getString(ctx.getString(R.string.SPCAppExclude), "").endsWith(":::App A,App B,App C,App D,App E"));
        assertEquals("5" + ctx.getString(R.string.exclude_apps_size), ((TextView) main.findViewById(R.id.tvExcludeAppsMsg)).getText().toString());

        // Twenty minutes ago, but never earlier than one second past today's midnight, so both
        // events fall today; at 00:05, for example, from is midnight plus one second.
        long now = System.currentTimeMillis(), from = Math.max(now - 20 * 60000, midnight() + 1000);
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        // A is excluded and F is not, and each gets the same foreground span from `from` to one
        // second ago.
        for (String pkg : new String[]{"com.example.A", "com.example.F"}) {
            shadowOf(usm).addEvent(pkg, from, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(usm).addEvent(pkg, now - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        }
        // A known stored total of one hour lets the expected total be computed exactly.
        prefs(R.string.SPUseTime).edit().putLong(ctx.getString(R.string.SPCTotalUseTime), 3600000L).commit();
        SpaceEngine engine = new SpaceEngine(ctx);
        // Only A's span counts as excluded; F's equal span is ignored. Run at 15:00, from is
        // 14:40, giving 1,199,000 ms.
        assertEquals(now - 1000 - from, engine.getAllExcludedTimeTodayAndroidL());
        // The total is the stored hour minus the excluded span, so 3,600,000 − 1,199,000 =
        // 2,401,000 in the 15:00 example.
        assertEquals(3600000L - (now - 1000 - from), engine.getTotalUsageTime());
    }

    @Test
    public void proUsersMayExcludeTenApps() throws Exception {
        // Eleven apps, A to K, are one more than the pro cap of ten.
        for (char c = 'A'; c <= 'K'; c++) installApp("com.example." + c, "App " + c);
        signedUp("ann-exclude-pro@example.com");
        // Pro status 1 raises the cap from five to ten.
        new DatabaseInterface(ctx).updateProUserStatus(1);
        ActivityController<ExcludeApps> ctl = Robolectric.buildActivity(ExcludeApps.class).setup();
        ListView list = shownList(ctl.get());
        // The tenth click (index 9) sticks, and the eleventh (index 10) is refused with the
        // pro-limit toast.
        for (int i = 0; i < 11; i++) list.getChildAt(i).findViewById(R.id.checkBoxApp).performClick();
        assertTrue(((CheckBox) list.getChildAt(9).findViewById(R.id.checkBoxApp)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(10).findViewById(R.id.checkBoxApp)).isChecked());
        assertEquals(ctx.getString(R.string.exclude_apps_pro_limit_warning), ShadowToast.getTextOfLatestToast());
        // Back saves the selection, so exactly the ten ticked apps end up stored.
        ctl.get().onBackPressed();
        assertEquals(10, prefs(R.string.SPAppExcludeList).getAll().size());
    }

    @Test
    public void savedExclusionsBelowTheScreenSurviveABack() throws Exception {
        signedUp("ann-exclude-saved@example.com");
        new DatabaseInterface(ctx).updateProUserStatus(1);
        for (char c = 'A'; c <= 'J'; c++) {
            installApp("com.example." + c, "App " + c);
            // Saved before the screen opens; the value 0 does not matter, because only keys are
            // counted.
            prefs(R.string.SPAppExcludeList).edit().putInt("com.example." + c, 0).commit();
        }
        ActivityController<ExcludeApps> ctl = Robolectric.buildActivity(ExcludeApps.class).setup();
        ListView list = ctl.get().findViewById(R.id.appList);
        // No forced layout here, so the list draws only the rows that fit its default size.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // App J at index 9 was never drawn, so its saved state cannot come from a checkbox view.
        assertTrue(list.getLastVisiblePosition() < 9);   // App J is not on screen
        ctl.get().findViewById(R.id.ivCross).performClick();
        // All ten keys remain, so saving on close keeps entries whose rows were never shown.
        assertEquals(10, prefs(R.string.SPAppExcludeList).getAll().size());
    }

    /** The list once the background load has set it and it is laid out on screen. */
    private static ListView shownList(ExcludeApps screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.appList);
        // The adapter is set by a background load; waitFor idles the main looper until it is
        // posted.
        waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // A 2000-pixel-tall layout makes the list create child views for the rows the tests click;
        // getChildAt returns only laid-out rows.
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Today's local midnight, in the default time zone, found by zeroing the time fields of now.
     */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
