/*
 * Shows the user's daily phone minutes or unlock counts as a Monday-to-Sunday bar chart or a
 * 60-day line chart, and up to six top apps of the shown range as pie charts, optionally overlaid
 * with a friend's or a comparison group's figures. Click listeners update shared state (startDate,
 * endDate, weeklyOrProgram, whatsClicked and the friend fields) and then call
 * populateWeeklyUsageBar, populateProgramChart or popualateAppUsage. Those methods read
 * DatabaseInterface cursors and add today's live totals from SpaceEngine. With a friend selected,
 * drawing goes through fetchFriendFromServer, which redraws at once via friendDataFetched or
 * passes the range and this fragment to SpaceEngine's cloud fetch.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Progress extends Fragment {
    /**
     * Settings store read once in onCreate. Only the account email is taken from it, falling back
     * to the guest email string; that email later decides whether the friend and compare features
     * open or a guest error popup appears.
     */
    private SharedPreferences spSettings;
    private String email;
    private DatabaseInterface dbInter;
    private Typeface tf_regular;
    private TextView tv_from_date, tv_to_date;
    private BarChart weeklyChart;
    private LineChart programChart;
    private ScrollView svMain;
    private RelativeLayout layoutFriends;
    private LinearLayout layoutTime, layoutUnlocks, ll_graph_app_usage;
    private RecyclerView rvFriends;
    /**
     * Holds the allowance settings. goal_mins defaults to 150 minutes and goal_unlocks to 50
     * unlocks when nothing is stored; both set the limit lines and the split point of the weekly
     * bars.
     */
    private SharedPreferences spObjPrevSettings;
    /**
     * pro_type is read once in onCreate. Level 1 adds the Add Friend entry and lets any list entry
     * be selected, and level 0 sends the friends button to the invite screen. The Program button
     * instead asks the database for the level anew on every click.
     */
    private int goal_mins, goal_unlocks, pro_type;
    /**
     * Tags compared with equals against whatsClicked and weeklyOrProgram. The drawing methods only
     * tell these values apart, so a new mode needs its own tag and a branch in the dispatch blocks
     * of the listeners and the drawing methods.
     */
    private final String time = "Time";
    private final String unlocks = "Unlocks";
    private final String usage = "Usage";
    private final String weekly = "Weekly";
    private final String program = "Program";
    private int version;
    /**
     * Either weekly or program. It picks which chart is filled and how the arrows move the range:
     * by a week or by sixty days.
     */
    private String weeklyOrProgram;
    /**
     * Supplies today's live totals, which are not yet in the database: getTotalUsageTime in
     * milliseconds, divided by 60000 for minutes, and getUnlocks as a count. It also runs the
     * cloud fetch of friend data.
     */
    private SpaceEngine spaceEng;
    /**
     * Shared calendar position. After a range is set it rests on the range's last day: a Sunday in
     * weekly mode, or start plus 59 days in program mode. The arrow listeners step from that
     * position, so moving it anywhere else changes where the next arrow step lands.
     */
    private Calendar cal;

    /**
     * Midnight timestamps of the first and last day of the shown range, both inclusive. endDate is
     * the start of the last day, so comparing it with today's midnight still counts the last day
     * as inside the range.
     */
    private long startDate, endDate;
    /**
     * Static, so its value is shared by all instances of the class; onCreateView sets it back to
     * Time. It holds the time, unlocks or usage tag of the selected tab.
     */
    static String whatsClicked;
    /**
     * Host activity, cast to MainActivity to read and clear its showUnlocksInProgress and
     * friendEmailForProgress fields and to open the invite screen.
     */
    private Activity mainActivity;
    private TextView tv_bad_version_for_app_usage;
    /**
     * This fragment, kept so the listeners and the adapter can hand it to
     * SpaceEngine.fetchUsageFromCloud as a Progress.
     */
    private Fragment frag;
    /**
     * Six fixed slots for the top apps, filled in rank order by popualateAppUsage and emptied by
     * resetAppUsageGraphs.
     */
    private TextView tvAppUsage1Desc, tvAppUsage2Desc, tvAppUsage3Desc, tvAppUsage4Desc, tvAppUsage5Desc, tvAppUsage6Desc;
    private PieChart appUsage1, appUsage2, appUsage3, appUsage4, appUsage5, appUsage6;
    /**
     * Theme name from the database, compared with the four colour constants. A value matching none
     * of them leaves the layout's default colours and backgrounds.
     */
    private String colour;
    /**
     * True while a list entry is chosen that passed the click checks. While it is set, Time and
     * Unlocks go through fetchFriendFromServer, and Usage shows a notice instead of app charts.
     */
    private boolean friendSelected = false;
    /**
     * Identity of the chosen entry. For comparison groups friendEmail is a fixed placeholder
     * address, and friendName carries the user's own profile value. That profile value is the
     * lookup key for every group except the average.
     */
    private String friendEmail = "", friendName = "";
    /**
     * Which horizontal list is open. The friends and compare handlers set one flag and clear the
     * other, and a second tap on the open one closes it.
     */
    private boolean friendsClicked = false, compareClicked = false;

    /**
     * Loads state that does not depend on views: database and SpaceEngine handles, SDK level, pro
     * level, email and goals. These are read once, so a change of goals or pro level made
     * elsewhere shows here only when the fragment is created again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        dbInter = new DatabaseInterface(getActivity());
        spaceEng = new SpaceEngine(mainActivity);
        version = Build.VERSION.SDK_INT;
        frag = this;
        pro_type = dbInter.getProType();
        // Both preference files are named by string resources; the keys read from them are also
        // string resources.
        spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), Context.MODE_PRIVATE);
        spSettings = mainActivity.getSharedPreferences(getString(R.string.SPSettings), Context.MODE_PRIVATE);
        email = spSettings.getString(mainActivity.getString(R.string.SPCEmail), mainActivity.getString(R.string.guest_email));
        goal_mins = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCTimeAllowanceVal), 150);
        goal_unlocks = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCUnlockAllowanceVal), 50);
    }

    /**
     * Inflates the layout, applies the theme and fonts, and draws the current week's time chart.
     * It then wires all listeners and may open the friends or compare list by itself at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress, container, false);
        svMain = (ScrollView) rootView.findViewById(R.id.scrollViewMain);
        RelativeLayout layoutMain = (RelativeLayout) rootView.findViewById(R.id.layoutMain);
        TextView tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);
        final Button btn_weekly = (Button) rootView.findViewById(R.id.buttonWeekly);
        final Button btn_program = (Button) rootView.findViewById(R.id.buttonProgram);
        ImageView ivLeftNav = (ImageView) rootView.findViewById(R.id.ivLeftNav);
        ImageView ivRightNav = (ImageView) rootView.findViewById(R.id.ivRightNav);
        tv_from_date = (TextView) rootView.findViewById(R.id.tvFromDate);
        TextView tvDash = (TextView) rootView.findViewById(R.id.tvDash);
        tv_to_date = (TextView) rootView.findViewById(R.id.tvToDate);
        layoutTime = (LinearLayout) rootView.findViewById(R.id.btnTime);
        TextView tvTime = (TextView) rootView.findViewById(R.id.tvTime);
        ImageView ivTime = (ImageView) rootView.findViewById(R.id.ivTime);
        layoutUnlocks = (LinearLayout) rootView.findViewById(R.id.btnUnlocks);
        TextView tvUnlocks = (TextView) rootView.findViewById(R.id.tvUnlocks);
        ImageView ivUnlocks = (ImageView) rootView.findViewById(R.id.ivUnlocks);
        final LinearLayout layoutUsage = (LinearLayout) rootView.findViewById(R.id.btnUsage);
        TextView tvUsage = (TextView) rootView.findViewById(R.id.tvUsage);
        ImageView ivUsage = (ImageView) rootView.findViewById(R.id.ivUsage);
        weeklyChart = (BarChart) rootView.findViewById(R.id.weeklyGraph);
        programChart = (LineChart) rootView.findViewById(R.id.programGraph);
        tv_bad_version_for_app_usage = (TextView) rootView.findViewById(R.id.tvVersionLowerThan21);
        ll_graph_app_usage = (LinearLayout) rootView.findViewById(R.id.layoutAppUsageGraph);
        appUsage1 = (PieChart) rootView.findViewById(R.id.appUsageGraph1);
        tvAppUsage1Desc = (TextView) rootView.findViewById(R.id.tvAppUsage1Desc);
        appUsage2 = (PieChart) rootView.findViewById(R.id.appUsageGraph2);
        tvAppUsage2Desc = (TextView) rootView.findViewById(R.id.tvAppUsage2Desc);
        appUsage3 = (PieChart) rootView.findViewById(R.id.appUsageGraph3);
        tvAppUsage3Desc = (TextView) rootView.findViewById(R.id.tvAppUsage3Desc);
        appUsage4 = (PieChart) rootView.findViewById(R.id.appUsageGraph4);
        tvAppUsage4Desc = (TextView) rootView.findViewById(R.id.tvAppUsage4Desc);
        appUsage5 = (PieChart) rootView.findViewById(R.id.appUsageGraph5);
        tvAppUsage5Desc = (TextView) rootView.findViewById(R.id.tvAppUsage5Desc);
        appUsage6 = (PieChart) rootView.findViewById(R.id.appUsageGraph6);
        tvAppUsage6Desc = (TextView) rootView.findViewById(R.id.tvAppUsage6Desc);
        final TextView tv_comp_prog = (TextView) rootView.findViewById(R.id.tvCompProg);
        final TextView tv_my_friend_prog = (TextView) rootView.findViewById(R.id.tvMyFriendProg);
        layoutFriends = (RelativeLayout) rootView.findViewById(R.id.layoutFriends);
        rvFriends = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        colour = dbInter.getColour();
        // The four theme branches differ only in their resources. Below Android M the code uses
        // Resources.getColor, which was deprecated in M; from M on it uses ContextCompat.getColor.
        if (colour.equals(getString(R.string.const_orange))) {
            layoutMain.setBackgroundResource(R.drawable.orange_gradient);
            if (version < Build.VERSION_CODES.M) {
                btn_weekly.setTextColor(getResources().getColor(R.color.orange_end));
                tvTime.setTextColor(getResources().getColor(R.color.orange_end));
                tvUnlocks.setTextColor(getResources().getColor(R.color.orange_end));
                tvUsage.setTextColor(getResources().getColor(R.color.orange_end));
                tv_comp_prog.setTextColor(getResources().getColor(R.color.orange_end));
                tv_my_friend_prog.setTextColor(getResources().getColor(R.color.orange_end));
            } else {
                btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tvTime.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tvUnlocks.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tvUsage.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_comp_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_my_friend_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
            ivTime.setImageResource(R.drawable.time_orange);
            ivUnlocks.setImageResource(R.drawable.unlocks_orange);
            ivUsage.setImageResource(R.drawable.usage_orange);
        } else if (colour.equals(getString(R.string.const_blue))) {
            layoutMain.setBackgroundResource(R.drawable.blue_gradient);
            if (version < Build.VERSION_CODES.M) {
                btn_weekly.setTextColor(getResources().getColor(R.color.blue_end));
                tvTime.setTextColor(getResources().getColor(R.color.blue_end));
                tvUnlocks.setTextColor(getResources().getColor(R.color.blue_end));
                tvUsage.setTextColor(getResources().getColor(R.color.blue_end));
                tv_comp_prog.setTextColor(getResources().getColor(R.color.blue_end));
                tv_my_friend_prog.setTextColor(getResources().getColor(R.color.blue_end));
            } else {
                btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tvTime.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tvUnlocks.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tvUsage.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_comp_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_my_friend_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
            ivTime.setImageResource(R.drawable.time_blue);
            ivUnlocks.setImageResource(R.drawable.unlocks_blue);
            ivUsage.setImageResource(R.drawable.usage_blue);
        } else if (colour.equals(getString(R.string.const_green))) {
            layoutMain.setBackgroundResource(R.drawable.green_gradient);
            if (version < Build.VERSION_CODES.M) {
                btn_weekly.setTextColor(getResources().getColor(R.color.green_end));
                tvTime.setTextColor(getResources().getColor(R.color.green_end));
                tvUnlocks.setTextColor(getResources().getColor(R.color.green_end));
                tvUsage.setTextColor(getResources().getColor(R.color.green_end));
                tv_comp_prog.setTextColor(getResources().getColor(R.color.green_end));
                tv_my_friend_prog.setTextColor(getResources().getColor(R.color.green_end));
            } else {
                btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tvTime.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tvUnlocks.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tvUsage.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_comp_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_my_friend_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
            ivTime.setImageResource(R.drawable.time_green);
            ivUnlocks.setImageResource(R.drawable.unlocks_green);
            ivUsage.setImageResource(R.drawable.usage_green);
        } else if (colour.equals(getString(R.string.const_purple))) {
            layoutMain.setBackgroundResource(R.drawable.purple_gradient);
            if (version < Build.VERSION_CODES.M) {
                btn_weekly.setTextColor(getResources().getColor(R.color.purple_end));
                tvTime.setTextColor(getResources().getColor(R.color.purple_end));
                tvUnlocks.setTextColor(getResources().getColor(R.color.purple_end));
                tvUsage.setTextColor(getResources().getColor(R.color.purple_end));
                tv_comp_prog.setTextColor(getResources().getColor(R.color.purple_end));
                tv_my_friend_prog.setTextColor(getResources().getColor(R.color.purple_end));
            } else {
                btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tvTime.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tvUnlocks.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tvUsage.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_comp_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_my_friend_prog.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
            ivTime.setImageResource(R.drawable.time_purple);
            ivUnlocks.setImageResource(R.drawable.unlocks_purple);
            ivUsage.setImageResource(R.drawable.usage_purple);
        }

        // Fonts are loaded from assets on every view creation. tf_regular is kept in a field
        // because the chart axes and pie centre texts set later need it.
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tvProgress.setTypeface(tf_bold);
        btn_weekly.setTypeface(tf_bold);
        btn_program.setTypeface(tf_bold);
        tv_from_date.setTypeface(tf_regular);
        tvDash.setTypeface(tf_regular);
        tv_to_date.setTypeface(tf_regular);
        tvTime.setTypeface(tf_bold);
        tvUnlocks.setTypeface(tf_bold);
        tvUsage.setTypeface(tf_bold);
        tv_comp_prog.setTypeface(tf_bold);
        tv_my_friend_prog.setTypeface(tf_bold);
        tvAppUsage1Desc.setTypeface(tf_regular);
        tvAppUsage2Desc.setTypeface(tf_regular);
        tvAppUsage3Desc.setTypeface(tf_regular);
        tvAppUsage4Desc.setTypeface(tf_regular);
        tvAppUsage5Desc.setTypeface(tf_regular);
        tvAppUsage6Desc.setTypeface(tf_regular);

        // A French-locale calendar starts its weeks on Monday. Setting DAY_OF_WEEK to Monday moves
        // to this week's Monday, and setting Sunday then moves forward to the same week's Sunday.
        // With a Wednesday the 10th, the range is Monday the 8th to Sunday the 14th. A
        // Sunday-first locale would pick the Sunday before instead.
        cal = Calendar.getInstance(Locale.FRANCE);
        // Time fields are zeroed first so startDate and endDate are midnights. That makes them
        // match the midnight todayInMillis computed in the drawing methods.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Labels use the default locale's month name plus the day of month, e.g. March 8. Only the
        // calendar arithmetic uses the French locale.
        tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
        startDate = cal.getTimeInMillis();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
        endDate = cal.getTimeInMillis();
        // Initial state is the weekly range and the Time tab. The bar chart is drawn before any
        // listener exists.
        weeklyOrProgram = weekly;
        whatsClicked = time;
        populateWeeklyUsageBar();

        //Clicked Weekly button
        btn_weekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the current week, whatever week was shown before, and swaps the
                // active and inactive styles of the two toggle buttons.
                weeklyOrProgram = weekly;
                btn_weekly.setBackgroundResource(R.drawable.left_sided_round_shape_white_bg);
                if (version < Build.VERSION_CODES.M) {
                    if (colour.equals(getString(R.string.const_orange)))
                        btn_weekly.setTextColor(getResources().getColor(R.color.orange_end));
                    else if (colour.equals(getString(R.string.const_blue)))
                        btn_weekly.setTextColor(getResources().getColor(R.color.blue_end));
                    else if (colour.equals(getString(R.string.const_green)))
                        btn_weekly.setTextColor(getResources().getColor(R.color.green_end));
                    else if (colour.equals(getString(R.string.const_purple)))
                        btn_weekly.setTextColor(getResources().getColor(R.color.purple_end));
                } else {
                    if (colour.equals(getString(R.string.const_orange)))
                        btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    else if (colour.equals(getString(R.string.const_blue)))
                        btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    else if (colour.equals(getString(R.string.const_green)))
                        btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    else if (colour.equals(getString(R.string.const_purple)))
                        btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                }
                // The inactive toggle gets the translucent shape and white text; the active one
                // gets the white shape with theme-coloured text.
                btn_program.setBackgroundResource(R.drawable.right_sided_round_shape_translucent_white_bg);
                if (version < Build.VERSION_CODES.M)
                    btn_program.setTextColor(getResources().getColor(R.color.white));
                else
                    btn_program.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
                // Restarts from the current time rather than from cal's position, so leaving
                // program mode always lands on this week.
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                startDate = cal.getTimeInMillis();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                endDate = cal.getTimeInMillis();
                // Hides the line chart, the pie layout and the notice first; the dispatch below
                // shows whichever view applies.
                programChart.setVisibility(View.INVISIBLE);
                ll_graph_app_usage.setVisibility(View.INVISIBLE);
                tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);

                // Dispatch shared with the arrow handlers. Time and Unlocks draw the bar chart,
                // through fetchFriendFromServer when a friend is selected. Usage draws app pies
                // only for the user and needs Lollipop, since UsageStatsManager came in API 21.
                // With a friend selected, Usage shows a notice that friend app usage is not
                // possible.
                if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                    weeklyChart.setVisibility(View.VISIBLE);
                    if (friendSelected)
                        fetchFriendFromServer();
                    else
                        populateWeeklyUsageBar();
                } else if (!friendSelected) {
                    if (version >= Build.VERSION_CODES.LOLLIPOP) {
                        ll_graph_app_usage.setVisibility(View.VISIBLE);
                        resetAppUsageGraphs();
                        popualateAppUsage();
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                    }
                } else {
                    tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                    tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                }
            }
        });

        //Clicked Program button
        btn_program.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Program mode opens only when the database reports pro level 1 at the moment of
                // the click. Any other level goes to the GoPro screen with a fade.
                if (dbInter.getProType() == 1) {
                    weeklyOrProgram = program;
                    btn_program.setBackgroundResource(R.drawable.right_sided_round_shape_white_bg);
                    if (version < Build.VERSION_CODES.M) {
                        if (colour.equals(getString(R.string.const_orange)))
                            btn_program.setTextColor(getResources().getColor(R.color.orange_end));
                        else if (colour.equals(getString(R.string.const_blue)))
                            btn_program.setTextColor(getResources().getColor(R.color.blue_end));
                        else if (colour.equals(getString(R.string.const_green)))
                            btn_program.setTextColor(getResources().getColor(R.color.green_end));
                        else if (colour.equals(getString(R.string.const_purple)))
                            btn_program.setTextColor(getResources().getColor(R.color.purple_end));
                    } else {
                        if (colour.equals(getString(R.string.const_orange)))
                            btn_program.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                        else if (colour.equals(getString(R.string.const_blue)))
                            btn_program.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                        else if (colour.equals(getString(R.string.const_green)))
                            btn_program.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                        else if (colour.equals(getString(R.string.const_purple)))
                            btn_program.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    }
                    btn_weekly.setBackgroundResource(R.drawable.left_sided_round_shape_translucent_white_bg);
                    if (version < Build.VERSION_CODES.M)
                        btn_weekly.setTextColor(getResources().getColor(R.color.white));
                    else
                        btn_weekly.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
                    // The window starts at the program start date at midnight and ends 59 days
                    // later, 60 days inclusive. A start of 1 March gives an end of 29 April.
                    cal.setTimeInMillis(dbInter.getProgramStartDate());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    cal.add(Calendar.DAY_OF_MONTH, 59);
                    tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    endDate = cal.getTimeInMillis();
                    // The weekly chart, pie layout and notice are hidden; the dispatch below shows
                    // the line chart, the pies or the notice.
                    weeklyChart.setVisibility(View.INVISIBLE);
                    ll_graph_app_usage.setVisibility(View.INVISIBLE);
                    tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);

                    if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                        programChart.setVisibility(View.VISIBLE);
                        if (friendSelected)
                            fetchFriendFromServer();
                        else
                            populateProgramChart();
                    } else if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                } else {
                    Intent goToPro = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(goToPro);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        //Clicked left navigation key
        ivLeftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In weekly mode cal sits on the shown Sunday. Stepping back 13 days reaches the
                // previous Monday, and setting Sunday gives that week's end: from Sunday the 14th,
                // the new range is Monday the 1st to Sunday the 7th.
                if (weeklyOrProgram.equals(weekly)) {
                    cal.add(Calendar.DAY_OF_MONTH, -13);
                    tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    endDate = cal.getTimeInMillis();

                    if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                        if (friendSelected)
                            fetchFriendFromServer();
                        else
                            populateWeeklyUsageBar();
                    } else if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                } else {
                    // cal sits on the window end E = S + 59, so E - 119 = S - 60 becomes the new
                    // start and S - 1 the new end. The result is the previous 60 days, ending the
                    // day before the old start.
                    cal.add(Calendar.DAY_OF_MONTH, -119);
                    tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    cal.add(Calendar.DAY_OF_MONTH, 59);
                    tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    endDate = cal.getTimeInMillis();

                    if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                        if (friendSelected)
                            fetchFriendFromServer();
                        else
                            populateProgramChart();
                    } else if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                }
            }
        });

        //Clicked right navigation key
        ivRightNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the shown Sunday, one day forward is the next Monday, and setting Sunday
                // then closes that week.
                if (weeklyOrProgram.equals(weekly)) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    endDate = cal.getTimeInMillis();

                    if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                        if (friendSelected)
                            fetchFriendFromServer();
                        else
                            populateWeeklyUsageBar();
                    } else if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                } else {
                    // From E = S + 59, one day forward gives S + 60, the day after the old window.
                    // The new end is S + 119, another 60-day block.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    tv_from_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    startDate = cal.getTimeInMillis();
                    cal.add(Calendar.DAY_OF_MONTH, 59);
                    tv_to_date.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                    endDate = cal.getTimeInMillis();

                    if (whatsClicked.equals(time) || whatsClicked.equals(unlocks)) {
                        if (friendSelected)
                            fetchFriendFromServer();
                        else
                            populateProgramChart();
                    } else if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                }
            }
        });

        //start of listeners
        //Clicked Time
        layoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the tapped tab solid and the other two translucent, then redraws the chart
                // for the current range. The range itself is left unchanged.
                view.setBackgroundResource(R.color.almost_solid_white);
                layoutUnlocks.setBackgroundResource(R.color.translucent_white_2);
                layoutUsage.setBackgroundResource(R.color.translucent_white_2);
                whatsClicked = time;
                if (weeklyOrProgram.equals(weekly)) {
                    ll_graph_app_usage.setVisibility(View.INVISIBLE);
                    tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);
                    weeklyChart.setVisibility(View.VISIBLE);
                    if (friendSelected)
                        fetchFriendFromServer();
                    else
                        populateWeeklyUsageBar();
                } else {
                    ll_graph_app_usage.setVisibility(View.INVISIBLE);
                    tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);
                    programChart.setVisibility(View.VISIBLE);
                    if (friendSelected)
                        fetchFriendFromServer();
                    else
                        populateProgramChart();
                }
            }
        });

        //Clicked Unlocks
        layoutUnlocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as Time. The drawing methods read whatsClicked to pick the unlock
                // queries and goal_unlocks instead of the minute figures.
                view.setBackgroundResource(R.color.almost_solid_white);
                layoutTime.setBackgroundResource(R.color.translucent_white_2);
                layoutUsage.setBackgroundResource(R.color.translucent_white_2);
                whatsClicked = unlocks;
                if (weeklyOrProgram.equals(weekly)) {
                    ll_graph_app_usage.setVisibility(View.INVISIBLE);
                    tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);
                    weeklyChart.setVisibility(View.VISIBLE);
                    if (friendSelected)
                        fetchFriendFromServer();
                    else
                        populateWeeklyUsageBar();
                } else {
                    ll_graph_app_usage.setVisibility(View.INVISIBLE);
                    tv_bad_version_for_app_usage.setVisibility(View.INVISIBLE);
                    programChart.setVisibility(View.VISIBLE);
                    if (friendSelected)
                        fetchFriendFromServer();
                    else
                        populateProgramChart();
                }
            }
        });

        //Clicked Usage
        layoutUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides both charts. The app pies cover the whole current range, summed over its
                // days, rather than one value per day.
                view.setBackgroundResource(R.color.almost_solid_white);
                layoutTime.setBackgroundResource(R.color.translucent_white_2);
                layoutUnlocks.setBackgroundResource(R.color.translucent_white_2);
                whatsClicked = usage;
                if (weeklyOrProgram.equals(weekly)) {
                    weeklyChart.setVisibility(View.INVISIBLE);
                    programChart.setVisibility(View.INVISIBLE);
                    if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                } else {
                    weeklyChart.setVisibility(View.INVISIBLE);
                    programChart.setVisibility(View.INVISIBLE);
                    if (!friendSelected) {
                        if (version >= Build.VERSION_CODES.LOLLIPOP) {
                            ll_graph_app_usage.setVisibility(View.VISIBLE);
                            resetAppUsageGraphs();
                            popualateAppUsage();
                        } else {
                            tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                            tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                        }
                    } else {
                        tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                        tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
                    }
                }
            }
        });

        //open on unlocks when the activity asks for it
        if (((MainActivity) mainActivity).showUnlocksInProgress) {
            if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                layoutUnlocks.callOnClick();
            }
            ((MainActivity) mainActivity).showUnlocksInProgress = false;
        }

        //Clicked my friends progress
        tv_my_friend_prog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests, recognised by a stored email equal to the guest email string, get a
                // popup with the guest error instead of a list.
                if (!email.equals(getString(R.string.guest_email))) {
                    if (pro_type != 0) {
                        if (!friendsClicked) {   //Friends not clicked
                            ArrayList<String> friendName = new ArrayList<>();
                            ArrayList<String> friendEmail = new ArrayList<>();
                            // Friend cursor columns as read here: 0 email, 1 name, 2 status. Only
                            // rows whose status equals the confirmed string are listed.
                            Cursor cr = dbInter.getFriends();
                            if (cr.moveToFirst()) {
                                do {
                                    if (mainActivity.getString(R.string.friend_status_confirmed).equals(cr.getString(2))) {
                                        friendEmail.add(cr.getString(0));
                                        friendName.add(cr.getString(1));
                                    }
                                }
                                while (cr.moveToNext());
                                // Pro level 1 appends an Add Friend entry under a placeholder
                                // address. It sits inside the row check, so with no friend rows at
                                // all the list stays empty and the invite screen opens instead.
                                if (pro_type == 1) {    //Add Friends button
                                    friendEmail.add("dummy@dummy.com");
                                    friendName.add(mainActivity.getString(R.string.add_friend));
                                }
                            }
                            cr.close();
                            // The list is shown only when it has entries, the Add Friend entry
                            // included; otherwise the invite screen opens.
                            if (friendEmail.size() > 0) {
                                tv_comp_prog.setBackgroundResource(R.color.translucent_white_2);
                                tv_my_friend_prog.setBackgroundResource(R.color.almost_solid_white);
                                layoutFriends.setVisibility(View.VISIBLE);
                                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
                                rvFriends.setLayoutManager(horizontalLayoutManager);
                                HLVAdapter adapter = new HLVAdapter(mainActivity, friendName, friendEmail);
                                rvFriends.setAdapter(adapter);
                                focusOnFriendsLayout();
                                // The two lists share one RecyclerView, so opening this one marks
                                // the compare list closed.
                                friendsClicked = true;
                                compareClicked = false;
                            } else
                                ((MainActivity) mainActivity).openInviteFriends();
                        } else {    //Friends clicked
                            // Closing clears the selection and redraws the user's own data for the
                            // current mode, so no friend overlay remains.
                            tv_comp_prog.setBackgroundResource(R.color.almost_solid_white);
                            layoutFriends.setVisibility(View.GONE);
                            friendSelected = false;
                            friendEmail = "";
                            friendName = "";
                            friendsClicked = false;

                            if (weeklyOrProgram.equals(weekly)) {
                                if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                                    populateWeeklyUsageBar();
                                else if (version >= Build.VERSION_CODES.LOLLIPOP) {
                                    resetAppUsageGraphs();
                                    popualateAppUsage();
                                } else {
                                    tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                                    tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                                }
                            } else {
                                if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                                    populateProgramChart();
                                else if (version >= Build.VERSION_CODES.LOLLIPOP) {
                                    resetAppUsageGraphs();
                                    popualateAppUsage();
                                } else {
                                    tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                                    tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                                }
                            }
                        }
                    } else  //user is freemium
                        ((MainActivity) mainActivity).openInviteFriends();
                } else {
                    Intent errPopup = new Intent(mainActivity, GenericPopup.class);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_type), 3);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_msg), mainActivity.getString(R.string.guest_err));
                    mainActivity.startActivity(errPopup);
                }
            }
        });

        //Clicked compare my progress
        tv_comp_prog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!email.equals(getString(R.string.guest_email))) {
                    if (!compareClicked) { //Compare not clicked
                        ArrayList<String> compareList = new ArrayList<>();  //names shown in the list
                        ArrayList<String> compareListEmail = new ArrayList<>(); //dummy addresses identifying each comparison group

                        // The average user comes first. Its address is the one placeholder that
                        // fetchFriendFromServer and the drawing methods use as the lookup key; the
                        // other groups are looked up by friendName.
                        compareListEmail.add("average@dummy.com");
                        compareList.add(mainActivity.getString(R.string.avg_user));

                        String userAge = dbInter.getUserAge();
                        // The four profile fields are handled alike. A filled field shows the
                        // user's value under a field address. An empty or null field shows the
                        // field's label under an address starting with no_, which the list click
                        // answers with a complete-profile popup.
                        if (userAge != null && userAge.length() > 0) {
                            compareListEmail.add("age@dummy.com");
                            compareList.add(userAge);
                        } else {
                            compareListEmail.add("no_age@dummy.com");
                            compareList.add(getString(R.string.age));
                        }
                        String userGender = dbInter.getUserGender();
                        if (userGender != null && userGender.length() > 0) {
                            compareListEmail.add("gender@dummy.com");
                            compareList.add(userGender);
                        } else {
                            compareListEmail.add("no_gender@dummy.com");
                            compareList.add(getString(R.string.gender));
                        }
                        String userProf = dbInter.getUserProf();
                        if (userProf != null && userProf.length() > 0) {
                            compareListEmail.add("profession@dummy.com");
                            compareList.add(userProf);
                        } else {
                            compareListEmail.add("no_profession@dummy.com");
                            compareList.add(getString(R.string.profession));
                        }
                        String userCountry = dbInter.getUserCountry();
                        if (userCountry != null && userCountry.length() > 0) {
                            compareListEmail.add("country@dummy.com");
                            compareList.add(userCountry);
                        } else {
                            compareListEmail.add("no_country@dummy.com");
                            compareList.add(getString(R.string.country));
                        }
                        tv_my_friend_prog.setBackgroundResource(R.color.translucent_white_2);
                        tv_comp_prog.setBackgroundResource(R.color.almost_solid_white);
                        layoutFriends.setVisibility(View.VISIBLE);
                        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
                        rvFriends.setLayoutManager(horizontalLayoutManager);
                        HLVAdapter adapter = new HLVAdapter(mainActivity, compareList, compareListEmail);
                        rvFriends.setAdapter(adapter);
                        // Scrolls so the list just shown is in view.
                        focusOnFriendsLayout();
                        compareClicked = true;
                        friendsClicked = false;
                    } else {    //Compare clicked
                        tv_my_friend_prog.setBackgroundResource(R.color.almost_solid_white);
                        layoutFriends.setVisibility(View.GONE);
                        friendSelected = false;
                        friendEmail = "";
                        friendName = "";
                        compareClicked = false;

                        if (weeklyOrProgram.equals(weekly)) {
                            if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                                populateWeeklyUsageBar();
                            else if (version >= Build.VERSION_CODES.LOLLIPOP) {
                                resetAppUsageGraphs();
                                popualateAppUsage();
                            } else {
                                tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                                tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                            }
                        } else {
                            if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                                populateProgramChart();
                            else if (version >= Build.VERSION_CODES.LOLLIPOP) {
                                resetAppUsageGraphs();
                                popualateAppUsage();
                            } else {
                                tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                                tv_bad_version_for_app_usage.setText(getString(R.string.bad_os_for_app_usage));
                            }
                        }
                    }
                } else {
                    Intent errPopup = new Intent(mainActivity, GenericPopup.class);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_type), 3);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_msg), mainActivity.getString(R.string.guest_err));
                    mainActivity.startActivity(errPopup);
                }
            }
        });

        // A pending friend email in MainActivity opens the friends list; otherwise a signed-in
        // user starts with the compare list open. performClick runs the open branch of the handler
        // because both list flags start false.
        if (!((MainActivity) mainActivity).friendEmailForProgress.isEmpty())
            tv_my_friend_prog.performClick();
        else if (!email.equals(getString(R.string.guest_email)))
            tv_comp_prog.performClick();

        return rootView;
    }

    /**
     * Posted to the view's queue so the scroll runs after the list made visible in the same click
     * has been processed, and layoutFriends.getBottom reflects it.
     */
    private void focusOnFriendsLayout() {
        svMain.post(new Runnable() {
            public void run() {
                svMain.smoothScrollTo(0, layoutFriends.getBottom());
            }
        });
    }

    /**
     * Decides whether the friend's figures for startDate to endDate must come from the cloud
     * before drawing. Future ranges have nothing to fetch. Ranges containing today are refetched
     * when the stored copy is over an hour old. Past ranges are refetched only when
     * checkEndDateForFriend returns false for endDate.
     */
    private void fetchFriendFromServer() {
        //Check if the friend's data for the shown range has to be fetched from the cloud
        long todayInMillis;
        // A local calendar, so the shared cal field keeps its position for the arrows.
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        todayInMillis = cal.getTimeInMillis();

        if (startDate > todayInMillis)      //future dates
            friendDataFetched();
        else if (todayInMillis >= startDate && todayInMillis <= endDate) { //range includes today
            long lastUpdated;
            // Comparison groups other than the average are stored under the user's profile value
            // held in friendName; friends and the average are stored under the address.
            if (friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com"))
                lastUpdated = dbInter.getLastUpdatedTime(friendName, weeklyOrProgram);
            else
                lastUpdated = dbInter.getLastUpdatedTime(friendEmail, weeklyOrProgram);

            // 60 * 60 * 1000 is one hour. A copy updated at 10:00 is refetched at 11:30 because
            // 10:00 is before 10:30. The true flag asks SpaceEngine for the current day's usage as
            // well.
            if (lastUpdated < (System.currentTimeMillis() - (60 * 60 * 1000)))        //data is older than an hour, fetch from cloud
                spaceEng.fetchUsageFromCloud(friendEmail, friendName, startDate, endDate, (Progress) frag, true);    //true is for fetching current date's usage
            else friendDataFetched();
        } else {
            String emailORname;
            if (friendEmail != null && friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com"))
                emailORname = friendName;
            else emailORname = friendEmail;

            // A past range is fetched with the flag false, as it holds no current day.
            if (dbInter.checkEndDateForFriend(emailORname, endDate)) friendDataFetched();
            else spaceEng.fetchUsageFromCloud(friendEmail, friendName, startDate, endDate, (Progress) frag, false);
        }
    }

    /**
     * Redraws for the current mode once friend data is available; public, so code outside this
     * class can call it. In Usage mode it only shows the notice, because app usage is drawn for
     * the user alone.
     */
    public void friendDataFetched() {
        if (weeklyOrProgram.equals(weekly)) {
            if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                populateWeeklyUsageBar();
            else {
                tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
            }
        } else {
            if (whatsClicked.equals(time) || whatsClicked.equals(unlocks))
                populateProgramChart();
            else {
                tv_bad_version_for_app_usage.setVisibility(View.VISIBLE);
                tv_bad_version_for_app_usage.setText(getString(R.string.friend_app_usage_not_poss));
            }
        }
    }

    //For weekly bar graph
    private void populateWeeklyUsageBar() {
        // Builds up to seven stacked bars, x 0 for Monday to 6 for Sunday, each holding two
        // values: the part up to the goal and the part above it. A selected friend adds a second
        // set. Cursor columns as read here: 0 is the value (milliseconds for Time, a count for
        // Unlocks), 1 is the day's timestamp. Rows are placed in cursor order.
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<BarEntry> friendsEntries = new ArrayList<>();
        Cursor cr = null, crFriends = null;
        int tempValMy, x, max;
        Calendar cal;
        boolean zeroValmy, zeroValfriend;
        int limitVal = 0;

        // Callers reach this method only in Time or Unlocks mode, the two branches that assign cr
        // and limitVal.
        if (whatsClicked.equals(time)) {  //click on time
            cr = dbInter.getUsageBetweenTwoDates(startDate, endDate);
            if (friendSelected) {
                if (friendEmail != null && friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com"))
                    crFriends = dbInter.getFriendUsageBetweenTwoDates(friendName, startDate, endDate);
                else crFriends = dbInter.getFriendUsageBetweenTwoDates(friendEmail, startDate, endDate);
            }
            limitVal = goal_mins;
        } else if (whatsClicked.equals(unlocks)) {
            cr = dbInter.getUnlocksBetweenTwoDates(startDate, endDate);
            if (friendSelected)
                crFriends = dbInter.getFriendUnlocksBetweenTwoDates(friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com") ? friendName : friendEmail, startDate, endDate);
            limitVal = goal_unlocks;
        }
        //My data
        if (cr.moveToFirst()) {
            // Calendar numbers Sunday 1 to Saturday 7. Subtracting 2 maps Monday to 0 and Saturday
            // to 5, and Sunday is set to 6. A first row on a Wednesday (4) gives 2, so bars 0 and
            // 1 are added as zeros.
            cal = Calendar.getInstance(Locale.FRANCE);
            cal.setTimeInMillis(cr.getLong(1));
            int firstDay = cal.get(Calendar.DAY_OF_WEEK);
            if (firstDay > Calendar.SUNDAY) firstDay -= 2;
            else firstDay = 6;
            for (int k = 0; k < firstDay; k++)     //empty bars before the first day with data
                entries.add(new BarEntry(k, new float[]{0, 0}));
            max = 0;
            do {
                // Time rows become whole minutes: 5,400,000 ms gives 90.
                if (whatsClicked.equals(time))  //click on time
                    tempValMy = (int) cr.getLong(0) / (1000 * 60);
                else if (whatsClicked.equals(unlocks))
                    tempValMy = cr.getInt(0);
                else tempValMy = 0;
                cal.setTimeInMillis(cr.getLong(1));
                x = cal.get(Calendar.DAY_OF_WEEK);
                if (x > Calendar.SUNDAY) x -= 2;
                else x = 6;
                // Zero bars fill days without a row, as grouping pairs the bars by position.
                while (entries.size() < x) entries.add(new BarEntry(entries.size(), new float[]{0, 0}));

                // Splits the bar at the goal. With limitVal 150, a value of 200 becomes {150, 50}
                // and 90 becomes {90, 0}, so the second colour shows only the excess.
                if (tempValMy > limitVal)   //progress graph is above allowance limit
                    entries.add(new BarEntry(x, new float[]{limitVal, tempValMy - limitVal}));
                else
                    entries.add(new BarEntry(x, new float[]{tempValMy, 0}));
                if (tempValMy > max)    //max value in my data
                    max = tempValMy;
            } while (cr.moveToNext());
            zeroValmy = false;
        } else {
            // Without rows, x starts at 0 so the today block below pads from Monday.
            zeroValmy = true;
            max = 0;
            x = 0;
        }
        cr.close();

        //Today's data
        cal = Calendar.getInstance(Locale.FRANCE);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayInMillis = cal.getTimeInMillis();
        // Today's value comes live from SpaceEngine, not from the cursor, and goes at today's
        // weekday index. With rows, x is the last row's index and the days strictly between it and
        // today get zeros: last row Tuesday (1) and today Thursday (3) adds day 2. Without rows,
        // days 0 up to today's index get zeros.
        if (todayInMillis >= startDate && todayInMillis <= endDate) {
            int currentDayIndex = cal.get(Calendar.DAY_OF_WEEK);
            if (currentDayIndex > Calendar.SUNDAY) currentDayIndex -= 2;
            else currentDayIndex = 6;

            if (zeroValmy)      //no usage data was found for my usage
                for (; x < currentDayIndex; x++) entries.add(new BarEntry(x, new float[]{0, 0}));
            else
                while (x < currentDayIndex - 1) {
                    x++;
                    entries.add(new BarEntry(x, new float[]{0, 0}));
                }
            if (whatsClicked.equals(time)) {  //click on time
                tempValMy = (int) (spaceEng.getTotalUsageTime() / 60000);
                zeroValmy = false;
            } else if (whatsClicked.equals(unlocks)) {
                tempValMy = spaceEng.getUnlocks();
                zeroValmy = false;
            } else tempValMy = 0;
            if (tempValMy > limitVal)   //progress graph is above allowance limit
                entries.add(new BarEntry(currentDayIndex, new float[]{limitVal, tempValMy - limitVal}));
            else
                entries.add(new BarEntry(currentDayIndex, new float[]{tempValMy, 0}));
            if (tempValMy > max)    //max value
                max = tempValMy;
            // x becomes today's index, so the Sunday padding below continues from today.
            x = currentDayIndex;
        }

        // Padding happens only when some own data exists. An empty week keeps no entries, and
        // without a friend the chart shows its no-data text.
        if (!zeroValmy)     //add transparent bars till sunday
            while (x < 6) {
                x++;
                entries.add(new BarEntry(x, new float[]{0, 0}));
            }
        //Friend
        if (friendSelected) {
            if (crFriends.moveToFirst()) {
                cal = Calendar.getInstance(Locale.FRANCE);
                cal.setTimeInMillis(crFriends.getLong(1));
                int j = cal.get(Calendar.DAY_OF_WEEK);
                if (j > Calendar.SUNDAY) j -= 2;
                else j = 6;
                for (int k = 0; k < j; k++)
                    friendsEntries.add(new BarEntry(k, new float[]{0, 0}));
                int tempValFriends;
                do {
                    if (whatsClicked.equals(time))  //click on time
                        tempValFriends = (int) crFriends.getLong(0) / (1000 * 60);
                    else if (whatsClicked.equals(unlocks))
                        tempValFriends = crFriends.getInt(0);
                    else tempValFriends = 0;
                    cal.setTimeInMillis(crFriends.getLong(1));
                    j = cal.get(Calendar.DAY_OF_WEEK);
                    if (j > Calendar.SUNDAY) j -= 2;
                    else j = 6;
                    while (friendsEntries.size() < j) friendsEntries.add(new BarEntry(friendsEntries.size(), new float[]{0, 0}));

                    friendsEntries.add(new BarEntry(j, new float[]{tempValFriends, 0}));
                    if (tempValFriends > max)    //max value
                        max = tempValFriends;
                } while (crFriends.moveToNext());
                // Pads the friend set with zero bars up to Sunday.
                while (j < 6) {
                    j++;
                    friendsEntries.add(new BarEntry(j, new float[]{0, 0}));
                }
                zeroValfriend = false;
            } else    //no friend data found
                zeroValfriend = true;
            crFriends.close();
        } else zeroValfriend = false;

        weeklyChart.getLegend().setEnabled(false);
        weeklyChart.getAxisRight().setDrawLabels(false);
        weeklyChart.getAxisRight().setDrawAxisLine(false);
        weeklyChart.getAxisRight().setDrawGridLines(false);
        weeklyChart.getXAxis().setLabelCount(7, false);
        // setFitBars widens the X range by half a bar on both sides so the outer bars are drawn
        // whole.
        weeklyChart.setFitBars(true);
        // Four Y labels are forced evenly from 0 to the rounded top, e.g. 0, 70, 140, 210 for a
        // top of 210.
        weeklyChart.getAxisLeft().setLabelCount(4, true);
        // The chart object is reused across redraws, so old limit lines are removed before the
        // current goal's line is added below.
        weeklyChart.getAxisLeft().removeAllLimitLines();
        weeklyChart.getAxisLeft().setDrawAxisLine(false);
        weeklyChart.setNoDataText(mainActivity.getString(R.string.no_data));
        // The bars grow over one second on every redraw.
        weeklyChart.animateY(1000);
        weeklyChart.setTouchEnabled(true);
        weeklyChart.setPinchZoom(true);
        weeklyChart.getDescription().setEnabled(false);
        // Y starts at 0 and X ends at 7, so the seven positions 0 to 6 all fit.
        weeklyChart.getAxisLeft().setAxisMinimum(0);
        weeklyChart.getXAxis().setAxisMaximum(7);
        weeklyChart.getAxisLeft().setTypeface(tf_regular);
        weeklyChart.getXAxis().setTypeface(tf_regular);
        // Shared formatter that prints Y labels as whole numbers.
        weeklyChart.getAxisLeft().setValueFormatter(new myYAxisLabelFormatter());
        String[] xAxisLabelDays = new String[]{mainActivity.getString(R.string.mon),
                mainActivity.getString(R.string.tue),
                mainActivity.getString(R.string.wed),
                mainActivity.getString(R.string.thu),
                mainActivity.getString(R.string.fri),
                mainActivity.getString(R.string.sat),
                mainActivity.getString(R.string.sun)};
        XAxis xAxis = weeklyChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisLabelDays));
        // Labels are centred only for grouped bars, where a day's pair sits around the middle of
        // its group.
        xAxis.setCenterAxisLabels(friendSelected);

        // The Y-axis top is the larger of the goal and max, plus 5, rounded up to a multiple of
        // 10, so the limit line and the tallest bar stay below it. Goal 150 with max 200 gives
        // ceil(20.5) * 10 = 210; goal 150 with max 120 gives 160.
        if (limitVal > max)  //no value has exceeded the limit
            weeklyChart.getAxisLeft().setAxisMaximum((int) Math.ceil((limitVal + 5.0f) / 10.0f) * 10);
        else weeklyChart.getAxisLeft().setAxisMaximum((int) Math.ceil((max + 5.0f) / 10.0f) * 10);
        //add the limit line
        LimitLine ll = new LimitLine(limitVal, "");
        ll.setLineWidth(1f);
        weeklyChart.getAxisLeft().addLimitLine(ll);
        //set colors of graph based on numbers
        BarDataSet set;
        BarDataSet setFriend = null;
        set = new BarDataSet(entries, "");
        if (friendSelected) setFriend = new BarDataSet(friendsEntries, "");

        // Only the single-set chart prints values. The formatter prints a plus sign and the amount
        // over the current mode's goal, e.g. +50.0 for 200 against a goal of 150. It prints
        // nothing otherwise, so values within the goal stay unlabelled.
        if (!friendSelected) {
            set.setValueTypeface(tf_regular);
            set.setValueTextSize(10f);
            set.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (whatsClicked.equals(time)) {
                        if (value > goal_mins)  //goal_mins for usage time
                            return "+" + (value - goal_mins);
                    } else if (whatsClicked.equals(unlocks)) {
                        if (value > goal_unlocks)   //goal_unlocks for unlocks
                            return "+" + (value - goal_unlocks);
                    }
                    return "";
                }
            });
        } else {
            set.setDrawValues(false);
            setFriend.setDrawValues(false);
        }

        // Two colours for the two stack parts: the first for the portion up to the goal, the
        // second for the excess.
        ArrayList<Integer> colrs = new ArrayList<>();
        if (version < Build.VERSION_CODES.M) {
            ll.setLineColor(getResources().getColor(R.color.opaque_white));
            colrs.add(getResources().getColor(R.color.almost_solid_white));
            colrs.add(getResources().getColor(R.color.opaque_white));
            set.setHighLightColor(getResources().getColor(R.color.translucent_light_grey));
            set.setValueTextColor(getResources().getColor(R.color.almost_solid_white));
            // The friend colour follows the theme: orange gives blue, blue gives pink, green gives
            // orange and purple gives purple.
            if (friendSelected) {
                if (colour.equals(getString(R.string.const_orange)))
                    setFriend.setColor(getResources().getColor(R.color.friend_blue));
                else if (colour.equals(getString(R.string.const_blue)))
                    setFriend.setColor(getResources().getColor(R.color.friend_pink));
                else if (colour.equals(getString(R.string.const_green)))
                    setFriend.setColor(getResources().getColor(R.color.friend_orange));
                else if (colour.equals(getString(R.string.const_purple)))
                    setFriend.setColor(getResources().getColor(R.color.friend_purple));
            }
            weeklyChart.getAxisLeft().setGridColor(getResources().getColor(R.color.almost_transparent_white));
            weeklyChart.getXAxis().setGridColor(getResources().getColor(R.color.almost_transparent_white));
            weeklyChart.getXAxis().setAxisLineColor(getResources().getColor(R.color.almost_transparent_white));
            weeklyChart.getAxisLeft().setTextColor(getResources().getColor(R.color.almost_solid_white));
            weeklyChart.setNoDataTextColor(getResources().getColor(R.color.almost_solid_white));
            weeklyChart.getXAxis().setTextColor(getResources().getColor(R.color.almost_solid_white));
        } else {
            ll.setLineColor(ContextCompat.getColor(mainActivity, R.color.opaque_white));
            colrs.add(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            colrs.add(ContextCompat.getColor(mainActivity, R.color.opaque_white));
            set.setHighLightColor(ContextCompat.getColor(mainActivity, R.color.translucent_light_grey));
            set.setValueTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            if (friendSelected) {
                if (colour.equals(getString(R.string.const_orange)))
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_blue));
                else if (colour.equals(getString(R.string.const_blue)))
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_pink));
                else if (colour.equals(getString(R.string.const_green)))
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_orange));
                else if (colour.equals(getString(R.string.const_purple)))
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_purple));
            }
            weeklyChart.getAxisLeft().setGridColor(ContextCompat.getColor(mainActivity, R.color.almost_transparent_white));
            weeklyChart.getXAxis().setGridColor(ContextCompat.getColor(mainActivity, R.color.almost_transparent_white));
            weeklyChart.getXAxis().setAxisLineColor(ContextCompat.getColor(mainActivity, R.color.almost_transparent_white));
            weeklyChart.getAxisLeft().setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            weeklyChart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            weeklyChart.getXAxis().setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
        }

        set.setColors(colrs);
        BarData data = null;
        // data stays null when there is nothing to show, and setData(null) makes the chart show
        // its no-data text. With a friend, the two sets share the chart at bar width 0.33.
        if (!friendSelected && !zeroValmy)
            data = new BarData(set);
        else if (friendSelected && (!zeroValmy || !zeroValfriend)) {
            data = new BarData(set, setFriend);
            data.setBarWidth(0.33f);
        }
        weeklyChart.setData(data);
        // groupBars runs only when both sets have data. The group width is 2 * (0.33 + 0.05) +
        // 0.23 = 0.99, about one X unit, so the seven day groups starting at 0 fill the 0 to 7
        // axis.
        if (friendSelected && !zeroValmy && !zeroValfriend)
            weeklyChart.groupBars(0f, 0.23f, 0.05f);
        weeklyChart.invalidate();
    }

    //For program line graph
    void populateProgramChart() {
        // Builds the 60-day line chart. x from 1 to 60 is the day's offset from startDate plus 1,
        // and y is that day's minutes or unlocks. Today's live value is added, and a selected
        // friend gets a second filled line. Callers reach it only in Time or Unlocks mode, the two
        // branches that assign cr.
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Entry> friendEntries = new ArrayList<>();
        Cursor cr = null, crFriends = null;
        boolean zeroValmy = false, zeroValfriend = false;

        if (whatsClicked.equals(time)) {
            cr = dbInter.getUsageBetweenTwoDates(startDate, endDate);
            if (friendSelected)
                crFriends = dbInter.getFriendUsageBetweenTwoDates(friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com") ? friendName : friendEmail, startDate, endDate);
        } else if (whatsClicked.equals(unlocks)) {
            cr = dbInter.getUnlocksBetweenTwoDates(startDate, endDate);
            if (friendSelected)
                crFriends = dbInter.getFriendUnlocksBetweenTwoDates(friendEmail.contains("@dummy.com") && !friendEmail.equals("average@dummy.com") ? friendName : friendEmail, startDate, endDate);
        }
        if (cr.moveToFirst()) {
            // Points are placed by date, as the friend's below: the offset from startDate plus 1,
            // with zero points on the days without a row.
            for (int i = 1; i <= cr.getCount(); i++) {
                int x = (int) Math.round((cr.getLong(1) - startDate) / (1000 * 60 * 60 * 24.0)) + 1;
                while (entries.size() + 1 < x) entries.add(new Entry(entries.size() + 1, 0));
                // Time rows are cut to whole minutes, as in the bar chart.
                if (whatsClicked.equals(time))
                    entries.add(new Entry(x, (int) cr.getLong(0) / (1000 * 60)));
                else if (whatsClicked.equals(unlocks))
                    entries.add(new Entry(x, cr.getInt(0)));
                cr.moveToNext();
            }
        } else zeroValmy = true;
        cr.close();

        // Pads to 60 points, x 1 to 60, so that today's value can take the place of its zero at
        // index daysDiff - 1. daysDiff is at most 60.
        if (entries.size() < 60) {
            do {
                entries.add(new Entry(entries.size() + 1, 0));
            } while (entries.size() < 60);
        }

        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayInMillis = cal.getTimeInMillis();
        if (todayInMillis >= startDate && todayInMillis <= endDate) {
            // Today's day offset inside the window, counted from 1; with startDate ten days before
            // today it is 10 + 1 = 11. Rounded, as a daylight-saving change makes the gap an hour
            // off whole days.
            int daysDiff = (int) Math.round((todayInMillis - startDate) / (1000 * 60 * 60 * 24.0));   //calculate today's XCoordinate
            daysDiff += 1;
            // The live value overwrites the padded zero at list index daysDiff - 1, whose entry
            // has x daysDiff; today at x 11 replaces index 10.
            if (whatsClicked.equals(time)) {
                if (entries.size() > 0)
                    entries.set(daysDiff - 1, new Entry(daysDiff, (int) (spaceEng.getTotalUsageTime() / (1000 * 60))));
                else entries.add(new Entry(daysDiff, (int) (spaceEng.getTotalUsageTime() / (1000 * 60))));
                zeroValmy = false;
            } else if (whatsClicked.equals(unlocks)) {
                if (entries.size() > 0) entries.set(daysDiff - 1, new Entry(daysDiff, spaceEng.getUnlocks()));
                else entries.add(new Entry(daysDiff, spaceEng.getUnlocks()));
                zeroValmy = false;
            }
        }

        //For friend
        if (friendSelected) {
            if (crFriends.moveToFirst()) {
                for (int j = 1; !crFriends.isAfterLast(); j++) {
                    // Friend points are placed by date: the offset from startDate plus 1. Days
                    // without a row first get zero points, and the shared counter j jumps ahead so
                    // the next row is compared with the right day. A first row two days after
                    // startDate gives x = 3, with zeros at 1 and 2. The loop runs until the last
                    // row, as j counts days, not rows.
                    int tempValueXfriend = (int) Math.round((crFriends.getLong(1) - startDate) / (1000 * 60 * 60 * 24.0)) + 1;
                    if (tempValueXfriend > j)
                        do {
                            friendEntries.add(new Entry(j, 0));
                        } while (tempValueXfriend > ++j);
                    if (whatsClicked.equals(time))  //click on time
                        friendEntries.add(new Entry(tempValueXfriend, (int) crFriends.getLong(0) / (1000 * 60)));
                    else if (whatsClicked.equals(unlocks))
                        friendEntries.add(new Entry(tempValueXfriend, crFriends.getInt(0)));
                    crFriends.moveToNext();
                }
            } else zeroValfriend = true;
            crFriends.close();

            // Pads the friend line to 60 points like the user's.
            if (friendEntries.size() < 60) {
                do {
                    friendEntries.add(new Entry(friendEntries.size() + 1, 0));
                } while (friendEntries.size() < 60);
            }
        }

        if (friendSelected) {
            if (!zeroValmy && zeroValfriend)     //add data till x axis=60
                for (int l = 1; l <= 60; l++) {
                    friendEntries.add(new Entry(l, 0));
                }
            else if (zeroValmy && !zeroValfriend)
                for (int l = 1; l <= 60; l++) {
                    entries.add(new Entry(l, 0));
                }
        }

        //Setting individual variables
        LimitLine ll = null;
        // The limit line carries the allowance label and uses the current mode's goal.
        if (whatsClicked.equals(time))
            ll = new LimitLine(goal_mins, mainActivity.getString(R.string.your_allownace));
        else if (whatsClicked.equals(unlocks))
            ll = new LimitLine(goal_unlocks, mainActivity.getString(R.string.your_allownace));
        LineDataSet set1 = new LineDataSet(entries, "");
        // HORIZONTAL_BEZIER draws a smoothed curve between the daily points instead of straight
        // segments.
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setLineWidth(2f);
        LineDataSet setFriend = null;
        if (friendSelected) {
            setFriend = new LineDataSet(friendEntries, "");
            setFriend.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            setFriend.setLineWidth(2f);
        }

        if (version < Build.VERSION_CODES.M) {
            set1.setColor(getResources().getColor(R.color.white));
            set1.setFillColor(getResources().getColor(R.color.white));
            if (friendSelected) {
                if (colour.equals(getString(R.string.const_orange))) {
                    setFriend.setColor(getResources().getColor(R.color.friend_blue));
                    setFriend.setFillColor(getResources().getColor(R.color.friend_blue));
                } else if (colour.equals(getString(R.string.const_blue))) {
                    setFriend.setColor(getResources().getColor(R.color.friend_pink));
                    setFriend.setFillColor(getResources().getColor(R.color.friend_pink));
                } else if (colour.equals(getString(R.string.const_green))) {
                    setFriend.setColor(getResources().getColor(R.color.friend_orange));
                    setFriend.setFillColor(getResources().getColor(R.color.friend_orange));
                } else if (colour.equals(getString(R.string.const_purple))) {
                    setFriend.setColor(getResources().getColor(R.color.friend_purple));
                    setFriend.setFillColor(getResources().getColor(R.color.friend_purple));
                }
            }
            ll.setLineColor(getResources().getColor(R.color.almost_solid_white));
            ll.setTextColor(getResources().getColor(R.color.almost_solid_white));
        } else {
            set1.setColor(ContextCompat.getColor(mainActivity, R.color.white));
            set1.setFillColor(ContextCompat.getColor(mainActivity, R.color.white));
            if (friendSelected) {
                if (colour.equals(getString(R.string.const_orange))) {
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_blue));
                    setFriend.setFillColor(ContextCompat.getColor(mainActivity, R.color.friend_blue));
                } else if (colour.equals(getString(R.string.const_blue))) {
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_pink));
                    setFriend.setFillColor(ContextCompat.getColor(mainActivity, R.color.friend_pink));
                } else if (colour.equals(getString(R.string.const_green))) {
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_orange));
                    setFriend.setFillColor(ContextCompat.getColor(mainActivity, R.color.friend_orange));
                } else if (colour.equals(getString(R.string.const_purple))) {
                    setFriend.setColor(ContextCompat.getColor(mainActivity, R.color.friend_purple));
                    setFriend.setFillColor(ContextCompat.getColor(mainActivity, R.color.friend_purple));
                }
            }
            ll.setLineColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            ll.setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
        }
        // A fill alpha of 80 out of 255 leaves both filled areas partly see-through where they
        // overlap.
        set1.setFillAlpha(80);
        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        if (friendSelected) {
            setFriend.setFillAlpha(80);
            setFriend.setDrawFilled(true);
            setFriend.setDrawCircles(false);
            setFriend.setDrawValues(false);
        }

        programChart.getAxisRight().setDrawLabels(false);
        programChart.getDescription().setEnabled(false);
        programChart.getLegend().setEnabled(false);
        programChart.getAxisRight().setDrawGridLines(false);
        // Y starts at 0; up to four Y labels are requested without forcing them.
        programChart.getAxisLeft().setAxisMinimum(0);
        programChart.getAxisLeft().setLabelCount(4, false);
        // Five X labels are forced at even spacing across the window.
        programChart.getXAxis().setLabelCount(5, true);
        // The lines are drawn left to right over one second on every redraw.
        programChart.animateX(1000);
        programChart.getAxisLeft().setDrawAxisLine(false);
        programChart.getAxisRight().setDrawAxisLine(false);
        programChart.getAxisLeft().removeAllLimitLines();
        // Old limit lines are removed before the goal line is added, as the chart object is reused
        // across redraws.
        programChart.getAxisLeft().addLimitLine(ll);
        programChart.getAxisLeft().setValueFormatter(new myYAxisLabelFormatter());
        programChart.setNoDataText(mainActivity.getString(R.string.no_data));
        if (version < Build.VERSION_CODES.M) {
            programChart.getXAxis().setGridColor(getResources().getColor(R.color.translucent_white_2));
            programChart.getXAxis().setAxisLineColor(getResources().getColor(R.color.translucent_white_2));
            programChart.getAxisLeft().setGridColor(getResources().getColor(R.color.translucent_white));
            programChart.getAxisLeft().setTextColor(getResources().getColor(R.color.almost_solid_white));
            programChart.setNoDataTextColor(getResources().getColor(R.color.almost_solid_white));
            programChart.getXAxis().setTextColor(getResources().getColor(R.color.almost_solid_white));
        } else {
            programChart.getXAxis().setGridColor(ContextCompat.getColor(mainActivity, R.color.translucent_white_2));
            programChart.getXAxis().setAxisLineColor(ContextCompat.getColor(mainActivity, R.color.translucent_white_2));
            programChart.getAxisLeft().setGridColor(ContextCompat.getColor(mainActivity, R.color.translucent_white));
            programChart.getAxisLeft().setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            programChart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
            programChart.getXAxis().setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
        }

        // Same rule as the bar chart: data stays null when nothing is drawable, so the no-data
        // text appears.
        LineData data = null;
        //reload new data
        if (!friendSelected && !zeroValmy)
            data = new LineData(set1);
        else if (friendSelected && (!zeroValmy || !zeroValfriend)) {
            data = new LineData(set1, setFriend);
        }
        programChart.setData(data);
        programChart.invalidate();
    }

    /**
     * Ranks apps by summed time over the shown range and fills up to six pie charts. Each filled
     * chart shows the app's minutes and its share of the range's total phone minutes. Without
     * usage access it shows a dialog and switches back to the Time tab.
     */
    void popualateAppUsage() {
        final AppOpsManager appOps = (AppOpsManager) mainActivity.getSystemService(Context.APP_OPS_SERVICE);
        // The usage-stats app op is checked for this app's uid. MODE_DEFAULT defers to the
        // PACKAGE_USAGE_STATS permission check; any other mode counts as granted only when it is
        // MODE_ALLOWED.
        int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), mainActivity.getPackageName());

        boolean granted = mode == AppOpsManager.MODE_DEFAULT ? mainActivity.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED : mode == AppOpsManager.MODE_ALLOWED;
        if (!granted) {
            AppUsageAcessFragment accessDialog = new AppUsageAcessFragment();
            accessDialog.show(getFragmentManager(), "app usage permission");
            // performClick on the Time tab hides the pie layout and redraws the time chart, so the
            // screen does not stay on empty pies while the dialog is up.
            layoutTime.performClick();
        } else {
            // Rows as read here hold ten name and value pairs in columns 2 to 21: names at even
            // columns, values in the odd column after them. Positive values are summed per name
            // across all rows in the range.
            Cursor crAllTracked = dbInter.getAppUsageBetwenTwoDates(startDate, endDate);
            HashMap<String, Integer> mapAppTime = new HashMap<>();
            if (crAllTracked.moveToFirst()) {
                do {
                    for (int i = 3; i <= 21; i = i + 2) {
                        if (crAllTracked.getInt(i) > 0) {
                            int temp = 0;
                            if (mapAppTime.containsKey(crAllTracked.getString(i - 1)))
                                temp = mapAppTime.get(crAllTracked.getString(i - 1));
                            // With two days showing 600 and 900 for one package, the map holds
                            // 1500 for it.
                            mapAppTime.put(crAllTracked.getString(i - 1), temp + crAllTracked.getInt(i));
                        }
                    }
                } while (crAllTracked.moveToNext());
            }
            crAllTracked.close();

            int total = 0;
            // total is the range's phone time in whole minutes, from the same daily rows as the
            // Time chart. Each row is cut to minutes before it is added.
            Cursor crMyUsage = dbInter.getUsageBetweenTwoDates(startDate, endDate);
            if (crMyUsage.moveToFirst()) {
                do {
                    total += (int) (crMyUsage.getLong(0) / (1000 * 60));
                } while (crMyUsage.moveToNext());
            }
            crMyUsage.close();

            Calendar cal = Calendar.getInstance(Locale.FRANCE);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long todayInMillis = cal.getTimeInMillis();
            // Today's figures come from the system event log. Events from time 0 to now are passed
            // with a start at the later of today's midnight and the program start. The live total
            // minutes are added to total.
            if (todayInMillis >= startDate && todayInMillis <= endDate) {
                UsageEvents events = ((UsageStatsManager) mainActivity.getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(0, System.currentTimeMillis());
                long programStartDate = dbInter.getProgramStartDate();
                long start = todayInMillis < programStartDate ? programStartDate : todayInMillis;
                HashMap<String, Integer> mapTodayAppTime = dbInter.getAllActivities(events, start, System.currentTimeMillis());
                TreeMap<String, Integer> treeSorted = dbInter.getTopActivities(mapTodayAppTime);
                // Today's values are added to the stored sum of the same package, or inserted when
                // the package is new.
                for (Map.Entry<String, Integer> entry : treeSorted.entrySet())
                    mapAppTime.put(entry.getKey(), mapAppTime.containsKey(entry.getKey()) ? mapAppTime.get(entry.getKey()) + entry.getValue() : entry.getValue());
                total += (int) (spaceEng.getTotalUsageTime() / (1000 * 60));
            }
            // Charts follow the reverse of the TreeMap's iteration order, at most six. With a
            // total of 0 or no apps nothing is drawn, and the slots stay as the callers'
            // resetAppUsageGraphs left them.
            TreeMap<String, Integer> sorted = dbInter.getTopActivities(mapAppTime);
            if (total > 0 && sorted.size() > 0) {
                PackageManager packageManager = mainActivity.getPackageManager();
                // j is the rank of the current app, from 1, and picks its slot.
                int j = 1;
                for (Map.Entry<String, Integer> entry : sorted.descendingMap().entrySet()) {
                    if (j > 6)
                        break;
                    // mins is the stored value divided by 60, and perc is the whole-minute share
                    // of total. A value of 1800 gives 30 minutes; with total 120 the share is 30 *
                    // 100 / 120 = 25, drawn as slices of 25 and 75. Integer division floors both.
                    int mins = entry.getValue() / 60;
                    int perc = (entry.getValue() / 60) * 100 / total;

                    ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
                    entries.add(new PieEntry(perc, 0));
                    entries.add(new PieEntry(100 - perc, 1));

                    // The app's share is drawn white and the rest translucent; slice values are
                    // hidden because the centre text shows the minutes.
                    PieDataSet dataSet = new PieDataSet(entries, "");
                    if (version < Build.VERSION_CODES.M)
                        dataSet.setColors(new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.translucent_white)});
                    else
                        dataSet.setColors(new int[]{ContextCompat.getColor(mainActivity, R.color.white), ContextCompat.getColor(mainActivity, R.color.translucent_white)});
                    dataSet.setDrawValues(false);
                    PieData data = new PieData(dataSet);
                    // The centre text is the minutes over the minute label. A RelativeSizeSpan
                    // from the newline to the end draws the second line at half size.
                    String s = String.valueOf(mins) + "\n" + mainActivity.getString(R.string.min);
                    SpannableString centerText = new SpannableString(s);
                    centerText.setSpan(new RelativeSizeSpan(.5f), s.indexOf("\n"), s.length(), 0);

                    String appName;
                    // Any package whose name contains the dialer package is shown under the calls
                    // label instead of its own label.
                    if (entry.getKey().contains("com.android.dialer"))
                        appName = mainActivity.getString(R.string.calls);
                    else {
                        // An app removed since keeps its chart, under its package name.
                        try {
                            // The app label is looked up by package name with no flags.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(entry.getKey(), 0);
                            appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
                        } catch (PackageManager.NameNotFoundException e) {
                            appName = entry.getKey();
                        }
                    }

                    // The rank decides the slot: rank 1 goes to the first chart, rank 6 to the
                    // last.
                    switch (j) {
                        case 1:
                            customizeAppUsageChart(appUsage1, centerText);
                            appUsage1.setData(data);
                            tvAppUsage1Desc.setText(appName);
                            break;
                        case 2:
                            customizeAppUsageChart(appUsage2, centerText);
                            appUsage2.setData(data);
                            tvAppUsage2Desc.setText(appName);
                            break;
                        case 3:
                            customizeAppUsageChart(appUsage3, centerText);
                            appUsage3.setData(data);
                            tvAppUsage3Desc.setText(appName);
                            break;
                        case 4:
                            customizeAppUsageChart(appUsage4, centerText);
                            appUsage4.setData(data);
                            tvAppUsage4Desc.setText(appName);
                            break;
                        case 5:
                            customizeAppUsageChart(appUsage5, centerText);
                            appUsage5.setData(data);
                            tvAppUsage5Desc.setText(appName);
                            break;
                        case 6:
                            customizeAppUsageChart(appUsage6, centerText);
                            appUsage6.setData(data);
                            tvAppUsage6Desc.setText(appName);
                            break;
                    }
                    j++;
                }
            }
        }
    }

    /**
     * Empties all six pies and labels, so a range with fewer top apps leaves the later slots blank
     * instead of showing the previous range's apps.
     */
    private void resetAppUsageGraphs() {
        appUsage1.setData(null);
        appUsage1.invalidate();
        tvAppUsage1Desc.setText("");
        appUsage2.setData(null);
        appUsage2.invalidate();
        tvAppUsage2Desc.setText("");
        appUsage3.setData(null);
        appUsage3.invalidate();
        tvAppUsage3Desc.setText("");
        appUsage4.setData(null);
        appUsage4.invalidate();
        tvAppUsage4Desc.setText("");
        appUsage5.setData(null);
        appUsage5.invalidate();
        tvAppUsage5Desc.setText("");
        appUsage6.setData(null);
        appUsage6.invalidate();
        tvAppUsage6Desc.setText("");
    }

    /**
     * Styles one pie as a ring: a hole at 65 percent of the radius, a translucent circle out to 70
     * percent, centre text at 20 in the regular font, and no legend, description or touch. The
     * no-data text is the app-usage one.
     */
    private void customizeAppUsageChart(PieChart pieChart, CharSequence s) {
        pieChart.setDrawHoleEnabled(true);
        if (version < Build.VERSION_CODES.M) {
            pieChart.setHoleColor(getResources().getColor(R.color.translucent_white));
            pieChart.setCenterTextColor(getResources().getColor(R.color.white));
            pieChart.setTransparentCircleColor(getResources().getColor(R.color.white));
            pieChart.setNoDataTextColor(getResources().getColor(R.color.almost_solid_white));
        } else {
            pieChart.setHoleColor(ContextCompat.getColor(mainActivity, R.color.translucent_white));
            pieChart.setCenterTextColor(ContextCompat.getColor(mainActivity, R.color.white));
            pieChart.setTransparentCircleColor(ContextCompat.getColor(mainActivity, R.color.white));
            pieChart.setNoDataTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
        }
        pieChart.setDrawCenterText(true);
        pieChart.setCenterText(s);
        pieChart.setCenterTextTypeface(tf_regular);
        pieChart.setCenterTextSize(20f);
        pieChart.setHoleRadius(65);
        pieChart.setTransparentCircleRadius(70);
        pieChart.setTransparentCircleAlpha(70);
        pieChart.getLegend().setEnabled(false);
        pieChart.animateY(1000);
        pieChart.getDescription().setEnabled(false);
        pieChart.setTouchEnabled(false);
        pieChart.setNoDataText(mainActivity.getString(R.string.no_data_app_usage));
    }

    //Recycler view of friend names
    private class HLVAdapter extends RecyclerView.Adapter<HLVAdapter.ViewHolder> {
        /**
         * friends and emails are parallel lists: position i's name and address belong to the same
         * entry. getItemCount uses friends alone, so both lists must have the same length.
         */
        ArrayList<String> friends = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();
        Context context;
        /**
         * v holds the most recently inflated row; each holder keeps its own row view.
         */
        View v;
        /**
         * Address of the selected entry. On the next bind, rows with this address get the filled
         * circle and white initial.
         */
        String resetExcept;

        /**
         * Keeps the caller's lists by reference.
         */
        HLVAdapter(Context context, ArrayList<String> friends, ArrayList<String> emails) {
            this.context = context;
            this.friends = friends;
            this.emails = emails;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates one row; the holder attaches its own click listener.
            v = LayoutInflater.from(context).inflate(R.layout.friends_names_progress, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binds one entry: an initial or the Add Friend icon, the name, theme colours, and
            // tags carrying the address and name for the click handler.
            String tempName = friends.get(position);
            String tempEmail = emails.get(position);
            // The Add Friend entry is recognised by its label text; it hides the initial and shows
            // the invite icon instead.
            if (tempName.equals(mainActivity.getString(R.string.add_friend))) {
                holder.tvInitial.setVisibility(View.GONE);
                holder.ivAddFriends.setVisibility(View.VISIBLE);
            } else if (tempEmail.contains("age@dummy.com")) {
                holder.tvInitial.setText(getString(R.string.age).substring(0, 1));
            } else if (tempEmail.contains("gender@dummy.com")) {
                holder.tvInitial.setText(getString(R.string.gender).substring(0, 1));
            } else if (tempEmail.contains("profession@dummy.com")) {
                holder.tvInitial.setText(getString(R.string.profession).substring(0, 1));
            } else if (tempEmail.contains("country@dummy.com")) {
                holder.tvInitial.setText(getString(R.string.country).substring(0, 1));
            } else {
                // Other entries show the first character of the name, so the name must not be
                // empty.
                holder.tvInitial.setText(tempName.substring(0, 1));
            }
            // The average-user label is drawn at a smaller size.
            if (tempName.equals(mainActivity.getString(R.string.avg_user))) {
                holder.tvName.setTextSize(12f);
            }
            holder.tvName.setText(tempName);
            // Tags keyed by string resource ids carry the entry to ViewHolder.onClick, which reads
            // them back with the same keys.
            holder.v.setTag(R.string.email, tempEmail);
            holder.v.setTag(R.string.nick_name, tempName);

            // The theme decides the circle drawable, the invite icon and the text colours. The Add
            // Friend label takes the theme colour; other entries take the friend colour also used
            // for the friend's chart data.
            if (colour.equals(getString(R.string.const_orange))) {
                holder.tvInitial.setBackgroundResource(R.drawable.circle_for_orange_friend);
                holder.ivAddFriends.setImageResource(R.drawable.invite_friends_selected_or);
                if (version < Build.VERSION_CODES.M) {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(getResources().getColor(R.color.orange_end));
                    else {
                        holder.tvName.setTextColor(getResources().getColor(R.color.friend_blue));
                        holder.tvInitial.setTextColor(getResources().getColor(R.color.friend_blue));
                    }
                } else {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    else {
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_blue));
                        holder.tvInitial.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_blue));
                    }
                }
            } else if (colour.equals(getString(R.string.const_blue))) {
                holder.tvInitial.setBackgroundResource(R.drawable.circle_for_blue_friend);
                holder.ivAddFriends.setImageResource(R.drawable.invite_friends_selected_bl);
                if (version < Build.VERSION_CODES.M) {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(getResources().getColor(R.color.blue_end));
                    else {
                        holder.tvName.setTextColor(getResources().getColor(R.color.friend_pink));
                        holder.tvInitial.setTextColor(getResources().getColor(R.color.friend_pink));
                    }
                } else {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    else {
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_pink));
                        holder.tvInitial.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_pink));
                    }
                }
            } else if (colour.equals(getString(R.string.const_green))) {
                holder.tvInitial.setBackgroundResource(R.drawable.circle_for_green_friend);
                holder.ivAddFriends.setImageResource(R.drawable.invite_friends_selected_gr);
                if (version < Build.VERSION_CODES.M) {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(getResources().getColor(R.color.green_end));
                    else {
                        holder.tvName.setTextColor(getResources().getColor(R.color.friend_orange));
                        holder.tvInitial.setTextColor(getResources().getColor(R.color.friend_orange));
                    }
                } else {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    else {
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_orange));
                        holder.tvInitial.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_orange));
                    }
                }
            } else if (colour.equals(getString(R.string.const_purple))) {
                holder.tvInitial.setBackgroundResource(R.drawable.circle_for_purple_friend);
                holder.ivAddFriends.setImageResource(R.drawable.invite_friends_selected_pr);
                if (version < Build.VERSION_CODES.M) {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(getResources().getColor(R.color.purple_end));
                    else {
                        holder.tvName.setTextColor(getResources().getColor(R.color.friend_purple));
                        holder.tvInitial.setTextColor(getResources().getColor(R.color.friend_purple));
                    }
                } else {
                    if (tempName.equals(mainActivity.getString(R.string.add_friend)))
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    else {
                        holder.tvName.setTextColor(ContextCompat.getColor(mainActivity,R.color.friend_purple));
                        holder.tvInitial.setTextColor(ContextCompat.getColor(mainActivity, R.color.friend_purple));
                    }
                }
            }
            // After a selection, notifyDataSet rebinds the rows, and the selected row is drawn
            // with a filled circle and a white initial.
            if(resetExcept != null && !resetExcept.isEmpty()){
                if(tempEmail.equals(resetExcept)){
                    if (colour.equals(getString(R.string.const_orange))) {
                        holder.tvInitial.setBackgroundResource(R.drawable.filled_cricle_for_orange_friend);
                    } else if (colour.equals(getString(R.string.const_blue))) {
                        holder.tvInitial.setBackgroundResource(R.drawable.filled_cricle_for_blue_friend);
                    } else if (colour.equals(getString(R.string.const_green))) {
                        holder.tvInitial.setBackgroundResource(R.drawable.filled_cricle_for_green_friend);
                    } else if (colour.equals(getString(R.string.const_purple))) {
                        holder.tvInitial.setBackgroundResource(R.drawable.filled_cricle_for_purple_friend);
                    }
                    if (version < Build.VERSION_CODES.M) {
                        holder.tvInitial.setTextColor(getResources().getColor(R.color.almost_solid_white));
                    } else
                        holder.tvInitial.setTextColor(ContextCompat.getColor(mainActivity, R.color.almost_solid_white));
                }
            }

            // Binding the entry MainActivity asked to show clears the request, so the friends list
            // is not opened again on the next view creation.
            if(((MainActivity)mainActivity).friendEmailForProgress.equals(tempEmail))
                ((MainActivity)mainActivity).friendEmailForProgress = "";
        }

        @Override
        public int getItemCount() {
            // The count comes from the names list alone.
            return friends.size();
        }

        /**
         * Stores the selected address and rebinds all rows so the highlight moves to it.
         */
        void notifyDataSet(String email) {
            this.resetExcept = email;
            notifyDataSetChanged();
        }

        /**
         * Holds a row's views and handles its clicks; the whole row view is the click target.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private View v;
            private TextView tvInitial, tvName;
            private ImageView ivAddFriends;

            private ViewHolder(View v) {
                super(v);
                this.v = v;
                tvInitial = (TextView) v.findViewById(R.id.tvInitial);
                tvName = (TextView) v.findViewById(R.id.tvName);
                ivAddFriends = (ImageView) v.findViewById(R.id.ivAddFriends);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Reads the entry from the tags set in onBindViewHolder and stores it in the
                // fragment's friend fields before any check. These fields therefore change even
                // when the click only opens a popup or the pro screen.
                friendEmail = v.getTag(R.string.email).toString();
                friendName = v.getTag(R.string.nick_name).toString();
                if (pro_type == 1 || friendEmail.contains("average@dummy.com") || friendEmail.contains("age@dummy.com") || friendEmail.contains("gender@dummy.com")) {
                    if (tvName.getText().equals(mainActivity.getString(R.string.add_friend))) {
                        ((MainActivity) getActivity()).openInviteFriends();
                    } else if (friendEmail.contains("no_")) {   //user has not added age/gender/profession/country in settings
                        Intent errPopup = new Intent(mainActivity, GenericPopup.class);
                        errPopup.putExtra(mainActivity.getString(R.string.generic_popup_type), 1);
                        errPopup.putExtra(mainActivity.getString(R.string.generic_popup_msg), mainActivity.getString(R.string.complete_profile));
                        mainActivity.startActivity(errPopup);
                    } else {
                        // Marks the row, sets friendSelected and starts the fetch, which either
                        // redraws at once or goes through SpaceEngine's cloud fetch.
                        HLVAdapter.this.notifyDataSet(friendEmail);
                        friendSelected = true;
                        fetchFriendFromServer();
                    }
                } else {    //please upgrade to PRO
                    Intent goToPro = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(goToPro);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        }
    }
    /**
     * Dialog asking for usage access. It is a static nested class, so the framework can recreate
     * the fragment from its class.
     */
    public static class AppUsageAcessFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context ctx = getContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(getString(R.string.grant_app_usage_access_title));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.grant_app_usage_access_msg));
            ctx.getSharedPreferences(getString(R.string.SPPrevSetting), Context.MODE_PRIVATE).edit();
            builder.setPositiveButton(ctx.getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // ACTION_USAGE_ACCESS_SETTINGS opens the system screen listing apps with
                        // usage access. If no activity handles it, startActivity throws and a
                        // toast is shown instead. The dialog is dismissed in both cases.
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(ctx, ctx.getString(R.string.apps_with_usage_access_err), Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                }
            });
            // The negative button only closes the dialog; the Time tab was already selected when
            // the dialog was shown.
            builder.setNegativeButton(ctx.getString(R.string.do_it_myself), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                }
            });
            return builder.create();
        }
    }

    //Y axis labels of both graphs as whole numbers: minutes for Time, counts for Unlocks
    static class myYAxisLabelFormatter implements IAxisValueFormatter {
        /**
         * Truncates toward zero: 52.7 gives 52.
         */
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.valueOf((int) value);
        }
    }

    //Orders keys by their mapped value, then by key
    static class ValueComparator implements Comparator<String> {
        /**
         * Map whose values decide the order. Both compared keys must be present in it, since a
         * missing key's null value would be dereferenced.
         */
        Map<String, Integer> base;

        ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        /**
         * Orders ascending by value and breaks ties by key, so two keys with equal values still
         * compare as unequal and a TreeMap using this comparator keeps both. With base {a: 5, b:
         * 5}, compare(a, b) is negative.
         */
        public int compare(String a, String b) {
            Integer valA = base.get(a), valB = base.get(b);
            if (valA.equals(valB))
                return a.compareTo(b);
            else
                return valA.compareTo(valB);
        }
    }
}
