/*
 * Holds app-wide constants and shared state, and wraps a few platform services for the rest of the
 * app. A lazily created singleton owns the SharedPreferences handle and the ImageManager.
 * initSettings must run before any preference getter or toggle, and setFonts loads the handwriting
 * typeface, version name and image manager once each. Static fields carry activity request codes,
 * preference keys, date and number formats, the mood icon table and the running entry and task
 * counters used by the label builders. Other helpers downsample and rotate images read from a file
 * path, hash a string to hex SHA-1, check connectivity and show two warning dialogs styled with
 * the loaded typeface.
 */
package com.torvevo.diarylite.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.model.Entry;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Utils {
	
	/*********************************************** ACTIVITY REQ & RSLT CODES *******************************************/
	
	public static final int VIEW_ENTRY_REQUEST_CODE 	= 	2001;
	
	/**
	 * Request codes fall into three ranges: 2000s for entries, 1000s for photos and 3000s for
	 * tasks. All twelve values are distinct, so a result handler can tell every caller apart by
	 * code alone.
	 */
	public static final int ADD_NEW_ENTRY_REQUEST_CODE 	= 	2000;
	
	public static final int EDIT_ENTRY_REQUEST_CODE 	= 	2002;
	
	public static final int ENTRY_MOOD_SELECTION_REQ_C 	=	2003; // mood selection
	
	public static final int ENTRY_SELECT_LOCATION_REQ_C	=	2004; // location selection
	
	public static final int PHOTO_CAMERA_SELECTION		=	1001;
	
	public static final int PHOTO_GALLERY_SELECTION		=	1000;
	
	public static final int PHOTO_GALLERY_REQUEST_CODE	=	1002;
	
	public static final int ADD_NEW_TASK_REQUEST_CODE	=	3000;
	
	public static final int VIEW_TASK_REQUEST_CODE		=	3002;
	
	public static final int EDIT_TASK_REQUEST_CODE 		= 	3001;
	
	public static final int VIEW_TASK_RESULT_CODE		=	3003;
	
	/*********************************************************************************************************************/
	
	/************************* SHARED PREFERENCES ***************************/
	
	public static final String SETTINGS_SHOW_SPLASH	=	"SHOW_SPLASH_SCREEN";
	
	/**
	 * Null until initSettings runs on the singleton; every toggle and is-method dereferences it,
	 * so calling them earlier throws NullPointerException.
	 */
	public SharedPreferences sharedPreferences = null;
	
	public static final String SETTINGS_USING_PWD	=	"USING_PASSWORD";
	
	public static final String SETTINGS_ALLOW_FB_SHARING	=	"ALLOW_FB_SHARING";
	
	public static final String SETTINGS_ALLOW_FBIMG_SHARING	=	"ALLOW_FBIMG_SHARING";
	
	public static final String SETTINGS_ALLOW_TWITTER_SHARING	=	"ALLOW_TWITTER_SHARING";
	
	/************************************************************************/
	
	
	
	
	//set the maximum number of the entries.
		public static final int SETTINGS_ENTRIES_LIMIT_VALUE = 20;
		
		/**
		 * Each of the three date patterns spells the month differently: MMMM gives the full month
		 * name, MMM the abbreviated one, and the full format appends 24-hour time followed by a
		 * trailing space.
		 */
		public static final DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
		
		public static final DateFormat shortDateFormat = new SimpleDateFormat("MMM dd, yyyy");
		
		public static final DateFormat fullDateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm ");
		
		/**
		 * Pads to at least two digits, so 5 formats as "05" while 123 stays "123".
		 */
		public static final DecimalFormat decimalFormat = new DecimalFormat("##00");
		
		
		/**
		 * Static counters read by getCurrentEntriesNumberLabel and getCurrentTasksNumberLabel;
		 * nothing in this class changes them after they start at zero.
		 */
		public static int currentEntriesNumber = 0;
		public static int currentTasksNumber = 0;
		
		public static ArrayList<Integer> scheduledTasksIds = new ArrayList<Integer>();
		
		public static Entry entry = new Entry();
		
		/***************************************** MOODS ***********************************************/
		
		public static final int moods[] = {
			R.drawable.mood_angry_icon,
			R.drawable.mood_bored_icon,
			R.drawable.mood_complaining_icon,
			R.drawable.mood_cool_icon,
			R.drawable.mood_disappointed_icon,
			R.drawable.mood_evil_icon,
			R.drawable.mood_fortune_icon,
			R.drawable.mood_grumpy_icon,
			R.drawable.mood_guilty_icon,
			R.drawable.mood_happy_icon,
			R.drawable.mood_inlove_icon,
			R.drawable.mood_laughing_icon,
			R.drawable.mood_needsmoke_icon,
			R.drawable.mood_pleased_icon,
			R.drawable.mood_relaxed_icon,
			R.drawable.mood_sad_icon,
			R.drawable.mood_scared_icon,
			R.drawable.mood_sleepy_icon,
			R.drawable.mood_sorry_icon,
			R.drawable.mood_surprised_icon,
			R.drawable.mood_sweaty_icon,
			R.drawable.mood_teasing_icon,
			R.drawable.mood_untroubled_icon,
			R.drawable.mood_upset_icon
		};
		
		/**********************************************************************************************/
		
	

	//custom font
	public static Typeface handwriting = null;
	/**
	 * Filled once by setFonts from the package info; it stays null if that lookup fails.
	 */
	public static String versionName = null;
	
	/**
	 * Created by setFonts with the first context passed in, then reused on later calls.
	 */
	public ImageManager imageManager;
	
	
	
	/**
	 * The private constructor plus getInstance give one shared object, so sharedPreferences and
	 * imageManager are common to every caller.
	 */
	private static Utils instance = null;
	
	private Utils(){
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Utils getInstance(){
		if(instance == null)
			instance = new Utils();
		return instance;
	}
	
	/**
	 * Writes a default only for keys that are absent, so values the user already chose survive
	 * repeated calls. commit writes each default synchronously before the next check runs.
	 */
	public void initSettings(Context context){
		
		if(sharedPreferences == null)
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Splash is the only setting that defaults to true here; the password and all three
		// sharing flags default to false.
		if(!sharedPreferences.contains(SETTINGS_SHOW_SPLASH)){
			//by default, splash = true
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_SHOW_SPLASH, true);
			editor.commit();
		}
		
		if(!sharedPreferences.contains(SETTINGS_USING_PWD)){
			//by default, pwd = false
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_USING_PWD, false);
			editor.commit();
		}
		
		if(!sharedPreferences.contains(SETTINGS_ALLOW_FB_SHARING)){
			//by default, fb = false
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_ALLOW_FB_SHARING, false);
			editor.commit();
		}
		
		if(!sharedPreferences.contains(SETTINGS_ALLOW_FBIMG_SHARING)){
			//by default, fbImg = false
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_ALLOW_FBIMG_SHARING, false);
			editor.commit();
		}
		
		if(!sharedPreferences.contains(SETTINGS_ALLOW_TWITTER_SHARING)){
			//by default, twitter = false
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_ALLOW_TWITTER_SHARING, false);
			editor.commit();
		}
		
	}
	
	/**
	 * Each toggle overwrites one key with commit, so the new value is stored by the time the
	 * method returns and the matching is-method reads it back.
	 */
	public void toggleSplashScreen(boolean isEnabled){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SETTINGS_SHOW_SPLASH, isEnabled);
		editor.commit();
	}
	
	public void toggleUsingPassword(boolean isEnabled){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SETTINGS_USING_PWD, isEnabled);
		editor.commit();
	}
	
	/**
	 * The getBoolean fallbacks apply only when a key is missing, which initSettings prevents for
	 * all five keys once it has run.
	 */
	public boolean isSplashScreenEnabled(){
		return sharedPreferences.getBoolean(SETTINGS_SHOW_SPLASH, true);
	}
	
	public boolean isUsingPwd(){
		return sharedPreferences.getBoolean(SETTINGS_USING_PWD, false);
	}
	
	public boolean isFbSharingAllowed(){
		return sharedPreferences.getBoolean(SETTINGS_ALLOW_FB_SHARING, false);
	}
	
	public boolean isFbImageSharingAllowed(){
		return sharedPreferences.getBoolean(SETTINGS_ALLOW_FBIMG_SHARING, true);
	}
	
	public boolean isTwitterSharingAllowed(){
		return sharedPreferences.getBoolean(SETTINGS_ALLOW_TWITTER_SHARING, false);
	}
	
	public void toggleAllowingFbSharing(boolean allowIt){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SETTINGS_ALLOW_FB_SHARING, allowIt);
		editor.commit();
	}
	
	public void toggleAllowingFbImageSharing(boolean allowIt){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SETTINGS_ALLOW_FBIMG_SHARING, allowIt);
		editor.commit();
	}
	
	public void toggleAllowingTwitterSharing(boolean allowIt){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(SETTINGS_ALLOW_TWITTER_SHARING, allowIt);
		editor.commit();
	}
	
	/**
	 * Exactly 1 picks the singular resource; 0 and every other count pick the plural, so 0 yields
	 * "0 " followed by the plural entries label.
	 */
	public static String getCurrentEntriesNumberLabel(Context context){
		String string = Utils.currentEntriesNumber + " ";
		
		if(Utils.currentEntriesNumber == 1)
			string += context.getResources().getString(R.string.entryLabel);
		else string += context.getResources().getString(R.string.entriesLabel);
		
		return string;
	}
	
	public static String getCurrentTasksNumberLabel(Context context){
		String string = Utils.currentTasksNumber + " ";
		
		if(Utils.currentTasksNumber == 1)
			string += context.getResources().getString(R.string.taskLabel);
		else string += context.getResources().getString(R.string.tasksLabel);
		
		return string;
	}
	
	
	/**
	 * Each of the three steps is guarded by a null check, so repeated calls cost nothing after the
	 * first success. A failed package lookup only prints the trace and leaves versionName null, so
	 * the next call retries it.
	 */
	public void setFonts(Context context){
		try {
			if(versionName == null){
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pInfo.versionName;
			}
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(handwriting == null)
			handwriting = Typeface.createFromAsset(context.getAssets(), "fonts/RabioHead.ttf");
		
		if(imageManager == null)
			imageManager = new ImageManager(context);
	}
	
	
	/*********************************** DECODE BITMAP *********************************************/
	
	public Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqWidth, int reqHeight){
		
	    // loads the bitmap into memory scaled down to roughly the requested size.
	    
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    
	    /* need to know the image size (without loading it into memory).
	     this because we will resample the image and save it in the sample size variable.
	    
	     knowing the image size => decoding the image's  dimension, not it's contents...
	    */
	    options.inJustDecodeBounds = true;
	    
	    // With inJustDecodeBounds set, this call allocates no pixels; it only fills outWidth and
	    // outHeight, which calculateInSampleSize reads.
	    BitmapFactory.decodeFile(path, options);
	    
	    
	    /* out OPTS args of BITMAP FACTORY contains the dimensions (width & height).
	     we retrieve the sample size of the image.
	    */
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    
	    /* false because it's ready to decode the image in memory
	    */
	    options.inJustDecodeBounds = false;
	    
	    // The second decode uses the same options object, now carrying the sample size, and
	    // returns the reduced bitmap.
	    return BitmapFactory.decodeFile(path, options);
	}
	
	/*************************************
	 Search for the right inSampleSize value.
	 **************************************/
	
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// original height & width of the image (before we adjust them)
		final int originalHeight = options.outHeight;
		final int originalWidth = options.outWidth;
		// The ratio comes from the smaller source side. For a 4000x3000 image and a 800x600
		// request, the width is larger, so the result is round(3000/600) = 5. When neither side
		// exceeds the request, it stays 1.
		int inSampleSize = 1;
		
		
		// if the original value of either dimension is larger than
		// the requested value...we need to adjust its value
		
		if(originalHeight > reqHeight || originalWidth > reqWidth){
			// calculate the ratio of actual to requested values
			if(originalWidth > originalHeight)
				inSampleSize = Math.round((float)originalHeight / (float)reqHeight);
			
			else inSampleSize = Math.round((float)originalWidth / (float)reqWidth);
		}
		
		
		return inSampleSize;
	}
	
	/**************************************************************
	 * ROTATE BITMAP
	 **************************************************************/
	
	public Bitmap calculateOrientation(String path, Bitmap bitmap){
		
		// Sentinel that matches no case below, so any failure while reading the tag leaves the
		// bitmap unrotated through the default branch.
		int orientation = -151;
		
		try {
			
			ExifInterface exif = new ExifInterface(path);
			// When the tag is missing, getAttribute returns null and parseInt throws
			// NumberFormatException, which the second catch absorbs.
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// no usable orientation tag, keep the bitmap as it is
			e.printStackTrace();
		}
		
		// Only the 90, 180 and 270 degree tags rotate the bitmap. Normal, the flip variants and
		// the sentinel return the input unchanged.
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL: break;
			
		case ExifInterface.ORIENTATION_ROTATE_90:{
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			// createBitmap with a rotation matrix returns a new bitmap, so a 90 degree turn swaps
			// the width and height of the result.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		}break;
		
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_ROTATE_270:{
			
			Matrix matrix = new Matrix();
			// The 180 and 270 cases share one block and choose the angle from the tag value.
			matrix.setRotate(orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 180);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			
		}break;

		default:
			break;
		}
		
		return bitmap;
	}
	
	/************************************ 
	 * TO SHA 1.
	 ************************************/
	
	public static String toSHA1(String pwd) throws Exception {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// SHA-1 produces 20 bytes, so the returned string is always 40 lowercase hex characters.
		byte[] sha1hash = md.digest(pwd.getBytes());

		return byteArrayToHexString(sha1hash);
	}

	private static String byteArrayToHexString(byte[] digest) throws Exception {
		String hash = "";

		// Hex strings are concatenated in byte order.
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading one, which
			// keeps the zero padding: byte 0x0a gives 266, then "10a", then "0a".
			hash += Integer.toString((digest[i] & 0xff) + 0x100, 16)
					.substring(1);
		}

		return hash;
	}
	
	/***************************************************
	 *        INTERNET CONNECTIVITY                   *
	 ***************************************************/
	public static boolean isOnline(Context context) {
		// The check passes only when an active network exists and reports itself both connected
		// and available; a null NetworkInfo means no active network and yields false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
	        return true;
	    }
	    return false;
	}
	
	
	// no internet dialog
	
	public static void showNoInternetDialog(Context context){
		
		// Builds a title-less dialog from the shared warning layout and sets the handwriting
		// typeface, which setFonts loads, on its title, text and button.
		final Dialog warningDialog = new Dialog(context);
		warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warningDialog.setContentView(R.layout.warning_simple_layout);
		
		TextView theTitle = (TextView) warningDialog.findViewById(R.id.warningDialogTitle);
		TextView theText = (TextView) warningDialog.findViewById(R.id.dialog_warning);
		
		theTitle.setTypeface(handwriting);
		theText.setTypeface(handwriting);
		
		theTitle.setText(context.getResources().getString(R.string.internetConnectionLabel));
		theText.setText(context.getResources().getString(R.string.checkInternetConnectionLabel));
		
		Button ok = (Button) warningDialog.findViewById(R.id.dialogOk);
		ok.setTypeface(handwriting);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button only closes the dialog and takes no other action.
				warningDialog.dismiss();
			}
		});
		
		warningDialog.show();
		
	}
	
	/**
	 * Same layout as showNoInternetDialog, but the body text comes from the caller's string id and
	 * the button is relabelled to open the store listing.
	 */
	public static void showGoToGooglePlay(final Context context, int stringId){
		
		final Dialog warningDialog = new Dialog(context);
		warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warningDialog.setContentView(R.layout.warning_simple_layout);
		
		TextView theTitle = (TextView) warningDialog.findViewById(R.id.warningDialogTitle);
		TextView theText = (TextView) warningDialog.findViewById(R.id.dialog_warning);
		
		theTitle.setTypeface(handwriting);
		theText.setTypeface(handwriting);
		
		theTitle.setText(context.getResources().getString(R.string.internetConnectionLabel));
		theText.setText(context.getResources().getString(stringId));
		
		Button ok = (Button) warningDialog.findViewById(R.id.dialogOk);
		ok.setTypeface(handwriting);
		
		ok.setText(context.getResources().getString(R.string.goMarketLabel));
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				warningDialog.dismiss();
				
				// The dialog is dismissed first, then the market URI is opened. If no app can
				// handle the intent, ActivityNotFoundException is caught and a toast is shown
				// instead.
				Uri uri = Uri.parse("market://details?id=com.torvevo.diary");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				
				try {
					context.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "No Market Application Found!", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		warningDialog.show();
		
	}
	
}
