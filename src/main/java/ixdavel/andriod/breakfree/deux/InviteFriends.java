package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Lists TableFriends with each friend's status, sends invites while invites remain, and answers
 * received friend requests. SpaceEngine calls refreshView once the server has replied.
 */
public class InviteFriends extends Fragment {

    private Activity mainActivity;
    private DatabaseInterface dbInter;
    private SpaceEngine spaceEng;
    private LayoutInflater inflater;
    private LinearLayout ll_friends;
    private TextView tv_invites_remaining;
    /**
     * The screen showing now, for refreshView. Cleared when its view is destroyed.
     */
    private static InviteFriends frag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        dbInter = new DatabaseInterface(mainActivity);
        spaceEng = new SpaceEngine(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.invite_friends, container, false);
        ll_friends = view.findViewById(R.id.llFriends);
        tv_invites_remaining = view.findViewById(R.id.tvInvitesRemaining);
        final EditText ed_email = view.findViewById(R.id.edFriendEmail);
        Button btn_invite = view.findViewById(R.id.btnInvite);

        btn_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences spSettings = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPSettings), Context.MODE_PRIVATE);
                String email = spSettings.getString(mainActivity.getString(R.string.SPCEmail), mainActivity.getString(R.string.guest_email));
                String friendEmail = ed_email.getText().toString().trim();
                // Guests cannot sync, so they get the same popup as in Progress.
                if (email.equals(getString(R.string.guest_email))) {
                    Intent errPopup = new Intent(mainActivity, GenericPopup.class);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_type), 3);
                    errPopup.putExtra(mainActivity.getString(R.string.generic_popup_msg), mainActivity.getString(R.string.guest_err));
                    mainActivity.startActivity(errPopup);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(friendEmail).matches()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                } else if (dbInter.getRemainingInvites() > 0) {
                    // The row starts as requested; the server's reply fills in the name and
                    // profile, or removes the row and gives the invite back.
                    dbInter.insertIntoFriends(friendEmail, friendEmail, mainActivity.getString(R.string.friend_status_requested), "");
                    dbInter.deductInvite();
                    dbInter.addRowToSync(mainActivity.getString(R.string.php_script_user_profile_invite), friendEmail);
                    spaceEng.sendDataToCloud();
                    ed_email.setText("");
                    loadFriends();
                } else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.invite_friends_none_left), Toast.LENGTH_LONG).show();
                }
            }
        });

        frag = this;
        loadFriends();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (frag == this) {
            frag = null;
        }
        super.onDestroyView();
    }

    /**
     * Reloads the list of the screen showing now, if any.
     */
    static void refreshView() {
        if (frag != null && frag.isAdded()) {
            frag.loadFriends();
        }
    }

    /**
     * Rows without a status only hold friend usage times (updateLastUpdatedTime), so they are
     * left out. A status other than requested or confirmed is a request received from that
     * address, which can be accepted or declined the way the request notification does it.
     */
    private void loadFriends() {
        tv_invites_remaining.setText(getString(R.string.invite_friends_remaining) + " " + dbInter.getRemainingInvites());
        ll_friends.removeAllViews();
        Cursor cr = dbInter.getFriends();
        while (cr.moveToNext()) {
            final String friendEmail = cr.getString(0);
            String friendName = cr.getString(1);
            String status = cr.getString(2);
            if (status == null) {
                continue;
            }
            View row = inflater.inflate(R.layout.invite_friends_row, ll_friends, false);
            TextView tv_name = row.findViewById(R.id.tvFriendName);
            TextView tv_status = row.findViewById(R.id.tvFriendStatus);
            Button btn_accept = row.findViewById(R.id.btnAccept);
            Button btn_decline = row.findViewById(R.id.btnDecline);
            tv_name.setText(friendName == null || friendName.isEmpty() ? friendEmail : friendName);
            if (status.equals(getString(R.string.friend_status_requested))) {
                tv_status.setText(getString(R.string.invite_friends_status_sent));
            } else if (status.equals(getString(R.string.friend_status_confirmed))) {
                tv_status.setText(getString(R.string.invite_friends_status_confirmed));
            } else {
                tv_status.setText(getString(R.string.invite_friends_status_received));
                btn_accept.setVisibility(View.VISIBLE);
                btn_decline.setVisibility(View.VISIBLE);
                btn_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dbInter.addRowToSync(mainActivity.getString(R.string.php_script_accept_friend_request), friendEmail);
                        spaceEng.sendDataToCloud();
                    }
                });
                btn_decline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dbInter.addRowToSync(mainActivity.getString(R.string.php_script_delete_friend_request), friendEmail);
                        spaceEng.sendDataToCloud();
                    }
                });
            }
            ll_friends.addView(row);
        }
        cr.close();
    }
}
