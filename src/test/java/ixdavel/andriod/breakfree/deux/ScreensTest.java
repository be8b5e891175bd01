/*
 * Reaches each screen the main screen opens, as a signed-up, offline user whose prompts are
 * answered, and checks what each screen writes to the database, preferences, alarms and sync
 * queue. launch builds a fresh MainActivity into main. open clicks a drawer entry and returns the
 * view of the fragment now in main_frame. started builds the next started activity from its intent
 * so its extras arrive. Queued server calls are checked through MainScreenTest.queued, and alarms
 * counts the alarms that carry a given flag.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static ixdavel.andriod.breakfree.deux.MainScreenTest.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the main screen opens, each reached the way a signed-up user reaches it. */
public class ScreensTest extends AppTestBase {
    /**
     * Set by launch. A test that relaunches gets a new activity here, so views taken from the old
     * one must be looked up again.
     */
    private MainActivity main;

    @Before
    public void signedUpOffline() {
        MainScreenTest.signUp(ctx, "screens@example.com");
        MainScreenTest.promptsAnswered(ctx);
        // Offline, so that the rows a screen queues stay in TableSync to be seen.
        MainScreenTest.offline(ctx);
    }

    /**
     * setup takes the activity through create, start and resume, then idle lets posted work finish
     * before a test reads views.
     */
    private void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Returns the fragment's view, not the activity's, so the caller's lookups stay within that
     * screen.
     */
    private View open(int drawerEntry) {
        main.findViewById(drawerEntry).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    }

    /** The activity the last click started, created from the intent it was started with. */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Fails on a null intent if nothing was started, and on a class mismatch. Building from
        // the intent carries its extras into the new activity.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTodayAgainstTheGoals() {
        // 45 minutes of use and 7 unlocks for today.
        prefs(R.string.SPUseTime).edit().putLong(ctx.getString(R.string.SPCTotalUseTime), 45 * 60000L)
                .putInt(ctx.getString(R.string.SPCTotalUnlocks), 7).commit();
        launch();
        View home = open(R.id.layoutHome);
        // Time is shown as h:mm, so 45 minutes is 0:45. The goal shows as 2:30, which is 150
        // minutes, so 45 used leaves 100 - 45*100/150 = 70 on the time-left bar.
        assertEquals("0:45", text(home, R.id.tvTimeVal));
        assertEquals(ctx.getString(R.string.out_of) + " 2:30", text(home, R.id.tvTimeOutOf));
        assertEquals("7", text(home, R.id.tvUnlocksVal));
        assertEquals(70, ((ProgressBar) home.findViewById(R.id.pbTimeLeft)).getProgress());
    }

    @Test
    public void inviteFriendsQueuesInvitesAndAnswersToRequests() {
        DatabaseInterface db = new DatabaseInterface(ctx);
        // Four invites left; one sent invite brings it to three.
        db.updateInvitesRemaining(4);
        launch();
        View screen = open(R.id.layoutInviteFriends);
        ((EditText) screen.findViewById(R.id.edFriendEmail)).setText("bob@example.com");
        screen.findViewById(R.id.btnInvite).performClick();
        assertEquals(3, db.getRemainingInvites());
        // Being offline, the invite stays queued for the invite script with the invited address.
        assertTrue(queued(ctx, R.string.php_script_user_profile_invite, "bob@example.com"));
        LinearLayout list = screen.findViewById(R.id.llFriends);
        assertEquals(1, list.getChildCount());
        assertEquals(ctx.getString(R.string.invite_friends_status_sent), text(list.getChildAt(0), R.id.tvFriendStatus));

        // A request received from cat, shown once SpaceEngine refreshes the screen.
        db.insertIntoFriends("cat@example.com", "Cat", "received", "");
        // refreshView is static and rebuilds the shown screen's list, so the received request
        // appears as the second row after the sent invite.
        InviteFriends.refreshView();
        View cat = list.getChildAt(1);
        assertEquals("Cat", text(cat, R.id.tvFriendName));
        // Accept and Decline each queue their own script call for the requester's address.
        cat.findViewById(R.id.btnAccept).performClick();
        assertTrue(queued(ctx, R.string.php_script_accept_friend_request, "cat@example.com"));
        cat.findViewById(R.id.btnDecline).performClick();
        assertTrue(queued(ctx, R.string.php_script_delete_friend_request, "cat@example.com"));
    }

    @Test
    public void genericPopupTypes() {
        GenericPopup p = popup(1);   // type 3 (guest) takes the same way
        // Type 1 shows only OK, which closes the popup.
        assertEquals(View.GONE, p.findViewById(R.id.btnPopupCancel).getVisibility());
        p.findViewById(R.id.btnPopupOk).performClick();
        assertTrue(p.isFinishing());
        // Type 2 also shows Cancel, and its OK queues an email call addressed to the to-email
        // extra.
        p = Robolectric.buildActivity(GenericPopup.class, popupIntent(2)
                .putExtra(ctx.getString(R.string.php_to_email), "dan@example.com")).setup().get();
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnPopupCancel).getVisibility());
        p.findViewById(R.id.btnPopupOk).performClick();
        assertTrue(queued(ctx, R.string.php_script_send_email, "dan@example.com"));

        // Logout: the row is sent (here: flagged for later) while still signed in, then the user is a
        // guest and the account leaves the phone.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.com", "secret12");
        // Seeds a named pro profile with invites and a pending friend, all of which logout must
        // clear.
        DatabaseInterface db = new DatabaseInterface(ctx);
        db.updateProfileEmailName("kim@example.com", "Kim");
        db.makeProUser(1);
        db.updateInvitesRemaining(2);
        db.insertIntoFriends("cat@example.com", "Cat", "received", "");
        p = popup(6);
        p.findViewById(R.id.btnPopupOk).performClick();
        // After logout there is no Firebase user and no user name, pro type is 0, and no invites
        // or friends remain.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(db.getUserName());
        assertEquals(0, db.getProType());
        assertEquals(0, db.getRemainingInvites());
        assertEquals(0, db.getFriendCount());
        db.saveProfile(ctx.getString(R.string.guest_email), ctx.getString(R.string.social_sticky_mitt));
        assertEquals(ctx.getString(R.string.social_sticky_mitt), db.getProfileName());   // a profile chosen next is kept
        // The logout call is queued, the send-later flag is set, the stored email becomes the
        // guest address, and the splash screens start.
        assertTrue(queued(ctx, R.string.php_script_logout, "dummy"));
        assertTrue(prefs(R.string.SPSync).getBoolean(ctx.getString(R.string.SPCSendSyncLater), false));
        assertEquals(ctx.getString(R.string.guest_email), prefs(R.string.SPSettings).getString(ctx.getString(R.string.SPCEmail), ""));
        assertEquals(SplashScreens.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        p = popup(7);
        p.findViewById(R.id.btnPopupOk).performClick();
        // Type 7 asks for fine location on OK and stays open until a granted result is passed to
        // it, here by hand.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(p.isFinishing());
        p.onRequestPermissionsResult(shadowOf(p).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(p.isFinishing());

        p = popup(1);
        // killPopUp is static and finishes the popup that is open.
        GenericPopup.killPopUp();
        assertTrue(p.isFinishing());
    }

    /**
     * Every popup gets a type and a message; the type decides the buttons and what OK does.
     */
    private Intent popupIntent(int type) {
        return new Intent(ctx, GenericPopup.class).putExtra(ctx.getString(R.string.generic_popup_type), type)
                .putExtra(ctx.getString(R.string.generic_popup_msg), "msg");
    }

    private GenericPopup popup(int type) {
        return Robolectric.buildActivity(GenericPopup.class, popupIntent(type)).setup().get();
    }

    @Test
    public void goProMakesProOnlyOnAPurchasedCallback() throws Exception {
        ((SpaceApplication) ctx).in_app_price = "2,99 EUR";
        // The price string set on the application is what GoPro must show.
        launch();
        main.findViewById(R.id.btnGoPro).performClick();
        GoPro goPro = started(main, GoPro.class);
        assertEquals("2,99 EUR", ((TextView) goPro.findViewById(R.id.tvPrice)).getText().toString());
        goPro.findViewById(R.id.btnBuy).performClick();
        // Here Buy only shows the unavailable toast.
        assertEquals(ctx.getString(R.string.go_pro_unavailable), ShadowToast.getTextOfLatestToast());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        BillingResult cancelled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        String sku = ctx.getString(R.string.in_app_purchase_sku);
        // Only a purchase of the app's SKU with raw state 0 under an OK result makes the user pro.
        // State 4, another SKU and a cancelled result all leave pro type 0 and the screen open.
        goPro.onPurchasesUpdated(ok, Collections.singletonList(purchase(sku, 4)));
        goPro.onPurchasesUpdated(ok, Collections.singletonList(purchase("other", 0)));
        goPro.onPurchasesUpdated(cancelled, Collections.singletonList(purchase(sku, 0)));
        assertEquals(0, new DatabaseInterface(ctx).getProType());
        assertFalse(goPro.isFinishing());
        // The accepted purchase sets pro type 1 and closes GoPro.
        goPro.onPurchasesUpdated(ok, Collections.singletonList(purchase(sku, 0)));
        assertEquals(1, new DatabaseInterface(ctx).getProType());
        assertTrue(goPro.isFinishing());
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        // Builds a Purchase from its JSON and a signature; the JSON carries only product ids,
        // purchase state and token.
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "sig");
    }

    @Test
    public void achievementsListTicksTheUnlockedOnes() {
        // Counts one towards achievement 1, so the first row is ticked and the second is not.
        new DatabaseInterface(ctx).addCountToAch(1);
        launch();
        View profile = open(R.id.layoutMyProfile);
        profile.findViewById(R.id.buttonAch).performClick();
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(shown instanceof Achievements);
        ListView list = shown.getView().findViewById(R.id.lvAchievements);
        // Five achievements are listed, each row a CheckedTextView whose check mark shows it is
        // unlocked.
        assertEquals(5, list.getAdapter().getCount());
        CheckedTextView first = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertTrue(first.getText().toString().startsWith(ctx.getString(R.string.ach_first_sign_in)));
        assertTrue(first.isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
    }

    @Test
    public void mapListsTodaysPlaces() {
        // One place stored now at 51.5074, -0.1278, with 30 minutes passed as milliseconds.
        new DatabaseInterface(ctx).checkLatLongAndUpdIns(51.5074, -0.1278, System.currentTimeMillis(), 30 * 60000L);
        launch();
        View map = open(R.id.layoutMap);
        assertEquals(View.GONE, map.findViewById(R.id.tvNoPlaces).getVisibility());
        ListView list = map.findViewById(R.id.lvPlaces);
        assertEquals(1, list.getAdapter().getCount());
        String row = (String) list.getAdapter().getItem(0);
        // The row shows the latitude to at least three decimals and the time as 0:30; the row text
        // doubles as the failure message.
        assertTrue(row, row.contains("51.507") && row.contains("0:30") && row.contains("1 "));
    }

    @Test
    public void toolkitExcludeCallsSpaceTimeAndSessionInterrupt() {
        launch();
        View toolkit = open(R.id.layoutToolkit);
        SwitchCompat calls = toolkit.findViewById(R.id.swExcludeCalls);
        // For a non-pro user the switch springs back and GoPro opens.
        calls.performClick();
        assertFalse(calls.isChecked());
        started(main, GoPro.class);

        // A pro user is asked for the phone permissions; MainActivity answers request code 7.
        new DatabaseInterface(ctx).makeProUser(1);
        // The relaunch picks up the pro flag, and the switch is looked up again in the new
        // activity.
        launch();
        calls = open(R.id.layoutToolkit).findViewById(R.id.swExcludeCalls);
        calls.performClick();
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric records the request without answering it, so both permissions are granted
        // and the result is passed to MainActivity by hand with code 7.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        main.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(calls.isChecked());
        assertTrue(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCExcludeCalls), false));

        // The earlier toolkit view belongs to the first launch, so it is read again from the
        // fragment in the relaunched activity.
        toolkit = main.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
        toolkit.findViewById(R.id.swSpaceTime).performClick();
        // Turning space time on sets the scheduled flag and one start and one end alarm; turning
        // it off clears the flag and the start alarm.
        assertTrue(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCSpaceScheduled), false));
        assertEquals(1, alarms(R.string.space_time_start));
        assertEquals(1, alarms(R.string.space_time_end));
        toolkit.findViewById(R.id.swSpaceTime).performClick();
        assertFalse(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCSpaceScheduled), false));
        assertEquals(0, alarms(R.string.space_time_start));

        // Session interrupt's Set schedules one alarm and Cancel removes it.
        toolkit.findViewById(R.id.btnSessionIntSet).performClick();
        assertEquals(1, alarms(R.string.session_int));
        toolkit.findViewById(R.id.btnSessionIntCancel).performClick();
        assertEquals(0, alarms(R.string.session_int));
    }

    /**
     * Counts scheduled alarms whose PendingIntent's saved intent has the boolean extra named by
     * the given string resource set to true. Alarms without a PendingIntent are skipped.
     */
    private int alarms(int extra) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getBooleanExtra(ctx.getString(extra), false)) n++;
        }
        return n;
    }

    @Test
    public void topTipsAboutAndWhyTheseShowTheirText() {
        launch();
        assertEquals(ctx.getString(R.string.top_tips_text), text(open(R.id.layoutTopTips), R.id.tvTopTips));
        main.findViewById(R.id.tvTextAbout).performClick();
        assertEquals(ctx.getString(R.string.about_text), text(started(main, About.class).getWindow().getDecorView(), R.id.tvAbout));
        View profile = open(R.id.layoutMyProfile);
        // Pairs of link view and the message its WhyThese screen must show. Each click starts a
        // new WhyThese, read through started.
        int[][] links = {{R.id.tvWhyNeed, R.string.why_these_about_me}, {R.id.tvWhyNeedGoals, R.string.why_these_goals}};
        for (int[] link : links) {
            profile.findViewById(link[0]).performClick();
            assertEquals(ctx.getString(link[1]), text(started(main, WhyThese.class).getWindow().getDecorView(), R.id.tvWhyTheseMsg));
        }
    }

    @Test
    public void surveyStoresTheAnswersAndQueuesThem() {
        // Program day 21 makes launch start the survey.
        MainScreenTest.setProgramDay(ctx, 21);
        launch();
        AlbanyIntro survey = started(main, AlbanyIntro.class);
        ((RatingBar) survey.findViewById(R.id.rbQ1)).setRating(4);
        ((RatingBar) survey.findViewById(R.id.rbQ4_2)).setRating(2);
        survey.findViewById(R.id.btnSendSurvey).performClick();
        assertEquals(4, prefs(R.string.SPQuestionnaire).getInt(ctx.getString(R.string.SPCQ1), -1));
        // An unrated question is stored as 0 rather than left at the missing default of -1.
        assertEquals(0, prefs(R.string.SPQuestionnaire).getInt(ctx.getString(R.string.SPCQ2), -1));
        assertEquals(2, prefs(R.string.SPQuestionnaire).getInt(ctx.getString(R.string.SPCQ4_2), -1));
        // The answers are queued under the questionnaire name.
        assertTrue(queued(ctx, R.string.SPQuestionnaire, "dummy"));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void ratingPromptLaterRateAndReview() {
        // Program day 15 makes launch start the rating prompt.
        MainScreenTest.setProgramDay(ctx, 15);
        launch();
        EnjoyingAppPopup rating = started(main, EnjoyingAppPopup.class);
        rating.findViewById(R.id.btnLater).performClick();
        // Later stores the program day on which it was pressed, 15.
        assertEquals(15, prefs(R.string.SPSettings).getInt(ctx.getString(R.string.SPCRatingLaterDay), 0));
        assertTrue(rating.isFinishing());

        rating = Robolectric.buildActivity(EnjoyingAppPopup.class).setup().get();
        rating.findViewById(R.id.btnRate).performClick();
        // Rate marks the prompt as shown, queues a review row and opens the store URL.
        assertTrue(prefs(R.string.SPSettings).getBoolean(ctx.getString(R.string.SPCRatingShown), false));
        assertTrue(queued(ctx, R.string.php_script_user_review, "%.User enjoying app"));
        assertEquals(ctx.getString(R.string.rating_store_url), shadowOf(rating).getNextStartedActivity().getDataString());

        rating = Robolectric.buildActivity(EnjoyingAppPopup.class).setup().get();
        ((EditText) rating.findViewById(R.id.editTextReview)).setText("Too many popups");
        rating.findViewById(R.id.btnSendReview).performClick();
        // Sending a typed review queues it with the review text.
        assertTrue(queued(ctx, R.string.php_script_user_review, "%.Too many popups"));
    }
}
