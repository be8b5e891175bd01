/*
 * The send button runs the whole flow in one step: store the five ratings, queue the sync row,
 * start the upload and close; nothing is saved if the screen is left any other way.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

/**
 * The survey, offered on day 21 and from the drawer's survey entry. Each answer is stored as an
 * int (0 = unanswered, else 1 to 5 stars) under SPQuestionnaire's keys, which SpaceEngine reads
 * for the questionnaire sync row; the row is queued and sent, and the screen closes.
 */
public class AlbanyIntro extends Activity {

    private Activity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albany_intro);
        mainActivity = this;

        final RatingBar rb_q1 = (RatingBar) findViewById(R.id.rbQ1);
        final RatingBar rb_q2 = (RatingBar) findViewById(R.id.rbQ2);
        final RatingBar rb_q3 = (RatingBar) findViewById(R.id.rbQ3);
        final RatingBar rb_q4_1 = (RatingBar) findViewById(R.id.rbQ4_1);
        final RatingBar rb_q4_2 = (RatingBar) findViewById(R.id.rbQ4_2);
        Button btn_send = (Button) findViewById(R.id.btnSendSurvey);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences spObj = getSharedPreferences(getString(R.string.SPQuestionnaire), MODE_PRIVATE);
                SharedPreferences.Editor spObjEdit = spObj.edit();
                // getRating is a float and the cast drops any fraction, so 3.5 stars would be
                // stored as 3; 0 keeps meaning unanswered.
                spObjEdit.putInt(getString(R.string.SPCQ1), (int) rb_q1.getRating());
                spObjEdit.putInt(getString(R.string.SPCQ2), (int) rb_q2.getRating());
                spObjEdit.putInt(getString(R.string.SPCQ3), (int) rb_q3.getRating());
                spObjEdit.putInt(getString(R.string.SPCQ4_1), (int) rb_q4_1.getRating());
                spObjEdit.putInt(getString(R.string.SPCQ4_2), (int) rb_q4_2.getRating());
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // upload started below already sees these answers.
                spObjEdit.apply();

                DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
                // The row value carries no data; the table name marks the work, and the answers
                // come from the preferences.
                dbInter.addRowToSync(getString(R.string.SPQuestionnaire), "dummy");
                SpaceEngine spaceEngine = new SpaceEngine(mainActivity);
                spaceEngine.sendDataToCloud();
                // Closes only this screen; the upload call has already been made.
                mainActivity.finish();
            }
        });
    }
}
