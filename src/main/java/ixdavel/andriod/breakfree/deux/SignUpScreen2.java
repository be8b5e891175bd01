/*
 * Second sign-up step: asks for a display name, themes the screen by the stored profile and, on
 * Next, saves the name to the Firebase user and the local database. The uid and email come from
 * the launching intent's extras, along with an optional display name that fills the field in
 * advance. Local saving and the cloud sync happen only when a registration id is stored in the
 * settings preferences; otherwise the email is set to the guest value and a toast is shown. Back
 * presses do nothing.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

public class SignUpScreen2 extends Activity {

    private Activity mainActivity;
    private EditText ed_name;
    private String email;
    private String uid;
    private String disp_name;
    private FirebaseUser user;
    /**
     * Static, so the progress dialog opened on Next can be reached through the class rather than
     * through this instance.
     */
    static ProgressDialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up_screen_2);

        mainActivity = this;

        // Read once for the colour branches: below M the colour comes from
        // getResources().getColor, from M on from ContextCompat. The status bar colour is set only
        // from Lollipop.
        final int version = Build.VERSION.SDK_INT;
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        final RelativeLayout layout_main = (RelativeLayout) findViewById(R.id.layoutMain);
        TextView tv_friend = (TextView) findViewById(R.id.textViewFriend);
        TextView tv_name_msg = (TextView) findViewById(R.id.textViewNameMsg);
        TextView tv_what_name = (TextView) findViewById(R.id.textViewWhatName);
        ed_name = (EditText) findViewById(R.id.editTextTypeName);

        final Button next = (Button) findViewById(R.id.btnNext);
        Typeface tf_bold = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Bold.otf");
        Typeface tf_regular = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/GT-Walsheim-Regular.otf");
        tv_friend.setTypeface(tf_bold);
        tv_name_msg.setTypeface(tf_regular);
        tv_what_name.setTypeface(tf_bold);
        ed_name.setTypeface(tf_regular);
        next.setTypeface(tf_bold);

        // Any profile name not matched by the first three falls to the purple branch, so one theme
        // is always applied.
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        String profile = dbInter.getProfileName();
        if (profile.equals(getString(R.string.black_hole_wanderer))) {
            layout_main.setBackgroundResource(R.drawable.orange_gradient);

            if (version < Build.VERSION_CODES.M) {
                next.setTextColor(getResources().getColor(R.color.orange_end));
            } else {
                next.setTextColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.orange_end));
            }
        } else if (profile.equals(getString(R.string.social_sticky_mitt))) {
            layout_main.setBackgroundResource(R.drawable.blue_gradient);

            if (version < Build.VERSION_CODES.M) {
                next.setTextColor(getResources().getColor(R.color.blue_end));
            } else {
                next.setTextColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.blue_end));
            }
        } else if (profile.equals(getString(R.string.boredom_battler))) {
            layout_main.setBackgroundResource(R.drawable.green_gradient);

            if (version < Build.VERSION_CODES.M) {
                next.setTextColor(getResources().getColor(R.color.green_end));
            } else {
                next.setTextColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.green_end));
            }
        } else {
            layout_main.setBackgroundResource(R.drawable.purple_gradient);

            if (version < Build.VERSION_CODES.M) {
                next.setTextColor(getResources().getColor(R.color.purple_end));
            } else {
                next.setTextColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.purple_end));
            }
        }

        // Extras are looked up by resource-string keys. uid and email are null if absent, and the
        // name field is filled only when the disp_name extra exists.
        uid = mainActivity.getIntent().getStringExtra(mainActivity.getString(R.string.user_uid));
        email = mainActivity.getIntent().getStringExtra(mainActivity.getString(R.string.user_email));
        if (mainActivity.getIntent().hasExtra(mainActivity.getString(R.string.disp_name))) {
            disp_name = mainActivity.getIntent().getStringExtra(mainActivity.getString(R.string.disp_name));
            ed_name.setText(disp_name);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ed_name != null) {
                    String name = ed_name.getText().toString();

                    // Rejects an empty name or one made only of spaces.
                    if (!name.trim().isEmpty()) {
                        // With no signed-in Firebase user, a valid name leads to no action at all.
                        if (user != null) {
                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name).build();
                            // updateProfile returns a Task that is not awaited, so the local steps
                            // below go ahead whatever its outcome.
                            user.updateProfile(profileUpdates);
                            SharedPreferences spSettings = getSharedPreferences(getString(R.string.SPSettings), 0);
                            SharedPreferences.Editor spSettingsEdit = spSettings.edit();
                            String reg_id = spSettings.getString(getString(R.string.SPCRegID), getString(R.string.no_reg_id));
                            // no_reg_id is the default returned when no registration id is stored,
                            // so equality means none was saved.
                            if (!reg_id.equals(getString(R.string.no_reg_id))) {
                                try {
                                    // Failures while creating or showing the dialog are caught and
                                    // ignored, so the saving below still runs.
                                    dialog = new ProgressDialog(mainActivity);
                                    dialog.setMessage(mainActivity.getString(R.string.pb_connecting));
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                } catch (Exception ignored) {
                                }

                                // uid, email and name go to the local database before the
                                // first-time profile row is queued and sendDataToCloud pushes it.
                                DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
                                dbInter.saveUserID(uid);
                                dbInter.updateProfileEmail(email);
                                spSettingsEdit.putString(mainActivity.getString(R.string.SPCEmail), email);
                                spSettingsEdit.apply();

                                dbInter.updateProfileName(name);
                                dbInter.addRowToSync(mainActivity.getString(R.string.php_script_profile_first_time), "dummy");
                                SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
                                spaceEngine.sendDataToCloud();

                                // Called after the sync is started, so the sign-in achievement is
                                // recorded only on this successful path.
                                checkInitialSignInAchUnlocked();
                            } else {
                                // Without a registration id the account is stored under the guest
                                // email, and nothing is written to the local database.
                                spSettingsEdit.putString(mainActivity.getString(R.string.SPCEmail), mainActivity.getString(R.string.guest_email));
                                spSettingsEdit.apply();
                                Toast.makeText(mainActivity, getString(R.string.regid_not_found), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else
                        Toast.makeText(SignUpScreen2.this.mainActivity,
                                mainActivity.getString(R.string.invalid_name), Toast.LENGTH_LONG)
                                .show();
                }
            }
        });
    }

    /**
     * Marks achievement 1 for display and records it only while its count is still zero; once the
     * count is no longer zero the block is skipped.
     */
    void checkInitialSignInAchUnlocked() {
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        if (dbInter.achievementCount(1) == 0) {
            SharedPreferences spAchsToBeShown = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPAchsToBeShown), 0);
            SharedPreferences.Editor spAchsToBeShownEdit = spAchsToBeShown.edit();
            // The flag is keyed by the achievement number as text, here "1".
            spAchsToBeShownEdit.putBoolean(String.valueOf(1), true);
            spAchsToBeShownEdit.apply();
            dbInter.addCountToAch(1);
        }
    }

    /**
     * The empty body swallows back presses, so the back key cannot leave this step.
     */
    @Override
    public void onBackPressed() {

    }
}
