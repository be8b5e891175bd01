/*
 * Shows the goal settings screen: two seek bars, one for a daily time allowance in minutes and one
 * for an unlock allowance, plus a row that opens the excluded-apps list. onCreateView reads the
 * saved values from one preferences file. When the user lifts a finger, each seek bar writes its
 * snapped value back and asks any placed SpaceWidget instances to refresh. Releasing either bar
 * also sets a flag that onDestroy checks before it queues a goal sync row and pushes data to the
 * cloud. Recommended values appear as markers under each bar once layout has given the views their
 * widths.
 */
package ixdavel.andriod.breakfree.deux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Goals extends Fragment {

    /**
     * Host activity, captured in onCreate. The listeners below use it as their Context, and
     * onCreate runs before onCreateView, so it is set in time.
     */
    private Activity mainActivity;
    private SharedPreferences spObjPrevSettings;
    /**
     * One editor shared by both seek-bar listeners; each write is followed by apply, which saves
     * asynchronously.
     */
    private SharedPreferences.Editor spObjPrevSettingsEdit;
    /**
     * Set when either seek bar is released. onDestroy syncs only when this is true, so opening the
     * screen without changing anything sends nothing.
     */
    private boolean updateOnServer = false;
    /**
     * Kept as a field because onResume rewrites its text after onCreateView has assigned it.
     */
    private TextView tv_exclude_apps_msg;
    /**
     * Preferences file whose number of entries onResume shows as the count of excluded apps.
     */
    private SharedPreferences spAppList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        // Both preference files are opened with mode 0, private to the app.
        spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), 0);
        spObjPrevSettingsEdit = spObjPrevSettings.edit();
        spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppExcludeList), 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.goals, container, false);

        final RelativeLayout layout_main = (RelativeLayout) view.findViewById(R.id.layoutMain);
        TextView tv_goal_settings = (TextView) view.findViewById(R.id.tvGoalSetting);
        TextView tv_time_allowance = (TextView) view.findViewById(R.id.tvTimeAllowance);
        final TextView tv_time_allowance_val = (TextView) view.findViewById(R.id.tvTimeAllowanceVal);
        final TextView tv_time_allowance_lm = (TextView) view.findViewById(R.id.tvTimeAllowanceLM);
        final TextView tv_ta_learn = (TextView) view.findViewById(R.id.tvTALearnMore);
        final TextView tv_ua_learn = (TextView) view.findViewById(R.id.tvUALearnMore);
        final TextView tv_ea_learn = (TextView) view.findViewById(R.id.tvEALearnMore);
        final SeekBar sb_time_allowance = (SeekBar) view.findViewById(R.id.seekBarTimeAllowance);
        final TextView tv_time_allowance_reco_for_you = (TextView) view.findViewById(R.id.tvTimeAllownanceReco);
        final TextView tv_unlock_allowance = (TextView) view.findViewById(R.id.tvUnlockAllowance);
        final TextView tv_unlock_allowance_val = (TextView) view.findViewById(R.id.tvUnlockAllowanceVal);
        final LinearLayout ll_time_allowance_reco = (LinearLayout) view.findViewById(R.id.layoutTimeAllowanceReco);
        final TextView tv_unlock_allowance_lm = (TextView) view.findViewById(R.id.tvUnlockAllowanceLM);
        final SeekBar sb_unlock_allowance = (SeekBar) view.findViewById(R.id.seekBarUnlockAllowance);
        final TextView tv_unlock_allowance_reco_for_you = (TextView) view.findViewById(R.id.tvUnlockAllownanceReco);
        final LinearLayout ll_unlock_allowance_reco = (LinearLayout) view.findViewById(R.id.layoutUnlockAllowanceReco);
        RelativeLayout layoutExcludeAppsTop = (RelativeLayout) view.findViewById(R.id.layoutExcludeAppsTop);
        RelativeLayout layoutExcludeAppsBottom = (RelativeLayout) view.findViewById(R.id.layoutExcludeAppsBottom);
        TextView tv_exclude_apps = (TextView) view.findViewById(R.id.tvExcludeAppsTitle);
         tv_exclude_apps_msg = (TextView) view.findViewById(R.id.tvExcludeAppsMsg);
        TextView tv_exclude_apps_lm = (TextView) view.findViewById(R.id.tvExcludeAppsLM);

        // Both typefaces are loaded from assets each time the view is created and shared by all
        // labels: titles and values are bold, explanatory text is regular.
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tv_goal_settings.setTypeface(tf_bold);
        tv_time_allowance.setTypeface(tf_bold);
        tv_time_allowance_val.setTypeface(tf_bold);
        tv_time_allowance_lm.setTypeface(tf_bold);
        tv_ta_learn.setTypeface(tf_regular);
        tv_time_allowance_reco_for_you.setTypeface(tf_regular);
        tv_unlock_allowance.setTypeface(tf_bold);
        tv_unlock_allowance_val.setTypeface(tf_bold);
        tv_unlock_allowance_lm.setTypeface(tf_bold);
        tv_ua_learn.setTypeface(tf_regular);
        tv_unlock_allowance_reco_for_you.setTypeface(tf_regular);
        tv_exclude_apps.setTypeface(tf_bold);
        tv_exclude_apps_msg.setTypeface(tf_regular);
        tv_ea_learn.setTypeface(tf_regular);
        tv_exclude_apps_lm.setTypeface(tf_bold);

        // The background follows the stored profile name; a name that matches none of the four
        // leaves the layout's own background.
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        String profile = dbInter.getProfileName();
        if (profile.equals(getString(R.string.black_hole_wanderer)))
            layout_main.setBackgroundResource(R.drawable.orange_gradient);
        else if (profile.equals(getString(R.string.social_sticky_mitt))) {
            layout_main.setBackgroundResource(R.drawable.blue_gradient);
        } else if (profile.equals(getString(R.string.boredom_battler))) {
            layout_main.setBackgroundResource(R.drawable.green_gradient);
        } else if (profile.equals(getString(R.string.busy_worker_bee))) {
            layout_main.setBackgroundResource(R.drawable.purple_gradient);
        }

        // With nothing saved yet, the time bar starts at 150 and the unlock bar at 50. Stored
        // values are shown as they are, without the step-of-5 snapping that the listeners apply.
        final int time_allowance_progress = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCTimeAllowanceVal), 150);
        sb_time_allowance.setProgress(time_allowance_progress);
        tv_time_allowance_val.setText(time_allowance_progress + " " + mainActivity.getString(R.string.min));

        final int unlock_allowance_progress = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCUnlockAllowanceVal), 50);
        sb_unlock_allowance.setProgress(unlock_allowance_progress);
        tv_unlock_allowance_val.setText(unlock_allowance_progress + "");


        // Recommended values come from the same preferences file with the same defaults and are
        // used only to place the markers; they are final so the layout listeners can read them.
        final int reco_time_allowance = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCRecoTimeAllowance), 150);
        final int reco_unlock_allowance = spObjPrevSettings.getInt(mainActivity.getString(R.string.SPCRecoUnlockAllowance), 50);

        sb_time_allowance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap to steps of 5, never below 5
                int i = (Math.round(progress / 5)) * 5;
                // Integer division truncates before Math.round sees the value, so progress 148
                // becomes 29 and then 145, while progress 0 to 4 gives 0, which this branch raises
                // to 5.
                if (i == 0)
                    i = 5;
                tv_time_allowance_val.setText(i + " " + mainActivity.getString(R.string.min));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The saved value is the snapped figure shown in the label, not the raw seek-bar
                // progress, so the label text is parsed back here.
                String val = tv_time_allowance_val.getText().toString();
                if (val.equals("0 " + mainActivity.getString(R.string.min))) {
                    seekBar.setProgress(5);
                    tv_time_allowance_val.setText("5 " + mainActivity.getString(R.string.min));
                }
                // For "145 min" the unit starts at index 4, so the substring up to index 3 is
                // "145". This works only while the label reads number, one space, then the unit
                // string.
                int promptVal = Integer.valueOf(val.substring(0, val.indexOf(mainActivity.getString(R.string.min)) - 1));
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCTimeAllowanceVal), promptVal);
                spObjPrevSettingsEdit.apply();

                // Widgets are updated only when at least one SpaceWidget instance is placed; the
                // broadcast carries their ids and the widget_goal extra set to true.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity);
                ComponentName thisWidget = new ComponentName(mainActivity, SpaceWidget.class);
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                if (allWidgetIds.length > 0) {
                    Intent i = new Intent(mainActivity, SpaceWidget.class);
                    i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                    i.putExtra(getString(R.string.widget_goal), true);
                    mainActivity.sendBroadcast(i);
                }
                // The server sync is deferred to onDestroy, so several adjustments produce one
                // upload.
                updateOnServer = true;
            }
        });

        sb_unlock_allowance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap to steps of 5, never below 5
                int i = (Math.round(progress / 5)) * 5;
                // Same snapping as the time bar: progress 52 gives 50, and 0 to 4 gives 5.
                if (i == 0)
                    i = 5;
                tv_unlock_allowance_val.setText(i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Here the label holds only the number, so it parses directly; a zero is replaced
                // by 5 in the bar, the label and the saved value alike.
                int promptVal = Integer.valueOf(tv_unlock_allowance_val.getText().toString());
                if (promptVal == 0) {
                    promptVal = 5;
                    seekBar.setProgress(5);
                    tv_unlock_allowance_val.setText("5");
                }
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCUnlockAllowanceVal), promptVal);
                spObjPrevSettingsEdit.apply();

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity);
                ComponentName thisWidget = new ComponentName(mainActivity, SpaceWidget.class);
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                if (allWidgetIds.length > 0) {
                    Intent i = new Intent(mainActivity, SpaceWidget.class);
                    i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                    i.putExtra(getString(R.string.widget_goal), true);
                    mainActivity.sendBroadcast(i);
                }
                updateOnServer = true;
            }
        });

        // Opens the exclusion list with NO_HISTORY, so that activity is not kept on the back stack
        // once the user leaves it; onResume refreshes the count on return.
        layoutExcludeAppsBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ExcludeApps.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // removeOnGlobalLayoutListener exists from API 16, so the recommendation markers are
        // positioned only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewTreeObserver vto = sb_time_allowance.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {


                        // Removing the listener first makes the positioning run once. Widths are
                        // read here because they are zero before the first layout pass.
                        sb_time_allowance.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int w_seekbar = sb_time_allowance.getWidth();
                        tv_time_allowance_reco_for_you.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int w_text = tv_time_allowance_reco_for_you.getWidth();

                        // position the recommendation marker under the seek bar
                        int max_arrow = w_seekbar - (w_text / 2);
                        // Example: recommendation 150, bar width 800 and label width 200 give
                        // max_arrow 700. Then 150*700/240 = 437 and (90/10)+30 = 39, so the left
                        // margin is 398 pixels.
                        int reco_arrow_pos = ((reco_time_allowance * max_arrow) / 240) - (((240 - reco_time_allowance) / 10) + 30);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The marker container is aligned with the seek bar's left edge and placed
                        // below it, so the computed margin is an offset from that edge.
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarTimeAllowance);
                        params.addRule(RelativeLayout.BELOW, R.id.seekBarTimeAllowance);
                        params.setMargins(reco_arrow_pos, 0, 0, 0);
                        ll_time_allowance_reco.setLayoutParams(params);
                    }
                });
            }
            ViewTreeObserver vto_u = sb_time_allowance.getViewTreeObserver();
            if (vto_u.isAlive()) {
                vto_u.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onGlobalLayout() {


                        sb_unlock_allowance.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int w_seekbar = sb_unlock_allowance.getWidth();
                        tv_unlock_allowance_reco_for_you.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int w_text = tv_unlock_allowance_reco_for_you.getWidth();

                        int max_arrow = w_seekbar - (w_text / 2);
                        // Same form with 80, 3 and 30: recommendation 50, bar 800 and label 200
                        // give 50*700/80 = 437, minus (30/3)+30 = 40, for a margin of 397.
                        int reco_arrow_pos = ((reco_unlock_allowance * max_arrow) / 80) - (((80 - reco_unlock_allowance) / 3) + 30);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarUnlockAllowance);
                        params.addRule(RelativeLayout.BELOW, R.id.seekBarUnlockAllowance);
                        params.setMargins(reco_arrow_pos, 0, 0, 0);
                        ll_unlock_allowance_reco.setLayoutParams(params);
                    }
                });
            }
        }

        // Each learn-more label reveals its explanation; tapping anywhere on the main layout hides
        // all three again.
        tv_time_allowance_lm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_ta_learn.setVisibility(View.VISIBLE);
            }
        });
        tv_unlock_allowance_lm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_ua_learn.setVisibility(View.VISIBLE);
            }
        });
        tv_exclude_apps_lm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_ea_learn.setVisibility(View.VISIBLE);
            }
        });

        layout_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tv_ta_learn.getVisibility() == View.VISIBLE)
                    tv_ta_learn.setVisibility(View.GONE);
                if (tv_ua_learn.getVisibility() == View.VISIBLE)
                    tv_ua_learn.setVisibility(View.GONE);
                if (tv_ea_learn.getVisibility() == View.VISIBLE)
                    tv_ea_learn.setVisibility(View.GONE);
            }
        });

        // Below Lollipop the whole exclude-apps section is hidden, so its click handler cannot be
        // reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutExcludeAppsTop.setVisibility(View.VISIBLE);
            layoutExcludeAppsBottom.setVisibility(View.VISIBLE);
        } else {
            layoutExcludeAppsTop.setVisibility(View.GONE);
            layoutExcludeAppsBottom.setVisibility(View.GONE);
        }
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The count of stored entries is put before the message text, so 3 entries give "3"
        // followed by exclude_apps_size; with none, the default message is shown.
        int size = spAppList.getAll().size();
        if (size > 0) {
            tv_exclude_apps_msg.setText(size + getString(R.string.exclude_apps_size));
        } else  {
            tv_exclude_apps_msg.setText(getString(R.string.exclude_apps_msg));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only when a seek bar was released: a TableGoal row is queued locally before
        // sendDataToCloud is asked to push pending rows.
        if (updateOnServer) {
            DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
            dbInter.addRowToSync("TableGoal", "dummy");
            SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
            spaceEngine.sendDataToCloud();
        }
    }
}
