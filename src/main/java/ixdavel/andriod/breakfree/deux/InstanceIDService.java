/*
 * Reacts to a Firebase token refresh by saving the new token in private shared preferences,
 * keeping the previous one under a separate key, queueing the old id in the local sync table and
 * triggering a cloud upload.
 */
package ixdavel.andriod.breakfree.deux;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {

    private Context ctx;

    @Override
    public void onTokenRefresh() {
            // The context must be set before refreshAllTokens reads resource strings through it,
            // or those calls fail.
            this.ctx = getApplicationContext();
                refreshAllTokens();
    }

    private void refreshAllTokens() {

        try {
            //Fetch the refreshed token
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences spSettings = getSharedPreferences(getString(R.string.SPSettings),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = spSettings.edit();
            String oldRegId = spSettings.getString(ctx.getString(R.string.SPCRegID), "");
            // Nothing is stored or synced when the fetched token is null or empty, or when no
            // earlier registration id was saved.
            if (refreshedToken != null && !refreshedToken.isEmpty() && oldRegId !=null && !oldRegId.isEmpty()) {
                // Keep the previous reg id, store the new one and queue the old one for sync
                spEditor.putString(ctx.getString(R.string.SPCOldRegID), oldRegId);
                spEditor.apply();
                spEditor.putString(ctx.getString(R.string.SPCRegID), refreshedToken);
                spEditor.apply();
                DatabaseInterface dbInterface = new DatabaseInterface(ctx);
                dbInterface.addRowToSync(ctx.getString(R.string.php_script_reg_id), oldRegId);
                SpaceEngine spEngine = new SpaceEngine(ctx);
                spEngine.sendDataToCloud();
            }
        } catch (Exception e) {
            // Any failure in fetching, storing or syncing is only printed.
            e.printStackTrace();
        }
    }
}
