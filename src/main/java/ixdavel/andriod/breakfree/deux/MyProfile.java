/*
 * Runs a profile screen inside a fragment with three tabs (about me, goals, preferences) that are
 * switched by toggling the visibility of overlapping layouts. onCreate opens the DatabaseInterface
 * and the shared preference files. onCreateView fills every control from stored values and
 * attaches listeners. Some listeners save at once: the goal seek bars, the exclude-calls switch,
 * the colour and the time format. Most also set flags that onDestroy reads to write the about-me
 * fields through dbInter and queue rows for SpaceEngine.sendDataToCloud. The country is picked in
 * a static nested dialog that shares the static fields selCountry and ed_country with the
 * fragment.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Listener callbacks only record state in fields (updateOnServer, updateGoalsOnServer,
 * timeUpdated, unlockUpdated, timeVal, unlockVal); nothing is sent until onDestroy, so these
 * fields carry the whole pending change set across the fragment's lifetime. Several handlers cast
 * the host activity to MainActivity, so the fragment must be attached to a MainActivity.
 */
public class MyProfile extends Fragment {

    /**
     * Created in onCreate and used by onCreateView, the listeners and onDestroy; the goal branch
     * of onDestroy builds its own local instance instead of this one.
     */
    private DatabaseInterface dbInter;
    /**
     * Compared in setColour against Build.VERSION_CODES.M to pick between Resources.getColor and
     * ContextCompat.getColor.
     */
    private int version;
    /**
     * Profile name read in onCreateView; null or empty selects the no-profile header, and
     * setColour compares it with four resource strings to choose the character image.
     */
    private String profile;
    /**
     * Holds one of the const_green/const_blue/const_orange/const_purple strings, or whatever the
     * database returned; it is both the value highlighted in the preferences tab and the one
     * passed to updateFromMyProfile in onDestroy.
     */
    private String colour;
    /**
     * Preference file holding the two goal values, their recommended values and the exclude-calls
     * flag; it and its editor are opened in onCreateView, not onCreate, so they are only usable
     * after the view is built.
     */
    private SharedPreferences spObjPrevSettings;
    private SharedPreferences.Editor spObjPrevSettingsEdit;
    /**
     * Only its entry count is used (in onResume), as the number of excluded apps.
     */
    private SharedPreferences spAppList;
    /**
     * Holds the profile-completed flag that onDestroy sets the first time a profile update is
     * written.
     */
    private SharedPreferences spSettings;
    private SharedPreferences.Editor spSettingsEdit;
    /**
     * Holds the goal-change history string and the two change counters that onDestroy updates.
     */
    private SharedPreferences SPObjUseTime;
    private SharedPreferences.Editor SPObjUseTimeEdit;
    /**
     * Cached in onCreate because the anonymous listeners need a Context after construction;
     * onDestroy and the colour handlers cast it to MainActivity.
     */
    private Activity mainActivity;
    private TextView tv_my_prof, tv_prof_name, tv_perf, tv_exclude_apps_msg;
    private TextView tv_my_goals, tv_about_me;
    private RelativeLayout layout_main;
    private Button btn_set_prof;
    private TextView tv_change_prof;
    private ImageView iv_my_goals, iv_about_me, iv_pref, iv_gear, iv_profile_char;
    private EditText ed_nick_name;
    private Spinner sp_profession, sp_age, sp_gender;
    /**
     * Static so the static CountryDialogFragment can write the chosen name into it; each
     * onCreateView overwrites it, so it points at the most recently built view.
     */
    private static EditText ed_country;
    /**
     * The country that onDestroy saves: set to the stored one when the view is built, then to the
     * radio button checked in the country list.
     */
    private static String selCountry = "";
    /**
     * The three first*Selection flags swallow the initial onItemSelected callback a Spinner
     * delivers for its starting selection, so only later user picks set updateOnServer.
     * updateOnServer triggers the profile write in onDestroy; updateGoalsOnServer triggers the
     * goal sync there.
     */
    private boolean firstProfessionSelection = false, firstAgeSelection = false, firstGenderSelection = false, updateOnServer = false, updateGoalsOnServer = false;
    /**
     * timeFormat is compared with 1, 2 and 3 to highlight one of three segments; pro is compared
     * with 1 to allow colour, time-format and exclude-calls changes, and any other value sends the
     * user to GoPro instead.
     */
    private int timeFormat = 1, pro = 0;
    static SwitchCompat sw_exclude_calls;
    /**
     * Mark which goal was changed since the fragment was created; onDestroy adds one to the
     * matching counter no matter how many times the bar was moved.
     */
    private boolean timeUpdated = false, unlockUpdated = false;
    /**
     * Last saved goal values, seeded from preferences in onCreateView and updated on each drag
     * release; onDestroy appends them to the history string.
     */
    private int timeVal, unlockVal;

    /**
     * A public no-argument constructor is needed because the framework re-instantiates fragments
     * by reflection.
     */
    public MyProfile(){}

    /**
     * Runs before onCreateView, so dbInter, pro and the settings preferences are ready when the
     * view is built; pro is read only here, so a change to it takes effect only when a new
     * fragment is created.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.mainActivity = getActivity();
        this.dbInter = new DatabaseInterface(mainActivity);
        this.version = Build.VERSION.SDK_INT;
        this.pro = dbInter.getProType();
        // Both preference files are opened by names held in string resources, so every reader of
        // these settings must use the same resource keys.
        this.spSettings = this.mainActivity.getSharedPreferences(this.mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
        this.spSettingsEdit = this.spSettings.edit();
        this.SPObjUseTime = mainActivity.getSharedPreferences(getString(R.string.SPUseTime), Context.MODE_PRIVATE);
        this.SPObjUseTimeEdit = SPObjUseTime.edit();
    }

    /**
     * Order matters here: profile is read before setColour because setColour picks the character
     * image from it, spinner selections are restored before their listeners are attached, and the
     * switch state is restored before its listener so that restoring it does not run the
     * permission or GoPro path.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.my_profile, container, false);
        this.layout_main = (RelativeLayout) view.findViewById(R.id.layoutMain);
        TextView tv_my_prof_mid = (TextView) view.findViewById(R.id.tvMyProfile);
        LinearLayout ll_my_goals = (LinearLayout) view.findViewById(R.id.btnMyGoals);
        this.iv_my_goals = (ImageView) view.findViewById(R.id.ivMyGoals);
        this.tv_my_goals = (TextView) view.findViewById(R.id.tvMyGoals);
        LinearLayout ll_about_me = (LinearLayout) view.findViewById(R.id.btnAboutMe);
        this.iv_about_me = (ImageView) view.findViewById(R.id.ivAboutMe);
        this.tv_about_me = (TextView) view.findViewById(R.id.tvAboutMe);
        final LinearLayout ll_pref = (LinearLayout) view.findViewById(R.id.btnPref);
        this.iv_pref = (ImageView) view.findViewById(R.id.ivPref);
        this.tv_perf = (TextView) view.findViewById(R.id.tvPref);
        final RelativeLayout rl_profile_header = (RelativeLayout) view.findViewById(R.id.rlProfileHeader);
        this.tv_my_prof = (TextView) view.findViewById(R.id.tvMyProfileHeader);
        this.tv_prof_name = (TextView) view.findViewById(R.id.tvProfileName);
        this.tv_change_prof = (TextView) view.findViewById(R.id.textViewChangeProfile);
        this.iv_profile_char = (ImageView) view.findViewById(R.id.ivProfileChar);
        final RelativeLayout rl_no_profile_header = (RelativeLayout) view.findViewById(R.id.rlNoProfileHeader);
        TextView tv_no_profile_header = (TextView) view.findViewById(R.id.tvNoProfileHeader);
        TextView tv_no_profile_desc = (TextView) view.findViewById(R.id.tvNoProfileDesc);
        this.btn_set_prof = (Button) view.findViewById(R.id.btnSetProfile);
        final RelativeLayout rl_my_goals = (RelativeLayout) view.findViewById(R.id.layoutMyGoals);
        TextView tv_ta = (TextView) view.findViewById(R.id.tvTimeAllowance);
        final TextView tv_ta_val = (TextView) view.findViewById(R.id.tvTimeAllowanceVal);
        final ImageView iv_i2 = (ImageView) view.findViewById(R.id.ivInfo2);
        final TextView tv_ta_learn = (TextView) view.findViewById(R.id.tvTALearnMore);
        final TextView tv_ua_learn = (TextView) view.findViewById(R.id.tvUALearnMore);
        final TextView tv_ea_learn = (TextView) view.findViewById(R.id.tvEALearnMore);
        final SeekBar sb_ta = (SeekBar) view.findViewById(R.id.seekBarTimeAllowance);
        final TextView tv_ta_reco = (TextView) view.findViewById(R.id.tvTimeAllownanceReco);
        TextView tv_ua = (TextView) view.findViewById(R.id.tvUnlockAllowance);
        final TextView tv_ua_val = (TextView) view.findViewById(R.id.tvUnlockAllowanceVal);
        final LinearLayout ll_ta_reco = (LinearLayout) view.findViewById(R.id.layoutTimeAllowanceReco);
        final ImageView iv_i3 = (ImageView) view.findViewById(R.id.ivInfo3);
        final SeekBar sb_ua = (SeekBar) view.findViewById(R.id.seekBarUnlockAllowance);
        final TextView tv_ua_reco = (TextView) view.findViewById(R.id.tvUnlockAllownanceReco);
        final LinearLayout ll_ua_reco = (LinearLayout) view.findViewById(R.id.layoutUnlockAllowanceReco);
        RelativeLayout rl_exclude_apps_top = (RelativeLayout) view.findViewById(R.id.layoutExcludeAppsTop);
        RelativeLayout rl_exclude_apps_bottom = (RelativeLayout) view.findViewById(R.id.layoutExcludeAppsBottom);
        TextView tv_exclude_apps_title = (TextView) view.findViewById(R.id.tvExcludeAppsTitle);
        this.tv_exclude_apps_msg = (TextView) view.findViewById(R.id.tvExcludeAppsMsg);
        ImageView iv_i4 = (ImageView) view.findViewById(R.id.ivInfo4);
        sw_exclude_calls = (SwitchCompat) view.findViewById(R.id.swExcludeCalls);
        TextView tv_exclude_calls_title = (TextView) view.findViewById(R.id.tvExcludeCallsTitle);
        TextView tv_exclude_calls_msg = (TextView) view.findViewById(R.id.tvExcludeCallsMsg);
        final TextView tv_why_need_goals = (TextView) view.findViewById(R.id.tvWhyNeedGoals);
        final Button btn_ach = (Button) view.findViewById(R.id.buttonAch);
        RelativeLayout rl_about_me = (RelativeLayout) view.findViewById(R.id.layoutAboutMe);
        this.iv_gear = (ImageView) view.findViewById(R.id.imageViewGear);
        TextView tv_nick_name = (TextView) view.findViewById(R.id.tvNickName);
        this.ed_nick_name = (EditText) view.findViewById(R.id.editTextNickName);
        TextView tv_profession = (TextView) view.findViewById(R.id.tvProfession);
        this.sp_profession = (Spinner) view.findViewById(R.id.spinnerProfession);
        TextView tv_age = (TextView) view.findViewById(R.id.tvAge);
        this.sp_age = (Spinner) view.findViewById(R.id.spinnerAge);
        TextView tv_gender = (TextView) view.findViewById(R.id.tvGender);
        this.sp_gender = (Spinner) view.findViewById(R.id.spinnerGender);
        TextView tv_country = (TextView) view.findViewById(R.id.tvCountry);
        this.ed_country = (EditText) view.findViewById(R.id.editTextCountry);
        TextView tv_why_need = (TextView) view.findViewById(R.id.tvWhyNeed);
        RelativeLayout rl_pref = (RelativeLayout) view.findViewById(R.id.layoutPreferences);
        TextView tv_app_colour = (TextView) view.findViewById(R.id.tvAppColour);
        final TextView tv_green = (TextView) view.findViewById(R.id.tvGreen);
        final TextView tv_blue = (TextView) view.findViewById(R.id.tvBlue);
        final TextView tv_or = (TextView) view.findViewById(R.id.tvOrange);
        final TextView tv_pr = (TextView) view.findViewById(R.id.tvPurple);
        TextView tv_time_format = (TextView) view.findViewById(R.id.tvTimeFormat);
        final TextView tv_tf_1 = (TextView) view.findViewById(R.id.tvTF1);
        final TextView tv_tf_2 = (TextView) view.findViewById(R.id.tvTF2);
        final TextView tv_tf_3 = (TextView) view.findViewById(R.id.tvTF3);
        // Both typefaces are loaded from assets every time the view is built; the bold one is
        // applied to headings and buttons, the regular one to descriptions and input fields.
        Typeface tf = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_light = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tv_my_prof_mid.setTypeface(tf);
        tv_about_me.setTypeface(tf);
        this.tv_my_prof.setTypeface(tf_light);
        this.tv_prof_name.setTypeface(tf);
        tv_no_profile_header.setTypeface(tf);
        tv_no_profile_desc.setTypeface(tf_light);
        this.btn_set_prof.setTypeface(tf);
        this.tv_change_prof.setTypeface(tf);
        this.tv_my_goals.setTypeface(tf);
        this.tv_perf.setTypeface(tf);
        tv_nick_name.setTypeface(tf);
        this.ed_nick_name.setTypeface(tf_light);
        tv_profession.setTypeface(tf);
        tv_age.setTypeface(tf);
        tv_gender.setTypeface(tf);
        tv_country.setTypeface(tf);
        this.ed_country.setTypeface(tf_light);
        tv_why_need.setTypeface(tf);
        tv_ta.setTypeface(tf);
        tv_ta_val.setTypeface(tf);
        tv_ta_learn.setTypeface(tf_light);
        tv_ta_reco.setTypeface(tf_light);
        tv_ua.setTypeface(tf);
        tv_ua_val.setTypeface(tf);
        tv_ua_learn.setTypeface(tf_light);
        tv_ua_reco.setTypeface(tf_light);
        tv_exclude_apps_title.setTypeface(tf);
        this.tv_exclude_apps_msg.setTypeface(tf_light);
        tv_ea_learn.setTypeface(tf_light);
        tv_exclude_calls_title.setTypeface(tf);
        tv_exclude_calls_msg.setTypeface(tf_light);
        tv_why_need_goals.setTypeface(tf);
        tv_app_colour.setTypeface(tf);
        tv_green.setTypeface(tf);
        tv_blue.setTypeface(tf);
        tv_or.setTypeface(tf);
        tv_pr.setTypeface(tf);
        tv_time_format.setTypeface(tf);
        tv_tf_1.setTypeface(tf);
        tv_tf_2.setTypeface(tf);
        tv_tf_3.setTypeface(tf);
        btn_ach.setTypeface(tf);
        this.profile = this.dbInter.getProfileName();
        // With no profile name the empty-profile header (with the set-profile button) is shown
        // instead; INVISIBLE keeps the hidden header's space in the layout.
        if(this.profile == null || this.profile.isEmpty()){
            rl_profile_header.setVisibility(View.INVISIBLE);
            rl_no_profile_header.setVisibility(View.VISIBLE);
        }
        else{
            rl_profile_header.setVisibility(View.VISIBLE);
            rl_no_profile_header.setVisibility(View.INVISIBLE);
            this.tv_prof_name.setText(this.profile);
        }
        // When no colour is stored, setColour is skipped and the views keep the colours and images
        // from the layout XML.
        this.colour = this.dbInter.getColour();
        if(this.colour != null && !this.colour.isEmpty()) {
            setColour(this.colour);
        }
        // The change-profile text, the gear icon and the set-profile button all open SignUpScreen3
        // with the same fade transition.
        this.tv_change_prof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent;
                intent = new Intent(mainActivity, SignUpScreen3.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        this.iv_gear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent;
                intent = new Intent(mainActivity, SignUpScreen3.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        this.btn_set_prof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent;
                intent = new Intent(mainActivity, SignUpScreen3.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // About-me tab: the tapped tab gets the solid background and the other two are dimmed.
        // Unlike the goals tab, with no profile both headers are GONE rather than showing the
        // empty-profile header, so the about-me form gets the space.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.setBackgroundResource(R.color.almost_solid_white);
                ll_my_goals.setBackgroundResource(R.color.translucent_white_2);
                ll_pref.setBackgroundResource(R.color.translucent_white_2);
                if(profile == null || profile.isEmpty()){
                    rl_profile_header.setVisibility(View.GONE);
                    rl_no_profile_header.setVisibility(View.GONE);
                }
                else{
                    rl_profile_header.setVisibility(View.VISIBLE);
                    rl_no_profile_header.setVisibility(View.INVISIBLE);
                }
                rl_about_me.setVisibility(View.VISIBLE);
                rl_my_goals.setVisibility(View.INVISIBLE);
                rl_pref.setVisibility(View.INVISIBLE);
            }
        };
        // Only the about-me tab uses this named listener; the goals tab gets onClickListener2 and
        // the preferences tab an inline one.
        ll_about_me.setOnClickListener(onClickListener);

        // Not focusable, so a tap reaches the click listener that opens the country dialog instead
        // of raising the keyboard.
        this.ed_country.setFocusable(false);
        // Each spinner shows its string-array resource; onDestroy treats element 0 of each array
        // as the "not set" choice and saves it as an empty string.
        MyAdapter adapter, adapter1, adapter2;
        adapter = new MyAdapter(mainActivity, R.layout.custom_spinner, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.profession_range))));
        adapter1 = new MyAdapter(mainActivity, R.layout.custom_spinner, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.age_range))));
        adapter2 = new MyAdapter(mainActivity, R.layout.custom_spinner, new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gender_range))));
        this.sp_profession.setAdapter(adapter);
        this.sp_age.setAdapter(adapter1);
        this.sp_gender.setAdapter(adapter2);
        // Fills the nick name from the database; onDestroy compares the edited text against the
        // same getter to detect a change.
        this.ed_nick_name.setText(this.dbInter.getUserName());
        String[] arr_prof = getResources().getStringArray(R.array.profession_range);
        String prof;
        int i, len;
        // Restores the saved profession only when the array has more than one entry. The match is
        // exact string equality; with no match the spinner keeps its default position 0. For
        // example, if the stored value equals arr_prof[2], position 2 is selected.
        if(arr_prof.length > 1){
            prof = this.dbInter.getUserProf();
            // A null or empty stored value selects position 0, the same entry onDestroy maps back
            // to an empty string.
            if(prof == null || prof.isEmpty())
                this.sp_profession.setSelection(0);
            else{
                for (i = 0, len = arr_prof.length; i < len; i++)
                    if(prof.equals(arr_prof[i])) {
                        this.sp_profession.setSelection(i);
                        break;
                    }
            }
        }
        String[] arr_age = getResources().getStringArray(R.array.age_range);
        String age;
        // Same restore rule as profession: exact match against the age array, position 0 when
        // nothing is stored.
        if(arr_age.length > 1){
            age = this.dbInter.getUserAge();
            if(age == null || age.isEmpty())
                this.sp_age.setSelection(0);
            else{
                for(i = 0, len = arr_age.length; i<len; i++)
                    if(age.equals(arr_age[i])) {
                        this.sp_age.setSelection(i);
                        break;
                    }
            }
        }
        String[] arr_gender = getResources().getStringArray(R.array.gender_range);
        String gender;
        // Same restore rule for gender.
        if(arr_gender.length > 1){
            gender = this.dbInter.getUserGender();
            if(gender == null || gender.isEmpty())
                this.sp_gender.setSelection(0);
            else{
                for(i = 0, len = arr_gender.length; i<len; i++)
                    if(gender.equals(arr_gender[i])) {
                        this.sp_gender.setSelection(i);
                        break;
                    }
            }
        }
        // Copying the stored country into selCountry means onDestroy writes the stored country
        // back unchanged unless a row is checked in the dialog.
        this.ed_country.setText(this.dbInter.getUserCountry());
        selCountry = this.ed_country.getText().toString();
        // The first callback only flips firstProfessionSelection; every later selection, even of
        // the same item, marks the profile for saving.
        this.sp_profession.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(firstProfessionSelection)
                    updateOnServer = true;
                else
                    firstProfessionSelection = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.sp_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(firstAgeSelection)
                    updateOnServer = true;
                else
                    firstAgeSelection = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.sp_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(firstGenderSelection)
                    updateOnServer = true;
                else
                    firstGenderSelection = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // updateOnServer is set as soon as the dialog is opened, so closing it with no new choice
        // still makes onDestroy write the profile, using the unchanged selCountry.
        this.ed_country.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogFragment dialogFragment = new CountryDialogFragment();
                FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
                dialogFragment.show(fragTrans, "cd");
                updateOnServer = true;
            }
        });
        // Opens WhyThese with the "about me" type under the key from why_these_type; the goals tab
        // passes "goals" under the same key.
        tv_why_need.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent;
                intent = new Intent(mainActivity, WhyThese.class);
                intent.putExtra(mainActivity.getString(R.string.why_these_type),"about me");
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        this.spObjPrevSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPPrevSetting), Context.MODE_PRIVATE);
        this.spObjPrevSettingsEdit = spObjPrevSettings.edit();
        // Keys in this file name the excluded apps; onResume only counts them.
        this.spAppList = mainActivity.getSharedPreferences(getString(R.string.SPAppExcludeList), Context.MODE_PRIVATE);
        // Goals tab: the same highlighting as the about-me tab, but with no profile the
        // empty-profile header is shown instead of both headers being hidden.
        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.setBackgroundResource(R.color.almost_solid_white);
                ll_about_me.setBackgroundResource(R.color.translucent_white_2);
                ll_pref.setBackgroundResource(R.color.translucent_white_2);
                if(profile == null || profile.isEmpty()){
                    rl_profile_header.setVisibility(View.INVISIBLE);
                    rl_no_profile_header.setVisibility(View.VISIBLE);
                }
                else{
                    rl_profile_header.setVisibility(View.VISIBLE);
                    rl_no_profile_header.setVisibility(View.INVISIBLE);
                }
                rl_about_me.setVisibility(View.INVISIBLE);
                rl_my_goals.setVisibility(View.VISIBLE);
                rl_pref.setVisibility(View.INVISIBLE);
            }
        };
        ll_my_goals.setOnClickListener(onClickListener2);
        // The progress value is a number of minutes, defaulting to 150 when nothing is saved;
        // convertToHM(150) gives h = 2, m = 30, shown as 2 + hrs + " 30" + mi.
        int val = this.spObjPrevSettings.getInt(this.mainActivity.getString(R.string.SPCTimeAllowanceVal), 150);
        sb_ta.setProgress(val);
        tv_ta_val.setText(convertToHM(val));
        this.timeVal = val;
        // Unlock goal defaults to 50 and is shown as a plain number.
        val = this.spObjPrevSettings.getInt(this.mainActivity.getString(R.string.SPCUnlockAllowanceVal), 50);
        sb_ua.setProgress(val);
        tv_ua_val.setText(""+val);
        this.unlockVal = val;
        // The recommended values are used only to place the two recommendation markers under the
        // bars in the layout listeners below.
        final int reco_ta = spObjPrevSettings.getInt(this.mainActivity.getString(R.string.SPCRecoTimeAllowance), 150);
        final int reco_ua = spObjPrevSettings.getInt(this.mainActivity.getString(R.string.SPCRecoUnlockAllowance), 50);
        // Checked before the listener is attached, so restoring a saved true does not trigger the
        // permission checks.
        boolean excludeCalls = spObjPrevSettings.getBoolean(this.mainActivity.getString(R.string.SPCExcludeCalls), false);
        if(excludeCalls)
            sw_exclude_calls.setChecked(true);
        // Only the label follows the drag; the value is stored and the flags are set on release in
        // onStopTrackingTouch.
        sb_ta.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress / 5 is integer division, so the value is already truncated before
                // Math.round: 53 gives 10 and then 50, and 57 gives 55. Anything from 0 to 4 gives
                // 0, which the next line turns into 5 so the label never shows zero.
                progress = Math.round(progress / 5) * 5;
                if(progress == 0)
                    progress = 5;
                tv_ta_val.setText(convertToHM(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The bar is first set to the multiple of 5 its label shows (0 to 4 give 0, then
                // corrected to 5), so the value stored and kept in timeVal is the one shown.
                seekBar.setProgress(seekBar.getProgress() / 5 * 5);
                if(seekBar.getProgress() == 0){
                    seekBar.setProgress(5);
                    tv_ta_val.setText(convertToHM(5));
                }
                // Saved with apply, so the write is asynchronous, and timeVal follows so onDestroy
                // appends the value just stored.
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCTimeAllowanceVal), seekBar.getProgress());
                spObjPrevSettingsEdit.apply();
                timeVal = seekBar.getProgress();
                // A broadcast is sent only when at least one SpaceWidget is placed; it carries all
                // of their ids and the widget_goal extra set to true.
                int ids[] = AppWidgetManager.getInstance(mainActivity).getAppWidgetIds(new ComponentName(mainActivity, SpaceWidget.class));
                if(ids.length > 0) {
                    Intent updateIntent = new Intent(mainActivity, SpaceWidget.class);
                    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    updateIntent.putExtra(getString(R.string.widget_goal), true);
                    mainActivity.sendBroadcast(updateIntent);
                }
                // Goals are not sent here; these flags make onDestroy queue the TableGoal sync and
                // count the time-goal change.
                updateGoalsOnServer = true;
                timeUpdated = true;
            }
        });
        // Mirrors the time bar: the label shows the progress cut down to a multiple of 5, at least
        // 5, but as a bare number.
        sb_ua.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = Math.round(progress / 5) * 5;
                if(progress == 0)
                    progress = 5;
                tv_ua_val.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The unlock value is read back from the label, so what gets stored is the rounded
                // multiple of 5. For example, raw progress 53 is saved as 50, and unlockVal below
                // takes the same value.
                int value = Integer.valueOf(tv_ua_val.getText().toString());
                // The label read above already holds the cut-down multiple of 5; if it reads 0,
                // the bar and label are forced to 5 so the stored goal is never zero.
                if(value == 0){
                    seekBar.setProgress(5);
                    tv_ua_val.setText("5");
                    value = 5;
                }
                // Unlike the time bar, the bar position is not snapped here; only the stored value
                // and unlockVal take the multiple of 5.
                spObjPrevSettingsEdit.putInt(mainActivity.getString(R.string.SPCUnlockAllowanceVal), value);
                spObjPrevSettingsEdit.apply();
                unlockVal = value;
                int ids[] = AppWidgetManager.getInstance(mainActivity).getAppWidgetIds(new ComponentName(mainActivity, SpaceWidget.class));
                if(ids.length > 0) {
                    Intent updateIntent = new Intent(mainActivity, SpaceWidget.class);
                    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    updateIntent.putExtra(getString(R.string.widget_goal), true);
                    mainActivity.sendBroadcast(updateIntent);
                }
                updateGoalsOnServer = true;
                unlockUpdated = true;
            }
        });
        // FLAG_ACTIVITY_NO_HISTORY keeps ExcludeApps out of the back stack once the user leaves
        // it; onResume then recounts the excluded apps.
        rl_exclude_apps_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(mainActivity, ExcludeApps.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // Turning the switch on is accepted only when pro is 1 and both phone permissions are
        // granted. Otherwise the switch is set back to false, which re-enters this listener on the
        // else branch and stores false.
        sw_exclude_calls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // READ_PHONE_STATE is checked first and PROCESS_OUTGOING_CALLS second; each
                    // request asks for one permission with request code 8, so the user has to flip
                    // the switch again after granting the first before the second is requested.
                    if (pro == 1) {
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                                spObjPrevSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCExcludeCalls), true);
                                spObjPrevSettingsEdit.apply();
                                ((SpaceApplication) mainActivity.getApplication()).sendEvent("Toolkit", "Exclude calls");
                            } else {
                                buttonView.setChecked(false);
                                ActivityCompat.requestPermissions(mainActivity,
                                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                                        8);
                            }
                        } else {
                            buttonView.setChecked(false);
                            ActivityCompat.requestPermissions(mainActivity,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    8);
                        }
                    } else {
                        buttonView.setChecked(false);
                        Intent intent = new Intent(mainActivity, GoPro.class);
                        mainActivity.startActivity(intent);
                        mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
                else{
                    // Turning the switch off needs no permission or pro check; it just stores
                    // false.
                    spObjPrevSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCExcludeCalls), false);
                    spObjPrevSettingsEdit.apply();
                }
            }
        });
        // Position the "recommended" markers under the seek bars once their widths are known
        final int offset = 60;
        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so on older versions
        // no listener is added and the markers keep their positions from the layout XML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewTreeObserver viewTreeObserver = sb_ta.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call so the margin is computed
                        // once, after layout, when getWidth returns real sizes instead of 0.
                        sb_ta.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width = sb_ta.getWidth();
                        int width2 = tv_ta_reco.getWidth();
                        tv_ta_reco.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Worked example: bar width 800 and marker width 100 give seek_value 750.
                        // With reco_ta 150, 750 * 150 / 240 = 468 in integer arithmetic, and (240
                        // - 150) / 10 + 60 = 69, so the left margin is 399.
                        int seek_value = width - (width2 / 2);
                        int marg = ((seek_value * reco_ta) / 240) - ((240 - reco_ta) / 10 + offset);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarTimeAllowance);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.seekBarTimeAllowance);
                        layoutParams.setMargins(marg, 0, 0, 0);
                        ll_ta_reco.setLayoutParams(layoutParams);
                    }
                });
            }
            // Registered through sb_ta's observer; inside, it reads sb_ua and tv_ua_reco and
            // places ll_ua_reco once, then removes itself.
            viewTreeObserver = sb_ta.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        sb_ua.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width = sb_ua.getWidth();
                        int width2 = tv_ua_reco.getWidth();
                        tv_ua_reco.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int seek_value = width - (width2 / 2);
                        // Worked example: bar width 800 and marker width 100 give seek_value 750.
                        // With reco_ua 50, 750 * 50 / 80 = 468 in integer arithmetic, and (80 -
                        // 50) / 3 + 60 = 70, so the left margin is 398.
                        int marg = ((seek_value * reco_ua) / 80) - ((80 - reco_ua) / 3 + offset);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.seekBarUnlockAllowance);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.seekBarUnlockAllowance);
                        layoutParams.setMargins(marg, 0, 0, 0);
                        ll_ua_reco.setLayoutParams(layoutParams);
                    }
                });
            }
        }
        // The three info icons each reveal one learn-more text; a tap on the main layout (below)
        // hides any that are showing.
        iv_i2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ta_learn.setVisibility(View.VISIBLE);
            }
        });
        iv_i3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ua_learn.setVisibility(View.VISIBLE);
            }
        });
        iv_i4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ea_learn.setVisibility(View.VISIBLE);
            }
        });
        this.layout_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_ta_learn.getVisibility() == View.VISIBLE) {
                    tv_ta_learn.setVisibility(View.GONE);
                }
                if (tv_ua_learn.getVisibility() == View.VISIBLE) {
                    tv_ua_learn.setVisibility(View.GONE);
                }
                if (tv_ea_learn.getVisibility() == View.VISIBLE) {
                    tv_ea_learn.setVisibility(View.GONE);
                }
            }
        });
        // The exclude-apps rows are shown only from LOLLIPOP up and are removed from the layout
        // with GONE below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rl_exclude_apps_top.setVisibility(View.VISIBLE);
            rl_exclude_apps_bottom.setVisibility(View.VISIBLE);
        }
        else{
            rl_exclude_apps_top.setVisibility(View.GONE);
            rl_exclude_apps_bottom.setVisibility(View.GONE);
        }
        tv_why_need_goals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent;
                intent = new Intent(mainActivity, WhyThese.class);
                intent.putExtra(mainActivity.getString(R.string.why_these_type),"goals");
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        // replace is committed without addToBackStack, so this fragment is removed and destroyed,
        // and its onDestroy writes any pending profile and goal changes.
        btn_ach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                FragmentTransaction ft;
                ft = MyProfile.this.getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.main_frame, new Achievements());
                ft.commit();
            }
        });
        // Preferences tab: both headers are hidden whether or not a profile exists, leaving the
        // space to the colour and time-format controls.
        ll_pref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.setBackgroundResource(R.color.almost_solid_white);
                ll_my_goals.setBackgroundResource(R.color.translucent_white_2);
                ll_about_me.setBackgroundResource(R.color.translucent_white_2);
                rl_profile_header.setVisibility(View.INVISIBLE);
                rl_no_profile_header.setVisibility(View.INVISIBLE);
                rl_pref.setVisibility(View.VISIBLE);
                rl_about_me.setVisibility(View.INVISIBLE);
                rl_my_goals.setVisibility(View.INVISIBLE);
            }
        });
        // Aliases used by the colour listeners to reset the other segments' backgrounds when one
        // is picked.
        TextView tv_green_temp = tv_green;
        TextView tv_blue_temp = tv_blue;
        TextView tv_or_temp = tv_or;
        TextView tv_pr_temp = tv_pr;
        // Highlights the stored colour: the end segments (green, purple) use left/right rounded
        // drawables, the middle ones a plain colour. A null or unknown colour matches no branch
        // and leaves the XML backgrounds.
        if(mainActivity.getString(R.string.const_green).equals(this.colour)) {
            tv_green.setBackgroundResource(R.drawable.left_rounded_shape_almost_white_bg);
            tv_blue.setBackgroundResource(R.color.translucent_white_2);
            tv_or.setBackgroundResource(R.color.translucent_white_2);
            tv_pr.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
        }
        else if(mainActivity.getString(R.string.const_blue).equals(this.colour)){
            tv_green.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
            tv_blue.setBackgroundResource(R.color.almost_solid_white);
            tv_or.setBackgroundResource(R.color.translucent_white_2);
            tv_pr.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
        }
        else if(mainActivity.getString(R.string.const_orange).equals(this.colour)){
            tv_green.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
            tv_blue.setBackgroundResource(R.color.translucent_white_2);
            tv_or.setBackgroundResource(R.color.almost_solid_white);
            tv_pr.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
        }
        else if(mainActivity.getString(R.string.const_purple).equals(this.colour)){
            tv_green.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
            tv_blue.setBackgroundResource(R.color.translucent_white_2);
            tv_or.setBackgroundResource(R.color.translucent_white_2);
            tv_pr.setBackgroundResource(R.drawable.right_rounded_shape_almost_white_bg);
        }
        // Highlights the stored time format the same way; a value other than 1, 2 or 3 leaves all
        // three segments as in the XML.
        this.timeFormat = this.dbInter.getTimeFormat();
        if(this.timeFormat == 1){
            tv_tf_1.setBackgroundResource(R.drawable.left_rounded_shape_almost_white_bg);
            tv_tf_2.setBackgroundResource(R.color.translucent_white_2);
            tv_tf_3.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
        }
        else if(this.timeFormat == 2){
            tv_tf_1.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
            tv_tf_2.setBackgroundResource(R.color.almost_solid_white);
            tv_tf_3.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
        }
        else if(this.timeFormat == 3){
            tv_tf_1.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
            tv_tf_2.setBackgroundResource(R.color.translucent_white_2);
            tv_tf_3.setBackgroundResource(R.drawable.right_rounded_shape_almost_white_bg);
        }
        // Aliases read by the colour listeners, which also recolour the time-format texts, and by
        // the time-format listeners.
        TextView tv_tf_2_final = tv_tf_2;
        TextView tv_tf_3_final = tv_tf_3;
        TextView tv_tf_1_final = tv_tf_1;
        // With pro == 1, picking green updates this screen, saves the colour through
        // dbInter.updateColour at once, then pushes it into MainActivity's fields and calls
        // setColour and resetAll(my_profile) there so the host's chrome follows. Without it the
        // GoPro activity opens and nothing changes.
        tv_green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    v.setBackgroundResource(R.drawable.left_rounded_shape_almost_white_bg);
                    tv_blue_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_or_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_pr_temp.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
                    tv_tf_1_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    tv_tf_2_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    tv_tf_3_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    colour = mainActivity.getString(R.string.const_green);
                    setColour(colour);
                    dbInter.updateColour(colour);
                    ((MainActivity) mainActivity).tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    ((MainActivity) mainActivity).iv_my_profile.setImageResource(R.drawable.my_profile_selected_gr);
                    ((MainActivity) mainActivity).colour = getString(R.string.const_green);
                    ((MainActivity) mainActivity).setColour();
                    ((MainActivity) mainActivity).resetAll(mainActivity.getString(R.string.my_profile));
                    // The colour is already saved above; the flag makes onDestroy also send it
                    // with the rest of the profile.
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Same steps as green with the blue resources; blue is a middle segment, so it gets a
        // plain colour background instead of a rounded drawable.
        tv_blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    v.setBackgroundResource(R.color.almost_solid_white);
                    tv_green_temp.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
                    tv_or_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_pr_temp.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
                    tv_tf_1_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    tv_tf_2_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    tv_tf_3_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    colour = mainActivity.getString(R.string.const_blue);
                    setColour(colour);
                    dbInter.updateColour(colour);
                    ((MainActivity) mainActivity).tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    ((MainActivity) mainActivity).iv_my_profile.setImageResource(R.drawable.my_profile_selected_bl);
                    ((MainActivity) mainActivity).colour = getString(R.string.const_blue);
                    ((MainActivity) mainActivity).setColour();
                    ((MainActivity) mainActivity).resetAll(mainActivity.getString(R.string.my_profile));
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Same steps as blue with the orange resources.
        tv_or.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    v.setBackgroundResource(R.color.almost_solid_white);
                    tv_green_temp.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
                    tv_blue_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_pr_temp.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
                    tv_tf_1_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    tv_tf_2_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    tv_tf_3_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    colour = mainActivity.getString(R.string.const_orange);
                    setColour(colour);
                    dbInter.updateColour(colour);
                    ((MainActivity) mainActivity).tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    ((MainActivity) mainActivity).iv_my_profile.setImageResource(R.drawable.my_profile_selected_or);
                    ((MainActivity) mainActivity).colour = getString(R.string.const_orange);
                    ((MainActivity) mainActivity).setColour();
                    ((MainActivity) mainActivity).resetAll(mainActivity.getString(R.string.my_profile));
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Same steps as green with the purple resources; purple is the right-hand segment, so it
        // gets the right-rounded drawable.
        tv_pr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    v.setBackgroundResource(R.drawable.right_rounded_shape_almost_white_bg);
                    tv_green_temp.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
                    tv_blue_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_or_temp.setBackgroundResource(R.color.translucent_white_2);
                    tv_tf_1_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    tv_tf_2_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    tv_tf_3_final.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    colour = mainActivity.getString(R.string.const_purple);
                    setColour(colour);
                    dbInter.updateColour(colour);
                    ((MainActivity) mainActivity).tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    ((MainActivity) mainActivity).iv_my_profile.setImageResource(R.drawable.my_profile_selected_pr);
                    ((MainActivity) mainActivity).colour = getString(R.string.const_purple);
                    ((MainActivity) mainActivity).setColour();
                    ((MainActivity) mainActivity).resetAll(mainActivity.getString(R.string.my_profile));
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Time-format segments save through updateTimeFormat at once and also set updateOnServer,
        // so onDestroy passes timeFormat to updateFromMyProfile again; without pro == 1 they open
        // GoPro instead.
        tv_tf_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    timeFormat = 1;
                    dbInter.updateTimeFormat(timeFormat);
                    v.setBackgroundResource(R.drawable.left_rounded_shape_almost_white_bg);
                    tv_tf_2_final.setBackgroundResource(R.color.translucent_white_2);
                    tv_tf_3_final.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        tv_tf_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    timeFormat = 2;
                    dbInter.updateTimeFormat(timeFormat);
                    v.setBackgroundResource(R.color.almost_solid_white);
                    tv_tf_1_final.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
                    tv_tf_3_final.setBackgroundResource(R.drawable.right_rounded_shape_translucent_white_2_bg);
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        tv_tf_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pro == 1) {
                    timeFormat = 3;
                    dbInter.updateTimeFormat(timeFormat);
                    v.setBackgroundResource(R.drawable.right_rounded_shape_almost_white_bg);
                    tv_tf_1_final.setBackgroundResource(R.drawable.left_rounded_shape_translucent_white_2_bg);
                    tv_tf_2_final.setBackgroundResource(R.color.translucent_white_2);
                    updateOnServer = true;
                }
                else{
                    Intent intent = new Intent(mainActivity, GoPro.class);
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        return view;
    }

    /**
     * Runs on each return to the screen, including coming back from ExcludeApps, so the count is
     * refreshed. With 3 entries the text is "3" followed by exclude_apps_size; with none it shows
     * exclude_apps_msg.
     */
    public void onResume(){
        super.onResume();
        int count = spAppList.getAll().size();
        if(count > 0)
            this.tv_exclude_apps_msg.setText(count + getString(R.string.exclude_apps_size));
        else
            this.tv_exclude_apps_msg.setText(getString(R.string.exclude_apps_msg));
    }

    /**
     * Runs when the fragment is destroyed, not when its view is, and still reads the view fields;
     * the profile branch and the goal branch are independent, so either, both or neither may run.
     */
    public void onDestroy(){
        super.onDestroy();
        // A nick-name edit has no listener; it is detected here by comparing the field with the
        // stored name.
        if(!this.ed_nick_name.getText().toString().equals(dbInter.getUserName())){
            updateOnServer = true;
        }
        if(this.updateOnServer){
            String nick_name = this.ed_nick_name.getText().toString();
            // getSelectedItem is read from each spinner; onItemSelected never stores the
            // selection, so this is the only place the chosen values are collected.
            String profession = this.sp_profession.getSelectedItem().toString();
            String age = this.sp_age.getSelectedItem().toString();
            String gender = this.sp_gender.getSelectedItem().toString();
            // Element 0 of each array is the "not set" choice; a spinner still on it is saved as
            // an empty string, as is a nick name equal to the hint text.
            ArrayList<String> arr_details = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.age_range)));
            String noAge = arr_details.get(0);
            arr_details = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.profession_range)));
            String noProfession = arr_details.get(0);
            arr_details = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.gender_range)));
            String noGender = arr_details.get(0);
            if(nick_name.equals(mainActivity.getString(R.string.nick_name_hint)))
                nick_name = "";
            if(profession.equals(noProfession))
                profession = "";
            if(age.equals(noAge))
                age = "";
            if(gender.equals(noGender))
                gender = "";
            // The country written is the static selCountry: the stored one unless a row was
            // checked in the country dialog.
            this.dbInter.updateFromMyProfile(nick_name,profession,age,gender,this.selCountry,this.colour, this.timeFormat);
            // Queues a sync row keyed by the profile-update script name with "dummy" as its second
            // argument, then asks a new SpaceEngine to send queued data.
            this.dbInter.addRowToSync(mainActivity.getString(R.string.php_script_profile_update), "dummy");
            SpaceEngine engine = new SpaceEngine(mainActivity);
            engine.sendDataToCloud();
            // The profile-completed flag is written only once; the first time,
            // MainActivity.setTodoAgainstMyProfile is also called, and later updates skip both.
            if(!this.spSettings.getBoolean(getString(R.string.SPCProfileCompleted),false)){
                this.spSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCProfileCompleted), true);
                this.spSettingsEdit.apply();
                ((MainActivity) this.mainActivity).setTodoAgainstMyProfile();
            }
        }
        if(updateGoalsOnServer){
            // A local DatabaseInterface shadows the field here; it queues a "TableGoal" row with
            // the same "dummy" argument before sending.
            DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
            dbInter.addRowToSync("TableGoal", "dummy");
            SpaceEngine engine = new SpaceEngine(mainActivity);
            engine.sendDataToCloud();
            String last_time_saved = SPObjUseTime.getString(getString(R.string.SPCGoalTimes),"");
            long t = System.currentTimeMillis();
            // Each save appends three comma-separated values to the history: with an empty stored
            // string, t = 1000, timeVal 150 and unlockVal 50, the result is ",1000,150,50". The
            // leading comma comes from starting empty.
            last_time_saved += ","+t+","+this.timeVal+","+this.unlockVal;
            SPObjUseTimeEdit.putString(getString(R.string.SPCGoalTimes),last_time_saved);
            SPObjUseTimeEdit.apply();
            // Each counter gains at most one per fragment lifetime, however many times its bar was
            // released.
            if(timeUpdated){
                int timeUpd = SPObjUseTime.getInt(getString(R.string.SPCTimeGoalChanged),0);
                SPObjUseTimeEdit.putInt(getString(R.string.SPCTimeGoalChanged),timeUpd+1);
                SPObjUseTimeEdit.apply();
            }
            if(unlockUpdated){
                int unlockUpd = SPObjUseTime.getInt(getString(R.string.SPCUnlockGoalChanged),0);
                SPObjUseTimeEdit.putInt(getString(R.string.SPCUnlockGoalChanged),unlockUpd+1);
                SPObjUseTimeEdit.apply();
            }
        }
    }

    /**
     * Recolours the main background, seven text views and four icons for the given colour
     * constant; a string that matches none of the four leaves everything unchanged. The character
     * image is set only when profile equals one of four resource strings, otherwise it keeps its
     * current image.
     */
    private void setColour(String colour){
        if(colour.equals(getString(R.string.const_orange))){
            this.layout_main.setBackgroundResource(R.drawable.orange_gradient);
            // Below Marshmallow the colour is read through the older Resources.getColor(int); from
            // M up ContextCompat.getColor is used. Both branches colour the same seven views.
            if(this.version < Build.VERSION_CODES.M){
                this.tv_about_me.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.tv_my_goals.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.tv_perf.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.btn_set_prof.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.tv_my_prof.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.tv_prof_name.setTextColor(this.getResources().getColor(R.color.orange_end));
                this.tv_change_prof.setTextColor(this.getResources().getColor(R.color.orange_end));
            }
            else{
                this.tv_about_me.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.tv_my_goals.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.tv_perf.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.btn_set_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.tv_my_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.tv_prof_name.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                this.tv_change_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
            this.iv_about_me.setImageResource(R.drawable.about_me_orange);
            this.iv_my_goals.setImageResource(R.drawable.my_goals_orange);
            this.iv_pref.setImageResource(R.drawable.preferences_orange);
            this.iv_gear.setImageResource(R.drawable.preferences_orange);
            // Both the preferences icon and the gear use the same preferences drawable for the
            // colour.
            if(mainActivity.getString(R.string.boredom_battler).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bob_orange);
            else if(mainActivity.getString(R.string.busy_worker_bee).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bb_orange);
            else if(mainActivity.getString(R.string.social_sticky_mitt).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.ssm_orange);
            else if(mainActivity.getString(R.string.black_hole_wanderer).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.rhw_orange);
        }
        else if(colour.equals(getString(R.string.const_blue))){
            // Blue branch: same views and steps as orange with the blue resources.
            this.layout_main.setBackgroundResource(R.drawable.blue_gradient);
            if(this.version < Build.VERSION_CODES.M){
                this.tv_about_me.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.tv_my_goals.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.tv_perf.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.btn_set_prof.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.tv_my_prof.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.tv_prof_name.setTextColor(this.getResources().getColor(R.color.blue_end));
                this.tv_change_prof.setTextColor(this.getResources().getColor(R.color.blue_end));
            }
            else {
                this.tv_about_me.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.tv_my_goals.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.tv_perf.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.btn_set_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.tv_my_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.tv_prof_name.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                this.tv_change_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
            this.iv_about_me.setImageResource(R.drawable.about_me_blue);
            this.iv_my_goals.setImageResource(R.drawable.my_goals_blue);
            this.iv_pref.setImageResource(R.drawable.preferences_blue);
            this.iv_gear.setImageResource(R.drawable.preferences_blue);
            if(mainActivity.getString(R.string.boredom_battler).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bob_blue);
            else if(mainActivity.getString(R.string.busy_worker_bee).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bb_blue);
            else if(mainActivity.getString(R.string.social_sticky_mitt).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.ssm_blue);
            else if(mainActivity.getString(R.string.black_hole_wanderer).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.rhw_blue);
        }
        else if(colour.equals(getString(R.string.const_green))){
            // Green branch: same views and steps as orange with the green resources.
            this.layout_main.setBackgroundResource(R.drawable.green_gradient);
            if(this.version < Build.VERSION_CODES.M){
                this.tv_about_me.setTextColor(this.getResources().getColor(R.color.green_end));
                this.tv_my_goals.setTextColor(this.getResources().getColor(R.color.green_end));
                this.tv_perf.setTextColor(this.getResources().getColor(R.color.green_end));
                this.btn_set_prof.setTextColor(this.getResources().getColor(R.color.green_end));
                this.tv_my_prof.setTextColor(this.getResources().getColor(R.color.green_end));
                this.tv_prof_name.setTextColor(this.getResources().getColor(R.color.green_end));
                this.tv_change_prof.setTextColor(this.getResources().getColor(R.color.green_end));
            }
            else{
                this.tv_about_me.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.tv_my_goals.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.tv_perf.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.btn_set_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.tv_my_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.tv_prof_name.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                this.tv_change_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
            this.iv_about_me.setImageResource(R.drawable.about_me_green);
            this.iv_my_goals.setImageResource(R.drawable.my_goals_green);
            this.iv_pref.setImageResource(R.drawable.preferences_green);
            this.iv_gear.setImageResource(R.drawable.preferences_green);
            if(mainActivity.getString(R.string.boredom_battler).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bob_green);
            else if(mainActivity.getString(R.string.busy_worker_bee).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bb_green);
            else if(mainActivity.getString(R.string.social_sticky_mitt).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.ssm_green);
            else if(mainActivity.getString(R.string.black_hole_wanderer).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.rhw_green);
        }
        else if(colour.equals(getString(R.string.const_purple))){
            // Purple branch: same views and steps as orange with the purple resources.
            this.layout_main.setBackgroundResource(R.drawable.purple_gradient);
            if(this.version < Build.VERSION_CODES.M){
                this.tv_about_me.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.tv_my_goals.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.tv_perf.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.btn_set_prof.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.tv_my_prof.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.tv_prof_name.setTextColor(this.getResources().getColor(R.color.purple_end));
                this.tv_change_prof.setTextColor(this.getResources().getColor(R.color.purple_end));
            }
            else{
                this.tv_about_me.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.tv_my_goals.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.tv_perf.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.btn_set_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.tv_my_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.tv_prof_name.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                this.tv_change_prof.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
            this.iv_about_me.setImageResource(R.drawable.about_me_purple);
            this.iv_my_goals.setImageResource(R.drawable.my_goals_purple);
            this.iv_pref.setImageResource(R.drawable.preferences_purple);
            this.iv_gear.setImageResource(R.drawable.preferences_purple);
            if(mainActivity.getString(R.string.boredom_battler).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bob_purple);
            else if(mainActivity.getString(R.string.busy_worker_bee).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.bb_purple);
            else if(mainActivity.getString(R.string.social_sticky_mitt).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.ssm_purple);
            else if(mainActivity.getString(R.string.black_hole_wanderer).equals(this.profile))
                this.iv_profile_char.setImageResource(R.drawable.rhw_purple);
        }

    }

    /**
     * Inner (non-static) class, so it reaches the fragment's mainActivity for its inflater and
     * assets; it is used only for the three about-me spinners.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        /**
         * The same list passed to super, so getView and the base adapter's count and getItem read
         * the same entries.
         */
        ArrayList<String> items;

        public MyAdapter(Context ctx, int layoutID, ArrayList<String> arr_items) {
            super(ctx, layoutID, arr_items);
            this.items = arr_items;
        }

        /**
         * Closed spinner view: inflates a new custom_spinner row and loads the regular typeface on
         * every call, ignoring the recycled view argument.
         */
        public View getView(int position, View view, ViewGroup parent) {
            View item = mainActivity.getLayoutInflater().inflate(R.layout.custom_spinner, parent, false);
            TextView tv = (TextView) item.findViewById(R.id.tvCustomSpinner);
            Typeface tf = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
            tv.setTypeface(tf);
            tv.setText(items.get(position));
            return item;
        }

        /**
         * Open dropdown rows use the custom_spinner_dropdown layout, again built fresh with the
         * regular typeface on each call.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View item = mainActivity.getLayoutInflater().inflate(R.layout.custom_spinner_dropdown, parent, false);
            TextView tv = (TextView) item.findViewById(R.id.tvCustomSpinner);
            Typeface tf = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
            tv.setTypeface(tf);
            tv.setText(items.get(position));
            return item;
        }
    }


    /**
     * Splits minutes into hours and remainder: 150 gives "2" + hrs + " 30" + mi, 65 gives "1" +
     * hrs + " 05" + mi, and 45 gives "45 " + mi with no hour part. Locale.ENGLISH keeps %02d
     * printing ASCII digits whatever the device locale.
     */
    private String convertToHM(int time){
        int h = time / 60;
        int m = time - (h * 60);
        String val = "";
        // The space between number and unit appears only in the no-hour branch; in the hour branch
        // hrs follows the number directly.
        if(h == 0)
            val = m+" "+getString(R.string.mi);
        else
            val = h+getString(R.string.hrs)+" "+String.format(Locale.ENGLISH, "%02d", m)+getString(R.string.mi);
        return val;
    }

    /**
     * Returns a new list on each call, built in alphabetical order, with the activity used only to
     * read the rather_not_say string appended last.
     */
    private static ArrayList<String> allCountries(Activity mAct){
        ArrayList<String> arr_countries = new ArrayList<>();

        arr_countries.add("Afghanistan");
        arr_countries.add("Aland Islands (Finland)");
        arr_countries.add("Albania");
        arr_countries.add("Algeria");
        arr_countries.add("American Samoa (USA)");
        arr_countries.add("Andorra");
        arr_countries.add("Angola");
        arr_countries.add("Anguilla (UK)");
        arr_countries.add("Antigua and Barbuda");
        arr_countries.add("Argentina");
        arr_countries.add("Armenia");
        arr_countries.add("Aruba (Netherlands)");
        arr_countries.add("Australia");
        arr_countries.add("Austria");
        arr_countries.add("Azerbaijan");
        arr_countries.add("Bahamas");
        arr_countries.add("Bahrain");
        arr_countries.add("Bangladesh");
        arr_countries.add("Barbados");
        arr_countries.add("Belarus");
        arr_countries.add("Belgium");
        arr_countries.add("Belize");
        arr_countries.add("Benin");
        arr_countries.add("Bermuda (UK)");
        arr_countries.add("Bhutan");
        arr_countries.add("Bolivia");
        arr_countries.add("Bosnia and Herzegovina");
        arr_countries.add("Botswana");
        arr_countries.add("Brazil");
        arr_countries.add("British Virgin Islands (UK)");
        arr_countries.add("Brunei");
        arr_countries.add("Bulgaria");
        arr_countries.add("Burkina Faso");
        arr_countries.add("Burma");
        arr_countries.add("Burundi");
        arr_countries.add("Cambodia");
        arr_countries.add("Cameroon");
        arr_countries.add("Canada");
        arr_countries.add("Cape Verde");
        arr_countries.add("Caribbean Netherlands (Netherlands)");
        arr_countries.add("Cayman Islands (UK)");
        arr_countries.add("Central African Republic");
        arr_countries.add("Chad");
        arr_countries.add("Chile");
        arr_countries.add("China");
        arr_countries.add("Christmas Island (Australia)");
        arr_countries.add("Cocos (Keeling) Islands (Australia)");
        arr_countries.add("Colombia");
        arr_countries.add("Comoros");
        arr_countries.add("Cook Islands (NZ)");
        arr_countries.add("Costa Rica");
        arr_countries.add("Croatia");
        arr_countries.add("Cuba");
        arr_countries.add("Curacao (Netherlands)");
        arr_countries.add("Cyprus");
        arr_countries.add("Czech Republic");
        arr_countries.add("Democratic Republic of the Congo");
        arr_countries.add("Denmark");
        arr_countries.add("Djibouti");
        arr_countries.add("Dominica");
        arr_countries.add("Dominican Republic");
        arr_countries.add("Ecuador");
        arr_countries.add("Egypt");
        arr_countries.add("El Salvador");
        arr_countries.add("Equatorial Guinea");
        arr_countries.add("Eritrea");
        arr_countries.add("Estonia");
        arr_countries.add("Ethiopia");
        arr_countries.add("Falkland Islands (UK)");
        arr_countries.add("Faroe Islands (Denmark)");
        arr_countries.add("Federated States of Micronesia");
        arr_countries.add("Fiji");
        arr_countries.add("Finland");
        arr_countries.add("France");
        arr_countries.add("French Guiana (France)");
        arr_countries.add("French Polynesia (France)");
        arr_countries.add("Gabon");
        arr_countries.add("Gambia");
        arr_countries.add("Georgia");
        arr_countries.add("Germany");
        arr_countries.add("Ghana");
        arr_countries.add("Gibraltar (UK)");
        arr_countries.add("Greece");
        arr_countries.add("Greenland (Denmark)");
        arr_countries.add("Grenada");
        arr_countries.add("Guadeloupe (France)");
        arr_countries.add("Guam (USA)");
        arr_countries.add("Guatemala");
        arr_countries.add("Guernsey (UK)");
        arr_countries.add("Guinea");
        arr_countries.add("Guinea-Bissau");
        arr_countries.add("Guyana");
        arr_countries.add("Haiti");
        arr_countries.add("Honduras");
        arr_countries.add("Hong Kong (China)");
        arr_countries.add("Hungary");
        arr_countries.add("Iceland");
        arr_countries.add("India");
        arr_countries.add("Indonesia");
        arr_countries.add("Iran");
        arr_countries.add("Iraq");
        arr_countries.add("Ireland");
        arr_countries.add("Isle of Man (UK)");
        arr_countries.add("Israel");
        arr_countries.add("Italy");
        arr_countries.add("Ivory Coast");
        arr_countries.add("Jamaica");
        arr_countries.add("Japan");
        arr_countries.add("Jersey (UK)");
        arr_countries.add("Jordan");
        arr_countries.add("Kazakhstan");
        arr_countries.add("Kenya");
        arr_countries.add("Kiribati");
        arr_countries.add("Kosovo");
        arr_countries.add("Kuwait");
        arr_countries.add("Kyrgyzstan");
        arr_countries.add("Laos");
        arr_countries.add("Latvia");
        arr_countries.add("Lebanon");
        arr_countries.add("Lesotho");
        arr_countries.add("Liberia");
        arr_countries.add("Libya");
        arr_countries.add("Liechtenstein");
        arr_countries.add("Lithuania");
        arr_countries.add("Luxembourg");
        arr_countries.add("Macau (China)");
        arr_countries.add("Macedonia");
        arr_countries.add("Madagascar");
        arr_countries.add("Malawi");
        arr_countries.add("Malaysia");
        arr_countries.add("Maldives");
        arr_countries.add("Mali");
        arr_countries.add("Malta");
        arr_countries.add("Marshall Islands");
        arr_countries.add("Martinique (France)");
        arr_countries.add("Mauritania");
        arr_countries.add("Mauritius");
        arr_countries.add("Mayotte (France)");
        arr_countries.add("Mexico");
        arr_countries.add("Moldov");
        arr_countries.add("Monaco");
        arr_countries.add("Mongolia");
        arr_countries.add("Montenegro");
        arr_countries.add("Montserrat (UK)");
        arr_countries.add("Morocco");
        arr_countries.add("Mozambique");
        arr_countries.add("Namibia");
        arr_countries.add("Nauru");
        arr_countries.add("Nepal");
        arr_countries.add("Netherlands");
        arr_countries.add("New Caledonia (France)");
        arr_countries.add("New Zealand");
        arr_countries.add("Nicaragua");
        arr_countries.add("Niger");
        arr_countries.add("Nigeria");
        arr_countries.add("Niue (NZ)");
        arr_countries.add("Norfolk Island (Australia)");
        arr_countries.add("North Korea");
        arr_countries.add("Northern Mariana Islands (USA)");
        arr_countries.add("Norway");
        arr_countries.add("Oman");
        arr_countries.add("Pakistan");
        arr_countries.add("Palau");
        arr_countries.add("Palestine");
        arr_countries.add("Panama");
        arr_countries.add("Papua New Guinea");
        arr_countries.add("Paraguay");
        arr_countries.add("Peru");
        arr_countries.add("Philippines");
        arr_countries.add("Pitcairn Islands (UK)");
        arr_countries.add("Poland");
        arr_countries.add("Portugal");
        arr_countries.add("Puerto Rico");
        arr_countries.add("Qatar");
        arr_countries.add("Republic of the Congo");
        arr_countries.add("Reunion (France)");
        arr_countries.add("Romania");
        arr_countries.add("Russia");
        arr_countries.add("Rwanda");
        arr_countries.add("Saint Barthelemy (France)");
        arr_countries.add("Saint Helena, Ascension and Tristan da Cunha (UK)");
        arr_countries.add("Saint Kitts and Nevis");
        arr_countries.add("Saint Lucia");
        arr_countries.add("Saint Martin (France)");
        arr_countries.add("Saint Pierre and Miquelon (France)");
        arr_countries.add("Saint Vincent and the Grenadines");
        arr_countries.add("Samoa");
        arr_countries.add("San Marino");
        arr_countries.add("Sao Tom and Principe");
        arr_countries.add("Saudi Arabia");
        arr_countries.add("Senegal");
        arr_countries.add("Serbia");
        arr_countries.add("Seychelles");
        arr_countries.add("Sierra Leone");
        arr_countries.add("Singapore");
        arr_countries.add("Sint Maarten (Netherlands)");
        arr_countries.add("Slovakia");
        arr_countries.add("Slovenia");
        arr_countries.add("Solomon Islands");
        arr_countries.add("Somalia");
        arr_countries.add("South Africa");
        arr_countries.add("South Korea");
        arr_countries.add("South Sudan");
        arr_countries.add("Spain");
        arr_countries.add("Sri Lanka");
        arr_countries.add("Sudan");
        arr_countries.add("Suriname");
        arr_countries.add("Svalbard and Jan Mayen (Norway)");
        arr_countries.add("Swaziland");
        arr_countries.add("Sweden");
        arr_countries.add("Switzerland");
        arr_countries.add("Syria");
        arr_countries.add("Taiwan");
        arr_countries.add("Tajikistan");
        arr_countries.add("Tanzania");
        arr_countries.add("Thailand");
        arr_countries.add("Timor-Leste");
        arr_countries.add("Togo");
        arr_countries.add("Tokelau (NZ)");
        arr_countries.add("Tonga");
        arr_countries.add("Trinidad and Tobago");
        arr_countries.add("Tunisia");
        arr_countries.add("Turkey");
        arr_countries.add("Turkmenistan");
        arr_countries.add("Turks and Caicos Islands (UK)");
        arr_countries.add("Tuvalu");
        arr_countries.add("Uganda");
        arr_countries.add("Ukraine");
        arr_countries.add("United Arab Emirates");
        arr_countries.add("United Kingdom");
        arr_countries.add("United States");
        arr_countries.add("United States Virgin Islands (USA)");
        arr_countries.add("Uruguay");
        arr_countries.add("Uzbekistan");
        arr_countries.add("Vanuatu");
        arr_countries.add("Vatican City");
        arr_countries.add("Venezuela");
        arr_countries.add("Vietnam");
        arr_countries.add("Wallis and Futuna (France)");
        arr_countries.add("Western Sahara");
        arr_countries.add("Yemen");
        arr_countries.add("Zambia");
        arr_countries.add("Zimbabwe");
        // The opt-out entry is last; choosing it stores that resource string as the country like
        // any other name.
        arr_countries.add(mAct.getString(R.string.rather_not_say));
        return arr_countries;
    }

    /**
     * Static, so it reads and writes the outer class's static selCountry directly. The rows are
     * plain RadioButtons with no RadioGroup; a single selection is kept because every check
     * updates selCountry and redraws the list, and each redrawn row is checked only if its name
     * equals selCountry.
     */
    private static class CountryListAdapter extends ArrayAdapter<String>{

        Context ctx;
        ArrayList<String> all_countries;
        private LayoutInflater myInflator;

        public CountryListAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
            ctx = context;
            all_countries = objects;
            // The inflater comes from the context passed in, which the dialog supplies as its
            // activity.
            myInflator = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call with no parent, ignoring convertView; this is
            // what lets notifyDataSetChanged rebuild every button's checked state from selCountry.
            View rowView = myInflator.inflate(R.layout.country_list_item, null);
            RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.rbCountry);
            String str = all_countries.get(position);
            radioButton.setText(str);
            // Checked before the listener is attached, so restoring the current selection does not
            // fire onCheckedChanged.
            if (selCountry.equals(str))
                radioButton.setChecked(true);
            // The tag carries the country name so the listener reads it from the button that
            // fired.
            radioButton.setTag(str);
            // A user tap can only check a radio button, so this fires for the newly chosen row;
            // redrawing then leaves the previous row unchecked because its name no longer equals
            // selCountry.
            radioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selCountry = (String) buttonView.getTag();
                    CountryListAdapter.this.notifyDataSetChanged();
                }
            });
            // The bold typeface is loaded from assets again for every row drawn.
            Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/GT-Walsheim-Bold.otf");
            radioButton.setTypeface(tf);
            return rowView;
        }
    }

    /**
     * Built with no arguments, so the framework can recreate it (e.g. after a rotation); it reaches
     * the activity through getActivity(). The chosen country reaches the edit text only when the
     * Cancel button is pressed.
     */
    public static class CountryDialogFragment extends DialogFragment{

        public CountryDialogFragment(){
        }

        /**
         * Builds the dialog from the country_list layout inside a plain AlertDialog, with the
         * Cancel button as its only control.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstance){
            // Inflated with no root because AlertDialog.Builder.setView supplies the parent.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.country_list, null);
            TextView title = (TextView) view.findViewById(R.id.tvSelectCountry);
            ListView lvCountries = (ListView) view.findViewById(android.R.id.list);
            Button btn = (Button) view.findViewById(R.id.btnCancel);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GT-Walsheim-Bold.otf");
            title.setTypeface(tf);
            btn.setTypeface(tf);
            // The list is built from allCountries on every dialog creation; its rows read the
            // shared selCountry, so a dialog created again shows the current choice checked.
            lvCountries.setAdapter(new CountryListAdapter(getActivity(), R.layout.country_list_item, allCountries(getActivity())));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog is dismissed before the text is copied; ed_country is the static
                    // field, so the copy lands in the most recently built profile view.
                    CountryDialogFragment.this.dismiss();
                    ed_country.setText(selCountry);
                }
            });
            // Only the custom view is set on the builder, with no title or buttons, so the
            // layout's Cancel button is the only button the dialog shows.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setView(view);
            return alertDialogBuilder.create();
        }
    }
}
