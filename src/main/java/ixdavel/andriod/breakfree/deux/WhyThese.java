package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Opened from MyProfile's "why" links. The why_these_type extra, "about me" or "goals", picks the
 * explanation shown under the title. Back returns.
 */
public class WhyThese extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.why_these);

        TextView tv_msg = (TextView) findViewById(R.id.tvWhyTheseMsg);
        String type = getIntent().getStringExtra(getString(R.string.why_these_type));
        if ("about me".equals(type)) {
            tv_msg.setText(getString(R.string.why_these_about_me));
        }
        else if ("goals".equals(type)) {
            tv_msg.setText(getString(R.string.why_these_goals));
        }
    }
}
