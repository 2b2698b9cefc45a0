/*
 * Shows one diary entry taken from the shared Utils.entry slot. onCreate fills in the title, text,
 * date, lock icon, photo gallery and location, then creates the Facebook and Twitter helpers. When
 * the device is online, the action bar's share button opens a two-item chooser. The chosen name
 * goes to shareOn, which builds one message and either posts it or opens a dialog that leads to
 * Settings. Tapping edit puts the entry back in Utils.entry and starts EditEntry for a result. A
 * successful result that carries data is passed on to this activity's caller, and the screen
 * closes.
 */
package com.torvevo.diarylite.manageentries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.Settings;
import com.torvevo.diarylite.socialintegration.facebook.FacebookIntegration;
import com.torvevo.diarylite.socialintegration.twitter.TwitterIntegration;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.GalleryImageAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;
import com.torvevo.diarylite.widgets.MoodDisplayDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * ViewEntry displays a single entry of the diary and provides the following features:
 * Editing and Sharing the entry.
 * When sharing the entry it gives the choice to share it on Facebook or Twitter
 * @see EditEntry
 * 
 * */

public class ViewEntry extends Activity implements ActionBarView.OnDispatchClickListener,View.OnClickListener {
	
	private ActionBarView actionBar;
	private TextView text;
	private Button editButton;
	private TextView dateDisplay;
	private ImageView isPrivate;
	/**
	 * Shared Utils instance used for bitmap decoding and for reading the sharing permissions.
	 */
	private Utils utils = Utils.getInstance();
	private Gallery gallery;
	private Entry entry = new Entry();
	private GalleryImageAdapter imageAdapter;
	/**
	 * Decoded thumbnails in the same order as entry.listPhotos, so one gallery position indexes
	 * both lists. Stays null when the entry has no photos, and shareOn checks for that before
	 * attaching an image.
	 */
	private ArrayList<Bitmap> photos;
	private Calendar calendar = Calendar.getInstance();
	private TwitterIntegration twitterIntegration;
	private FacebookIntegration facebookIntegration;
	private TextView noPhotoLabel;
	
	private ImageButton moodsViewer;
	
	private TextView locationLabel;
	private TextView location;
	private LinearLayout locationContainer;
	
	/**
	 * The field initializer runs when an instance is constructed, so it captures whatever entry
	 * the activity holds at that moment.
	 */
	private class SavedInstance{
		final Entry _entry = entry;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry_view_layout);
		
		actionBar = (ActionBarView)findViewById(R.id.actionBarViewEntry);
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.hideProgressIndicator();
		actionBar.showShareFeature();
		
		text = (TextView)findViewById(R.id.entryTextDisplay);
		
		editButton = (Button)findViewById(R.id.editEntry);
		
		dateDisplay = (TextView)findViewById(R.id.entryDateDisplay);
		isPrivate = (ImageView)findViewById(R.id.isThisEntryPrivate);
		
		gallery = (Gallery)findViewById(R.id.displayPhotoGallery);
		
		noPhotoLabel = (TextView)findViewById(R.id.noPhotoToDisplay);
		
		moodsViewer = (ImageButton)findViewById(R.id.entryMoodsViewer);
		
		locationLabel = (TextView)findViewById(R.id.entryLocationDisplayLabel);
		location = (TextView)findViewById(R.id.entryLocationDisplay);
		locationContainer = (LinearLayout)findViewById(R.id.entryLocationContainer);
		
		text.setTypeface(Utils.handwriting);
		editButton.setTypeface(Utils.handwriting);
		dateDisplay.setTypeface(Utils.handwriting);
		isPrivate.setClickable(false);
		noPhotoLabel.setTypeface(Utils.handwriting);
		
		locationLabel.setTypeface(Utils.handwriting);
		location.setTypeface(Utils.handwriting);
		
		actionBar.setOnDispatchClickListener(this);
		
		dateDisplay.setOnClickListener(this);
		editButton.setOnClickListener(this);
		moodsViewer.setOnClickListener(this);
		
		// Non-null only when the activity is being recreated after a configuration change and the
		// previous instance returned one from onRetainNonConfigurationInstance.
		SavedInstance sInst = (SavedInstance)getLastNonConfigurationInstance();
		
		if(sInst != null){
			entry = sInst._entry; 
		}
		
		//the entry to display is passed through Utils.entry
		entry = Utils.entry;
		
		//filling the fields
		actionBar.setTitle(entry.title);
		// The calendar is used only to pull out the hour and minute for the date line.
		calendar.setTimeInMillis(entry.date);
		text.setText(entry.entry);
		// Joins the formatted date, a space, the hour and minute each passed through
		// Utils.decimalFormat with a colon between them, and a trailing space.
		String date = ""+Utils.dateFormat.format(entry.date)+" "+Utils.decimalFormat.format(calendar.get(Calendar.HOUR_OF_DAY))+
					  ":"+Utils.decimalFormat.format(calendar.get(Calendar.MINUTE))+" ";
		dateDisplay.setText(date);
		
		if(entry.isPrivate){
			isPrivate.setImageResource(R.drawable.locked);
		} else {
			isPrivate.setImageResource(R.drawable.unlocked);
		}
		
		//checking if the entry has photos 
		if(entry.listPhotos.size() != 0){
			photos = new ArrayList<Bitmap>();
			
			for(String photo : entry.listPhotos){
				// Each path is decoded with a requested size of 200 by 200, then passed with its
				// path to calculateOrientation before being added.
				photos.add(utils.calculateOrientation(photo, 
						utils.decodeSampledBitmapFromPath(this, photo, 200, 200)));
			}
			
			imageAdapter = new GalleryImageAdapter(this, photos);
			gallery.setAdapter(imageAdapter);
		} else {
			gallery.setVisibility(View.GONE);
			noPhotoLabel.setVisibility(View.VISIBLE);
		}
		
		//checking if the entry has a location
		if(entry.location != null && entry.location.id >= 1){
			locationContainer.setVisibility(View.VISIBLE);
			location.setText(entry.location.address);
		} else {
			locationContainer.setVisibility(View.GONE);
		}
		
		facebookIntegration = new FacebookIntegration(this);
		twitterIntegration = new TwitterIntegration(this);
		
	}
	
	/**
	 * Hands the framework a SavedInstance built now, so it holds the current entry for the
	 * recreated activity.
	 */
	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}
	
	@Override
	public void onDispatchClick(int id) {
		switch(id){
			case R.id.ab_home :
				Intent goHome = new Intent(this,Dashboard.class);
				startActivity(goHome);
				break;
				
			case R.id.ab_share : 
				// When offline, the dialog is shown and the break skips the chooser entirely.
				if(!Utils.isOnline(this)){ // check if there's an internet connection
					Utils.showNoInternetDialog(this);
					break;
				}
				// These labels are also the names that shareOn matches, ignoring case.
				final CharSequence[] items = {"Facebook","Twitter"};
				AlertDialog.Builder shareAlert = new AlertDialog.Builder(this);
				shareAlert.setTitle(getResources().getString(R.string.shareOnLabel));
				shareAlert.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        // The tapped row's index picks the label, which is then passed on as the
				        // service name.
				        shareOn(items[item].toString());
				    }
				});
				shareAlert.show();
				break;
			
			
		}
	}
	
	@Override
	public void onClick(View view) {
		
		if(view == editButton){
			Intent editIntent = new Intent(this,EditEntry.class);
			// Publishes the current entry through the same static slot this activity reads from,
			// before EditEntry starts.
			Utils.entry = entry;
			// This request code must match the check in onActivityResult.
			startActivityForResult(editIntent, Utils.EDIT_ENTRY_REQUEST_CODE);
		} else if(view == moodsViewer){
			// An empty mood list shows a short toast instead of the dialog.
			if(entry.moods.size() != 0){
				MoodDisplayDialog moodDisplayDialog = new MoodDisplayDialog(this, entry.moods);
				moodDisplayDialog.show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.noMoodsLabel), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three conditions must hold. Any other result is ignored here, and super is called in
		// both cases.
		if(requestCode == Utils.EDIT_ENTRY_REQUEST_CODE && resultCode == RESULT_OK && data != null){
			// Forwards EditEntry's data unchanged to whoever started this screen, then closes it.
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Share the entry using the selected method
	 * @param name is the name of the selected method
	 * */
	private void shareOn(String name){
		// For example, title "Trip" and text "Hiked" give "Trip - Hiked - " followed by the date
		// in Utils.fullDateFormat.
		String msgToShare = entry.title+" - "+entry.entry+" - "+Utils.fullDateFormat.format(entry.date);
		if(name.equalsIgnoreCase("Facebook")){
			if(utils.isFbSharingAllowed()){//checking if its allowed to share on facebook
				// photos is null when the entry has no pictures, so this falls back to a text-only
				// post.
				if(utils.isFbImageSharingAllowed() && photos != null){//checking if it is allowed to share images on facebook
					//share to facebook with the selected photo
					Toast.makeText(this, "Posting to Facebook", Toast.LENGTH_SHORT).show();
					// Only the thumbnail at the gallery's current selection is attached.
					facebookIntegration.share(msgToShare, photos.get(gallery.getSelectedItemPosition()));	
				} else {
					//share to facebook without photos
					facebookIntegration.share(msgToShare);
				}
			} else {
				showNeededPermissionDialog(R.string.fbSharingNotAllowedLabel);
			}
			
		} else if(name.equalsIgnoreCase("Twitter")){
			if(utils.isTwitterSharingAllowed()){ // checking if its allowed to share on twitter
				Toast.makeText(this, "Posting to Twitter", Toast.LENGTH_SHORT).show();
				// The hashtag is appended to the same message, and the action bar is handed to the
				// Twitter helper.
				twitterIntegration.share(msgToShare+" #SmartDiary",actionBar);
			} else {
				showNeededPermissionDialog(R.string.twitterSharingNotAllowedLabel);
			}
			
		}
	}
	
	/**
	 * Builds a title-less warning dialog from warning_dialog, showing the given string resource
	 * and two buttons: one opens Settings and the other just dismisses it.
	 */
	private void showNeededPermissionDialog(int msgId){
		final Dialog warningDialog = new Dialog(this);
		warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warningDialog.setContentView(R.layout.warning_dialog);
		TextView title = (TextView)warningDialog.findViewById(R.id.warningDialogTitle);
		TextView message = (TextView)warningDialog.findViewById(R.id.dialog_warning);
		title.setTypeface(Utils.handwriting);
		message.setTypeface(Utils.handwriting);
		message.setText(getResources().getString(msgId));
		Button goSettings = (Button)warningDialog.findViewById(R.id.positive);
		Button later = (Button)warningDialog.findViewById(R.id.negative);
		goSettings.setTypeface(Utils.handwriting);
		later.setTypeface(Utils.handwriting);
		
		goSettings.setText(getResources().getString(R.string.goSettingsLabel));
		later.setText(getResources().getString(R.string.laterLabel));
		
		goSettings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed before Settings starts, so it is not left open behind
				// it.
				warningDialog.dismiss();
				Intent goSettings = new Intent(ViewEntry.this,Settings.class);
				startActivity(goSettings);
			}
		});
		
		later.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
			}
		});
		
		warningDialog.show();
	}
	
}
