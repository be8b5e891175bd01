package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Opened from the drawer's About entry: a title and a short description. Back returns.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
    }
}
