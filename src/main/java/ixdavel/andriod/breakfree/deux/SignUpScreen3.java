package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Profile choice. Picking one of the four profiles stores it for the stored email, with the colour
 * every screen pairs with it (black hole wanderer orange, social sticky mitt blue, boredom battler
 * green, busy worker bee purple), then opens ProfileGoal. Reached from SignUpScreen1's Later with
 * from_signup, and without it from MainActivity and MyProfile to change the profile.
 */
public class SignUpScreen3 extends Activity {

    private Activity mainActivity;
    private DatabaseInterface dbInter;
    private SharedPreferences spSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up_screen_3);
        mainActivity = this;
        dbInter = new DatabaseInterface(mainActivity);
        spSettings = getSharedPreferences(getString(R.string.SPSettings), MODE_PRIVATE);

        Button btn_bhw = (Button) findViewById(R.id.btnBlackHoleWanderer);
        Button btn_ssm = (Button) findViewById(R.id.btnSocialStickyMitt);
        Button btn_bb = (Button) findViewById(R.id.btnBoredomBattler);
        Button btn_bwb = (Button) findViewById(R.id.btnBusyWorkerBee);

        btn_bhw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickProfile(getString(R.string.black_hole_wanderer), getString(R.string.const_orange));
            }
        });
        btn_ssm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickProfile(getString(R.string.social_sticky_mitt), getString(R.string.const_blue));
            }
        });
        btn_bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickProfile(getString(R.string.boredom_battler), getString(R.string.const_green));
            }
        });
        btn_bwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickProfile(getString(R.string.busy_worker_bee), getString(R.string.const_purple));
            }
        });
    }

    /**
     * saveProfile updates the profile row whose email is the stored one (the guest email for a
     * guest). ProfileGoal comes next either way; on the way back from it a new user returns here,
     * while a profile change (no from_signup) returns to the screen that opened this one.
     */
    private void pickProfile(String profile, String colour) {
        String email = spSettings.getString(getString(R.string.SPCEmail), getString(R.string.guest_email));
        dbInter.saveProfile(email, profile);
        dbInter.updateColour(colour);

        Intent intent = new Intent(mainActivity, ProfileGoal.class);
        mainActivity.startActivity(intent);
        mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        if (!getIntent().getBooleanExtra(getString(R.string.from_signup), false)) {
            mainActivity.finish();
        }
    }
}
