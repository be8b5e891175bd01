/*
 * Seeds usage the way the app writes it, into TableUsage, TableAppUsage and the friend-usage rows.
 * It then opens the Progress screen of a Robolectric-built MainActivity and reads back the values
 * handed to the MPAndroidChart bar, pie and line charts. The mins and unlocks arrays hold one
 * value per day, Monday to Sunday of last week. day turns an offset into the local-midnight stamp
 * used for every seeded row. openGroupWeek is the shared setup for the group tests, and assertBars
 * holds the weekly bar checks.
 */
package ixdavel.andriod.breakfree.deux;

import android.content.ContentValues;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Progress over usage stored as the app stores it, read back from what it hands the charts. */
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class ProgressTest extends AppTestBase {
    /**
     * Index 0 is Monday and 6 is Sunday. The minutes sum to 900 for the week, and the maxima 200
     * and 60 set the axis tops checked in assertBars.
     */
    private final int[] mins = {100, 200, 150, 90, 180, 60, 120}, unlocks = {30, 45, 40, 20, 60, 10, 35};
    private MainActivity main;

    @Test
    public void lastWeeksUsageGoesToTheBarsAndPiesAgainstTheGoals() throws Exception {
        // Three of the four seeded package names are installed so their labels can be shown;
        // com.example.gone is left out.
        installApp("com.example.chat", "Chat");
        installApp("com.example.maps", "Maps");
        installApp("com.example.music", "Music");
        signedUp("ann-progress@example.com");
        // Goals of 120 minutes and 40 unlocks, which set where the bars split and where the limit
        // line sits.
        prefs(R.string.SPPrevSetting).edit().putInt(ctx.getString(R.string.SPCTimeAllowanceVal), 120)
                .putInt(ctx.getString(R.string.SPCUnlockAllowanceVal), 40).commit();
        // day(-7 + d) walks from last week's Monday (d = 0) to last Sunday (d = 6).
        for (int d = 0; d < 7; d++) {
            storeDay(day(-7 + d), mins[d], unlocks[d]);
            ContentValues apps = new ContentValues();   // as addAppUsage stores a day: seconds per app
            apps.put("userId", new DatabaseInterface(ctx).getUserID());
            apps.put("date", day(-7 + d));
            apps.put("app1Name", "com.example.chat");
            // 3600 seconds a day over seven days gives Chat 420 minutes, and Maps' 1800 seconds
            // gives 210.
            apps.put("app1TimeSpent", 3600);
            apps.put("app2Name", "com.example.maps");
            apps.put("app2TimeSpent", 1800);
            apps.put("app3Name", "com.example.gone");   // removed since
            apps.put("app3TimeSpent", 600);
            apps.put("app4Name", "com.example.music");
            apps.put("app4TimeSpent", 300);
            DatabaseHelper.getInstance(ctx).getWritableDatabase().insert("TableAppUsage", null, apps);
        }
        openProgress();
        // All seeded days lie in last week, so the left arrow brings that week into the chart.
        click(R.id.ivLeftNav);
        // A maximum of 200 minutes gives an axis top of 210, and a maximum of 60 unlocks gives 70.
        assertBars(mins, 120, 210);
        click(R.id.btnUnlocks);
        assertBars(unlocks, 40, 70);

        click(R.id.btnUsage);   // 900 minutes in the week: Chat 420 (46%), Maps 210 (23%)
        // The percentages are taken over the week's total from TableUsage, 900 minutes, not over
        // the app rows (105 minutes a day, 735 a week). So 420/900 is 46.7 and 210/900 is 23.3,
        // shown truncated as 46 and 23.
        PieChart chat = main.findViewById(R.id.appUsageGraph1), maps = main.findViewById(R.id.appUsageGraph2);
        assertEquals(46f, chat.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        assertEquals("420\nmin", chat.getCenterText().toString());
        assertEquals("Chat", ((android.widget.TextView) main.findViewById(R.id.tvAppUsage1Desc)).getText().toString());
        assertEquals(23f, maps.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        // An uninstalled package has no label, so its package name is shown.
        assertEquals("com.example.gone", ((android.widget.TextView) main.findViewById(R.id.tvAppUsage3Desc)).getText().toString());
        assertEquals("Music", ((android.widget.TextView) main.findViewById(R.id.tvAppUsage4Desc)).getText().toString());

        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The started-activity queue was drained just before, so the check below reads the
        // activity this click starts.
        click(R.id.buttonProgram);   // not pro
        assertEquals(GoPro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupProgressIsReadUnderTheGroupsNameForUnlocksAndTheProgram() throws Exception {
        // No gaps: every day has a row for the user and one for the group.
        openGroupWeek("ann-group@example.com", -1, -1);
        BarChart weekly = main.findViewById(R.id.weeklyGraph);
        // Data set 1 is the group's; Friday (index 4) holds 60 + 5 = 65 unlocks in its first
        // stacked part.
        assertEquals(unlocks[4] + 5, weekly.getData().getDataSetByIndex(1).getEntryForIndex(4).getYVals()[0], 0);

        // On the program graph, data set 0 holds the user's days and data set 1 the group's,
        // counted from programStartDate. That date was set to last Monday, so index d is day d of
        // the seeded week.
        click(R.id.buttonProgram);
        LineChart program = main.findViewById(R.id.programGraph);
        assertEquals(50f, program.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        for (int d = 0; d < 7; d++) {
            assertEquals(unlocks[d], program.getData().getDataSetByIndex(0).getEntryForIndex(d).getY(), 0);
            assertEquals(unlocks[d] + 5, program.getData().getDataSetByIndex(1).getEntryForIndex(d).getY(), 0);
        }
        // Switching to time moves the limit line to 150 and shows the group's Tuesday minutes as
        // 200 + 5 = 205.
        click(R.id.btnTime);
        assertEquals(150f, program.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals(mins[1] + 5, program.getData().getDataSetByIndex(1).getEntryForIndex(1).getY(), 0);
    }

    @Test
    public void daysWithoutARowStayInPlaceAsZerosInTheWeekAndTheProgram() throws Exception {
        openGroupWeek("ann-gaps@example.com", 3, 1);   // no row of the user's on Thursday, nor of the group's on Tuesday
        // Both charts must keep a missing day as a zero in its own place instead of moving later
        // days left.
        BarData week = ((BarChart) main.findViewById(R.id.weeklyGraph)).getData();
        click(R.id.buttonProgram);
        LineData program = ((LineChart) main.findViewById(R.id.programGraph)).getData();
        for (int set = 0; set < 2; set++) {   // the user's, then the group's
            int gap = set == 0 ? 3 : 1;
            // Seven bars and 60 program points are expected even with a day missing.
            assertEquals(7, week.getDataSetByIndex(set).getEntryCount());
            assertEquals(60, program.getDataSetByIndex(set).getEntryCount());
            for (int d = 0; d < 7; d++) {
                // For example, set 1 (the group's) has its gap on Tuesday (d = 1), so Tuesday
                // expects 0 and Friday expects 60 + 5 = 65.
                float expected = d == gap ? 0 : unlocks[d] + 5 * set;
                BarEntry bar = week.getDataSetByIndex(set).getEntryForIndex(d);
                // Both stacked parts are summed, so the check holds whether or not the value went
                // over the goal.
                assertEquals(expected, bar.getYVals()[0] + bar.getYVals()[1], 0);
                assertEquals(expected, program.getDataSetByIndex(set).getEntryForIndex(d).getY(), 0);
            }
            for (int i = 0; i < 60; i++)   // one point a day, today's in its own day's place
                assertEquals(i + 1, program.getDataSetByIndex(set).getEntryForIndex(i).getX(), 0);
        }
    }

    @Test
    public void friendsAndTheAverageAreFetchedFromTheServerAndDrawn() throws Exception {
        String bob = "bob-progress@example.com";
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));   // how Bob's phone sends today
        // clear drops every field, so after set the calendar holds UTC midnight of today's local
        // date, sent in seconds after dividing by 1000.
        utc.clear();
        Calendar now = Calendar.getInstance();
        utc.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        JSONObject row = new JSONObject().put(ctx.getString(R.string.php_email), bob)
                .put(ctx.getString(R.string.php_date), String.valueOf(utc.getTimeInMillis() / 1000))
                .put(ctx.getString(R.string.php_time_spent), "5400").put(ctx.getString(R.string.php_unlocks), "30");
        // 5400 seconds is 90 minutes, plus 30 unlocks, for the friend today. The post must return
        // status 1 before the local side is set up.
        assertEquals(1, new JSONParser().makeHttpPostCall(ctx.getString(R.string.php_script_usage), new JSONArray().put(row)).getInt("status"));

        signedUp("ann-friends@example.com");
        DatabaseInterface db = new DatabaseInterface(ctx);
        db.updateProUserStatus(1);
        // A confirmed friend, so the friend appears in the friends list.
        db.insertIntoFriends(bob, "Bob", ctx.getString(R.string.friend_status_confirmed), "2");
        openProgress();
        BarChart weekly = main.findViewById(R.id.weeklyGraph);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();   // Average user
        // Waits until the average's weekly data has a last-updated stamp and background tasks are
        // done, then expects a second data set beside the user's.
        waitFor(() -> db.getLastUpdatedTime("average@dummy.com", "Weekly") > 0 && tasksDone());
        assertEquals(2, weekly.getData().getDataSetCount());

        click(R.id.tvMyFriendProg);   // the average's row in TableFriends has no status
        assertEquals(2, list.getAdapter().getItemCount());   // Bob, then Add Friend
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Today's index in a Monday-first week. DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so
        // Monday gives (2 + 5) % 7 = 0 and Sunday gives (1 + 5) % 7 = 6.
        int today = (Calendar.getInstance(Locale.FRANCE).get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The time is stamped in the task, the bars are redrawn after it: wait for the task's end too.
        waitFor(() -> db.getLastUpdatedTime(bob, "Weekly") > 0 && tasksDone());
        // The friend's 5400 seconds appear as 90 minutes on today's bar in the friend's data set.
        assertEquals(90f, weekly.getData().getDataSetByIndex(1).getEntryForIndex(today).getYVals()[0], 0);
    }

    /** Local midnight, days from today, as the app dates a TableUsage row. */
    private static long day(int offset) {
        // Locale.FRANCE makes Monday the first day of the week, so once the time is zeroed,
        // setting DAY_OF_WEEK to Monday lands on this week's Monday even on a Sunday. The offset
        // then counts from that Monday, so day(-7) is last Monday and day(-1) last Sunday.
        Calendar c = Calendar.getInstance(Locale.FRANCE);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis();
    }

    /** A row as storeYesterdaysUsage writes it. */
    private void storeDay(long date, int minutes, int unlockCount) {
        // Columns in table order: user id, date, milliseconds of use (60000 per minute, so 100
        // minutes is 6,000,000) and unlock count.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL("insert into TableUsage values (?,?,?,?)",
                new Object[]{new DatabaseInterface(ctx).getUserID(), date, 60000L * minutes, unlockCount});
    }

    /**
     * A pro user in the 25-34 group since a week ago, on the Unlocks tab compared with the group;
     * one day of each may have no row (-1: none).
     */
    private void openGroupWeek(String email, int myGap, int groupGap) {
        signedUp(email);
        DatabaseInterface db = new DatabaseInterface(ctx);
        db.updateProUserStatus(1);
        // Places the user in the 25-34 age group, the name under which the group's usage rows are
        // stored below.
        db.updateFromMyProfile("Ann", "", "25-34", "", "", ctx.getString(R.string.const_green), 1);
        // The program starts last Monday, so the program graph's first seven points are the seeded
        // week.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL("update TableProfile set programStartDate=?", new Object[]{day(-7)});
        // The group's values are the user's plus 5 minutes and plus 5 unlocks, so the two data
        // sets can be told apart.
        for (int d = 0; d < 7; d++) {
            if (d != myGap) storeDay(day(-7 + d), mins[d], unlocks[d]);
            if (d != groupGap) db.insertIntoFriendUsage("25-34", day(-7 + d), 60000L * (mins[d] + 5), unlocks[d] + 5);   // as fetchUsageFromCloud stores a group
        }
        db.updateLastUpdatedTime("25-34", "Program", System.currentTimeMillis());
        openProgress();
        // The seeded week is last week, one step to the left of the week the screen opens on.
        click(R.id.ivLeftNav);
        RecyclerView groups = main.findViewById(R.id.recycler_view);
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();   // Age: 25-34
        idle();
        click(R.id.btnUnlocks);
    }

    /**
     * A new MainActivity on each call, switched to the Progress screen.
     */
    private void openProgress() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.layoutProgress);
    }

    private void click(int id) {
        View v = main.findViewById(id);
        v.performClick();
        idle();
    }

    /** One bar per day Monday to Sunday, split at the goal; the goal line; the axis top and labels. */
    private void assertBars(int[] values, int goal, int top) {
        // Data set 0 is the user's, and each bar is split at the goal. For example, 200 minutes
        // against 120 gives [120, 80] and 90 gives [90, 0].
        BarChart weekly = main.findViewById(R.id.weeklyGraph);
        List<BarEntry> bars = weekly.getData().getDataSetByIndex(0).getValues();
        assertEquals(7, bars.size());
        for (int d = 0; d < 7; d++) {
            assertEquals(d, bars.get(d).getX(), 0);
            assertArrayEquals(new float[]{Math.min(values[d], goal), Math.max(values[d] - goal, 0)}, bars.get(d).getYVals(), 0);
        }
        assertEquals(goal, weekly.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals(top, weekly.getAxisLeft().getAxisMaximum(), 0);
        // The left axis uses the screen's own label formatter, which prints 150 as plain 150.
        assertTrue(weekly.getAxisLeft().getValueFormatter() instanceof Progress.myYAxisLabelFormatter);
        assertEquals("150", weekly.getAxisLeft().getValueFormatter().getFormattedValue(150f, weekly.getAxisLeft()));
    }
}
