/*
 * Entry screen that loads settings and fonts, starts an analytics session and logs the launch. It
 * then either shows an animated logo and opens Dashboard after 3600 ms, or opens Dashboard at once
 * when the splash is disabled. The pending Dashboard runnable is cancelled in onStop and posted
 * again in onRestart until it has run. onDestroy releases the animation and stops the analytics
 * session.
 */
package com.torvevo.diarylite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.Utils;

public class SplashScreen extends Activity {

	private AnimationDrawable logoAnimation;
	private ImageView logoHolder;
	
	private Utils utils = Utils.getInstance();
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	
	private Handler handler = new Handler();
	/**
	 * Opens Dashboard once the splash delay has passed. It is null once it ran.
	 */
	private Runnable openDashboard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        utils.initSettings(this);
		utils.setFonts(this);
		
        analyticsTracker.startNewSession(this);
        analyticsTracker.trackLaunchingApp();

        if (utils.isSplashScreenEnabled()){
            // Load layout
        	setContentView(R.layout.splashscreen_layout);
        	
        	// Set fonts
        	((TextView)findViewById(R.id.applicationVersion)).setTypeface(Utils.handwriting);
        	((TextView)findViewById(R.id.copyrightDisclaimer)).setTypeface(Utils.handwriting);
        	
        	// Set Version Name
			((TextView)findViewById(R.id.applicationVersion)).setText("V. " + Utils.versionName + " ");
        	
        	// Load animation
            logoHolder = (ImageView)findViewById(R.id.splashScreenLogo);
            // The image is cleared so only the animation, drawn as the background, shows.
            logoHolder.setImageBitmap(null);
            logoHolder.setBackgroundResource(R.anim.intro_animation);
            logoAnimation = (AnimationDrawable)logoHolder.getBackground();
            logoAnimation.setCallback(logoHolder);
            logoAnimation.setVisible(true, true);
            
            openDashboard = new Runnable() {
    	    	public void run() {
    	    		// The runnable is set to null first so onRestart won't post it again once it
    	    		// has fired.
    	    		openDashboard = null;
    	    		Intent jumpSplashScreen = new Intent(SplashScreen.this, Dashboard.class);
    	    		startActivity(jumpSplashScreen);
    	    	}
            };
            // The 3600 ms count starts in onCreate. This activity is not finished after Dashboard
            // opens.
            handler.postDelayed(openDashboard, 3600);
        
        } else {
        	Intent jumpSplashScreen = new Intent(SplashScreen.this, Dashboard.class);
    		startActivity(jumpSplashScreen);
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * A splash that is left, or turned with the device, opens no Dashboard; the delay starts again
	 * when it comes back.
	 */
	@Override
	protected void onStop() {
		handler.removeCallbacks(openDashboard);
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The runnable is posted again with the full 3600 ms delay, not the time that was left.
		if (openDashboard != null)
			handler.postDelayed(openDashboard, 3600);
	}
	
	@Override
	protected void onDestroy() {
		// The setting is checked again because logoHolder and the animation are set up only when
		// the splash was shown.
		if (utils.isSplashScreenEnabled()){
			logoAnimation = null;
	    	logoHolder.setBackgroundResource(R.drawable.crony_diary_071);
	    	System.gc();
		}
		
		// Stop the analytics session
		analyticsTracker.stopSession();
    	super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the splash screen is shown
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// The animation is started here because an AnimationDrawable can't start before its window
		// is attached. This runs both when focus is gained and when it is lost.
		if (logoAnimation != null){
			logoAnimation.start();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
