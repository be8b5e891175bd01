/*
 * Shows a title-less popup that fades in and is tinted by the user's stored profile name. By
 * default it shows its normal welcome text. If the launching intent sets the end-of-program flag,
 * it shows an end-of-program message and an upgrade button instead. OK simply closes the popup.
 * Upgrade opens GoPro and then closes the popup.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WelcomePopup extends Activity {

	/**
	 * Holds this activity so the click listeners below can finish it and use it as the intent
	 * context.
	 */
	private Activity mainActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Android requires window features to be requested before setContentView, otherwise it
		 // throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		 mainActivity = this;
		 
		 this.overridePendingTransition(R.anim.fade_in, 0);
		 
		 setContentView(R.layout.welcome_popup);
		 
		 RelativeLayout layout_main = (RelativeLayout)findViewById(R.id.layoutMain);
		 TextView tv_msg = (TextView)findViewById(R.id.textViewMessage);
		 Button btn_ok = (Button)findViewById(R.id.buttonOK);
		 Button btn_upgrade = (Button)findViewById(R.id.buttonUpgrade);
		 
		 DatabaseInterface db = new DatabaseInterface(mainActivity);
		 String profile;
		 
		 profile = db.getProfileName();
		 
		 // A profile name matching none of the four strings leaves the layout's own background.
		 if (profile.equals(getString(R.string.black_hole_wanderer))){
			 layout_main.setBackgroundResource(R.drawable.rounded_shape_ab_orange_bg_for_popups);
		 }else if (profile.equals(getString(R.string.social_sticky_mitt))){
			 layout_main.setBackgroundResource(R.drawable.rounded_shape_ab_blue_bg_for_popup);
		 }else if (profile.equals(getString(R.string.boredom_battler))){
			 layout_main.setBackgroundResource(R.drawable.rounded_shape_ab_green_bg_for_popups);
		 }else if (profile.equals(getString(R.string.busy_worker_bee))){
			 layout_main.setBackgroundResource(R.drawable.rounded_shape_ab_purple_bg_for_popups);
		 }
		 
		 Typeface tfBold = Typeface.createFromAsset(mainActivity.getAssets(),"fonts/GT-Walsheim-Bold.otf");
		 Typeface tfRegular = Typeface.createFromAsset(mainActivity.getAssets(),"fonts/GT-Walsheim-Regular.otf");
		 
		 tv_msg.setTypeface(tfRegular);
		 btn_ok.setTypeface(tfRegular);
		 
		 Bundle bundle = getIntent().getExtras();
		 if (bundle != null){
			 // getBoolean returns false when the key is absent, so only an explicit true switches
			 // to the end-of-program text.
			 if (bundle.getBoolean(mainActivity.getString(R.string.for_end_of_program_popup))){
				 tv_msg.setText(getString(R.string.end_of_prog_popup_msg));
				 btn_ok.setText(getString(R.string.continue_with_space));
				 
				 // Only this branch reveals the upgrade button.
				 btn_upgrade.setVisibility(View.VISIBLE);
			 }
		 }
		 
		 btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
		 
		 btn_upgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mainActivity,GoPro.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// Finishing here means returning from GoPro does not land back on the popup.
				mainActivity.finish();
			}
		});
	}
}
