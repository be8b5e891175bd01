/*
 * Tests that launch MainActivity for a signed-up user and check what it shows or starts: drawer
 * fragments and highlight colours, login and logout, links and shares, one first-run prompt per
 * launch, the day count, notification deep links, the day-21 survey and rating prompt, back
 * handling, Go Pro and achievement popups. Static helpers write the state left by sign-up and by
 * the prompts straight into SharedPreferences and the SQLite tables, and read the sync table back.
 * launch builds a new activity every time and idles the main looper, so posted fragment
 * transactions have run before anything is checked.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a signed-up user sees it: drawer, prompts, deep links, back, billing. */
public class MainScreenTest extends AppTestBase {

    /** What sign-up leaves: the user's id, email and name, sign-up done, the midnight store run. */
    static void signUp(Context ctx, String email) {
        // The profile row gets id, email and name before the prefs mark sign-up done.
        DatabaseInterface db = new DatabaseInterface(ctx);
        db.saveUserID("uid-" + email);
        db.updateProfileEmail(email);
        db.updateProfileName("Ann");
        ctx.getSharedPreferences(ctx.getString(R.string.SPSettings), Context.MODE_PRIVATE).edit()
                .putBoolean(ctx.getString(R.string.SPCSignUpDone), true)
                .putString(ctx.getString(R.string.SPCEmail), email).commit();
        // A non-zero midnight flag, which a fresh launch otherwise stores itself, marks the
        // midnight store as already run.
        ctx.getSharedPreferences(ctx.getString(R.string.SPUseTime), Context.MODE_PRIVATE).edit()
                .putLong(ctx.getString(R.string.SPCMidnightServiceFlag), System.currentTimeMillis()).commit();
    }

    /** A user who has already answered the battery, auto-start and location prompts. */
    static void promptsAnswered(Context ctx) {
        // Without these three flags, launches open the battery, auto-start and location prompts
        // one per launch, as eachLaunchShowsOnePromptInTheCodesOrder shows.
        ctx.getSharedPreferences(ctx.getString(R.string.SPSettings), Context.MODE_PRIVATE).edit()
                .putBoolean(ctx.getString(R.string.SPCDontAskForBattOpti), true)
                .putBoolean(ctx.getString(R.string.SPCAutoStartAsked), true)
                .putBoolean(ctx.getString(R.string.SPCLocPermAsked), true).commit();
    }

    static void offline(Context ctx) {
        // Reports the default network as not active through the ConnectivityManager shadow.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    static boolean queued(Context ctx, int table, String row) {
        // LIKE with no wildcard in the pattern matches only a row equal to it, ignoring ASCII
        // case, and the check holds only when exactly one such row exists.
        Cursor c = DatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "select count(*) from TableSync where tableName=? and row like ?", new String[]{ctx.getString(table), row});
        c.moveToFirst();
        boolean found = c.getInt(0) == 1;
        c.close();
        return found;
    }

    static void setProgramDay(Context ctx, int day) {
        ContentValues v = new ContentValues();
        // Day 1 starts now, and day N starts N−1 whole days back: day 21 is twenty days ago. The
        // update has no where clause, so it changes every profile row.
        v.put("programStartDate", System.currentTimeMillis() - (day - 1) * 24L * 60 * 60 * 1000);
        DatabaseHelper.getInstance(ctx).getWritableDatabase().update("TableProfile", v, null, null);
    }

    private MainActivity launch(Intent intent) {
        // Every call builds a new activity, so onCreate runs again, which is how tests count
        // launches.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private MainActivity launch() {
        return launch(new Intent(ctx, MainActivity.class));
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Gives null both when nothing was started and when the started intent names no component.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndHighlightThemselves() {
        signUp(ctx, "drawer@example.com");
        promptsAnswered(ctx);
        // The profile the user picked sets the theme (the profile choice stores both).
        new DatabaseInterface(ctx).saveProfile("drawer@example.com", ctx.getString(R.string.black_hole_wanderer));
        // The saved profile sets the header text, and the colour sets the highlight that the
        // drawer checks below.
        new DatabaseInterface(ctx).updateColour(ctx.getString(R.string.const_orange));
        MainActivity main = launch();
        assertEquals(ctx.getString(R.string.day) + " 1", main.getSupportActionBar().getTitle().toString());
        assertEquals(ctx.getString(R.string.black_hole_wanderer), ((TextView) main.findViewById(R.id.textViewProfile)).getText().toString());
        assertTrue(shown(main) instanceof Home);
        // Unselected titles use nav_normal_text; the orange choice highlights with orange_end.
        int normal = ContextCompat.getColor(ctx, R.color.nav_normal_text);
        int picked = ContextCompat.getColor(ctx, R.color.orange_end);
        assertEquals(picked, ((TextView) main.findViewById(R.id.textViewHomeTitle)).getCurrentTextColor());
        // Each row holds the drawer entry to click, the fragment class it must show, and the title
        // that must take the picked colour.
        Object[][] entries = {
                {R.id.layoutMyProfile, MyProfile.class, R.id.textViewMyProfileTitle},
                {R.id.layoutProgress, Progress.class, R.id.textViewProgressTitle},
                {R.id.layoutInviteFriends, InviteFriends.class, R.id.textViewInviteTitle},
                {R.id.layoutToolkit, Toolkit.class, R.id.textViewToolkitTitle},
                {R.id.layoutMap, LocationMap.class, R.id.textViewMap},
                {R.id.layoutSevenDay, SevenDayChallenge.class, R.id.textViewSevenDayTitle},
                {R.id.layoutTopTips, TopTips.class, R.id.textViewTopTipsTitle},
                {R.id.layoutHome, Home.class, R.id.textViewHomeTitle}};
        // Home starts highlighted and comes last in the table, so every step can check that the
        // previous title went back to normal.
        int lastTitle = R.id.textViewHomeTitle;
        for (Object[] e : entries) {
            main.findViewById((int) e[0]).performClick();
            idle();
            assertEquals(e[1], shown(main).getClass());
            assertEquals(picked, ((TextView) main.findViewById((int) e[2])).getCurrentTextColor());
            assertEquals(normal, ((TextView) main.findViewById(lastTitle)).getCurrentTextColor());
            lastTitle = (int) e[2];
        }
        // Starting the course makes the entry open the running course from then on.
        main.findViewById(R.id.layoutSevenDay).performClick();
        idle();
        // The start button lives inside the SevenDayChallenge fragment's own view.
        shown(main).getView().findViewById(R.id.btnStartCourse).performClick();
        idle();
        assertTrue(shown(main) instanceof SevenDayChallengeContainer);
        assertEquals(ctx.getString(R.string.day) + " 1",
                ((TextView) shown(main).getView().findViewById(R.id.tvCourseDay)).getText().toString());
        // Going away and back shows the running course, not the intro.
        main.findViewById(R.id.layoutHome).performClick();
        main.findViewById(R.id.layoutSevenDay).performClick();
        idle();
        assertTrue(shown(main) instanceof SevenDayChallengeContainer);

        // Change profile, the gear and the header picture (Go Pro, About: see ScreensTest).
        for (int id : new int[]{R.id.textViewChangeProfile, R.id.imageViewGear, R.id.imageViewNavHeader}) {
            // All three views start SignUpScreen3.
            main.findViewById(id).performClick();
            assertEquals(SignUpScreen3.class.getName(), next(main));
        }
    }

    @Test
    public void loginEntryLogsOutASignedInUserAndSignsInAGuest() {
        signUp(ctx, "login@example.com");
        promptsAnswered(ctx);
        MainActivity main = launch();
        TextView login = main.findViewById(R.id.textViewLogin);
        assertEquals(ctx.getString(R.string.logout), login.getText().toString());
        login.performClick();
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(GenericPopup.class.getName(), popup.getComponent().getClassName());
        // Logout asks first, through a GenericPopup of type 6, instead of logging out at once.
        assertEquals(6, popup.getIntExtra(ctx.getString(R.string.generic_popup_type), 0));

        // With the guest email saved, the next launch offers login, which leads back to the splash
        // screens.
        prefs(R.string.SPSettings).edit().putString(ctx.getString(R.string.SPCEmail), ctx.getString(R.string.guest_email)).commit();
        main = launch();
        login = main.findViewById(R.id.textViewLogin);
        assertEquals(ctx.getString(R.string.login), login.getText().toString());
        login.performClick();
        assertEquals(SplashScreens.class.getName(), next(main));
    }

    @Test
    public void linksOpenTheirPagesAndShareGoesToEachApp() {
        signUp(ctx, "links@example.com");
        promptsAnswered(ctx);
        MainActivity main = launch();
        // Each pair holds a drawer text view and the string resource of the URL its click opens
        // with ACTION_VIEW.
        int[][] links = {{R.id.textViewHelp, R.string.faq_webpage}, {R.id.textViewPrivacy, R.string.privacy_policy_webpage},
                {R.id.textTAndC, R.string.terms_of_service_webpage}, {R.id.textViewVideoTour, R.string.youtube_video},
                {R.id.textViewBlog, R.string.blog_url}, {R.id.textViewWebsite, R.string.webpage}};
        for (int[] link : links) {
            main.findViewById(link[0]).performClick();
            Intent i = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(ctx.getString(link[1]), i.getDataString());
        }
        main.findViewById(R.id.ivFacebook).performClick();
        // The Facebook and WhatsApp shares are aimed at one package each, and email goes through a
        // chooser whose wrapped text contains the website.
        assertEquals(ctx.getString(R.string.fb_package), shadowOf(main).getNextStartedActivity().getPackage());
        main.findViewById(R.id.ivWhatsapp).performClick();
        assertEquals("com.whatsapp", shadowOf(main).getNextStartedActivity().getPackage());
        main.findViewById(R.id.ivEmail).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(ctx.getString(R.string.webpage)));
    }

    @Test
    public void eachLaunchShowsOnePromptInTheCodesOrder() {
        // No prompts are answered here, so the first launch shows the battery dialog.
        signUp(ctx, "prompts@example.com");
        MainActivity main = launch();
        android.app.Dialog batt = ShadowDialog.getLatestDialog();
        assertTrue(batt.isShowing());
        ((android.app.AlertDialog) batt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled result shows the refusal message and sets the don't-ask flag, so the next
        // launch moves on to the following prompt.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent refused = shadowOf(main).getNextStartedActivity();
        assertEquals(ctx.getString(R.string.no_perm_for_batt_opti_msg), refused.getStringExtra(ctx.getString(R.string.generic_popup_msg)));
        assertTrue(prefs(R.string.SPSettings).getBoolean(ctx.getString(R.string.SPCDontAskForBattOpti), false));

        // Auto-start: this host's maker is not one of the listed ones, so the flag is only set.
        main = launch();
        assertNull(next(main));
        assertTrue(prefs(R.string.SPSettings).getBoolean(ctx.getString(R.string.SPCAutoStartAsked), false));

        // The third launch shows the location prompt as a GenericPopup of type 7.
        main = launch();
        Intent loc = shadowOf(main).getNextStartedActivity();
        assertEquals(7, loc.getIntExtra(ctx.getString(R.string.generic_popup_type), 0));

        // With all three asked, the fourth launch starts nothing.
        main = launch();
        assertNull(next(main));
    }

    @Test
    public void theBatteryDialogOutlivesARotation() {
        signUp(ctx, "rotate@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // recreate destroys and rebuilds the activity, as a configuration change does; the
        // fragment manager restores the dialog fragment tagged "batt opt", and its button still
        // starts the battery request.
        controller.recreate();
        idle();
        MainActivity main = controller.get();
        DialogFragment batt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("batt opt");
        ((android.app.AlertDialog) batt.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @Config(instrumentedPackages = "ixdavel.andriod.breakfree.deux")   // the app reads the host's clock
    public void theDayCountsCalendarDaysOverASpringForward() {
        // The default zone is JVM-wide, so it is saved here and put back in finally rather than
        // leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // clocks went forward on 8 March 2026
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(2026, Calendar.MARCH, 20, 12, 0, 0);
            // Sets the clock to noon on the 20th, local time, after the clocks went forward.
            SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
            signUp(ctx, "dst@example.com");
            promptsAnswered(ctx);
            // Start is noon on the 1st, nineteen calendar days back, so the title reads day 20;
            // the span is 19 days minus the lost hour, so counting whole 24-hour periods would
            // give 18 and day 19.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            ContentValues v = new ContentValues();
            v.put("programStartDate", cal.getTimeInMillis());
            DatabaseHelper.getInstance(ctx).getWritableDatabase().update("TableProfile", v, null, null);
            assertEquals(ctx.getString(R.string.day) + " 20", launch().getSupportActionBar().getTitle().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void notificationExtrasLeadWhereTheCodeSendsThem() {
        signUp(ctx, "extras@example.com");
        promptsAnswered(ctx);
        offline(ctx);
        // Each pair holds a boolean extra key and the fragment class a launch with it must show.
        Object[][] fragments = {{R.string.show_toolkit, Toolkit.class}, {R.string.show_my_profile, MyProfile.class},
                {R.string.from_course_day_noti, SevenDayChallengeContainer.class}, {R.string.from_add_req_noti, InviteFriends.class}};
        for (Object[] f : fragments) {
            MainActivity main = launch(new Intent(ctx, MainActivity.class).putExtra(ctx.getString((int) f[0]), true));
            assertEquals(f[1], shown(main).getClass());
        }
        // These extras start activities instead; the survey key is a literal string rather than a
        // resource.
        Object[][] activities = {{ctx.getString(R.string.from_missed_noti_noti), MissedNoti.class},
                {"show survey", AlbanyIntro.class}, {ctx.getString(R.string.from_thirty_day_noti), GoPro.class}};
        for (Object[] a : activities) {
            MainActivity main = launch(new Intent(ctx, MainActivity.class).putExtra((String) a[0], true));
            assertEquals(((Class<?>) a[1]).getName(), next(main));
        }
        // The survey launch also records that the survey intro was shown.
        assertTrue(prefs(R.string.SPSettings).getBoolean(ctx.getString(R.string.SPCSurveyIntroShown), false));
        // The thirty-day key works as the intent action too, not only as an extra.
        MainActivity main = launch(new Intent(ctx.getString(R.string.from_thirty_day_noti)).setClass(ctx, MainActivity.class));
        assertEquals(GoPro.class.getName(), next(main));

        main = launch(new Intent(ctx, MainActivity.class).putExtra(ctx.getString(R.string.show_noti_access), true));
        // The notification-access extra shows the NotiAcessFragment dialog under the tag "noti
        // access".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("noti access") instanceof MainActivity.NotiAcessFragment);

        // Accept and reject from the friend-request notification queue their rows for the server.
        int[][] answers = {{R.string.from_accept_add_req_noti, R.string.php_script_accept_friend_request},
                {R.string.from_reject_add_req_noti, R.string.php_script_delete_friend_request}};
        for (int[] a : answers) {
            // The friend's email rides along as an extra, and queued checks that the stored row
            // equals it exactly.
            main = launch(new Intent(ctx, MainActivity.class).putExtra(ctx.getString(a[0]), true)
                    .putExtra(ctx.getString(R.string.php_from_email), "bob@example.com"));
            assertTrue(shown(main) instanceof InviteFriends);
            assertTrue(queued(ctx, a[1], "bob@example.com"));
        }
    }

    @Test
    public void surveyFromDay21ThenTheRatingPrompt() {
        signUp(ctx, "day21@example.com");
        promptsAnswered(ctx);
        // Day 21 is the first day the survey entry shows.
        setProgramDay(ctx, 21);
        MainActivity main = launch();
        assertEquals(ctx.getString(R.string.day) + " 21", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSurvey).getVisibility());
        // The first launch on day 21 opens the survey intro by itself, and the drawer entry opens
        // it again.
        assertEquals(AlbanyIntro.class.getName(), next(main));
        main.findViewById(R.id.layoutSurvey).performClick();   // the drawer's Survey entry
        assertEquals(AlbanyIntro.class.getName(), next(main));

        main = launch();
        // With the survey already shown, the next launch opens the rating prompt.
        assertEquals(EnjoyingAppPopup.class.getName(), next(main));

        // "Later" on day 21 holds the prompt back for ten days.
        prefs(R.string.SPSettings).edit().putInt(ctx.getString(R.string.SPCRatingLaterDay), 21).commit();
        // Saying "Later" on day 21, with today still day 21, leaves nothing started.
        main = launch();
        assertNull(next(main));

        setProgramDay(ctx, 20);
        main = launch();
        // On day 20 the drawer hides the survey entry.
        assertEquals(View.GONE, main.findViewById(R.id.layoutSurvey).getVisibility());
    }

    @Test
    public void backReturnsToHomeAndFinishesFromHome() {
        signUp(ctx, "back@example.com");
        promptsAnswered(ctx);
        MainActivity main = launch();
        main.findViewById(R.id.layoutToolkit).performClick();
        idle();
        // Back from another fragment returns to Home, and its title takes back green_end, the
        // highlight used when no colour was chosen.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof Home);
        assertEquals(ContextCompat.getColor(ctx, R.color.green_end),
                ((TextView) main.findViewById(R.id.textViewHomeTitle)).getCurrentTextColor());
        assertFalse(main.isFinishing());
        // Back on Home finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void goProShowsUntilAPurchaseAndBillingRestoresNothingUnpaid() {
        signUp(ctx, "pro@example.com");
        promptsAnswered(ctx);
        MainActivity main = launch();
        // Billing answers "unavailable" here: no purchase is restored.
        assertEquals(0, new DatabaseInterface(ctx).getProType());
        // Pro type 0 leaves the Go Pro button showing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGoPro).getVisibility());

        // After a pro purchase is recorded, the next launch hides both the button and the divider
        // div2.
        new DatabaseInterface(ctx).makeProUser(1);
        main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.btnGoPro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.div2).getVisibility());
    }

    @Test
    public void pendingAchievementsPopUpOnceOverHome() {
        signUp(ctx, "ach@example.com");
        promptsAnswered(ctx);
        // Key "1" queues the first-sign-in achievement, which the launch shows as a popup in
        // main_frame over Home.
        prefs(R.string.SPAchsToBeShown).edit().putBoolean("1", true).commit();
        MainActivity main = launch();
        Fragment popup = shown(main);
        assertTrue(popup instanceof AchievementPopup);
        assertEquals(ctx.getString(R.string.ach_first_sign_in),
                ((TextView) popup.getView().findViewById(R.id.tvAchNames)).getText().toString());
        // The queue is emptied once the popup is shown, so the next launch will not show it again.
        assertTrue(prefs(R.string.SPAchsToBeShown).getAll().isEmpty());
        // OK removes the popup and leaves Home showing.
        popup.getView().findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(shown(main) instanceof Home);
    }
}
