/*
 * Hosts the app's main screen: a navigation drawer whose entries swap fragments in the single
 * main_frame container, an action bar with focus and pause actions, and a chain of prompts and
 * notification deep links that runs once per creation. onCreate reads the theme colour, profile
 * and program start date from DatabaseInterface, sends a user who hasn't finished sign-up to the
 * splash screens, and otherwise shows Home, queued achievements and at most one prompt. The colour
 * string is shared by setColour, the drawer click handlers, openInviteFriends, openProgress and
 * onBackPressed, which highlight one entry and call resetAll to grey the rest. onResume restarts
 * the tracking service and reopens the Pause or Focus screen while their static flags in
 * SpaceService stay set. Billing is opened only when the stored pro type isn't 1, and a found
 * purchase turns pro on through SpaceEngine.makePro.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Implements PurchasesUpdatedListener because makeInAppConn registers this activity as the billing
 * client's listener.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout layout_nav_head;
    private RelativeLayout mDrawer;
    private ImageView iv_nav_header;
    private TextView  tv_name, tv_home, tv_profile, tv_progress,  tv_toolkit, tv_map,tv_invite_friends,tv_top_tips,tv_seven_day,tv_survvey;
    TextView tv_my_profile;
    private MenuItem item_focus,item_pause;
    private ImageView iv_home,iv_progress,iv_toolkit,iv_map,iv_invite_friends,iv_top_tips,iv_seven_day,iv_survey,iv_to_do;
    ImageView iv_my_profile;
    private Button btn_go_pro;
    /**
     * colour is read once in onCreate and compared against the four const_ colour strings by every
     * highlight step; a value that matches none of them leaves the chosen drawer entry in its
     * normal look while resetAll still greys the others. profile picks the drawer header image in
     * setColour.
     */
    String colour,profile;
    private String email,lang;
    boolean showUnlocksInProgress = false;
    /**
     * Holds the email passed to openProgress; the drawer's Progress entry passes an empty string,
     * so this field is empty unless another caller hands in an address.
     */
    String friendEmailForProgress = "";
    private Activity mainActivity;
    private SpaceEngine spaceEng;
    private DatabaseInterface dbInter;
    /**
     * spSettings holds sign-up, prompt and profile flags plus the email; SPObjUseTime holds usage
     * data such as the midnight service flag, the focus and pause timestamp lists, the pause flag
     * and the app open count.
     */
    private  SharedPreferences spSettings,SPObjUseTime;
    private SharedPreferences.Editor spSettingsEdit;
    SharedPreferences.Editor SPObjUseTimeEdit;
    private BillingClient billingClient;
    public int inAppQueryRes = 1;
    private long startDate;
    private LinearLayout layout_survey;
    /**
     * Stays 0 when no program start date is stored, which keeps the day-21 survey checks false and
     * makes the rating gap 0 minus the stored later-day, so the rating popup isn't chosen.
     */
    private int day = 0;
    ActionBar ab;
    /**
     * Passed to PowerManager.isIgnoringBatteryOptimizations in onCreate to check whether this
     * package is already exempt.
     */
    private String packageName = "ixdavel.andriod.breakfree.deux";
    /**
     * Static so the static nested BattOptFragment can use it as its request code; onActivityResult
     * matches the same value to store the don't-ask flag.
     */
    private static final int BATT_OPTI_RESULT = 3;
    /**
     * Request code of the auto-start popup started in onCreate; whatever result comes back under
     * this code, onActivityResult calls addAutoStartup.
     */
    private final int APP_PERM_RESULT = 4;

    /**
     * Static, so code anywhere in the process can read whether this activity is between onStart
     * and onStop.
     */
    public static boolean visible;
    private ImageView iv_fb, iv_whatsapp,iv_email;
    private TextView tv_login;
    /**
     * Run at most once, after the drawer has finished closing; onDrawerClosed clears it after
     * posting.
     */
    private Runnable mPendingRunnable;
    /**
     * Used both as the pause notification's id and as the request code of its PendingIntent.
     */
    static int pause_noti = 1010;
    LinearLayout layout_progress;

    /**
     * Runs the whole setup in one pass: preferences and views first, then the day title and drawer
     * toggle, then either the sign-up redirect or the signed-in branch that holds the Home
     * fragment, achievements, the prompt chain and every click listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = this;
        dbInter = new DatabaseInterface(mainActivity);
        spaceEng = new SpaceEngine(mainActivity);
        // Each editor is taken once and reused for every later write; the writes end with apply(),
        // which stores the change in memory at once and saves to disk in the background.
        spSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
        spSettingsEdit = spSettings.edit();
        // Keys of this file are achievement ids waiting to be shown; its values are never read,
        // only the key set.
        SharedPreferences SPObjAchShown = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPAchsToBeShown), MODE_PRIVATE);
        final SharedPreferences.Editor SPObjAchShownEdit = SPObjAchShown.edit();
        SPObjUseTime = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPUseTime), MODE_PRIVATE);
        SPObjUseTimeEdit = SPObjUseTime.edit();


        setContentView(R.layout.main_screen);
        lang = getResources().getConfiguration().locale.getLanguage();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawer = findViewById(R.id.layoutNavigationDrawer);
        layout_nav_head = findViewById(R.id.layoutNavHeader);
        iv_nav_header = findViewById(R.id.imageViewNavHeader);
        tv_name = findViewById(R.id.textViewName);
        tv_profile = findViewById(R.id.textViewProfile);
        ImageView iv_gear = findViewById(R.id.imageViewGear);
        TextView tv_change_profile = findViewById(R.id.textViewChangeProfile);
        LinearLayout layout_home = findViewById(R.id.layoutHome);
        iv_home = findViewById(R.id.imageViewHomeIcon);
        tv_home = findViewById(R.id.textViewHomeTitle);
        LinearLayout layout_my_profile = findViewById(R.id.layoutMyProfile);
        iv_my_profile = findViewById(R.id.imageViewMyProfileIcon);
        tv_my_profile = findViewById(R.id.textViewMyProfileTitle);
        layout_progress = findViewById(R.id.layoutProgress);
        iv_progress = findViewById(R.id.imageViewProgressIcon);
        tv_progress = findViewById(R.id.textViewProgressTitle);
        iv_to_do = findViewById(R.id.ivNotiDot);
        LinearLayout layout_seven_day = findViewById(R.id.layoutSevenDay);
        iv_toolkit = findViewById(R.id.imageViewToolkitIcon);
        tv_toolkit = findViewById(R.id.textViewToolkitTitle);
        LinearLayout layout_toolkit = findViewById(R.id.layoutToolkit);
        iv_map = findViewById(R.id.imageViewMap);
        tv_map = findViewById(R.id.textViewMap);
        LinearLayout layout_map = findViewById(R.id.layoutMap);
        iv_seven_day = findViewById(R.id.imageViewSevenDayIcon);
        tv_seven_day = findViewById(R.id.textViewSevenDayTitle);
        LinearLayout layout_invite_friends = findViewById(R.id.layoutInviteFriends);
        iv_invite_friends = findViewById(R.id.imageViewInviteIcon);
        tv_invite_friends = findViewById(R.id.textViewInviteTitle);
        LinearLayout layout_top_tips = findViewById(R.id.layoutTopTips);
        iv_top_tips = findViewById(R.id.imageViewTopTipsIcon);
        tv_top_tips = findViewById(R.id.textViewTopTipsTitle);
        View div2 = findViewById(R.id.div2);
        btn_go_pro = findViewById(R.id.btnGoPro);
        iv_fb = findViewById(R.id.ivFacebook);
        iv_whatsapp = findViewById(R.id.ivWhatsapp);
        iv_email = findViewById(R.id.ivEmail);
        TextView tv_social_footer = findViewById(R.id.tvSocialFooter);
        TextView tv_text_about = findViewById(R.id.tvTextAbout);
        TextView tv_help = findViewById(R.id.textViewHelp);
        TextView tv_privacy = findViewById(R.id.textViewPrivacy);
        TextView tv_video_tour = findViewById(R.id.textViewVideoTour);
        TextView tv_blog = findViewById(R.id.textViewBlog);
        TextView tv_website = findViewById(R.id.textViewWebsite);
        TextView tv_terms = findViewById(R.id.textTAndC);
        tv_login = findViewById(R.id.textViewLogin);
        layout_survey = findViewById(R.id.layoutSurvey);
        iv_survey = findViewById(R.id.imageViewSurveyIcon);
        tv_survvey = findViewById(R.id.textViewSurveyTitle);

        ImageView iv_to_do_survey = findViewById(R.id.ivNotiDotSurvey);

        // Both fonts come from the assets folder on every creation; the bold face goes to titles,
        // links and buttons, the regular face to the profile line and the social footer.
        final Typeface tf = Typeface.createFromAsset(mainActivity.getAssets(),"fonts/GT-Walsheim-Bold.otf");
        final Typeface tf_profile =Typeface.createFromAsset(mainActivity.getAssets(),"fonts/GT-Walsheim-Regular.otf");
        tv_home.setTypeface(tf);
        tv_my_profile.setTypeface(tf);
        tv_name.setTypeface(tf);
        tv_change_profile.setTypeface(tf);
        tv_profile.setTypeface(tf_profile);
        tv_progress.setTypeface(tf);
        tv_toolkit.setTypeface(tf);
        tv_map.setTypeface(tf);
        tv_invite_friends.setTypeface(tf);
        tv_top_tips.setTypeface(tf);
        tv_seven_day.setTypeface(tf);
        btn_go_pro.setTypeface(tf);
        tv_social_footer.setTypeface(tf_profile);
        tv_text_about.setTypeface(tf);
        tv_help.setTypeface(tf);
        tv_login.setTypeface(tf);
        tv_video_tour.setTypeface(tf);
        tv_blog.setTypeface(tf);
        tv_website.setTypeface(tf);
        tv_privacy.setTypeface(tf);
        tv_terms.setTypeface(tf);
        tv_survvey.setTypeface(tf);


        // The activity's theme must supply a support action bar: ab is used with no null check for
        // the title, the up button and the colours set in setColour.
        ab = getSupportActionBar();



        colour = dbInter.getColour();
        profile = dbInter.getProfileName();

        // A start date of 0 or less means no program has started, so the title is left unchanged
        // and day stays 0.
        startDate = dbInter.getProgramStartDate();
        if(startDate>0){
            // Calendar.getInstance with a locale still uses the default time zone, so the midnight
            // cut below is local midnight on the device.
            Calendar cal1 = Calendar.getInstance(Locale.FRANCE);
            cal1.setTimeInMillis(startDate);
            cal1.set(Calendar.HOUR_OF_DAY,0);cal1.set(Calendar.MINUTE,0);cal1.set(Calendar.SECOND,0);cal1.set(Calendar.MILLISECOND,0);

            Calendar cal2 = Calendar.getInstance(Locale.FRANCE);
        cal2.setTimeInMillis(System.currentTimeMillis());
            cal2.set(Calendar.HOUR_OF_DAY,0);cal2.set(Calendar.MINUTE,0);cal2.set(Calendar.SECOND,0);cal2.set(Calendar.MILLISECOND,0);
            long diff = cal2.getTimeInMillis()-cal1.getTimeInMillis();
            // Both calendars are cut to midnight first, so only calendar days count and the start
            // day is day 1. For example, a start at 23:00 and now 01:00 the next day gives a 24 h
            // difference, so day 2. The same start and now at 22:00 the same day gives day 1. The
            // gap is rounded, since a daylight-saving change makes it an hour off whole days.
            day = (int) Math.round(diff/(1000*60*60*24.0))+1;
            // The title is the day resource string, a space and the number, so day 5 shows that
            // word followed by " 5".
            ab.setTitle(getString(R.string.day)+" "+day);
        }


        // These three calls give the action bar a home button for the drawer toggle to draw its
        // indicator on; taps on it reach onOptionsItemSelected and are handed to mDrawerToggle
        // there.
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);


        // The toggle both animates the indicator and receives the drawer's open and close events
        // through the listener registered below.
        mDrawerToggle = new ActionBarDrawerToggle(mainActivity,mDrawerLayout,R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Posting through a new Handler on the main thread runs the work after this
                // callback returns, and the field is cleared so a later close does not run it a
                // second time.
                if (mPendingRunnable != null) {
                    new Handler().post(mPendingRunnable);
                    mPendingRunnable = null;
                }
            }


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides any soft keyboard left open by a focused field in the fragment under the
                // drawer, so it does not cover the drawer's entries.
                getRidOfKeyboard();
            }
        };

        // Without this registration the toggle would get no drawer events and onDrawerClosed and
        // onDrawerOpened above would never run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The flag defaults to 0, so with no stored time the usage is stored at once. With a
        // stored time T, a creation at T plus 23 hours skips the call and one at T plus 24 hours
        // or later makes it.
        if(System.currentTimeMillis()>=(SPObjUseTime.getLong(getString(R.string.SPCMidnightServiceFlag),0)+24*60*60*1000)){
            dbInter.storeYesterdaysUsage();
        }

        // A user who hasn't finished sign-up is sent to the splash screens, and none of the Home
        // fragment, prompts or click listeners below are set up in this branch.
        if(!spSettings.getBoolean(getString(R.string.SPCSignUpDone),false)){
        Intent signup = new Intent(mainActivity,SplashScreens.class);
            // CLEAR_TASK together with NEW_TASK clears the whole task, this activity included,
            // before SplashScreens starts as its new root.
            signup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(signup);
        spaceEng.startActivityRecognitionService();
        }
        else{
            // Pro type 1 skips the billing connection here and, at the end of this branch, hides
            // the go-pro button and its divider.
            int proType=  dbInter.getProType();

            if(proType!=1){
            makeInAppConn();
            }

        // setColour must run before any highlight logic, since it paints the Home entry as
        // selected and sets the action bar, status bar and share icon colours.
        setColour();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The "home" tag is how onBackPressed finds this fragment later; any other place that
        // shows Home must keep the same tag for the back logic to work.
        ft.replace(R.id.main_frame, new Home(), "home");
        ft.commit();
            // The survey entry in the drawer appears from program day 21 on and stays hidden for
            // day 0, when no start date exists.
            if(day>=21){
                layout_survey.setVisibility(View.VISIBLE);
            }


            if(SPObjAchShown.getAll().size()>0){
                ArrayList<Integer> achIds = new ArrayList<>();
                for(Map.Entry<String,?> entry : SPObjAchShown.getAll().entrySet()){
                    // Every key must be a decimal integer: Integer.valueOf throws
                    // NumberFormatException on any other key and ends the creation.
                    achIds.add(Integer.valueOf(entry.getKey()));
                }


                FragmentTransaction ftAchievements = getSupportFragmentManager().beginTransaction();
                ftAchievements.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                AchievementPopup ap = new AchievementPopup();
                Bundle b = new Bundle();
                b.putIntegerArrayList(mainActivity.getString(R.string.ach_achieved),achIds);
                ap.setArguments(b);
                // add rather than replace lays the popup over Home in the same container, so Home
                // stays underneath when the popup goes away.
                ftAchievements.add(R.id.main_frame,ap);
                ftAchievements.commit();

                // The ids are already copied into the bundle, so clearing the store here is safe
                // even though the transaction commits later; each queued achievement is shown
                // once.
                SPObjAchShownEdit.clear();
                SPObjAchShownEdit.apply();
            }

            // Only the first branch of this else-if chain whose condition holds runs, so at most
            // one prompt or deep link is handled per creation. The don't-ask flag is set only in
            // onActivityResult under BATT_OPTI_RESULT, so on API 23 and later this branch keeps
            // being chosen until that result has arrived, even when the package is already exempt
            // and no dialog is shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !spSettings.getBoolean(getString(R.string.SPCDontAskForBattOpti),false)){
                PowerManager powMan = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                if(!powMan.isIgnoringBatteryOptimizations(packageName)){
                    BattOptFragment battOptFragment = new BattOptFragment();
                    // The dialog's OK button starts the system request with BATT_OPTI_RESULT, and
                    // the answer comes back through onActivityResult of this activity.
                    battOptFragment.show(getSupportFragmentManager(),"batt opt");
                }
            }
            else if(!spSettings.getBoolean(this.getString(R.string.SPCAutoStartAsked),false)){
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo") || manufacturer.equalsIgnoreCase("Letv") || manufacturer.equalsIgnoreCase("Honor") || manufacturer.equalsIgnoreCase("Asus") || manufacturer.equalsIgnoreCase("nokia")) {
                    Intent gen = new Intent(mainActivity, GenericPopup.class);
                    gen.putExtra(this.getString(R.string.generic_popup_type), 1);
                    gen.putExtra(this.getString(R.string.generic_popup_msg), this.getString(R.string.auto_start_app_perm));
                    // Started for a result so that closing the popup brings control back to
                    // onActivityResult, which opens the manufacturer's auto-start screen through
                    // addAutoStartup.
                    this.startActivityForResult(gen, APP_PERM_RESULT);
                }
                spSettingsEdit.putBoolean(this.getString(R.string.SPCAutoStartAsked),true);
                spSettingsEdit.apply();
            }
            else if(!spSettings.getBoolean(mainActivity.getString(R.string.SPCLocPermAsked), false)){
                if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                    Intent gen = new Intent(mainActivity, GenericPopup.class);
                    gen.putExtra(mainActivity.getString(R.string.generic_popup_type), 7);
                    gen.putExtra(mainActivity.getString(R.string.generic_popup_msg), getString(R.string.loc_perm_explanation));
                    mainActivity.startActivity(gen);
                    spSettingsEdit.putBoolean(mainActivity.getString(R.string.SPCLocPermAsked), true);
                    spSettingsEdit.apply();
                }

            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_missed_noti_noti),false)){
                Intent missed_noti_clicked = new Intent(mainActivity, MissedNoti.class);
                mainActivity.startActivity(missed_noti_clicked);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                getIntent().removeExtra(getString(R.string.from_missed_noti_noti));
            }
            else if(getIntent().getBooleanExtra(getString(R.string.show_toolkit),false)){
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                trans.replace(R.id.main_frame, new Toolkit());
                trans.commit();
                getIntent().removeExtra(getString(R.string.show_toolkit));
            }
            else if(getIntent().getBooleanExtra(getString(R.string.show_my_profile), false)){
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                trans.replace(R.id.main_frame, new MyProfile());
                trans.commit();
                getIntent().removeExtra(getString(R.string.show_my_profile));
            }
            else if(getIntent().getBooleanExtra(getString(R.string.show_noti_access), false)){
                NotiAcessFragment frag = new NotiAcessFragment();
                frag.show(getSupportFragmentManager(), "noti access");
                getIntent().removeExtra(getString(R.string.show_noti_access));
            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_course_day_noti),false)){
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                trans.replace(R.id.main_frame, new SevenDayChallengeContainer());
                trans.commit();
                getIntent().removeExtra(getString(R.string.from_course_day_noti));
            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_add_req_noti),false)){
                openInviteFriends();
            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_accept_add_req_noti),false)){
                String from_email = getIntent().getStringExtra(getString(R.string.php_from_email));
                openInviteFriends();
                dbInter.addRowToSync(mainActivity.getString(R.string.php_script_accept_friend_request), from_email);
                spaceEng.sendDataToCloud();
                NotificationManager notiMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notiMan.cancel(1);
                openInviteFriends();
            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_reject_add_req_noti),false)){
                String from_email = getIntent().getStringExtra(getString(R.string.php_from_email));
                openInviteFriends();
                dbInter.addRowToSync(mainActivity.getString(R.string.php_script_delete_friend_request), from_email);
                spaceEng.sendDataToCloud();
                NotificationManager notiMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notiMan.cancel(1);
            }
            else if(getIntent().getBooleanExtra("show survey",false)){
                Intent intro = new Intent(mainActivity, AlbanyIntro.class);
                mainActivity.startActivity(intro);
                mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right,R.anim.slide_out_left_to_right);
                spSettingsEdit.putBoolean(getString(R.string.SPCSurveyIntroShown),true);
                spSettingsEdit.apply();
            }
            else if(day>=21 && !spSettings.getBoolean(getString(R.string.SPCSurveyIntroShown),false)){
                Intent intro = new Intent(mainActivity, AlbanyIntro.class);
                mainActivity.startActivity(intro);
                mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right,R.anim.slide_out_left_to_right);
                spSettingsEdit.putBoolean(getString(R.string.SPCSurveyIntroShown),true);
                spSettingsEdit.apply();
            }
            else if(!spSettings.getBoolean(getString(R.string.SPCRatingShown), false) && (day-spSettings.getInt(getString(R.string.SPCRatingLaterDay), 0)>=10)){
                Intent i = new Intent(mainActivity, EnjoyingAppPopup.class);
                mainActivity.startActivity(i);
            }
            else if(getIntent().getBooleanExtra(getString(R.string.from_thirty_day_noti),false) || (getIntent().getAction()!=null && getIntent().getAction().equals(getString(R.string.from_thirty_day_noti)))){
                Intent gopro = new Intent(mainActivity,GoPro.class);
                mainActivity.startActivity(gopro);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }


        // Runs for every signed-in creation, after the prompt chain, so the profile to-do dot is
        // hidden whenever the profile-completed flag is set.
        setTodoAgainstMyProfile();



        // The change-profile text, the gear icon and the header image all open the same profile
        // screen with the same fade.
        tv_change_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mainActivity,SignUpScreen3.class);
                mainActivity.startActivity(i);
                mainActivity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

            }
        });

        iv_gear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mainActivity,SignUpScreen3.class);
                mainActivity.startActivity(i);
                mainActivity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

            }
        });

        iv_nav_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mainActivity,SignUpScreen3.class);
                mainActivity.startActivity(i);
                mainActivity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

            }
        });

        // Each drawer entry follows the same steps: colour its own label and icon by theme,
        // replace the fragment in main_frame, close the drawer, then call resetAll with its own
        // label so every other entry goes back to normal.
        layout_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_home.setImageResource(R.drawable.home_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_home.setImageResource(R.drawable.home_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_home.setImageResource(R.drawable.home_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_home.setImageResource(R.drawable.home_selected_pr);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                // The "home" tag is repeated here so onBackPressed can still find Home after it is
                // reopened from the drawer.
                ft.replace(R.id.main_frame, new Home(),"home");
                ft.commit();
                mDrawerLayout.closeDrawer(mDrawer);
                // resetAll compares this label against each entry's resource string, so the label
                // passed must be exactly the one resetAll checks for this entry.
                resetAll(mainActivity.getString(R.string.home));
            }
        });

        layout_my_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_my_profile.setImageResource(R.drawable.my_profile_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_my_profile.setImageResource(R.drawable.my_profile_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_my_profile.setImageResource(R.drawable.my_profile_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_my_profile.setImageResource(R.drawable.my_profile_selected_pr);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.main_frame, new MyProfile());
                ft.commit();mDrawerLayout.closeDrawer(mDrawer);
                resetAll(mainActivity.getString(R.string.my_profile));
            }
        });

        // Passes an empty email, which openProgress stores in friendEmailForProgress before
        // creating the Progress fragment.
        layout_progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProgress("");
            }
        });

        layout_invite_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInviteFriends();
            }
        });

        layout_toolkit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_toolkit.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_toolkit.setImageResource(R.drawable.spanner_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_toolkit.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_toolkit.setImageResource(R.drawable.spanner_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_toolkit.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_toolkit.setImageResource(R.drawable.spanner_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_toolkit.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_toolkit.setImageResource(R.drawable.spanner_selected_pr);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.main_frame, new Toolkit());
                ft.commit();mDrawerLayout.closeDrawer(mDrawer);
                resetAll(mainActivity.getString(R.string.toolkit));
            }
        });


        layout_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_map.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_map.setImageResource(R.drawable.map_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_map.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_map.setImageResource(R.drawable.map_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_map.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_map.setImageResource(R.drawable.map_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_map.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_map.setImageResource(R.drawable.map_selected_pr);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.main_frame, new LocationMap());
                ft.commit();mDrawerLayout.closeDrawer(mDrawer);
                resetAll(mainActivity.getString(R.string.location_map));
            }
        });

        layout_seven_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_seven_day.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_seven_day.setImageResource(R.drawable.achievements_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_seven_day.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_seven_day.setImageResource(R.drawable.achievements_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_seven_day.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_seven_day.setImageResource(R.drawable.achievements_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_seven_day.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_seven_day.setImageResource(R.drawable.achievements_selected_pr);
                }
                // A stored course start date above 0 opens the running challenge container;
                // otherwise the challenge's intro fragment opens so a course can be started.
                if(spSettings.getLong(getString(R.string.SPCStartDateOfCourse),0)>0){
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                    ft.replace(R.id.main_frame, new SevenDayChallengeContainer());
                    ft.commit();
                }
                else{
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                    ft.replace(R.id.main_frame, new SevenDayChallenge());
                    ft.commit();
                }
                mDrawerLayout.closeDrawer(mDrawer);
                resetAll(mainActivity.getString(R.string.seven_day));
            }
        });

        layout_top_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(colour.equals(getString(R.string.const_orange))){
                    tv_top_tips.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                    iv_top_tips.setImageResource(R.drawable.top_tip_selected_or);
                }
                else if(colour.equals(getString(R.string.const_blue))){
                    tv_top_tips.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                    iv_top_tips.setImageResource(R.drawable.top_tip_selected_bl);
                }
                else if(colour.equals(getString(R.string.const_green))){
                    tv_top_tips.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                    iv_top_tips.setImageResource(R.drawable.top_tip_selected_gr);
                }
                else if(colour.equals(getString(R.string.const_purple))){
                    tv_top_tips.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                    iv_top_tips.setImageResource(R.drawable.top_tip_selected_pr);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.main_frame, new TopTips());
                ft.commit();mDrawerLayout.closeDrawer(mDrawer);
                resetAll(mainActivity.getString(R.string.top_tips));
            }
        });

        // Unlike the other entries, this one opens a separate activity and calls neither resetAll
        // nor a highlight step, so the drawer keeps its current selection.
        layout_survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intro = new Intent(mainActivity, AlbanyIntro.class);
                mainActivity.startActivity(intro);
                mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right,R.anim.slide_out_left_to_right);
                spSettingsEdit.putBoolean(getString(R.string.SPCSurveyIntroShown),true);
                spSettingsEdit.apply();
                mDrawerLayout.closeDrawer(mDrawer);
            }
        });

        // Opens the upgrade screen; the button itself is hidden when the stored pro type is 1.
        btn_go_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pro = new Intent(mainActivity,GoPro.class);
                mainActivity.startActivity(pro);
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is set in onResume: the logout text when a non-guest email is stored,
                // the login text otherwise. The logout text opens a confirmation popup of type 6,
                // while any other text sends the user to the splash screens to log in.
                if(tv_login.getText().equals(getString(R.string.logout))){
                    Intent gen = new Intent(mainActivity, GenericPopup.class);
                    gen.putExtra(mainActivity.getString(R.string.generic_popup_type), 6);
                    gen.putExtra(mainActivity.getString(R.string.generic_popup_msg),getString(R.string.logout_popup_msg));
                    mainActivity.startActivity(gen);
                }
                else{
                    Intent log = new Intent(mainActivity,SplashScreens.class);
                    mainActivity.startActivity(log);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        // These links open URLs kept in string resources through ACTION_VIEW, so whichever app the
        // user picks for them, usually a browser, handles them.
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.faq_webpage)));
                startActivity(i);
            }
        });

        tv_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.privacy_policy_webpage)));
                startActivity(i);
            }
        });

        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.terms_of_service_webpage)));
                startActivity(i);
            }
        });

        tv_video_tour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.youtube_video))));
            }
        });

        tv_blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.blog_url))));
            }
        });

        tv_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.getString(R.string.webpage)));
                startActivity(i);
            }
        });

        tv_text_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent about = new Intent(mainActivity,About.class);
                mainActivity.startActivity(about);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        iv_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share is addressed to one app package named in resources; if it isn't
                // installed, startActivity throws and a toast is shown instead. The share event is
                // logged to the application either way, after the try block.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.setPackage(getString(R.string.fb_package));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.promote_us_msg)+"\n"+getString(R.string.webpage));
                try {
                    startActivity(sendIntent);
                }catch (Exception e){
                    Toast.makeText(mainActivity,"Seems like you don't have Facebook installed on your phone.",Toast.LENGTH_SHORT).show();
                }
                ((SpaceApplication)mainActivity.getApplication()).sendEvent("Share","Facebook");
            }
        });

        iv_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same text with setPackage fixed to one messaging app; a missing app
                // falls into the catch and shows a toast, and the event is logged whether or not
                // the share started.
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/*");
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.promote_us_msg)+"\n"+getString(R.string.webpage));
                try {
                    startActivity(waIntent);
                }catch (Exception e){
                    Toast.makeText(mainActivity,"Seems like you don't have Whatsapp installed on your phone.",Toast.LENGTH_SHORT).show();
                }
                ((SpaceApplication)mainActivity.getApplication()).sendEvent("Share","Whatsapp");
            }
        });

        iv_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text and subject are set on the source intent, which
                // createEmailOnlyChooserIntent copies once for each mail app so the chooser lists
                // only those apps.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/*");

                emailIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.promote_us_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.promote_us_msg)+"\n"+getString(R.string.webpage));
                startActivity(createEmailOnlyChooserIntent(emailIntent, "Send via email"));
                ((SpaceApplication)mainActivity.getApplication()).sendEvent("Share","Email");
            }
        });



        // Pro users never see the upgrade button or the divider above it; this runs at the end of
        // the signed-in branch only.
        if(dbInter.getProType()==1){
            div2.setVisibility(View.GONE);
            btn_go_pro.setVisibility(View.GONE);
        }
    }

    }

    @Override
    public void onStart() {
        // visible is true only while this activity is started, and onStop clears it before calling
        // the superclass.
        super.onStart();
        visible = true;
    }

    @Override
    public void onStop() {
        visible = false;
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the drawer indicator matches whether the drawer came back open
        // or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator after a configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_actionbar_menu, menu);

        item_focus = menu.findItem(R.id.action_focus);
        // An item with its own action view doesn't route taps to onOptionsItemSelected, so each
        // view's click listener forwards the tap to that method by hand.
        item_focus.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onOptionsItemSelected(item_focus);
            }
        });

        item_pause = menu.findItem(R.id.action_pause);
        item_pause.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onOptionsItemSelected(item_pause);
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch(item.getItemId()) {


            case R.id.action_focus:
                // Focus mode only starts when this package is listed among the enabled
                // notification listeners; otherwise the dialog that links to that settings page is
                // shown instead.
                if(checkNotificationAccessSetting()){
                Intent focus = new Intent(mainActivity, Focus.class);
                // NO_HISTORY keeps the Focus screen out of the back stack once the user leaves it;
                // onResume reopens it while SpaceService.focus stays true.
                focus.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mainActivity.startActivity(focus);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                SpaceService.focus = true;
                mDrawerLayout.closeDrawer(mDrawer);
                SpaceEngine se = new SpaceEngine(mainActivity);
                // Total usage time in milliseconds is divided down to whole minutes before
                // convertToHM, so 5,400,000 ms gives 90 minutes; the unlock count is passed
                // alongside as text.
                se.updateForegroundNoti(String.valueOf(se.convertToHM((int) (se.getTotalUsageTime()/(60*1000)))),String.valueOf(se.getUnlocks()));

                // The broadcast carries every id of this app's widget and an extra marking that
                // focus was started in the app, so the widget provider can update all its
                // instances.
                ComponentName widget = new ComponentName(mainActivity, SpaceWidget.class);
                int[] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widget);
                Intent focus_clicked = new Intent(mainActivity, SpaceWidget.class);
                focus_clicked.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                focus_clicked.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                focus_clicked.putExtra(getString(R.string.widget_focus_clicked_in_app), true);
                sendBroadcast(focus_clicked);

                // Each start appends ",time" to the stored string, so an empty value with a start
                // at 1000 becomes ",1000", and a second at 2000 gives ",1000,2000"; the list
                // always begins with a comma.
                String times = SPObjUseTime.getString(getString(R.string.SPCFocusTimes),"");
                long currTime = System.currentTimeMillis();
                SPObjUseTimeEdit.putString(getString(R.string.SPCFocusTimes),times+","+currTime);
                SPObjUseTimeEdit.apply();
                }
                else{
                    DialogFragment alert = new NotiAcessFragment();
                    alert.show(getSupportFragmentManager(),"noti access");
                }
                return true;

                case R.id.action_pause:

                // The pause path sets the static and the stored pause flag, starts
                // SpaceIntentService with the screen-locked extra set, arms the one-hour reminder,
                // logs the time, posts a notification and updates the widget.
                Intent home_pause = new Intent(mainActivity,Pause.class);
                home_pause.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mainActivity.startActivity(home_pause);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                SpaceService.pause = true;
                    SPObjUseTimeEdit.putBoolean(getString(R.string.SPCPause),true);
                    SPObjUseTimeEdit.apply();

                Intent stopSer = new Intent(mainActivity,SpaceIntentService.class);
                stopSer.putExtra(this.getString(R.string.screen_locked),true);
                startService(stopSer);

                // The reminder alarm is set through SpaceEngine in the same step as the pause
                // starts.
                spaceEng.setAlarmForPauseOneHrNoti();

                mDrawerLayout.closeDrawer(mDrawer);


                    // Uses the same leading-comma list format as the focus times, under its own
                    // key.
                    String times1 = SPObjUseTime.getString(getString(R.string.SPCPauseTimes), "");
                    long currTime1 = System.currentTimeMillis();
                    SPObjUseTimeEdit.putString(getString(R.string.SPCPauseTimes), times1 + "," + currTime1);
                    SPObjUseTimeEdit.apply();

                // The request code matches the notification id; ONE_SHOT makes the PendingIntent
                // usable once, and UPDATE_CURRENT replaces any earlier one with the same code.
                Intent pauseIntent = new Intent(this, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this, pause_noti,
                        pauseIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder;
                builder = new NotificationCompat.Builder(this,"M_CH_ID");
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentIntent(contentIntent);
                // With auto-cancel off, tapping the notification opens MainActivity but leaves the
                // notification posted.
                builder.setAutoCancel(false);
                builder.setContentTitle(getString(R.string.pause_noti_title));
                builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(getString(R.string.pause_noti_msg));
                builder.setStyle(bigTextStyle);
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Posting again under pause_noti replaces an existing pause notification instead
                // of adding a second one.
                notificationManager.notify(pause_noti, builder.build());


                // Same widget refresh as focus, but with the pause extra set so the widget
                // provider can tell the two apart.
                ComponentName widgetPause = new ComponentName(mainActivity, SpaceWidget.class);
                int[] idsPause = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(widgetPause);
                Intent pause_clicked = new Intent(mainActivity, SpaceWidget.class);
                pause_clicked.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pause_clicked.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsPause);
                pause_clicked.putExtra(getString(R.string.widget_pause_clicked_in_app), true);
                sendBroadcast(pause_clicked);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only hides the dot, never shows it; the dot's starting visibility comes from the layout, and
     * onResume repeats the same check.
     */
    void setTodoAgainstMyProfile(){
        if(spSettings.getBoolean(getString(R.string.SPCProfileCompleted),false)){
            iv_to_do.setVisibility(View.GONE);
        }
    }

    /**
     * The profile name picks the header image while the colour string picks the action bar, header
     * background, Home highlight, go-pro button, share icons and, on Lollipop and later, the
     * status bar; either value can match none of its cases and leave those views as the layout set
     * them.
     */
    void setColour(){
        tv_profile.setText(profile);
        if(profile.equals(getString(R.string.black_hole_wanderer))) {
            iv_nav_header.setImageResource(R.drawable.nav_header_orange);
        }
        else if(profile.equals(getString(R.string.social_sticky_mitt))){
            iv_nav_header.setImageResource(R.drawable.nav_header_blue);
        }
        else if(profile.equals(getString(R.string.boredom_battler))){
            iv_nav_header.setImageResource(R.drawable.nav_header_green);
        }
        else if(profile.equals(getString(R.string.busy_worker_bee))){
            iv_nav_header.setImageResource(R.drawable.nav_header_purple);
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if(colour.equals(getString(R.string.const_orange))){
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity,R.color.orange_ab)));
            layout_nav_head.setBackgroundResource(R.color.orange_ab);
            tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            iv_home.setImageResource(R.drawable.home_selected_or);
            btn_go_pro.setBackgroundResource(R.drawable.rounded_shape_orange_bg);
            iv_fb.setImageResource(R.drawable.ic_fb_or);
            iv_whatsapp.setImageResource(R.drawable.ic_whatsapp_or);
            iv_email.setImageResource(R.drawable.ic_email_or);
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.orange_end));
            }
        }
        else if(colour.equals(getString(R.string.const_blue))){
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity,R.color.blue_ab)));
            layout_nav_head.setBackgroundResource(R.color.blue_ab);
            tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            iv_home.setImageResource(R.drawable.home_selected_bl);
            btn_go_pro.setBackgroundResource(R.drawable.rounded_shape_blue_bg);
            iv_fb.setImageResource(R.drawable.ic_fb_bl);
            iv_whatsapp.setImageResource(R.drawable.ic_whatsapp_bl);
            iv_email.setImageResource(R.drawable.ic_email_bl);
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.blue_end));
            }
        }
        else if(colour.equals(getString(R.string.const_green))){
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity,R.color.green_ab)));
            layout_nav_head.setBackgroundResource(R.color.green_ab);
            tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            iv_home.setImageResource(R.drawable.home_selected_gr);
            btn_go_pro.setBackgroundResource(R.drawable.rounded_shape_green_bg);
            iv_fb.setImageResource(R.drawable.ic_fb_gr);
            iv_whatsapp.setImageResource(R.drawable.ic_whatsapp_gr);
            iv_email.setImageResource(R.drawable.ic_email_gr);
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.green_end));
            }
        }
        else if(colour.equals(getString(R.string.const_purple))){
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mainActivity,R.color.purple_ab)));
            layout_nav_head.setBackgroundResource(R.color.purple_ab);
            tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            iv_home.setImageResource(R.drawable.home_selected_pr);
            btn_go_pro.setBackgroundResource(R.drawable.rounded_shape_purple_bg);
            iv_fb.setImageResource(R.drawable.ic_fb_pr);
            iv_whatsapp.setImageResource(R.drawable.ic_whatsapp_pr);
            iv_email.setImageResource(R.drawable.ic_email_pr);
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(mainActivity,R.color.purple_end));
            }
        }
    }
    /**
     * Shared by the drawer entry and the friend-request deep links in onCreate; like the drawer
     * handlers it highlights this entry, replaces main_frame, closes the drawer and greys the
     * other entries.
     */
    void openInviteFriends(){
        if(colour.equals(getString(R.string.const_orange))){
            tv_invite_friends.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            iv_invite_friends.setImageResource(R.drawable.invite_friends_selected_or);
        }
        else if(colour.equals(getString(R.string.const_blue))){
            tv_invite_friends.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            iv_invite_friends.setImageResource(R.drawable.invite_friends_selected_bl);
        }
        else if(colour.equals(getString(R.string.const_green))){
            tv_invite_friends.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            iv_invite_friends.setImageResource(R.drawable.invite_friends_selected_gr);
        }
        else if(colour.equals(getString(R.string.const_purple))){
            tv_invite_friends.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            iv_invite_friends.setImageResource(R.drawable.invite_friends_selected_pr);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        ft.replace(R.id.main_frame, new InviteFriends());
        ft.commit();mDrawerLayout.closeDrawer(mDrawer);
        resetAll(mainActivity.getString(R.string.invite_friends));
    }
    /**
     * The email is stored before the Progress fragment is created, so it is already in place when
     * the fragment is attached.
     */
    void openProgress(String email) {
        friendEmailForProgress = email;
        if(colour.equals(getString(R.string.const_orange))){
            tv_progress.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            iv_progress.setImageResource(R.drawable.progress_selected_or);
        }
        else if(colour.equals(getString(R.string.const_blue))){
            tv_progress.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            iv_progress.setImageResource(R.drawable.progress_selected_bl);
        }
        else if(colour.equals(getString(R.string.const_green))){
            tv_progress.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            iv_progress.setImageResource(R.drawable.progress_selected_gr);
        }
        else if(colour.equals(getString(R.string.const_purple))){
            tv_progress.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            iv_progress.setImageResource(R.drawable.progress_selected_pr);
        }


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
        ft.replace(R.id.main_frame, new Progress());
        ft.commit();mDrawerLayout.closeDrawer(mDrawer);

        resetAll(mainActivity.getString(R.string.progress));

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume(){
        super.onResume();
        Intent serviceIntent = new Intent(this,SpaceService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity.startForegroundService(serviceIntent);
        } else {
            mainActivity.startService(serviceIntent);
        }
        spaceEng.setAlarmForLockCheck();

        // A missing email defaults to the guest email string, so the login label below reads login
        // rather than logout.
        email = spSettings.getString(mainActivity.getString(R.string.SPCEmail), mainActivity.getString(R.string.guest_email));
        if(email!=null && !email.isEmpty()){
            tv_name.setText(dbInter.getUserName());
        }
        if(spSettings.getBoolean(getString(R.string.SPCProfileCompleted),false)){
            iv_to_do.setVisibility(View.GONE);
        }
        if(!email.equals(getString(R.string.guest_email))){
            tv_login.setText(getString(R.string.logout));
        }
        else{
            tv_login.setText(getString(R.string.login));
        }

        // Pause is checked before focus, so while both static flags are set only the Pause screen
        // is opened; either screen keeps reopening on each resume until its flag is cleared.
        if(SpaceService.pause){
            Intent pause = new Intent(mainActivity,Pause.class);
            pause.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mainActivity.startActivity(pause);
        }
        else if(SpaceService.focus){
            Intent focus = new Intent(mainActivity,Focus.class);
            focus.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mainActivity.startActivity(focus);
        }
        // Counts every resume, not only launches: returning from any screen or from the background
        // adds one, so 3 stored becomes 4.
        int appOpen = SPObjUseTime.getInt(getString(R.string.SPCAppOpen),0)+1;
        SPObjUseTimeEdit.putInt(getString(R.string.SPCAppOpen), appOpen);
        SPObjUseTimeEdit.apply();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Closes the shared database helper as this activity is destroyed.
        super.onDestroy();
        DatabaseHelper.closeDB();
    }

    /**
     * The secure setting holds the enabled listener components as one string; this check is a
     * substring test for the package name and returns false when the setting is absent.
     */
    private boolean checkNotificationAccessSetting() {
        String enabledNotificationListeners = Settings.Secure.getString(mainActivity.getContentResolver(),
                "enabled_notification_listeners");
        String packageName = mainActivity.getPackageName();
        return  ((enabledNotificationListeners != null) && enabledNotificationListeners.contains(packageName));
    }

    /**
     * keptOpen is the label of the entry that was just highlighted; every other entry gets the
     * normal text colour and icon. The survey entry is not part of this reset.
     */
    void resetAll(String keptOpen){
        if(!keptOpen.equals(mainActivity.getString(R.string.home))){
            tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_home.setImageResource(R.drawable.home_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.my_profile))){
            tv_my_profile.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_my_profile.setImageResource(R.drawable.my_profile_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.progress))){
            tv_progress.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_progress.setImageResource(R.drawable.progress_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.seven_day))){
            tv_seven_day.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_seven_day.setImageResource(R.drawable.achievements_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.toolkit))){
            tv_toolkit.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_toolkit.setImageResource(R.drawable.toolkit_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.location_map))){
            tv_map.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_map.setImageResource(R.drawable.map_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.invite_friends))){
            tv_invite_friends.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_invite_friends.setImageResource(R.drawable.invite_friends_normal);
        }
        if(!keptOpen.equals(mainActivity.getString(R.string.top_tips))){
            tv_top_tips.setTextColor(ContextCompat.getColor(mainActivity, R.color.nav_normal_text));
            iv_top_tips.setImageResource(R.drawable.top_tip_normal);
        }
    }
    /**
     * A declined battery request shows an explanation popup, but the don't-ask flag is stored
     * either way, so the battery dialog is not offered again from onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == BATT_OPTI_RESULT) {
            if(resultCode!=RESULT_OK){
                Intent opti = new Intent(mainActivity, GenericPopup.class);
                opti.putExtra(mainActivity.getString(R.string.generic_popup_type), 1);
                opti.putExtra(mainActivity.getString(R.string.generic_popup_msg),getString(R.string.no_perm_for_batt_opti_msg));
                mainActivity.startActivity(opti);

            }
            spSettingsEdit.putBoolean(getString(R.string.SPCDontAskForBattOpti), true);
            spSettingsEdit.apply();
        }
        // addAutoStartup runs whatever the popup returned, since the auto-start screens are opened
        // without any result check.
        if(requestCode==APP_PERM_RESULT){
            addAutoStartup();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        switch (requestCode) {

            case 7: {

                // An empty result array, as when the request was interrupted, counts as denied and
                // turns the switch off.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toolkit.sw_exclude_calls.setChecked(true);

                }
                else{
                    Toolkit.sw_exclude_calls.setChecked(false);
                }
                return;
            }

            case 8: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MyProfile.sw_exclude_calls.setChecked(true);

                }
                else{
                    MyProfile.sw_exclude_calls.setChecked(false);
                }
                return;
            }
        }
    }

    /**
     * Starts an asynchronous billing connection; on success it runs two independent queries, one
     * for the price of the single in-app product and one for existing purchases, whose callbacks
     * can arrive in either order.
     */
    private void makeInAppConn() {
        BillingClient.Builder builder = BillingClient.newBuilder(mainActivity);
        builder.setListener(this);
        // The billing library requires pending purchases to be enabled before build() succeeds.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response other than OK ends here, so neither the price nor pro status is
                // updated.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add(getString(R.string.in_app_purchase_sku));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {

                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                                    // Only the entry whose product id matches the resource string
                                    // is kept, and its formatted price string is stored on the
                                    // application object for other screens.
                                    if (skuDetails != null){
                                        for (int i = 0; i < skuDetails.size(); i++) {
                                            if(skuDetails.get(i).getSku().equals(getString(R.string.in_app_purchase_sku))){
                                                ((SpaceApplication) mainActivity.getApplication()).in_app_price = skuDetails.get(i).getPrice();
                                            }
                                        }
                                    }
                                }
                            });

                    // query the existing purchases
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,

                            new PurchasesResponseListener() {

                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList)

                                {

                                    // An empty list leaves pro status untouched; nothing here ever
                                    // turns pro off.
                                    if (!purchaseList.isEmpty()){

                                        boolean found = false;

                                        for(Purchase purchase : purchaseList) {

                                            // Only purchases in the purchased state that include
                                            // the product id count; pending purchases don't.
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                                    && purchase.getSkus().contains(getString(R.string.in_app_purchase_sku))) {

                                                found = true;

                                            }

                                        }

                                        int pro_type = dbInter.getProType();

                                        // The stored pro type is read again inside the callback,
                                        // so makePro is called only while the user isn't pro yet.
                                        if(found && pro_type !=1) {
                                            spaceEng.makePro(true);
                                        }

                                    }

                                }

                            });
                }
            }
            // A lost connection is not retried here; the next creation of this activity builds a
            // fresh client.
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Goes straight to the default back behaviour, skipping the Home check in the override below.
     */
    void closeThisApp(){
        super.onBackPressed();
    }

    @Override
    public void onBackPressed(){
        FragmentManager fm =getSupportFragmentManager();
        Home fragment = (Home) fm.findFragmentByTag("home");
        if (fragment != null && fragment.isVisible()) {
            super.onBackPressed();
        }
        else{
            // Replaces the current fragment with a new Home under the same tag, then rehighlights
            // the Home entry and greys the others, as the drawer's Home entry does.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new Home(),"home");
            ft.commit();
            if(colour.equals(getString(R.string.const_orange))){
                tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
                iv_home.setImageResource(R.drawable.home_selected_or);
            }
            else if(colour.equals(getString(R.string.const_blue))){
                tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
                iv_home.setImageResource(R.drawable.home_selected_bl);
            }
            else if(colour.equals(getString(R.string.const_green))){
                tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
                iv_home.setImageResource(R.drawable.home_selected_gr);
            }
            else if(colour.equals(getString(R.string.const_purple))){
                tv_home.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
                iv_home.setImageResource(R.drawable.home_selected_pr);
            }
            resetAll(mainActivity.getString(R.string.home));
        }
    }

    /**
     * Builds a chooser limited to apps that handle mailto links. With three such apps, the first
     * copy becomes the chooser's target and the other two go in as initial intents; with none, the
     * plain chooser over the source intent is returned.
     */
    public Intent createEmailOnlyChooserIntent(Intent source,CharSequence chooserTitle) {
        Stack<Intent> intents = new Stack<>();
        // This intent only serves to find the mail apps; its address is never sent.
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts( "mailto","info@domain.com", null));
        List<ResolveInfo> activities = mainActivity.getPackageManager()
                .queryIntentActivities(i, 0);

        for(ResolveInfo ri : activities) {
            // Each copy keeps the source's action, type, subject and text and adds only the target
            // package.
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        if(!intents.isEmpty()) {
            // Stack.remove(0) takes the element at index 0, which is the first one added, not the
            // top of the stack.
            Intent chooserIntent = Intent.createChooser(intents.remove(0),
                    chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intents.toArray(new Parcelable[intents.size()]));

            return chooserIntent;
        } else {
            return Intent.createChooser(source, chooserTitle);
        }
    }

    /**
     * Needed because this activity is the billing listener; the body is empty, so purchase status
     * is only read through the query in makeInAppConn.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {}

    /**
     * Hides the keyboard through the focused view's window token; with no focused view there is no
     * keyboard to hide and nothing happens.
     */
    private void getRidOfKeyboard() {

        View view = mainActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

/**
 * Each manufacturer handled in onCreate's auto-start branch maps to one fixed settings component.
 * For any other manufacturer the intent has no component and no action, so the query finds nothing
 * and no screen opens.
 */
private void addAutoStartup() {

  try {
      Intent intent = new Intent();
      String manufacturer = Build.MANUFACTURER;
      if ("xiaomi".equalsIgnoreCase(manufacturer)) {
          intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
      } else if ("oppo".equalsIgnoreCase(manufacturer)) {
          intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
      } else if ("vivo".equalsIgnoreCase(manufacturer)) {
          intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
      } else if ("Letv".equalsIgnoreCase(manufacturer)) {
          intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
      } else if ("Honor".equalsIgnoreCase(manufacturer)) {
          intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
      }else if("asus".equalsIgnoreCase(manufacturer)){
          intent.setComponent(new ComponentName("com.asus.mobilemanager",
                  "com.asus.mobilemanager.powersaver.PowerSaverSettings"));
      }else if("nokia".equalsIgnoreCase(manufacturer)){
          intent.setComponent(new ComponentName("com.evenwell.powersaving.g3",
                  "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
      }

      // The component is started only if the package manager resolves it, so a device without that
      // settings screen skips the call rather than throwing.
      List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (list.size() > 0) {
          startActivity(intent);
      }
  }catch (Exception e){
      // Any exception from building or starting the intent is only logged, so the user simply
      // stays on the main screen.
      Log.e("exc" , String.valueOf(e));
  }
}

/**
 * Asks the user to exempt the app from battery optimisation; OK opens the system request for this
 * package, and Later shows an explanation popup without storing the don't-ask flag, so the dialog
 * comes back on the next creation.
 */
public static class BattOptFragment extends DialogFragment {
    MainActivity mainActivity;

    /**
     * Public and without arguments, so the fragment manager can recreate the dialog after a
     * rotation or a process restore; the activity is taken when the dialog is built.
     */
    public BattOptFragment(){
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity is read when the dialog is built, so the button handlers below can
        // start activities and receive results through it.
        mainActivity = (MainActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.batt_opt_dg_title));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(getString(R.string.batt_opt_dg_msg));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + "ixdavel.andriod.breakfree.deux"));
                // Started through the activity rather than the fragment so the result reaches
                // MainActivity.onActivityResult under BATT_OPTI_RESULT.
                mainActivity.startActivityForResult(intent, BATT_OPTI_RESULT);
                dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.only_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent opti = new Intent(mainActivity, GenericPopup.class);
                opti.putExtra(mainActivity.getString(R.string.generic_popup_type), 1);
                opti.putExtra(mainActivity.getString(R.string.generic_popup_msg),getString(R.string.no_perm_for_batt_opti_later_msg));
                mainActivity.startActivity(opti);
                dismiss();
            }
        });
        return builder.create();
    }
}

/**
 * Explains notification access and links to the system page where the user grants it; shown from
 * the focus action when access is missing and from the notification-access deep link in onCreate.
 */
public static class NotiAcessFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.grant_noti_access_title));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(getString(R.string.grant_noti_access_msg));

        builder.setPositiveButton(getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The settings page is opened by its action string, and access is checked again
                // the next time focus is tapped, not when the user returns from settings.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
                dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }
}

}
