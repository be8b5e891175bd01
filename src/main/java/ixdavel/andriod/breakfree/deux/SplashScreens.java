package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * First screen of the sign-up flow. MainActivity opens it until sign-up is done, and the drawer's
 * Login entry opens it for a guest. Its button leads to SignUpScreen1; the splash is finished so
 * Back from SignUpScreen1 does not return to it.
 */
public class SplashScreens extends Activity {

    private Activity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screens);
        mainActivity = this;

        Button btn_get_started = (Button) findViewById(R.id.btnGetStarted);
        btn_get_started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, SignUpScreen1.class);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                mainActivity.finish();
            }
        });
    }
}
