/*
 * Lets the user review and adjust two daily goals: a time allowance in minutes and an unlock-count
 * allowance. The colour and profile name stored in the database choose the screen theme and the
 * recommended starting values, which are saved as both the recommended and the current goal. Two
 * seek bars round their values to multiples of 5 with a minimum of 5, save each released value to
 * preferences and ask any placed home-screen widget to refresh. A marker is placed under each bar
 * at the recommended position once layout gives the views real widths. Confirming appends the
 * chosen goals to a history string, counts which goals were changed, starts a sync and restarts
 * the main screen in a fresh task.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * All state lives in onCreate's local views and in the fields below, which the anonymous listeners
 * read and write after onCreate returns.
 */
public class ProfileGoal extends Activity {

    /**
     * Time goal in minutes, written to the goal history on confirm; starts at the recommended
     * value and is replaced each time the time bar is released.
     */
    private int timeVal;
    /**
     * Unlock goal, written to the goal history on confirm; starts at the recommended value and is
     * replaced each time the unlock bar is released.
     */
    private int unlockVal;
    /**
     * Set once the time bar has been released at least once; on confirm it adds one to the stored
     * time-goal-changed counter.
     */
    private boolean timeUpdated = false;
    /**
     * Unlock counterpart of timeUpdated, driving the unlock-goal-changed counter on confirm.
     */
    private boolean unlockUpdated = false;

    /**
     * Holds this activity so the anonymous listeners can use it as a Context without qualifying
     * the outer class.
     */
    private Activity mainActivity;
    /**
     * Recommended values chosen by the colour branch; they stay 0 if no colour matches, and the
     * marker placement uses them as the bar positions to point at.
     */
    private int time_allowance_val,unlock_allowance_val;

    /**
     * Database access used here to read the profile name and colour and to queue a sync row on
     * confirm.
     */
    private DatabaseInterface dbInter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.profile_goal);

        mainActivity = this;
        // Created before any reads, because the profile name and colour below come from it.
        dbInter = new DatabaseInterface(this);
        int currentapiVersion = Build.VERSION.SDK_INT;

        // The preferences file named by SPPrevSetting receives the recommended and current goal
        // values; the editor is final so the seek bar listeners can keep writing through it.
        final SharedPreferences spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), Context.MODE_PRIVATE);
        final SharedPreferences.Editor spObjPrevSettingsEdit = spObjPrevSettings.edit();

        RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        ImageView ivProfileChar = (ImageView) findViewById(R.id.ivProfileChar);
        View div = findViewById(R.id.div);

        TextView tvProfileName = (TextView)findViewById(R.id.tvProfileName);
        TextView tvGoalSetting = (TextView)findViewById(R.id.tvGoalSetting);
        TextView tvProfileMsg = (TextView)findViewById(R.id.tvProfileMsg);

        RelativeLayout layoutTimeAllowanceTop = (RelativeLayout)findViewById(R.id.layoutTimeAllowanceTop);
        TextView tvTimeAllowance = (TextView)findViewById(R.id.tvTimeAllowance);
        final TextView tv_time_allowance_val = (TextView)findViewById(R.id.tvTimeAllowanceVal);
        ImageView ivTimeInfo = (ImageView) findViewById(R.id.ivInfo);
        final SeekBar sb_time_allowance =(SeekBar)findViewById(R.id.seekBarTimeAllowance);
        final TextView tv_time_allowance_reco_for_you = (TextView)findViewById(R.id.tvTimeAllownanceReco);
        ImageView ivTimeAllowanceArrow = (ImageView)findViewById(R.id.ivTimeAllownanceArrow);

        RelativeLayout layoutUnlockAllowanceTop = (RelativeLayout)findViewById(R.id.layoutUnlockAllowanceTop);
        TextView tvUnlockAllowance = (TextView)findViewById(R.id.tvUnlockAllowance);
        final TextView tv_unlock_allowance_val = (TextView)findViewById(R.id.tvUnlockAllowanceVal);
        final LinearLayout ll_time_allowance_reco =(LinearLayout) findViewById(R.id.layoutTimeAllowanceReco);
        ImageView ivUnlockInfo = (ImageView) findViewById(R.id.ivInfo2);
        final SeekBar sb_unlock_allowance =(SeekBar)findViewById(R.id.seekBarUnlockAllowance);
        final TextView tv_unlock_allowance_reco_for_you = (TextView)findViewById(R.id.tvUnlockAllownanceReco);
        ImageView ivUnlockAllowanceArrow = (ImageView)findViewById(R.id.ivUnlockAllownanceArrow);
        final LinearLayout ll_unlock_allowance_reco =(LinearLayout) findViewById(R.id.layoutUnlockAllowanceReco);

        final TextView tv_ta_learn = (TextView)findViewById(R.id.tvTALearnMore);
        final TextView tv_ua_learn = (TextView)findViewById(R.id.tvUALearnMore);

        Button btnIAmReady = (Button)findViewById(R.id.btnIAmReady);

        // Both fonts are loaded from the app's assets on each creation and set on the headings,
        // values and button below.
        Typeface GTWalsheimBold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface GTWalsheimRegular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");

        tvProfileName.setTypeface(GTWalsheimBold);
        tvGoalSetting.setTypeface(GTWalsheimRegular);
        tvProfileMsg.setTypeface(GTWalsheimRegular);
        tvTimeAllowance.setTypeface(GTWalsheimBold);
        tv_time_allowance_val.setTypeface(GTWalsheimBold);
        tv_time_allowance_reco_for_you.setTypeface(GTWalsheimRegular);
        tvUnlockAllowance.setTypeface(GTWalsheimBold);
        tv_unlock_allowance_val.setTypeface(GTWalsheimBold);
        tv_unlock_allowance_reco_for_you.setTypeface(GTWalsheimRegular);
        tv_ta_learn.setTypeface(GTWalsheimRegular);
        tv_ua_learn.setTypeface(GTWalsheimRegular);
        btnIAmReady.setTypeface(GTWalsheimBold);

        SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
        // When the usage time already recorded is above 1, the button reads as a resume action
        // instead of its layout text.
        if(spaceEngine.getTotalUsageTime()>1) {
            btnIAmReady.setText(getString(R.string.resume));
        }

        // The colour picks the theme branch and the default goals; the profile name only picks the
        // character image inside the orange and green branches.
        String profile_name = dbInter.getProfileName();
        String colour = dbInter.getColour();

        tvProfileName.setText(profile_name);

        // Each colour branch sets the background, divider, character, text colours, status bar,
        // bar headers, arrows and button, then its recommended values: orange 90 and 30, blue 100
        // and 30, green 90 and 30, purple 120 and 30. An unmatched colour leaves the layout's
        // defaults and both values at 0.
        if(colour.equals(getString(R.string.const_orange))){
            layoutMain.setBackgroundResource(R.drawable.profile_chooser_bg_orange_gradient);

            // Names not matched here fall back to a generic character image; the green branch has
            // no such fallback and leaves the layout's image.
            if(profile_name.equals(getString(R.string.boredom_battler))){
                ivProfileChar.setImageResource(R.drawable.bob_orange);
            }else if(profile_name.equals(getString(R.string.busy_worker_bee))){
                ivProfileChar.setImageResource(R.drawable.bb_orange);
            }else if(profile_name.equals(getString(R.string.black_hole_wanderer))){
                ivProfileChar.setImageResource(R.drawable.rhw_orange);
            }else if(profile_name.equals(getString(R.string.social_sticky_mitt))){
                ivProfileChar.setImageResource(R.drawable.ssm_orange);
            }else{
                ivProfileChar.setImageResource(R.drawable.goal_profile_rabbit_hole);
            }
            div.setBackgroundResource(R.color.orange_ab);
            // On API 23 and up the colour is read through ContextCompat; older versions use the
            // Resources.getColor call that takes no theme.
            if(currentapiVersion >= Build.VERSION_CODES.M){
                tvProfileName.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tvGoalSetting.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_time_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_time_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_unlock_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                tv_unlock_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }else{
                tvProfileName.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
                tvGoalSetting.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
                tv_time_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
                tv_time_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
                tv_unlock_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
                tv_unlock_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.orange_end));
            }
            // Window.setStatusBarColor exists only from API 21, so older devices keep the default
            // status bar.
            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
            layoutTimeAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_orange);
            ivTimeAllowanceArrow.setImageResource(R.drawable.up_arrow_orange);
            layoutUnlockAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_orange);
            ivUnlockAllowanceArrow.setImageResource(R.drawable.up_arrow_orange);
            btnIAmReady.setBackgroundResource(R.drawable.rounded_shape_orange_bg);

            time_allowance_val = 90;
            unlock_allowance_val = 30;
        }
        else if(colour.equals(getString(R.string.const_blue))){
            layoutMain.setBackgroundResource(R.drawable.profile_chooser_bg_blue_gradient);
            // The blue theme uses one fixed character image whatever the profile name.
            ivProfileChar.setImageResource(R.drawable.goal_profile_social_sticky_mit);
            div.setBackgroundResource(R.color.blue_ab);
            if(currentapiVersion >= Build.VERSION_CODES.M){
                tvProfileName.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tvGoalSetting.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_time_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_time_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_unlock_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                tv_unlock_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }else{
                tvProfileName.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
                tvGoalSetting.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
                tv_time_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
                tv_time_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
                tv_unlock_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
                tv_unlock_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.blue_end));
            }
            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
            layoutTimeAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_blue);
            ivTimeAllowanceArrow.setImageResource(R.drawable.up_arrow_blue);
            layoutUnlockAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_blue);
            ivUnlockAllowanceArrow.setImageResource(R.drawable.up_arrow_blue);
            btnIAmReady.setBackgroundResource(R.drawable.rounded_shape_blue_bg);

            time_allowance_val = 100;
            unlock_allowance_val = 30;
        }else if(colour.equals(getString(R.string.const_green))){
            layoutMain.setBackgroundResource(R.drawable.profile_chooser_bg_green_gradient);
            div.setBackgroundResource(R.color.green_ab);

            if(profile_name.equals(getString(R.string.boredom_battler))){
                ivProfileChar.setImageResource(R.drawable.bob_green);
            }else if(profile_name.equals(getString(R.string.busy_worker_bee))){
                ivProfileChar.setImageResource(R.drawable.bb_green);
            }else if(profile_name.equals(getString(R.string.black_hole_wanderer))){
                ivProfileChar.setImageResource(R.drawable.rhw_green);
            }else if(profile_name.equals(getString(R.string.social_sticky_mitt))){
                ivProfileChar.setImageResource(R.drawable.ssm_green);
            }
            if(currentapiVersion >= Build.VERSION_CODES.M){
                tvProfileName.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tvGoalSetting.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_time_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_time_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_unlock_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                tv_unlock_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }else{
                tvProfileName.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
                tvGoalSetting.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
                tv_time_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
                tv_time_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
                tv_unlock_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
                tv_unlock_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.green_end));
            }
            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
            layoutTimeAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_green);
            ivTimeAllowanceArrow.setImageResource(R.drawable.up_arrow_green);
            layoutUnlockAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_green);
            ivUnlockAllowanceArrow.setImageResource(R.drawable.up_arrow_green);
            btnIAmReady.setBackgroundResource(R.drawable.rounded_shape_green_bg);

            time_allowance_val = 90;
            unlock_allowance_val = 30;
        }else if(colour.equals(getString(R.string.const_purple))){
            layoutMain.setBackgroundResource(R.drawable.profile_chooser_bg_purple_gradient);
            // The purple theme uses one fixed character image whatever the profile name.
            ivProfileChar.setImageResource(R.drawable.goal_profile_busy_bee);
            div.setBackgroundResource(R.color.purple_ab);
            if(currentapiVersion >= Build.VERSION_CODES.M){
                tvProfileName.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tvGoalSetting.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_time_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_time_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_unlock_allowance_val.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                tv_unlock_allowance_reco_for_you.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }else{
                tvProfileName.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
                tvGoalSetting.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
                tv_time_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
                tv_time_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
                tv_unlock_allowance_val.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
                tv_unlock_allowance_reco_for_you.setTextColor(mainActivity.getResources().getColor(R.color.purple_end));
            }
            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
            layoutTimeAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_purple);
            ivTimeAllowanceArrow.setImageResource(R.drawable.up_arrow_purple);
            layoutUnlockAllowanceTop.setBackgroundResource(R.drawable.top_rounded_shape_purple);
            ivUnlockAllowanceArrow.setImageResource(R.drawable.up_arrow_purple);
            btnIAmReady.setBackgroundResource(R.drawable.rounded_shape_purple_bg);

            time_allowance_val = 120;
            unlock_allowance_val = 30;
        }

        // The recommended and the current keys both receive the same starting value. The apply at
        // 253 also commits the first put, because both go through the same editor; each later
        // apply commits whatever has been put since.
        spObjPrevSettingsEdit.putInt(getString(R.string.SPCRecoTimeAllowance), time_allowance_val);
        spObjPrevSettingsEdit.putInt(getString(R.string.SPCRecoUnlockAllowance), unlock_allowance_val).apply();
        spObjPrevSettingsEdit.putInt(getString(R.string.SPCTimeAllowanceVal), time_allowance_val);
        spObjPrevSettingsEdit.putInt(getString(R.string.SPCUnlockAllowanceVal), unlock_allowance_val).apply();

        // The bars and labels start at the recommended values; for 90 minutes the time label reads
        // as 1 hour and 30 minutes through convertToHM.
        sb_time_allowance.setProgress(time_allowance_val);
        tv_time_allowance_val.setText(convertToHM(time_allowance_val));
        sb_unlock_allowance.setProgress(unlock_allowance_val);
        tv_unlock_allowance_val.setText("" + unlock_allowance_val);

        // initialize the goal values saved when the user confirms
        timeVal = time_allowance_val;
        unlockVal = unlock_allowance_val;

        // The time bar's label follows the finger through onProgressChanged; the value is stored
        // only on release.
        sb_time_allowance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar is first set to the multiple of 5 its label shows (0 to 4 give 0, then
                // raised to 5), so the value saved is the one shown.
                seekBar.setProgress(seekBar.getProgress() / 5 * 5);
                // Covers a release below 5: the line above turns 0 to 4 into 0, so the bar and
                // label are set to 5 here.
                if(seekBar.getProgress() == 0){
                    seekBar.setProgress(5);
                    tv_time_allowance_val.setText(convertToHM(5));
                }
                // Saved right away with apply, so the current time goal persists even if the user
                // leaves without confirming.
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCTimeAllowanceVal), seekBar.getProgress()).apply();
                timeVal = seekBar.getProgress();

                // A broadcast is sent only when at least one SpaceWidget is placed; it carries
                // their ids and a goal flag so the widget provider can redraw with the new goal.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mainActivity, SpaceWidget.class));
                if (ids.length > 0) {
                    Intent intent = new Intent(mainActivity, SpaceWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    intent.putExtra(getString(R.string.widget_goal),true);
                    sendBroadcast(intent);
                }
                // Marks the time goal as changed for the counter updated on confirm, even if the
                // released value equals the old one.
                timeUpdated = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the progress rounded down to a multiple of 5, at least 5:
                // progress 7 shows 5, 23 shows 20, 3 shows 5.
                int i = Math.round(progress / 5) * 5;
                i = i == 0 ? 5 : i;
                tv_time_allowance_val.setText(convertToHM(i));
            }
        });

        sb_unlock_allowance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The unlock goal is read back from the label rather than the bar, so it is the
                // rounded value the user sees: a release at progress 33 shows and saves 30, while
                // the bar itself keeps 33.
                int tvUnlockTemp = Integer.valueOf(tv_unlock_allowance_val.getText().toString());
                // A label of 0 appears only from the initial text, when no colour matched; it is
                // raised to 5 on the bar, the label and the saved value.
                if(tvUnlockTemp == 0) {
                    seekBar.setProgress(5);
                    tv_unlock_allowance_val.setText(5 + "");
                    tvUnlockTemp = 5;
                }
                // Saved at once, like the time goal, so it persists without confirming.
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCUnlockAllowanceVal), tvUnlockTemp).apply();
                unlockVal = tvUnlockTemp;

                // Same widget refresh as the time bar, sent only when a widget is placed.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mainActivity);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(mainActivity, SpaceWidget.class));
                if (ids.length > 0) {
                    Intent intent = new Intent(mainActivity, SpaceWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    intent.putExtra(getString(R.string.widget_goal),true);
                    sendBroadcast(intent);
                }
                // Marks the unlock goal as changed for the counter updated on confirm.
                unlockUpdated = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rounding as the time label: progress 0 to 9 shows 5 and 10 shows 10, while
                // 12 shows 10.
                int i = Math.round(progress / 5) * 5;
                i = i == 0 ? 5 : i;
                tv_unlock_allowance_val.setText("" + i);
            }
        });

        // removeOnGlobalLayoutListener exists only from API 16, so older devices skip the marker
        // placement and keep the layout's marker positions.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewTreeObserver vto = sb_time_allowance.getViewTreeObserver();
            if (vto.isAlive()) {
                // Widths are 0 until the first layout pass, so the marker is placed from a global
                // layout callback that runs once.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the later layout passes, including
                        // the one caused by setLayoutParams below, don't move the marker again.
                        sb_time_allowance.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width_sb = sb_time_allowance.getWidth();
                        tv_time_allowance_reco_for_you.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int tv_reco_width = tv_time_allowance_reco_for_you.getWidth();
                        // The bar width is reduced by half the marker text width, and the
                        // recommended value is scaled over 240 minus a small offset. Example: bar
                        // 1000 px, text 200 px, value 90: width 900, margin 90*900/240 = 337 minus
                        // (150/10 + 30) = 45, giving 292 px.
                        width_sb = width_sb - tv_reco_width/2;
                        // place the recommendation marker under the recommended seek bar position
                        int left_margin = ((time_allowance_val * width_sb)/240)-((240-time_allowance_val)/10 + 30);

                        // New params replace the marker's layout, so only the rules set here apply
                        // to it.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The marker sits directly below the time bar, starting at its left edge
                        // and shifted right by the computed margin.
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarTimeAllowance);
                        params.addRule(RelativeLayout.BELOW, R.id.seekBarTimeAllowance);
                        params.setMargins(left_margin,0,0,0);
                        ll_time_allowance_reco.setLayoutParams(params);
                    }
                });
            }

            // The unlock marker is registered through the time bar's tree observer as well, but
            // reads the unlock bar and text widths when it runs.
            ViewTreeObserver vto2 = sb_time_allowance.getViewTreeObserver();
            if (vto2.isAlive()) {
                vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        sb_unlock_allowance.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width_sb = sb_unlock_allowance.getWidth();
                        tv_unlock_allowance_reco_for_you.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int tv_reco_width = tv_unlock_allowance_reco_for_you.getWidth();
                        width_sb = width_sb - tv_reco_width/2;
                        // Same idea over a scale of 80. Example: bar 1000 px, text 200 px, value
                        // 30: width 900, margin 30*900/80 = 337 minus (50/3 + 30) = 46, giving 291
                        // px.
                        int left_margin = ((unlock_allowance_val * width_sb)/80)-((80-unlock_allowance_val)/3 + 30);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The unlock marker is anchored below the unlock bar and aligned to its
                        // left edge.
                        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarUnlockAllowance);
                        params.addRule(RelativeLayout.BELOW, R.id.seekBarUnlockAllowance);

                        params.setMargins(left_margin,0,0,0);
                        ll_unlock_allowance_reco.setLayoutParams(params);
                    }
                });
            }
        }

        // Confirming queues a sync row, starts an upload, records the chosen goals and then
        // replaces the task with the main screen.
        btnIAmReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // add a dummy row to trigger sync
                dbInter.addRowToSync("TableGoal", "dummy");

                // instantaneous sync
                SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
                // The upload starts here, after the row added above, so there is pending goal data
                // for it to send.
                spaceEngine.sendDataToCloud();

                // The goal history and change counters live in a second preferences file, named by
                // SPUseTime, apart from the goal values themselves.
                final SharedPreferences spObj = mainActivity.getSharedPreferences(getString(R.string.SPUseTime), Context.MODE_PRIVATE);
                SharedPreferences.Editor spObjEditor = spObj.edit();

                // Each confirm appends a comma, the current time in milliseconds, the time goal
                // and the unlock goal. Starting from an empty history, the result begins with a
                // comma, as in ,<millis>,90,30.
                String s = spObj.getString(getString(R.string.SPCGoalTimes), "");
                String s2 = s + "," + System.currentTimeMillis() + "," + timeVal + "," + unlockVal;
                spObjEditor.putString(getString(R.string.SPCGoalTimes), s2).apply();

                // Counters grow by one per confirm in which the bar was released, not per release,
                // because each flag is set once and only read here.
                if (timeUpdated) {
                    int chkTimeGoalUpdated = spObj.getInt(getString(R.string.SPCTimeGoalChanged), 0);
                    spObjEditor.putInt(getString(R.string.SPCTimeGoalChanged), chkTimeGoalUpdated + 1).apply();
                }
                if (unlockUpdated) {
                    int chkUnlockGoalUpdated = spObj.getInt(getString(R.string.SPCUnlockGoalChanged), 0);
                    spObjEditor.putInt(getString(R.string.SPCUnlockGoalChanged), chkUnlockGoalUpdated + 1).apply();
                }

                // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back
                // from the main screen can't return here.
                Intent updateIntent = new Intent(mainActivity, MainActivity.class);
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivity.startActivity(updateIntent);
            }
        });

        // Each info icon only shows its learn-more text; hiding is handled by the background tap
        // listener below.
        ivTimeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ta_learn.setVisibility(View.VISIBLE);
            }
        });

        ivUnlockInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ua_learn.setVisibility(View.VISIBLE);
            }
        });

        // Tapping the main background hides either learn-more text that is showing.
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tv_ta_learn.getVisibility() == View.VISIBLE){
                    tv_ta_learn.setVisibility(View.GONE);
                }
                if(tv_ua_learn.getVisibility() == View.VISIBLE){
                    tv_ua_learn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Minutes under an hour read as the number, a space and the minute unit: 45 gives 45 and the
     * unit. From an hour up, the hours are followed by the hour unit, then the minutes padded to
     * two digits: 125 gives 2, the hour unit, then 05 and the minute unit.
     */
    private String convertToHM(int mins){
        int hours = mins / 60;
        mins = mins % 60;
        String timeStr;
        if(hours == 0){
            timeStr = mins +" "+ getString(R.string.mi);
        }else{
            // Locale.ENGLISH keeps the padded minutes in ASCII digits whatever the device locale,
            // while the unit strings still come from resources.
            timeStr = hours + getString(R.string.hrs) + " " +
                    String.format(Locale.ENGLISH, "%02d", mins) + getString(R.string.mi);
        }
        return timeStr;
    }
}
