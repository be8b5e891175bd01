/*
 * Drives each sign-up screen as a Robolectric activity: the first screen's sign-up, sign-in,
 * password reset, Google sign-in and guest routes, then the name step, the profile choice and the
 * goal sliders. Each test builds a fresh activity, fills fields with type, presses a view with
 * click, and then checks the next started activity, the latest toast, and values written to shared
 * preferences or the database. A null intent from click means the screen stayed where it was.
 * Tests that need an existing account create the Firebase user first.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up flow from the splash's next screen to the main screen, and its checks
 * (the name step's way on to the main screen, with the server's reply: SyncTest).
 * Only GoogleApiAvailability is instrumented for the Play services shadow: instrumenting the whole
 * gms.common package breaks its Logger, which Google sign-in uses.
 */
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class SignUpTest extends AppTestBase {

    /**
     * Throws ClassCastException if the view with that id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Runs the click, lets queued looper work finish through idle, then takes the next started
     * activity from the shadow, which removes it, so null means nothing was started since the last
     * take.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * setup takes the activity through create, start, resume and visible before the fields are
     * filled, so the caller only has to press a button.
     */
    private static SignUpScreen1 screen1(String email, String password) {
        SignUpScreen1 s = Robolectric.buildActivity(SignUpScreen1.class).setup().get();
        type(s, R.id.editTextEmail, email);
        type(s, R.id.editTextPassword, password);
        return s;
    }

    /**
     * The screens key their extras and preferences by resource strings, so the tests look the keys
     * up the same way.
     */
    private String str(int res) {
        return ctx.getString(res);
    }

    @Test
    public void signUpWithEmailOpensTheNameStepWithARegId() throws InterruptedException {
        // A valid email with an eight-character password: the next screen is the name step,
        // carrying the email and the uid of the Firebase user just created.
        Intent next = click(screen1("j2@example.com", "secret12"), R.id.buttonSignUp);
        assertEquals(SignUpScreen2.class.getName(), next.getComponent().getClassName());
        assertEquals("j2@example.com", next.getStringExtra(str(R.string.user_email)));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), next.getStringExtra(str(R.string.user_uid)));
        assertTrue(prefs(R.string.SPSettings).getBoolean(str(R.string.SPCSignUpDone), false));
        // The registration id is stored only after the click returns, so the test polls until the
        // key exists before checking that it differs from the no_reg_id string.
        waitFor(() -> prefs(R.string.SPSettings).contains(str(R.string.SPCRegID)));
        assertNotEquals(str(R.string.no_reg_id), prefs(R.string.SPSettings).getString(str(R.string.SPCRegID), null));
    }

    @Test
    public void signInShowsTheServiceMessageForAWrongPassword() {
        // The account must exist, so that the wrong password fails on the password check; nothing
        // starts, and the toast carries the service's message with the email in it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("j3@example.com", "secret12");
        assertNull(click(screen1("j3@example.com", "wrong1234"), R.id.buttonSignIn));
        assertEquals("The password is wrong for j3@example.com.", ShadowToast.getTextOfLatestToast());
        // The same account with the right password goes on to the name step.
        Intent next = click(screen1("j3@example.com", "secret12"), R.id.buttonSignIn);
        assertEquals(SignUpScreen2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordTellsUnknownFromKnownEmails() {
        // The password field is left empty because reset only needs the email; an unknown address
        // gets the no-email error, and a known one gets the verification-sent toast.
        click(screen1("nobody@example.com", ""), R.id.textViewForgotPwd);
        assertEquals(str(R.string.pwd_reset_no_email_err), ShadowToast.getTextOfLatestToast());
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("j4@example.com", "secret12");
        click(screen1("j4@example.com", ""), R.id.textViewForgotPwd);
        assertEquals(str(R.string.verification_email_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSignInResultOpensTheNameStepWithTheGoogleName() throws Exception {
        SignUpScreen1 s = screen1("", "");
        s.findViewById(R.id.btnSignInWithGoogle).performClick();
        // The Google button starts SignInHubActivity for a result with request code 1; the test
        // answers that request itself instead of running the hub.
        ShadowActivity.IntentForResult signIn = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // A Google ID token is a JWT whose claims name the account.
        String claims = Base64.encodeToString("{\"email\":\"j5@example.com\",\"name\":\"Jo\"}".getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The ID token's middle part is the encoded claims, between the parts h and s.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "h." + claims + ".s", "j5@example.com", "Jo",
                null, null, null, Long.MAX_VALUE / 1000, "j5", Collections.emptySet());
        // Returns RESULT_OK with the account under the googleSignInAccount extra to the screen's
        // result handler for that request; idle lets the follow-up work finish before the started
        // activity is read.
        shadowOf(s).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(SignUpScreen2.class.getName(), next.getComponent().getClassName());
        // The email and the display name from the account are passed to the name step.
        assertEquals("j5@example.com", next.getStringExtra(str(R.string.user_email)));
        assertEquals("Jo", next.getStringExtra(str(R.string.disp_name)));
    }

    @Test
    public void laterGoesOnAsAGuestToTheProfileChoice() {
        // Later skips the name step: the profile choice opens flagged as coming from sign-up, the
        // guest email is stored, and sign-up is marked done.
        Intent next = click(screen1("", ""), R.id.textViewLater);
        assertEquals(SignUpScreen3.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(str(R.string.from_signup), false));
        assertEquals(str(R.string.guest_email), prefs(R.string.SPSettings).getString(str(R.string.SPCEmail), null));
        assertTrue(prefs(R.string.SPSettings).getBoolean(str(R.string.SPCSignUpDone), false));
    }

    @Test
    public void signUpChecksShowTheirMessages() {
        // Each failing check leaves the screen in place and shows its own toast, in this order: a
        // malformed email, an empty password, then no network with valid input.
        assertNull(click(screen1("not-an-email", "secret12"), R.id.buttonSignUp));
        assertEquals(str(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(click(screen1("checks@example.com", ""), R.id.buttonSignUp));
        assertEquals(str(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        SignUpScreen1 offline = screen1("checks@example.com", "secret12");
        // Only this activity's ConnectivityManager reports no active default network, so valid
        // input fails on the connectivity check alone.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertNull(click(offline, R.id.buttonSignUp));
        assertEquals(str(R.string.err_internet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the name step as sign-up would, with a fresh Firebase account whose uid and email are
     * passed as extras.
     */
    private SignUpScreen2 screen2(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        Intent intent = new Intent(ctx, SignUpScreen2.class)
                .putExtra(str(R.string.user_uid), FirebaseAuth.getInstance().getCurrentUser().getUid())
                .putExtra(str(R.string.user_email), email);
        return Robolectric.buildActivity(SignUpScreen2.class, intent).setup().get();
    }

    @Test
    public void nameStepWantsANameAndARegId() {
        SignUpScreen2 s = screen2("j7b@example.com");
        // An empty name gives invalid_name; with a name but no stored registration id the step
        // stops at regid_not_found, and the stored email still equals guest_email.
        assertNull(click(s, R.id.btnNext));
        assertEquals(str(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        type(s, R.id.editTextTypeName, "Bo");
        assertNull(click(s, R.id.btnNext));
        assertEquals(str(R.string.regid_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.guest_email), prefs(R.string.SPSettings).getString(str(R.string.SPCEmail), null));
    }

    @Test
    public void eachProfileIsStoredWithItsColourThenGoalsOpen() {
        // Each row holds the button to press, the profile name stored for it, and the colour
        // stored with it.
        int[][] picks = {{R.id.btnBlackHoleWanderer, R.string.black_hole_wanderer, R.string.const_orange},
                {R.id.btnSocialStickyMitt, R.string.social_sticky_mitt, R.string.const_blue},
                {R.id.btnBoredomBattler, R.string.boredom_battler, R.string.const_green},
                {R.id.btnBusyWorkerBee, R.string.busy_worker_bee, R.string.const_purple}};
        for (int[] pick : picks) {
            // The last pick is a profile change (from the main screen), the others come from sign-up.
            boolean change = pick[0] == R.id.btnBusyWorkerBee;
            // from_signup is false only for the last pick; the test expects that profile change to
            // finish the choice screen after opening the goals, while a pick during sign-up leaves
            // it running.
            Intent intent = new Intent(ctx, SignUpScreen3.class).putExtra(str(R.string.from_signup), !change);
            Activity s = Robolectric.buildActivity(SignUpScreen3.class, intent).setup().get();
            assertEquals(ProfileGoal.class.getName(), click(s, pick[0]).getComponent().getClassName());
            // A new DatabaseInterface for each pick reads the rows that the click wrote.
            DatabaseInterface db = new DatabaseInterface(ctx);
            assertEquals(str(pick[1]), db.getProfileName());
            assertEquals(str(pick[2]), db.getColour());
            assertEquals(change, s.isFinishing());
        }
    }

    /**
     * Sets the progress, then calls onStopTrackingTouch on the listener the screen registered, as
     * a finished drag would; the tests expect the values to be saved by this call.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void goalsSaveTheAllowancesRefreshTheWidgetAndOpenTheMainScreen() {
        // Stores a colour before ProfileGoal is built.
        new DatabaseInterface(ctx).updateColour(str(R.string.const_purple));
        // Creates a SpaceWidget instance, so the first broadcast sent on a goal change can be
        // checked for the widget_goal extra.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(SpaceWidget.class, R.layout.space_widget);
        Activity s = Robolectric.buildActivity(ProfileGoal.class).setup().get();
        release(s.findViewById(R.id.seekBarTimeAllowance), 60);
        release(s.findViewById(R.id.seekBarUnlockAllowance), 43);   // the label shows 40
        // The time is stored as 60, as released, while the unlock slider's 43 is stored as 40.
        assertEquals(60, prefs(R.string.SPPrevSetting).getInt(str(R.string.SPCTimeAllowanceVal), 0));
        assertEquals(40, prefs(R.string.SPPrevSetting).getInt(str(R.string.SPCUnlockAllowanceVal), 0));
        assertTrue(shadowOf(s.getApplication()).getBroadcastIntents().get(0).getBooleanExtra(str(R.string.widget_goal), false));

        Intent main = click(s, R.id.btnIAmReady);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(prefs(R.string.SPUseTime).getString(str(R.string.SPCGoalTimes), "").endsWith(",60,40"));
        assertEquals(1, prefs(R.string.SPUseTime).getInt(str(R.string.SPCTimeGoalChanged), 0));
    }

    @Test
    public void aZeroUnlockAllowanceIsRaisedToFiveInItsOwnLabel() {
        new DatabaseInterface(ctx).updateColour("none");
        Activity s = Robolectric.buildActivity(ProfileGoal.class).setup().get();
        TextView time = s.findViewById(R.id.tvTimeAllowanceVal);
        // The time label is read before the move to prove that only the unlock label changes.
        String timeLabel = time.getText().toString();
        // Releasing the unlock slider at 0 shows 5 in its label and stores 5.
        release(s.findViewById(R.id.seekBarUnlockAllowance), 0);
        assertEquals("5", ((TextView) s.findViewById(R.id.tvUnlockAllowanceVal)).getText().toString());
        assertEquals(timeLabel, time.getText().toString());
        assertEquals(5, prefs(R.string.SPPrevSetting).getInt(str(R.string.SPCUnlockAllowanceVal), 0));
    }
}
