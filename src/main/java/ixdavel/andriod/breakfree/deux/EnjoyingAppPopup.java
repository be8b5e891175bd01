package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * The rating prompt MainActivity opens while SPCRatingShown is unset and at least 10 days have
 * passed since the day stored in SPCRatingLaterDay. Rate and a sent review each queue a review
 * row (php_script_user_review) and set SPCRatingShown; Later stores today's program day in
 * SPCRatingLaterDay, so the prompt returns 10 days on.
 */
public class EnjoyingAppPopup extends Activity {

    private Activity mainActivity;
    private SharedPreferences spSettings;
    private SharedPreferences.Editor spSettingsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.enjoying_app_popup);
        mainActivity = this;
        spSettings = getSharedPreferences(getString(R.string.SPSettings), MODE_PRIVATE);
        spSettingsEdit = spSettings.edit();

        Button btn_rate = (Button) findViewById(R.id.btnRate);
        Button btn_later = (Button) findViewById(R.id.btnLater);
        final EditText ed_review = (EditText) findViewById(R.id.editTextReview);
        Button btn_send_review = (Button) findViewById(R.id.btnSendReview);

        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SpaceEngine sends likes "YES" for a review containing this text.
                sendReview("User enjoying app");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rating_store_url))));
                mainActivity.finish();
            }
        });

        btn_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spSettingsEdit.putInt(getString(R.string.SPCRatingLaterDay), getDay());
                spSettingsEdit.apply();
                mainActivity.finish();
            }
        });

        btn_send_review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReview(ed_review.getText().toString());
                mainActivity.finish();
            }
        });
    }

    /**
     * The row is "<time>.<text>": SpaceEngine sends only the text after the first '.', and the
     * time keeps each review a row of its own in TableSync.
     */
    private void sendReview(String review) {
        spSettingsEdit.putBoolean(getString(R.string.SPCRatingShown), true);
        spSettingsEdit.apply();
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        dbInter.addRowToSync(getString(R.string.php_script_user_review), System.currentTimeMillis() + "." + review);
        SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
        spaceEngine.sendDataToCloud();
    }

    /**
     * The program day as MainActivity counts it: calendar days since the start date, the start day
     * being day 1; 0 with no start date.
     */
    private int getDay() {
        long startDate = new DatabaseInterface(mainActivity).getProgramStartDate();
        if (startDate <= 0) {
            return 0;
        }
        Calendar cal1 = Calendar.getInstance(Locale.FRANCE);
        cal1.setTimeInMillis(startDate);
        cal1.set(Calendar.HOUR_OF_DAY,0);cal1.set(Calendar.MINUTE,0);cal1.set(Calendar.SECOND,0);cal1.set(Calendar.MILLISECOND,0);
        Calendar cal2 = Calendar.getInstance(Locale.FRANCE);
        cal2.setTimeInMillis(System.currentTimeMillis());
        cal2.set(Calendar.HOUR_OF_DAY,0);cal2.set(Calendar.MINUTE,0);cal2.set(Calendar.SECOND,0);cal2.set(Calendar.MILLISECOND,0);
        return (int) ((cal2.getTimeInMillis()-cal1.getTimeInMillis())/(1000*60*60*24))+1;
    }
}
