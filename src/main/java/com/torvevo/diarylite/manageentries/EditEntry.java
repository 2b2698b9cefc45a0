/*
 * Edits an existing diary entry held in the shared Utils.entry. onCreate fills the title, text,
 * privacy box, date and time buttons and photo strip from that entry, or from a SavedInstance kept
 * across a configuration change. Clicks open the date and time pickers and the photo gallery, mood
 * and location screens, and onActivityResult writes what they return back into the entry or into
 * the pending location fields. Saving goes through checkEntry, which validates the fields, copies
 * the widgets into the entry and runs ModifyEntry. finish then puts the entry back in Utils.entry
 * and sets RESULT_OK when a caller waits for a result.
 */
package com.torvevo.diarylite.manageentries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.PhotoGallery;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.Settings;
import com.torvevo.diarylite.asynctasks.ModifyEntry;
import com.torvevo.diarylite.locationmanagement.LocationSelector;
import com.torvevo.diarylite.sqlite.UserDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.sqlite.model.Location;
import com.torvevo.diarylite.utils.GalleryImageAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.ArrayList;
import java.util.Calendar;

public class EditEntry extends Activity implements ActionBarView.OnDispatchClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to build the date or time picker.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	
	private Button dateSelector, timeSelector, submit;
	private ImageButton galleryViewer, moodsSelection, locationSelection;
	private EditText title, text;
	private CheckBox isPrivate;
	private ActionBarView actionBar;

	private Utils utils = Utils.getInstance();
	
	/**
	 * Holds the entry's date and time as edited; the picker callbacks update it and checkEntry
	 * copies its milliseconds into entry.date.
	 */
	final Calendar entryTime = Calendar.getInstance();
	/**
	 * Starting values for the pickers; onCreate overwrites them from entryTime before any picker
	 * can open.
	 */
	private int year = entryTime.get(Calendar.YEAR);
	private int month = entryTime.get(Calendar.MONTH);
	private int day = entryTime.get(Calendar.DAY_OF_MONTH);
	private int hour = entryTime.get(Calendar.HOUR_OF_DAY);
	private int minutes = entryTime.get(Calendar.MINUTE);
	
	/**
	 * Set by checkEntry when title or text is blank, and kept across rotation so the errors can be
	 * shown again.
	 */
	private boolean missingFound = false;
	/**
	 * Set only after a save has been started; finish uses it to decide whether to return
	 * RESULT_OK.
	 */
	private boolean sendEntry = false;

	/**
	 * onCreate replaces this with Utils.entry or the retained entry, so this new Entry is never
	 * the one edited.
	 */
	private Entry entry = new Entry();

	private Gallery gallery;
	private GalleryImageAdapter galleryAdapter;
	/**
	 * Decoded thumbnails, one per path in entry.listPhotos at the same index; photo removal relies
	 * on both lists staying aligned.
	 */
	private ArrayList<Bitmap> photosList = new ArrayList<Bitmap>();

	public static boolean hasChanged = false;
	/**
	 * Stops a second password dialog from opening while one is showing; cleared when it is
	 * dismissed.
	 */
	private boolean isPasswordDialogOn = false;
	
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;

	/**
	 * A location picked in LocationSelector waits here until checkEntry writes it into
	 * entry.location; it stays false until a location comes back with RESULT_OK.
	 */
	private boolean addressSelected=false;
	/**
	 * Microdegrees as returned by getLatitudeE6 and getLongitudeE6, so 48.5 degrees is stored as
	 * 48500000.
	 */
	private int lat,lng;
	private String address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry_layout);

		actionBar = (ActionBarView) findViewById(R.id.actionBarAddEntry);
		actionBar.setTitle(getResources().getString(R.string.editEntryLabel));
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.hideProgressIndicator();

		title = (EditText) findViewById(R.id.newEntryTitle);
		text = (EditText) findViewById(R.id.newEntryText);
		submit = (Button) findViewById(R.id.submitNewEntry);
		submit.setText(getResources().getString(R.string.saveLabel));
		dateSelector = (Button) findViewById(R.id.newEntryDateSelector);
		timeSelector = (Button) findViewById(R.id.newEntryTimeSelector);
		isPrivate = (CheckBox) findViewById(R.id.isEntryPrivate);
		galleryViewer = (ImageButton) findViewById(R.id.newEntryGalleryViewer);
		moodsSelection = (ImageButton) findViewById(R.id.newEntryMoodsSelector);
		locationSelection = (ImageButton) findViewById(R.id.newEntryLocationSelector);

		gallery = (Gallery) findViewById(R.id.selectedPhotoGallery);
		// The adapter is given photosList once; later code refills that same list and calls
		// notifyDataSetChanged instead of making a new adapter.
		galleryAdapter = new GalleryImageAdapter(this, photosList, 200, 150);
		gallery.setAdapter(galleryAdapter);

		// apply style
		title.setTypeface(Utils.handwriting);
		text.setTypeface(Utils.handwriting);
		submit.setTypeface(Utils.handwriting);
		dateSelector.setTypeface(Utils.handwriting);
		timeSelector.setTypeface(Utils.handwriting);
		isPrivate.setTypeface(Utils.handwriting);

		// add listeners
		actionBar.setOnDispatchClickListener(this);
		dateSelector.setOnClickListener(this);
		timeSelector.setOnClickListener(this);
		galleryViewer.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		// Sets year, month and day on entryTime and leaves its hour and minute as they were, then
		// relabels the button.
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
				year = selectedYear;
				month = monthOfYear+1;
				day = dayOfMonth;
				entryTime.set(year, monthOfYear, day);

				dateSelector.setText(Utils.shortDateFormat.format(entryTime.getTime()));
			}
		};

		// Changes only the hour and minute of entryTime and leaves the date alone. Each part is
		// formatted with Utils.decimalFormat for the label.
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				hour = hourOfDay;
				minutes = minute;

				entryTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				entryTime.set(Calendar.MINUTE, minutes);

				timeSelector.setText(Utils.decimalFormat.format(hour) + ":" + Utils.decimalFormat.format(minutes));
			}
		};
		
		moodsSelection.setOnClickListener(this);
		locationSelection.setOnClickListener(this);
		
		// Outside a configuration change the object in Utils.entry is edited directly rather than
		// as a copy, so photo removals change it even before save.
		entry =Utils.entry;
		
		// Each thumbnail is decoded at about 100 by 100 and turned to match the photo's
		// orientation; an empty list hides the strip.
		if (entry.listPhotos.size() != 0) {
			photosList.clear();
			for (String photo : entry.listPhotos) {
				Bitmap bitmap = utils.calculateOrientation(
						photo, utils.decodeSampledBitmapFromPath(this, photo, 100, 100));
				photosList.add(bitmap);
			}
			galleryAdapter.notifyDataSetChanged();
			gallery.setVisibility(View.VISIBLE);
		} else {
			gallery.setVisibility(View.GONE);
		}

		// ************ start populate fields ************//
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();

		if (sInst != null) {
			entry = sInst._entry;
			
			title.setText(entry.title);
			text.setText(entry.entry);
			entryTime.setTimeInMillis(sInst._entryTime);
			addressSelected = sInst._addressSelected;
			lat = sInst._lat;
			lng = sInst._lng;
			address = sInst._address;
			
			dateSelector.setText(Utils.shortDateFormat.format(entryTime.getTime()));
			timeSelector.setText(Utils.decimalFormat.format(entryTime
					.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ Utils.decimalFormat.format(entryTime
							.get(Calendar.MINUTE)));
			
			isPrivate.setChecked(entry.isPrivate);
			
			missingFound = sInst._missingFound;

			if (entry.listPhotos.size() != 0) {
				photosList.clear();
				for (String photo : entry.listPhotos) {
					Bitmap bitmap = utils.calculateOrientation(
							photo, utils.decodeSampledBitmapFromPath(this, photo, 100, 100));
					photosList.add(bitmap);
				}
				galleryAdapter.notifyDataSetChanged();
				gallery.setVisibility(View.VISIBLE);
			} else {
				gallery.setVisibility(View.GONE);
			}
			
			// Validates again so the required-field errors reappear. It saves nothing: the entry
			// is saved only when the user taps save.
			if (missingFound) {
				checkEntry(false);
			}
		} else {
			// On a fresh start the pickers and labels start at the entry's stored date.
			entryTime.setTimeInMillis(entry.date);
		}
		// The pickers open at the entry's date and time.
		year = entryTime.get(Calendar.YEAR);
		month = entryTime.get(Calendar.MONTH);
		day = entryTime.get(Calendar.DAY_OF_MONTH);
		hour = entryTime.get(Calendar.HOUR_OF_DAY);
		minutes = entryTime.get(Calendar.MINUTE);
		
		// Runs in both paths and fills the widgets from whichever entry is now current, at the
		// picked date and time.
		title.setText(entry.title);
		text.setText(entry.entry);
		dateSelector.setText(Utils.shortDateFormat.format(entryTime.getTime()));
		timeSelector.setText(Utils.decimalFormat.format(entryTime
				.get(Calendar.HOUR_OF_DAY))
				+ ":"
				+ Utils.decimalFormat.format(entryTime
						.get(Calendar.MINUTE)));
		isPrivate.setChecked(entry.isPrivate);
		
		// Attached only after setChecked above, so filling the box from the entry does not start
		// the password check.
		isPrivate.setOnCheckedChangeListener(this);

		// ********* gallery ************ //
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			private int removePos;

			public boolean onItemLongClick(AdapterView<?> parent, View clickedView, final int position, long id) {
				// The position is kept in a field of the listener so the dialog's button callback
				// can read it.
				removePos = position;

				AlertDialog.Builder alertRemoveBuilder = new AlertDialog.Builder(EditEntry.this);
				alertRemoveBuilder.setTitle(getResources().getString(R.string.removePhotoLabel));
				alertRemoveBuilder.setMessage(getResources().getString(R.string.removePhotoQuestion));
				alertRemoveBuilder.setPositiveButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                	entry.listPhotos.remove(removePos);
				                	photosList.remove(removePos);
				                	
				        			if (entry.listPhotos.size() == 0) {
				        				gallery.setVisibility(View.GONE);
				        			} else {
				        				galleryAdapter.notifyDataSetChanged();
				        			}                
				                }
				      });
				alertRemoveBuilder.show();
				return false;
			}
		});
	}

	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		// Snapshot of the current state, handed to the activity that is recreated after the
		// change.
		return new SavedInstance();
	}

	/**
	 * Values are copied when it is constructed; _entry holds a reference to the same Entry object.
	 */
	private class SavedInstance {
		final Entry _entry;
		final boolean _missingFound;
		final long _entryTime;
		final boolean _addressSelected;
		final int _lat, _lng;
		final String _address;

		public SavedInstance() {
			_entry = entry;
			_missingFound = missingFound;
			_entryTime = entryTime.getTimeInMillis();
			_addressSelected = addressSelected;
			_lat = lat;
			_lng = lng;
			_address = address;
		}
	}

	/**
	 * Managed dialogs are built on the first showDialog for an id and then reused, so each picker
	 * starts from the field values at that first call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
			break;
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, timeSetListener, hour, minutes, true);
		default:
		}
		return dialog;
	}

	@Override
	public void onDispatchClick(int id) {
		switch (id) {
		// Home starts Dashboard without finishing this screen.
		case R.id.ab_home:
			Intent goHome = new Intent(this, Dashboard.class);
			startActivity(goHome);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == dateSelector) {
			showDialog(DATE_DIALOG_ID);
			dateSelector.setTextColor(Color.WHITE);
		} else if (view == timeSelector) {
			showDialog(TIME_DIALOG_ID);
		} else if (view == galleryViewer) {
			Intent openGallery = new Intent(this, PhotoGallery.class);
			// The gallery gets the current photo paths and returns the edited list under the same
			// "photos" key.
			openGallery.putStringArrayListExtra("photos", entry.listPhotos);
			// These request codes are matched in onActivityResult.
			startActivityForResult(openGallery, Utils.PHOTO_GALLERY_REQUEST_CODE);
		} else if (view == submit) {
			checkEntry(true);
		} else if (view == moodsSelection) {			
			Intent selectMoods = new Intent(this, MoodsSelection.class);
			// Mood ids are Longs in the entry but travel as Integers; MoodsSelection uses them as
			// indexes into its grid.
			ArrayList<Integer> moods = new ArrayList<Integer>();
			for(Long moodId : entry.moods) {
				moods.add(moodId.intValue());
			}
			selectMoods.putIntegerArrayListExtra("moods", moods);
			startActivityForResult(selectMoods, Utils.ENTRY_MOOD_SELECTION_REQ_C);
		} else if (view == locationSelection) {
			Intent selectLocation = new Intent(this, LocationSelector.class);
			startActivityForResult(selectLocation, Utils.ENTRY_SELECT_LOCATION_REQ_C);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo list is replaced with the one the gallery returns, and the thumbnails are
		// rebuilt from it.
		if (requestCode == Utils.PHOTO_GALLERY_REQUEST_CODE) {
			entry.listPhotos = data.getStringArrayListExtra("photos");
			if (entry.listPhotos.size() != 0) {
				photosList.clear();
				for (String photo : entry.listPhotos) {
					Bitmap bitmap = utils.calculateOrientation(
							photo, utils.decodeSampledBitmapFromPath(this, photo, 100, 100));
					photosList.add(bitmap);
				}
				galleryAdapter.notifyDataSetChanged();
				gallery.setVisibility(View.VISIBLE);
			} else {
				gallery.setVisibility(View.GONE);
			}
		} else if(requestCode == Utils.ENTRY_MOOD_SELECTION_REQ_C) {
			// The returned indexes replace the old mood list as a whole rather than being merged
			// into it.
			ArrayList<Integer> result = data.getIntegerArrayListExtra("selectedMoods");
			entry.moods = new ArrayList<Long>();
			for(int i=0; i<result.size(); i++) {
				
				entry.moods.add(Long.valueOf(result.get(i)));
			}
		} else if(requestCode == Utils.ENTRY_SELECT_LOCATION_REQ_C) {
			// Only RESULT_OK takes a location, read from LocationSelector's static fields; any
			// other result shows a toast and keeps the previous choice.
			if(resultCode == Activity.RESULT_OK) {
	            
				addressSelected = true;

				lat = LocationSelector.currentPoint.getLatitudeE6();
				lng = LocationSelector.currentPoint.getLongitudeE6();
				address = LocationSelector.locationAddress;
				
            }
            else {
            	Toast.makeText(this, getResources().getString(R.string.noLocationSelectedLabel), Toast.LENGTH_SHORT).show();
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks every title or text field that is empty or whitespace-only. Only when both are present
	 * and submit is true does it copy the widgets into the entry and start ModifyEntry.
	 */
	private void checkEntry(boolean submit) {
		// Cleared first so each call starts fresh; both fields are then checked, so both errors
		// can appear at once.
		if (missingFound) {
			missingFound = false;
		}
		// Whitespace-only counts as empty: "   " trims to length 0.
		if (title.getText().toString().trim().length() == 0) {
			title.setError(getResources().getString(R.string.requiredLabel));
			missingFound = true;
		}
		if (text.getText().toString().trim().length() == 0) {
			text.setError(getResources().getString(R.string.requiredLabel));
			missingFound = true;
		}

		if (!missingFound && submit) {
			// The saved title and text keep their untrimmed widget content.
			entry.title = title.getText().toString();
			entry.entry = text.getText().toString();
			entry.isPrivate = isPrivate.isChecked();
			
			if(addressSelected) {
				
				// A new Location is made when the entry has none or its id is below 1. Otherwise
				// the existing one's fields are overwritten and it keeps its id.
				if(entry.location==null || entry.location.id<1) {
					entry.location = new Location();
				}
					entry.location.latitude = lat;
					entry.location.longitude = lng;
					entry.location.address = address;
			}
			// The moment set in the pickers becomes the entry's date in milliseconds.
			entry.date = entryTime.getTimeInMillis();
			sendEntry = true;
			Log.d("entryTime", "**" + entry.date);
			// The entry is saved by ModifyEntry, which is given this activity, the entry and the
			// action bar.
			ModifyEntry editEntry = new ModifyEntry(this, entry, actionBar);
			editEntry.execute();
		}
	}

	@Override
	public void finish() {
		// A result is set only when this screen was started for one and a save was launched. The
		// edited entry goes back through Utils.entry, and the Intent carries no extras.
		if (getCallingActivity() != null && sendEntry) {
			sendEntry = false;
			Intent addedEntry = new Intent();
			Utils.entry = entry;
			setResult(Activity.RESULT_OK, addedEntry);
		}

		super.finish();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Only ticking the box is intercepted; unticking goes through unchanged.
		if (view == isPrivate && isChecked) {
			if (!utils.isUsingPwd()) {
				// The tick is undone at once. Private entries need a password check, so with no
				// password in use the dialog offers to open Settings.
				isPrivate.setChecked(false);
				final Dialog warningDialog = new Dialog(this);
				warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				warningDialog.setContentView(R.layout.warning_dialog);

				TextView title = (TextView) warningDialog.findViewById(R.id.warningDialogTitle);
				TextView message = (TextView) warningDialog.findViewById(R.id.dialog_warning);
				
				title.setTypeface(Utils.handwriting);
				message.setTypeface(Utils.handwriting);

				message.setText(getResources().getString(R.string.noPasswordDefinedLabel));

				final Button goSettings = (Button) warningDialog.findViewById(R.id.positive);
				Button later = (Button) warningDialog.findViewById(R.id.negative);

				goSettings.setTypeface(Utils.handwriting);
				later.setTypeface(Utils.handwriting);
				
				goSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						warningDialog.dismiss();
						
						// Move to settings
						Intent goSettings = new Intent(EditEntry.this, Settings.class);
						startActivity(goSettings);
					}
				});
				
				later.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						warningDialog.dismiss();
					}
				});

				warningDialog.show();
			} else {
				if (!isPasswordDialogOn) {
					showPasswordDialog();
				}
			}
		}
	}
	
	public void showPasswordDialog() {
		// The box stays unticked until the password is confirmed. This setChecked(false) calls
		// onCheckedChanged again, but with isChecked false, so nothing further happens.
		isPasswordDialogOn = true;

		isPrivate.setChecked(false);

		final Dialog passwordDialog = new Dialog(this);
		passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.password_dialog);
		final EditText password = (EditText) passwordDialog.findViewById(R.id.dialog_password);
		TextView label = (TextView) passwordDialog.findViewById(R.id.passwordDialogTitle);

		password.setTypeface(Utils.handwriting);
		label.setTypeface(Utils.handwriting);

		Button ok = (Button) passwordDialog.findViewById(R.id.passwordDialogOk);
		ok.setTypeface(Utils.handwriting);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input shows the required error without looking anything up.
				if(password.getText().toString().trim().length() == 0) {
					password.setError(getResources().getString(R.string.requiredLabel));
				} else {
					// The user store is opened just for this check and closed before the result is
					// acted on.
					UserDataSource userDataSource = new UserDataSource(EditEntry.this);
					userDataSource.open();
					boolean isValid = userDataSource.isPasswordValid(password.getText().toString());
					userDataSource.close();
					if (isValid) {
						passwordDialog.dismiss();
						// This calls onCheckedChanged with isChecked true while isPasswordDialogOn
						// is still true, so no second dialog opens; the flag is cleared only
						// afterwards.
						isPrivate.setChecked(true);
						isPasswordDialogOn = false;
					} else {
						password.setError(getResources().getString(R.string.wrongPasswordLabel));
					}
				}
			}
		});

		// Reset on every dismiss, including the back key, so the next tick can open the dialog
		// again.
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isPasswordDialogOn = false;
			}
		});

		passwordDialog.show();
	}
}
