package ixdavel.andriod.breakfree.deux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.firebase.auth.FirebaseAuth;

/**
 * One popup for several messages, chosen by the generic_popup_type extra: 1 information and
 * 3 guest, each with an OK; 2 an invite that found no user, offering to email the address in
 * php_to_email; 6 the logout confirmation; 7 the location permission request.
 */
public class GenericPopup extends Activity {

    private Activity mainActivity;
    /**
     * The popup showing now, for killPopUp. Cleared when it is destroyed.
     */
    private static GenericPopup popup;
    private final int LOC_PERM_RESULT = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.generic_popup);
        mainActivity = this;
        popup = this;

        TextView tv_msg = findViewById(R.id.tvPopupMsg);
        Button btn_ok = findViewById(R.id.btnPopupOk);
        Button btn_cancel = findViewById(R.id.btnPopupCancel);

        final int type = getIntent().getIntExtra(getString(R.string.generic_popup_type), 1);
        tv_msg.setText(getIntent().getStringExtra(getString(R.string.generic_popup_msg)));

        // Types 1 and 3 only need the OK button; the others can be declined.
        if (type == 2 || type == 6 || type == 7) {
            btn_cancel.setVisibility(View.VISIBLE);
        }
        if (type == 2) {
            btn_ok.setText(getString(R.string.generic_popup_send_invite));
        } else if (type == 6) {
            btn_ok.setText(getString(R.string.logout));
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 2) {
                    // The address the invite was for gets an email inviting it to the app.
                    String toEmail = getIntent().getStringExtra(getString(R.string.php_to_email));
                    new DatabaseInterface(mainActivity).addRowToSync(getString(R.string.php_script_send_email), toEmail);
                    new SpaceEngine(mainActivity).sendDataToCloud();
                } else if (type == 6) {
                    // The logout row is queued and sent while the user is still signed in; only
                    // then is the guest address stored, which makes the user a guest. The account
                    // leaves the phone: signed out, the profile row back to a new guest's (no
                    // name, not pro, no invites) and its friends gone.
                    DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
                    dbInter.addRowToSync(getString(R.string.php_script_logout), "dummy");
                    new SpaceEngine(mainActivity).sendDataToCloud();
                    SharedPreferences spSettings = getSharedPreferences(getString(R.string.SPSettings), Context.MODE_PRIVATE);
                    spSettings.edit().putString(getString(R.string.SPCEmail), getString(R.string.guest_email)).apply();
                    FirebaseAuth.getInstance().signOut();
                    dbInter.updateProfileEmailName(getString(R.string.guest_email), null);
                    dbInter.makeProUser(0);
                    dbInter.updateInvitesRemaining(0);
                    dbInter.deleteAllFriends();
                    // Opened as MainActivity opens it for a guest, so Back returns to the main
                    // screen, which then offers Login.
                    Intent splash = new Intent(mainActivity, SplashScreens.class);
                    startActivity(splash);
                } else if (type == 7) {
                    // The popup closes once the user has answered the permission request.
                    ActivityCompat.requestPermissions(mainActivity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            LOC_PERM_RESULT);
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOC_PERM_RESULT) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (popup == this) {
            popup = null;
        }
        super.onDestroy();
    }

    /**
     * Closes the popup showing now, if any.
     */
    static void killPopUp() {
        if (popup != null) {
            popup.finish();
        }
    }
}
