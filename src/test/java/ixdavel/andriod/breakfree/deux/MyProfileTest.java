/*
 * Drives the My Profile screen of a Robolectric-built MainActivity and checks what ends up in the
 * database, shared preferences and sync table once the user leaves the screen. Each test signs a
 * user up through the base class, builds the activity and then acts through the private helpers.
 * click performs a view's click and then idles. drag ends a seek-bar move as a released touch
 * would. assertGoPro consumes the next started activity. The field main is assigned by each test
 * before any helper reads it.
 */
package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Profile keeps what the user sets and saves it on leaving. */
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class MyProfileTest extends AppTestBase {
    /**
     * The activity under test. It is assigned by openMyProfile or directly by a test, and read by
     * click, drag and assertGoPro.
     */
    private MainActivity main;

    @Test
    public void aboutMeAndGoalsAreSavedAndSyncedOnLeaving() throws Exception {
        // A newly signed-up user whose profile name is set before the screen opens.
        openMyProfile("ann-profile@example.com");
        ((EditText) main.findViewById(R.id.editTextNickName)).setText("Annie");
        ((Spinner) main.findViewById(R.id.spinnerAge)).setSelection(3);
        ((Spinner) main.findViewById(R.id.spinnerProfession)).setSelection(1);
        // The country field opens a dialog fragment tagged cd instead of taking typed text, and
        // the tag is how the test reaches that dialog.
        click(R.id.editTextCountry);
        Dialog countries = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("cd")).getDialog();
        ListView list = countries.findViewById(android.R.id.list);
        // Scans the adapter items until the France entry is found. If no such entry existed,
        // getItem would run past the end and the test would fail there.
        int france = 0;
        while (!list.getAdapter().getItem(france).equals("France")) france++;
        ((RadioButton) list.getAdapter().getView(france, null, list).findViewById(R.id.rbCountry)).performClick();
        // France is picked and the dialog is then closed with Cancel, yet the assertions below
        // expect France to be stored, so picking alone records the choice.
        countries.findViewById(R.id.btnCancel).performClick();

        click(R.id.btnMyGoals);
        drag(R.id.seekBarTimeAllowance, 90);
        // The unlock goal is dragged to 33, but the assertions below expect 30 in both stores, so
        // the value is not kept exactly as dragged.
        drag(R.id.seekBarUnlockAllowance, 33);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        ((SwitchCompat) main.findViewById(R.id.swExcludeCalls)).setChecked(true);   // pro only
        // The queue of started activities is emptied first so that this check reads the activity
        // the pro-only switch started, GoPro for this non-pro user.
        assertGoPro();
        click(R.id.btnPref);
        click(R.id.tvBlue);   // pro only
        assertGoPro();
        click(R.id.buttonAch);   // leaves My Profile

        // Leaving the screen is what saves. Age position 3 reads back as 25-34 and profession
        // position 1 as entry 1 of the resource array. Gender stays empty since none was chosen,
        // and the colour stays green because the blue tap only opened GoPro.
        DatabaseInterface db = new DatabaseInterface(ctx);
        assertEquals("Annie", db.getUserName());
        assertEquals("25-34", db.getUserAge());
        assertEquals(ctx.getResources().getStringArray(R.array.profession_range)[1], db.getUserProf());
        assertEquals("", db.getUserGender());
        assertEquals("France", db.getUserCountry());
        assertEquals(ctx.getString(R.string.const_green), db.getColour());
        assertEquals(90, prefs(R.string.SPPrevSetting).getInt(ctx.getString(R.string.SPCTimeAllowanceVal), 0));
        assertEquals(30, prefs(R.string.SPPrevSetting).getInt(ctx.getString(R.string.SPCUnlockAllowanceVal), 0));
        // The switch tap only led to GoPro, so exclude-calls stays off.
        assertFalse(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCExcludeCalls), false));
        assertTrue(prefs(R.string.SPUseTime).getString(ctx.getString(R.string.SPCGoalTimes), "").endsWith(",90,30"));   // the unlock goal as stored
        // syncRows counts only goal and profile-update rows, so other queued rows do not hold up
        // the wait.
        waitFor(() -> syncRows() == 0);   // profile and goals sent and accepted
    }

    @Test
    public void proUsersSetColourAndTimeFormatAndExcludeCallsOnceBothPermissionsAreGranted() {
        signedUp("ann-pro@example.com");
        // As a pro user, colour, time format and the call switch act directly here instead of
        // opening GoPro.
        new DatabaseInterface(ctx).updateProUserStatus(1);
        openMyProfile(null);
        click(R.id.btnPref);
        click(R.id.tvBlue);
        click(R.id.tvTF2);
        assertEquals(ctx.getString(R.string.const_blue), new DatabaseInterface(ctx).getColour());
        assertEquals(2, new DatabaseInterface(ctx).getTimeFormat());

        SwitchCompat calls = main.findViewById(R.id.swExcludeCalls);
        // The switch does not stay on while a permission is missing. Each tap asks for one
        // permission, READ_PHONE_STATE first and then PROCESS_OUTGOING_CALLS. Only the tap after
        // both are granted keeps it on and writes the preference.
        calls.setChecked(true);
        assertFalse(calls.isChecked());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        calls.setChecked(true);
        assertEquals(Manifest.permission.PROCESS_OUTGOING_CALLS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        calls.setChecked(true);
        assertTrue(calls.isChecked());
        assertTrue(prefs(R.string.SPPrevSetting).getBoolean(ctx.getString(R.string.SPCExcludeCalls), false));
    }

    @Test
    public void leavingWithoutPickingACountryKeepsTheStoredOne() {
        signedUp("ann-country@example.com");
        // Seeds a stored country, Norway, so that leaving without opening the country dialog can
        // be checked against it.
        new DatabaseInterface(ctx).updateFromMyProfile("Ann", "", "", "", "Norway", ctx.getString(R.string.const_green), 1);
        openMyProfile(null);
        ((EditText) main.findViewById(R.id.editTextNickName)).setText("Anna");
        // Leaving for Home also saves: the new nickname replaces the stored one while the country
        // stays Norway.
        click(R.id.layoutHome);
        assertEquals("Anna", new DatabaseInterface(ctx).getUserName());
        assertEquals("Norway", new DatabaseInterface(ctx).getUserCountry());
    }

    @Test
    public void aStoredColourOrProfileNameThatIsNullLeavesTheScreenWorking() {
        signedUp("ann-null@example.com");
        // Built directly so that raw SQL can change the stored rows between two visits to the
        // screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
        // A null colour must not break the screen; the profile header still shows.
        db.execSQL("update TableProfile set colour=null");
        click(R.id.layoutMyProfile);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlProfileHeader).getVisibility());
        click(R.id.layoutHome);
        // Second case: the colour is restored and profileId set to 1, with a null personality
        // type, after which the no-profile header shows instead.
        db.execSQL("update TableProfile set profileId=1, colour=?", new Object[]{ctx.getString(R.string.const_blue)});
        db.execSQL("update TablePersonalityTypes set personalityType=null");
        click(R.id.layoutMyProfile);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlNoProfileHeader).getVisibility());
    }

    @Test
    public void theCountryDialogOutlivesARotation() {
        signedUp("ann-rotate@example.com");
        MainScreenTest.promptsAnswered(ctx);
        // The controller is kept so the activity can be recreated as it would be on a rotation.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        click(R.id.layoutMyProfile);
        click(R.id.editTextCountry);
        // After recreate the dialog fragment must be found again under the same tag and still be
        // showing.
        main = ctl.recreate().get();
        idle();
        Dialog countries = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("cd")).getDialog();
        assertTrue(countries.isShowing());
        countries.findViewById(R.id.btnCancel).performClick();
    }

    /**
     * With an email, signs that user up and sets the profile name first. With null, the caller has
     * already set the user up. Either way it builds a fresh MainActivity and opens My Profile.
     */
    private void openMyProfile(String email) {
        if (email != null) {
            signedUp(email);
            new DatabaseInterface(ctx).updateProfileName("Ann");
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.layoutMyProfile);
    }

    /**
     * Clicks and then idles, so the assertions read the state the click's follow-on work leaves.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** A drag on a seek bar that ends at the given value. */
    private void drag(int id, int value) {
        // setProgress alone does not end a drag. Calling the listener's onStopTrackingTouch makes
        // the screen act on the value as it would for a released finger.
        SeekBar bar = main.findViewById(id);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Consumes one started activity. With none started, getNextStartedActivity returns null and
     * the call fails.
     */
    private void assertGoPro() {
        assertEquals(GoPro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts rows still waiting in the sync table whose first column names TableGoal or the
     * profile-update script. The cursor is closed before returning.
     */
    private int syncRows() {
        Cursor c = new DatabaseInterface(ctx).getDataFromSyncTable();
        int n = 0;
        while (c.moveToNext())
            if (c.getString(0).equals("TableGoal") || c.getString(0).equals(ctx.getString(R.string.php_script_profile_update))) n++;
        c.close();
        return n;
    }
}
