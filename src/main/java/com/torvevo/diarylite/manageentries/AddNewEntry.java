/*
 * Collects a diary entry's title, text, date, optional time, privacy flag, photos, moods and
 * location on one screen, then validates it and hands it to a background CreateEntry task. Picker
 * dialogs and child screens (photo gallery, mood selection, location selector) write their results
 * back into the activity's fields through listeners and onActivityResult. Those fields are copied
 * into a SavedInstance on a configuration change and read back in onCreate. Checking the private
 * box first requires the stored password, or offers Settings when none is defined. The built entry
 * is published through the static newEntry and Utils.entry, so the calling activity can read it
 * after finish() reports RESULT_OK.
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
import com.torvevo.diarylite.asynctasks.CreateEntry;
import com.torvevo.diarylite.locationmanagement.LocationSelector;
import com.torvevo.diarylite.sqlite.UserDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.sqlite.model.Location;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.GalleryImageAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AddNewEntry Activity:
 * 
 * Adds a new entry into the database.
 * 
 */
public class AddNewEntry extends Activity implements ActionBarView.OnDispatchClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ActionBarView actionBar;
	private EditText title;
	private EditText text;
	private Button submit;
	private Button dateSelector;
	private Button timeSelector;
	private CheckBox isPrivate;
	private ImageButton galleryViewer;
	private ImageButton moodsSelection;
	private ImageButton locationSelection;
	private Gallery gallery;
	private GalleryImageAdapter galleryAdapter;
	private Utils utils = Utils.getInstance();
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	/**
	 * Holds the chosen date and time. It starts at the moment the activity is constructed, and the
	 * picker listeners overwrite parts of it.
	 */
	final Calendar entryTime = Calendar.getInstance();
	/**
	 * These five values are read once from entryTime at construction. They seed the date and time
	 * picker dialogs in onCreateDialog.
	 */
	private int year = entryTime.get(Calendar.YEAR);
	private int month = entryTime.get(Calendar.MONTH);
	private int day = entryTime.get(Calendar.DAY_OF_MONTH);
	private int hour = entryTime.get(Calendar.HOUR_OF_DAY);
	private int minutes = entryTime.get(Calendar.MINUTE);
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	/**
	 * The date must be chosen explicitly before submitting; the time is optional and defaults to
	 * midnight in checkEntry.
	 */
	private boolean isDateSet = false;
	private boolean isTimeSet = false;
	/**
	 * Set by checkEntry when any required field is empty, and carried across rotation so the error
	 * markers can be redrawn.
	 */
	private boolean missingFound = false;
	/**
	 * Set only when CreateEntry has been launched. finish() consumes it to decide whether to
	 * return RESULT_OK.
	 */
	private boolean sendEntry = false;
	/**
	 * photos (file paths) and photosList (decoded bitmaps) are kept index-aligned, so a removal
	 * must touch both lists at the same position.
	 */
	private ArrayList<String> photos = new ArrayList<String>();
	private ArrayList<Bitmap> photosList = new ArrayList<Bitmap>();
	public static Entry newEntry;
	public static boolean hasChanged = false;
	/**
	 * Prevents a second password dialog from opening while one is already showing, including the
	 * re-entrant checkbox callback triggered by setChecked(true).
	 */
	private boolean isPasswordDialogOn = false;
	private ArrayList<Long> moodsList = new ArrayList<Long>();
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	private boolean addressSelected = false;
	/**
	 * Latitude and longitude in microdegrees (E6 integers), copied from LocationSelector when the
	 * user confirms a location.
	 */
	private int lat, lng;
	private String address;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analyticsTracker.startNewSession(this);

		setContentView(R.layout.entry_layout);

		actionBar = (ActionBarView) findViewById(R.id.actionBarAddEntry);
		actionBar.setTitle(getResources().getString(
				R.string.addNewEntryTitle));
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.hideProgressIndicator();

		title = (EditText) findViewById(R.id.newEntryTitle);
		text = (EditText) findViewById(R.id.newEntryText);
		submit = (Button) findViewById(R.id.submitNewEntry);
		dateSelector = (Button) findViewById(R.id.newEntryDateSelector);
		timeSelector = (Button) findViewById(R.id.newEntryTimeSelector);
		isPrivate = (CheckBox) findViewById(R.id.isEntryPrivate);
		galleryViewer = (ImageButton) findViewById(R.id.newEntryGalleryViewer);
		moodsSelection = (ImageButton) findViewById(R.id.newEntryMoodsSelector);
		locationSelection = (ImageButton) findViewById(R.id.newEntryLocationSelector);

		gallery = (Gallery) findViewById(R.id.selectedPhotoGallery);
		// The adapter holds a reference to photosList, so changing that list and calling
		// notifyDataSetChanged is what refreshes the gallery.
		galleryAdapter = new GalleryImageAdapter(this, photosList, 200, 150);
		gallery.setAdapter(galleryAdapter);

		title.setTypeface(Utils.handwriting);
		text.setTypeface(Utils.handwriting);
		submit.setTypeface(Utils.handwriting);
		dateSelector.setTypeface(Utils.handwriting);
		timeSelector.setTypeface(Utils.handwriting);
		isPrivate.setTypeface(Utils.handwriting);

		actionBar.setOnDispatchClickListener(this);
		dateSelector.setOnClickListener(this);
		timeSelector.setOnClickListener(this);
		galleryViewer.setOnClickListener(this);
		submit.setOnClickListener(this);

		dateSetListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int selectedYear,
					int monthOfYear, int dayOfMonth) {
				year = selectedYear;
				month = monthOfYear + 1;
				day = dayOfMonth;
				// Only the calendar's date is changed here; any hour and minute already chosen are
				// kept. The picker's zero-based month is passed to Calendar unchanged.
				entryTime.set(year, monthOfYear, day);
				// Marks the date as chosen, which is the condition checkEntry checks before
				// allowing a submit.
				isDateSet = true;
				dateSelector.setText(Utils.shortDateFormat.format(entryTime
						.getTime()));
			}
		};

		timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				hour = hourOfDay;
				minutes = minute;
				// Only the hour and minute of entryTime change, so the time can be picked before
				// or after the date.
				entryTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				entryTime.set(Calendar.MINUTE, minutes);
				isTimeSet = true;
				timeSelector.setText(Utils.decimalFormat.format(hour) + ":"
						+ Utils.decimalFormat.format(minutes));
			}
		};

		moodsSelection.setOnClickListener(this);
		locationSelection.setOnClickListener(this);

		// Returns the SavedInstance built by the previous instance during a configuration change,
		// or null on a fresh launch, in which case no restore happens.
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();
		if (sInst != null) {

			title.setText(sInst._title);
			text.setText(sInst._text);
			photos = sInst._photos;
			// Copies the time value rather than the Calendar object, so later picks do not alter
			// the snapshot.
			entryTime.setTime(sInst._entryTime.getTime());
			if (sInst._isDateSet) {
				dateSelector.setText(Utils.dateFormat.format(entryTime
						.getTime()));
				isDateSet = true;
			}
			if (sInst._isTimeSet) {
				timeSelector.setText(Utils.decimalFormat
						.format(entryTime.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ Utils.decimalFormat.format(entryTime
								.get(Calendar.MINUTE)));
				isTimeSet = true;
			}

			moodsList = sInst._moodsList;

			// Bitmaps are not carried in SavedInstance, so they are decoded again from the saved
			// paths and the gallery is hidden when there are none.
			if (photos.size() != 0) {
				photosList.clear();
				for (String photo : photos) {
					Bitmap bitmap = utils.calculateOrientation(photo,
							utils.decodeSampledBitmapFromPath(this, photo, 100,
									100));
					photosList.add(bitmap);
				}

				galleryAdapter.notifyDataSetChanged();
				gallery.setVisibility(View.VISIBLE);
			} else
				gallery.setVisibility(View.GONE);

			isPrivate.setChecked(sInst._isPrivate);

			// Re-running the check restores the error markers shown before rotation. It submits
			// nothing: the entry is saved only when the user submits it.
			missingFound = sInst._missingFound;
			if (missingFound)
				checkEntry(false);
		}

		// This listener is registered only after the restore above. As a result, setChecked during
		// the restore does not reopen the password or warning dialog.
		isPrivate.setOnCheckedChangeListener(this);

		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// The position is stored in a field because the nested dialog listener runs later and
			// needs the index that was long-pressed.
			private int removePos;

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				removePos = position;

				AlertDialog.Builder alertRemoveBuilder = new AlertDialog.Builder(
						AddNewEntry.this);
				alertRemoveBuilder.setTitle(getResources().getString(
						R.string.removePhotoLabel));
				alertRemoveBuilder.setMessage(getResources().getString(
						R.string.removePhotoQuestion));
				alertRemoveBuilder.setPositiveButton(
						getResources().getString(R.string.okLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Removes the path and the bitmap at the same index to keep both
								// lists aligned. The gallery is hidden once nothing is left.
								photos.remove(removePos);
								photosList.remove(removePos);
								if (photos.size() == 0)
									gallery.setVisibility(View.GONE);
								else {
									galleryAdapter.notifyDataSetChanged();
								}
							}
						});
				alertRemoveBuilder.show();
				// Returns false, so the long click is reported as not consumed.
				return false;
			}

		});

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		analyticsTracker.stopSession();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		// Snapshots the current fields; the SavedInstance constructor does the copying from the
		// outer activity.
		return new SavedInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the two dialog ids are handled; any other id yields null.
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, dateSetListener, year,
						month, day);
				break;
			case TIME_DIALOG_ID:
				dialog = new TimePickerDialog(this, timeSetListener, hour,
						minutes, true);
				break;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.torvevo.diarylite.widgets.ActionBarView.OnDispatchClickListener
	 * #onDispatchClick(int)
	 */
	public void onDispatchClick(final int id) {
		// Only the home button is acted on; other action bar ids are ignored.
		switch (id) {

			case R.id.ab_home:
				Intent goHome = new Intent(this, Dashboard.class);
				startActivity(goHome);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		if (view == dateSelector) {
			showDialog(DATE_DIALOG_ID);
			// Resets the red marker that checkEntry sets when no date has been chosen.
			dateSelector.setTextColor(Color.WHITE);
		} else if (view == timeSelector)
			showDialog(TIME_DIALOG_ID);
		else if (view == galleryViewer) {
			Intent openGallery = new Intent(this, PhotoGallery.class);
			openGallery.putStringArrayListExtra("photos", photos);
			// These request codes must match the branches in onActivityResult.
			startActivityForResult(openGallery, Utils.PHOTO_GALLERY_REQUEST_CODE);
		} else if (view == submit) {
			analyticsTracker.trackAddingEntry();
			// true means an entry that passes validation is saved, not just checked.
			checkEntry(true);
		} else if (view == moodsSelection) {
			Intent selectMoods = new Intent(this, MoodsSelection.class);
			startActivityForResult(selectMoods, Utils.ENTRY_MOOD_SELECTION_REQ_C);
		} else if (view == locationSelection) {
			Intent selectLocation = new Intent(this, LocationSelector.class);
			startActivityForResult(selectLocation, Utils.ENTRY_SELECT_LOCATION_REQ_C);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Utils.PHOTO_GALLERY_REQUEST_CODE) {
			// The gallery screen returns the full updated path list, which replaces the previous
			// one. Every bitmap is then decoded again at a 100×100 sample size.
			photos = data.getStringArrayListExtra("photos");
			if (photos.size() != 0) {
				photosList.clear();
				for (String photo : photos) {
					Bitmap bitmap = utils.calculateOrientation(photo,
							utils.decodeSampledBitmapFromPath(this, photo, 100,
									100));
					photosList.add(bitmap);
				}

				galleryAdapter.notifyDataSetChanged();
				gallery.setVisibility(View.VISIBLE);
			} else
				gallery.setVisibility(View.GONE);
		} else if (requestCode == Utils.ENTRY_MOOD_SELECTION_REQ_C) {
			ArrayList<Integer> result = data
					.getIntegerArrayListExtra("selectedMoods");
			// A new mood selection replaces the old one. Integer ids from the intent are widened
			// to Long to match Entry.moods.
			moodsList = new ArrayList<Long>();
			for (int i = 0; i < result.size(); i++) {
				moodsList.add(Long.valueOf(result.get(i)));
			}
		} else if (requestCode == Utils.ENTRY_SELECT_LOCATION_REQ_C) {
			if (resultCode == RESULT_OK) {
				addressSelected = true;
				// The selected point and address are read from static fields on LocationSelector
				// rather than from the result intent.
				lat = LocationSelector.currentPoint.getLatitudeE6();
				lng = LocationSelector.currentPoint.getLongitudeE6();
				address = LocationSelector.locationAddress;
			} else {
				Toast.makeText(this,
						getResources()
								.getString(R.string.noLocationSelectedLabel),
						Toast.LENGTH_SHORT).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Validates the form and, when submit is true and nothing is missing, builds the Entry and
	 * starts CreateEntry. With submit false it only redraws the error markers.
	 */
	private void checkEntry(boolean submit) {
		// Cleared first so the flag reflects only this pass. Without this, a form fixed after a
		// failed attempt could never be submitted.
		if (missingFound)
			missingFound = false;
		// A value made only of whitespace counts as empty; the saved title and text are the
		// untrimmed strings.
		if (title.getText().toString().trim().length() == 0) {
			title.setError(getResources().getString(R.string.requiredLabel));
			missingFound = true;
		}
		if (text.getText().toString().trim().length() == 0) {
			text.setError(getResources().getString(R.string.requiredLabel));
			missingFound = true;
		}
		// The date is required even though entryTime already holds today's date, because the user
		// must pick it in the dialog.
		if (!isDateSet) {
			dateSelector.setTextColor(Color.RED);
			missingFound = true;
		}
		if (!missingFound && submit) {
			newEntry = new Entry();
			newEntry.title = title.getText().toString();
			newEntry.entry = text.getText().toString();
			newEntry.isPrivate = isPrivate.isChecked();
			newEntry.listPhotos = photos;
			// A Location is attached only after the location screen returned RESULT_OK; otherwise
			// newEntry.location is not set here.
			if (addressSelected) {
				newEntry.location = new Location();
				newEntry.location.latitude = lat;
				newEntry.location.longitude = lng;
				newEntry.location.address = address;
			}
			// Without a chosen time the entry is stored at midnight. For example, opening the
			// screen at 14:30 and picking only a date stores 00:00 of that date.
			if (!isTimeSet) {
				entryTime.set(Calendar.HOUR_OF_DAY, 0);
				entryTime.set(Calendar.MINUTE, 0);
			}
			newEntry.date = entryTime.getTimeInMillis();
			// Set before the task starts so that finish() can later return the entry to the
			// caller.
			sendEntry = true;
			newEntry.moods = moodsList;
			CreateEntry createEntry = new CreateEntry(this, newEntry,
					actionBar);
			createEntry.execute();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// A result is set only when the activity was started for a result and an entry was
		// actually sent. The intent carries no extras; the caller reads Utils.entry.
		if (getCallingActivity() != null) {
			if (sendEntry) {
				sendEntry = false;
				Intent addedEntry = new Intent();
				Utils.entry = newEntry;
				setResult(RESULT_OK, addedEntry);
			}
		}
		super.finish();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
	 * (android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Only checking the box triggers a check; unchecking is always allowed.
		if (view == isPrivate) {
			if (isChecked) {
				if (!utils.isUsingPwd()) {
					// Reverts the check at once, because no password exists to protect a private
					// entry. The dialog then offers the Settings screen or a dismissal.
					isPrivate.setChecked(false);
					final Dialog warningDialog = new Dialog(this);
					warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					warningDialog.setContentView(R.layout.warning_dialog);
					TextView title = (TextView) warningDialog
							.findViewById(R.id.warningDialogTitle);
					TextView message = (TextView) warningDialog
							.findViewById(R.id.dialog_warning);
					title.setTypeface(Utils.handwriting);
					message.setTypeface(Utils.handwriting);
					message.setText(getResources().getString(
							R.string.noPasswordDefinedLabel));
					Button goSettings = (Button) warningDialog
							.findViewById(R.id.positive);
					Button later = (Button) warningDialog
							.findViewById(R.id.negative);
					goSettings.setTypeface(Utils.handwriting);
					later.setTypeface(Utils.handwriting);
					goSettings.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							warningDialog.dismiss();
							Intent settingsIntent = new Intent(
									AddNewEntry.this, Settings.class);
							startActivity(settingsIntent);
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
					// When a password exists, the check stays reverted until showPasswordDialog
					// verifies it.
					if (!isPasswordDialogOn)
						showPasswordDialog();
				}
			}
		}
	}

	/**
	 * Displays a dialog for the user to enter his current chosen password.
	 */
	public void showPasswordDialog() {
		isPasswordDialogOn = true;
		// Undoes the user's tap. The resulting unchecked callback does nothing, and the box is
		// checked again only after a valid password.
		isPrivate.setChecked(false);
		final Dialog passwordDialog = new Dialog(this);
		passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.password_dialog);
		final EditText password = (EditText) passwordDialog
				.findViewById(R.id.dialog_password);
		TextView label = (TextView) passwordDialog
				.findViewById(R.id.passwordDialogTitle);
		password.setTypeface(Utils.handwriting);
		label.setTypeface(Utils.handwriting);
		Button ok = (Button) passwordDialog.findViewById(R.id.passwordDialogOk);
		ok.setTypeface(Utils.handwriting);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or whitespace-only password shows the required error without querying
				// the database.
				if (password.getText().toString().trim().length() == 0) {
					password.setError(getResources().getString(
							R.string.requiredLabel));
				} else {
					UserDataSource userDataSource = new UserDataSource(
							AddNewEntry.this);
					// The data source is opened for this single validation and closed right after,
					// before the result is used.
					userDataSource.open();
					boolean isValid = userDataSource
							.isPasswordValid(password.getText().toString());
					userDataSource.close();
					if (isValid) {
						passwordDialog.dismiss();
						// setChecked(true) runs again through onCheckedChanged while
						// isPasswordDialogOn is still true. That keeps a second password dialog
						// from opening; the flag is cleared only afterwards.
						isPrivate.setChecked(true);
						isPasswordDialogOn = false;
					} else {
						password.setError(getResources().getString(
								R.string.wrongPasswordLabel));
					}
				}
			}
		});
		passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears the flag however the dialog closes, including cancelling with the back
				// button, so the next check can prompt again.
				isPasswordDialogOn = false;
			}
		});
		passwordDialog.show();
	}

	/**
	 * Holds the current state of the data, in case the screen orientation
	 * changes.
	 * 
	 */
	private class SavedInstance {
		/**
		 * Its fields are filled from the outer activity at construction. _photos and _moodsList
		 * share the same list objects as the activity, while _entryTime is a separate Calendar.
		 */
		final boolean _isDateSet;
		final boolean _isTimeSet;
		final boolean _isPrivate;
		final boolean _missingFound;
		final ArrayList<String> _photos;
		Calendar _entryTime = Calendar.getInstance();
		final String _title;
		final String _text;
		final ArrayList<Long> _moodsList;

		/**
		 * Saves the current state.
		 */
		public SavedInstance() {
			_isDateSet = isDateSet;
			_isTimeSet = isTimeSet;
			_isPrivate = isPrivate.isChecked();
			_missingFound = missingFound;
			_title = title.getText().toString();
			_text = text.getText().toString();
			_entryTime.setTime(entryTime.getTime());
			_photos = photos;
			_moodsList = moodsList;
		}

	}

}
