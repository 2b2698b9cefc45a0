/*
 * Builds the settings screen. It reads the saved preferences and the Facebook and Twitter
 * connection state into checkboxes, loads account names when online, and then sends every checkbox
 * change through one listener. The splash and password options are locked to their defaults and
 * only open a Google Play prompt. Connecting or disconnecting a network also sets the matching
 * sharing flags through Utils, and a change to Facebook sharing carries over to image sharing.
 * Listeners are attached only after the initial states are set, so loading saved values does not
 * write them back.
 */
package com.torvevo.diarylite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.socialintegration.facebook.FacebookIntegration;
import com.torvevo.diarylite.socialintegration.facebook.SessionStore;
import com.torvevo.diarylite.socialintegration.twitter.TwitterIntegration;
import com.torvevo.diarylite.utils.ExpandAnimation;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

public class Settings extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ActionBarView.OnDispatchClickListener{

	private Utils utils = Utils.getInstance();
	/**
	 * The checkboxes are static, so they refer to the views of the most recently created Settings
	 * screen.
	 */
	public static CheckBox showSplashScreen;
	public static CheckBox isUsingPwd;
	private ActionBarView actionBar;
	private TextView forgotPassword;
	
	public static CheckBox isFacebookConnected;
	public static boolean isFacebookLoading = false;
	private LinearLayout facebookInformation;
	private TextView facebookUsername;
	public static CheckBox allowFacebookSharing;
	public static CheckBox allowFacebookImageSharing;
	private TextView sharingPhotoClarification;
	
	public static CheckBox allowTwitterSharing;
	public static CheckBox connectToTwitter;
	public static boolean isTwitterLoading = false;
	private TextView twitterUsername;
	private LinearLayout twitterInformation;

	private FacebookIntegration facebookIntegration;
	private TwitterIntegration twitterIntegration;
	
    boolean editError = false;
    boolean resetError = false;

    private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_layout);
		
		// Get references
		showSplashScreen = (CheckBox)this.findViewById(R.id.settings_showSplashScreen);
		isUsingPwd = (CheckBox)this.findViewById(R.id.settings_isUsingPwd);
		actionBar = (ActionBarView) this.findViewById(R.id.actionBarSettings);
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.setTitle(getResources().getString(R.string.settingsDashboardLabel));
		forgotPassword = (TextView)this.findViewById(R.id.settings_forgotPassword);
		isFacebookConnected = (CheckBox)this.findViewById(R.id.settings_isFacebookConnected);
		facebookInformation = (LinearLayout)this.findViewById(R.id.settings_facebookInformation);
		facebookUsername = (TextView)this.findViewById(R.id.settings_facebookUsername);
		allowFacebookSharing = (CheckBox)this.findViewById(R.id.settings_allowFacebookSharing);
		allowFacebookImageSharing = (CheckBox)this.findViewById(R.id.settings_allowFacebookImageSharing);
		sharingPhotoClarification = (TextView)this.findViewById(R.id.sharePhotoClarification);
		allowTwitterSharing = (CheckBox)this.findViewById(R.id.settings_allowTwitterSharing);
		twitterUsername = (TextView)this.findViewById(R.id.settings_twitterUsername);
		twitterInformation = (LinearLayout)this.findViewById(R.id.settings_twitterInformation);
		connectToTwitter = (CheckBox)this.findViewById(R.id.settings_connectToTwitter);
		
		
		// Set  fonts
		showSplashScreen.setTypeface(Utils.handwriting);
		isUsingPwd.setTypeface(Utils.handwriting);
		forgotPassword.setTypeface(Utils.handwriting);
		isFacebookConnected.setTypeface(Utils.handwriting);
		facebookUsername.setTypeface(Utils.handwriting);
		allowFacebookSharing.setTypeface(Utils.handwriting);
		allowFacebookImageSharing.setTypeface(Utils.handwriting);
		sharingPhotoClarification.setTypeface(Utils.handwriting);
		allowTwitterSharing.setTypeface(Utils.handwriting);
		twitterUsername.setTypeface(Utils.handwriting);
		connectToTwitter.setTypeface(Utils.handwriting);
		
		
		
		// Start by initialising the settings then checking for the saved parameters 
		showSplashScreen.setChecked(true);
		isUsingPwd.setChecked(false);
		facebookIntegration = new FacebookIntegration(this);
		// The stored session is restored before isSessionValid is read, so an earlier login shows
		// as connected.
		SessionStore.restore(facebookIntegration.facebook, this);
		isFacebookConnected.setChecked(facebookIntegration.facebook.isSessionValid());
		allowFacebookSharing.setChecked(utils.isFbSharingAllowed());
		allowFacebookImageSharing.setChecked(utils.isFbImageSharingAllowed());
		twitterIntegration = new TwitterIntegration(this);
		connectToTwitter.setChecked(twitterIntegration.isTwitterConnected());
		allowTwitterSharing.setChecked(utils.isTwitterSharingAllowed());
		
		// Account names are requested only when online. The Facebook checkbox stays disabled while
		// whoAmI runs, and the Twitter lookup is posted 200 ms later on the main thread.
		if (Utils.isOnline(this)) {
			if (facebookIntegration.facebook.isSessionValid()){
		    	actionBar.showProgressIndicator();
		    	isFacebookConnected.setEnabled(false);
		    	facebookIntegration.whoAmI(actionBar, facebookUsername, facebookInformation);
			}
			if (twitterIntegration.isTwitterConnected()){
	    		handler.postDelayed(new Runnable() {
	    			public void run() {
	    				actionBar.showProgressIndicator();
	    	    		twitterIntegration.whoAmI(Settings.this, actionBar, twitterUsername, twitterInformation, connectToTwitter);
	    			}
	    		}, 200);
			}
		} else {
    		// When offline, the toast saying profiles can't be loaded is delayed 600 ms after
    		// creation.
    		handler.postDelayed(new Runnable() {
    			public void run() {
		    		Toast.makeText(Settings.this, getResources().getString(R.string.profilesCantBeLoaded), Toast.LENGTH_LONG).show();
		    	}
    		}, 600);
    	}
		
		// These listeners are attached last because the setChecked calls above would otherwise run
		// onCheckedChanged and overwrite the saved flags.
		showSplashScreen.setOnCheckedChangeListener(this);
		isUsingPwd.setOnCheckedChangeListener(this);
		actionBar.setOnDispatchClickListener(this);
		forgotPassword.setOnClickListener(this);
		isFacebookConnected.setOnCheckedChangeListener(this);
		allowFacebookSharing.setOnCheckedChangeListener(this);
		allowFacebookImageSharing.setOnCheckedChangeListener(this);
		allowTwitterSharing.setOnCheckedChangeListener(this);
		connectToTwitter.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onDestroy() {
    	System.gc();
		super.onDestroy();
	}

	
	/**
	 * Dispatches on which checkbox changed, where isChecked is its new state.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == showSplashScreen){
			// The setting is not saved; the option only points to Google Play
			showSplashScreen.setChecked(true);
			Utils.showGoToGooglePlay(this, R.string.noSpalshScreenOptionWarning);
			
		} else if (buttonView == isUsingPwd){
			// The password option is forced back off in the same way and shows its own prompt.
			isUsingPwd.setChecked(false);
			Utils.showGoToGooglePlay(this, R.string.noPasswordOptionWarning);
			
		} else if (buttonView == isFacebookConnected){
			// Facebook changes need a connection. When offline, the box is set back to its
			// previous state and a no-internet dialog is shown.
			if (Utils.isOnline(this)) {
				if (!isChecked){
					// The box is disabled during logout and enabled again once the account panel
					// animation has started.
					isFacebookConnected.setEnabled(false);
					facebookIntegration.logOut();
					// Runs the ExpandAnimation on the account panel over 500 ms.
					animate(facebookInformation, 500);
					isFacebookConnected.setEnabled(true);
					Toast.makeText(this, "Disconnected from Facebook", Toast.LENGTH_SHORT).show();
				} else {
					// The box is not re-enabled in this method, and authorize is handed the
					// checkbox along with the views it fills.
					isFacebookConnected.setEnabled(false);
					facebookIntegration.authorize(actionBar, facebookUsername, facebookInformation, isFacebookConnected);
				}
				// Both sharing flags follow the connection state, so connecting turns sharing on
				// and disconnecting turns it off. When allowFacebookSharing changes state, its own
				// branch below runs too.
				allowFacebookSharing.setChecked(isChecked);
				utils.toggleAllowingFbSharing(isChecked);
				allowFacebookImageSharing.setChecked(isChecked);
				utils.toggleAllowingFbImageSharing(isChecked);
			} else {
				isFacebookConnected.setChecked(!isChecked);
				Utils.showNoInternetDialog(this);
			}
		} else if (buttonView == allowFacebookSharing){
			utils.toggleAllowingFbSharing(isChecked);
			// Switching text sharing sets image sharing to the same value. Image sharing can still
			// be changed on its own afterwards.
			allowFacebookImageSharing.setChecked(isChecked);
			utils.toggleAllowingFbImageSharing(isChecked);

		} else if (buttonView == allowFacebookImageSharing){
			utils.toggleAllowingFbImageSharing(isChecked);
			
		} else if (buttonView == connectToTwitter){
			if (Utils.isOnline(this)) {
				// To connect, the box is reset to unchecked and a fresh TwitterIntegration starts
				// the connect flow, which is given the checkbox. Checking the box while already
				// connected does nothing here.
				if (!twitterIntegration.isTwitterConnected() && isChecked) {
	    			connectToTwitter.setChecked(false);
	    			twitterIntegration = new TwitterIntegration(this);
	    			twitterIntegration.toggleTwitter(isChecked, actionBar, twitterUsername, connectToTwitter, twitterInformation);
				} 
				// Unchecking the box while online always disconnects through toggleTwitter.
				if (!isChecked) {
					twitterIntegration.toggleTwitter(isChecked, actionBar, twitterUsername, connectToTwitter, twitterInformation);
				}
			} else {
				// When offline, the box is set back to its previous state and a no-internet dialog
				// is shown.
				connectToTwitter.setChecked(!isChecked);
    			Utils.showNoInternetDialog(this);
			}
		} else if (buttonView == allowTwitterSharing){
			// Only the stored flag changes, and no connection check is made.
			utils.toggleAllowingTwitterSharing(isChecked);
		}
	}

    
    /**
     * Starts an ExpandAnimation of the given duration (ms) on the target view.
     */
    private void animate(final View target, int duration){
    	ExpandAnimation expandAnimation = new ExpandAnimation(target, duration);
    	target.startAnimation(expandAnimation);
    }

	public void onClick(View v) {
		// The forgot-password link only shows the same Google Play prompt as the password
		// checkbox.
		if (v == forgotPassword){
			Utils.showGoToGooglePlay(this, R.string.noPasswordOptionWarning);
		}
	}

	@Override
	public void onDispatchClick(int viewId) {
		Intent intent;
		// Only the home button is handled. It starts Dashboard without finishing this screen.
		switch (viewId) {
		case R.id.ab_home:
			intent = new Intent(this, Dashboard.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
