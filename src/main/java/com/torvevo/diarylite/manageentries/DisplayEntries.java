/*
 * Lists diary entries grouped into sections and lets the user view, edit, delete or share each
 * one. RetrieveEntries loads a map of section keys to entry lists from the entries database in the
 * background, then shows it through a SectionedAdapter. Tapping an entry opens a quick-action
 * popup, while private entries first go through a password dialog whose action code decides what
 * runs once the password matches. The view, edit and add screens are started for a result, and any
 * RESULT_OK reloads the whole list with a new task. The shared state is the current entry field
 * and the static Utils.entry, which the started screens and shareOn read.
 */
package com.torvevo.diarylite.manageentries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.Settings;
import com.torvevo.diarylite.socialintegration.facebook.FacebookIntegration;
import com.torvevo.diarylite.socialintegration.twitter.TwitterIntegration;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.UserDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.SectionedAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;
import com.torvevo.diarylite.widgets.ActionItem;
import com.torvevo.diarylite.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class DisplayEntries extends Activity implements ActionBarView.OnDispatchClickListener {

	// actionbar view
	private ActionBarView actionBar;

	// views
	private ListView listView;
	/**
	 * Shown only while RetrieveEntries runs. onPreExecute makes it visible and onPostExecute hides
	 * it again.
	 */
	private LinearLayout loadingView;
	private TextView footerLabel, footerNameLabel;
	private TextView emptyDiaryView;

	// Entries sectioned adapter
	private SectionedAdapter adapter;

	// retrieve entries
	private RetrieveEntries retrieveEntries;

	// entries datasource
	private EntriesDataSource entriesDataSource;

	// map containing all entries
	private Map<String, ArrayList<Entry>> mapEntries = new TreeMap<String, ArrayList<Entry>>(
			new Comparator<String>() {

				// Orders keys by their last four characters first, then by the rest of the key
				// with its last two characters dropped. For example "ABCDEF2014" becomes "2014
				// ABCDEF", then "2014 ABCD". Keys that match after this change compare equal, so
				// the map treats them as one key. A key shorter than four characters throws
				// StringIndexOutOfBoundsException.
				@Override
				public int compare(String lhs, String rhs) {
					String calculatedTimeA = lhs.substring(lhs.length() - 4) + " "
							+ lhs.substring(0, lhs.length() - 4);
					calculatedTimeA = calculatedTimeA.substring(0,
							calculatedTimeA.length() - 2);

					String calculatedTimeB = rhs.substring(rhs.length() - 4) + " "
							+ rhs.substring(0, rhs.length() - 4);
					calculatedTimeB = calculatedTimeB.substring(0,
							calculatedTimeB.length() - 2);

					return calculatedTimeA.compareTo(calculatedTimeB);
				}
			});

	// current entry
	private Entry entry = new Entry();

	// QuickAction view
	private QuickAction quickAction;

	// analytics tracker
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	
	// utils class instance
	private Utils utils = Utils.getInstance();
	
	// twitter integration
	private TwitterIntegration twitterIntegration;
	
	// facebook integration
	private FacebookIntegration facebookIntegration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts the analytics session that onDestroy stops.
		analyticsTracker.startNewSession(this);
		
		setContentView(R.layout.display_entries_layout);

		// inflate the listview
		listView = (ListView) findViewById(R.id.listEntries);

		// inflate the loading view
		loadingView = (LinearLayout) findViewById(R.id.loadingEntriesView);
		((TextView) loadingView.findViewById(R.id.loadingViewLabel))
				.setTypeface(Utils.handwriting);

		// inflate the empty diary view
		emptyDiaryView = (TextView) findViewById(R.id.emptyDiaryView);
		emptyDiaryView.setTypeface(Utils.handwriting);

		// footer
		footerLabel = (TextView) findViewById(R.id.list_footer_title);
		footerNameLabel = (TextView) findViewById(R.id.list_footer_name_label);

		// set up fonts
		footerLabel.setTypeface(Utils.handwriting);
		footerNameLabel.setTypeface(Utils.handwriting);

		// show current entries number
		footerLabel.setText(Utils.getCurrentEntriesNumberLabel(this));

		// actionbar
		actionBar = (ActionBarView) findViewById(R.id.actionBarDisplayEntries);
		// Only the plus button is left visible, and onDispatchClick handles its ab_plus id.
		actionBar.hideProgressIndicator();
		actionBar.hideAddTaskButton();
		actionBar.hideAddEntryButton();
		actionBar.showPlus();
		actionBar.setTitle("My Diary");

		// instantiate the retrieve entries class
		retrieveEntries = new RetrieveEntries(this);

		// check if some data has been saved
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();
		// A retained instance brings back the map and adapter from before a configuration change,
		// so the entries are not reloaded from the database. Without an adapter they were still
		// loading (or none were found), so they are loaded again.
		if (sInst != null && sInst._adapter != null) {
			// listEntries
			mapEntries = sInst._mapEntries;

			// adapter
			adapter = sInst._adapter;

			if (mapEntries.size() != 0) {
				listView.setAdapter(adapter);

				// update footer label
				footerLabel.setText(Utils.getCurrentEntriesNumberLabel(this));
			} else {
				emptyDiaryView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		} else {
			// run the retrieveEntries task
			retrieveEntries.execute();
		}

		// set up on item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A public entry is put in Utils.entry before the popup shows, because shareOn reads
			// that static field. A private entry skips the popup and goes straight to the password
			// dialog with code 0, so it opens for viewing once the password is valid.
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// show quickAction view
				entry = new Entry();
				entry = (Entry) adapter.getItem(position);

				if (!entry.isPrivate) {
					Utils.entry = entry;
					quickAction.show(view);
				} else {

					showPasswordDialog(0);
				}
			}
		});

		// set up quick action
		ActionItem viewAction = new ActionItem();
		viewAction
				.setTitle(getResources().getString(R.string.viewLabel));
		viewAction.setIcon(getResources().getDrawable(
				R.drawable.qa_view_icon));

		ActionItem editAction = new ActionItem();
		editAction
				.setTitle(getResources().getString(R.string.editLabel));
		editAction.setIcon(getResources().getDrawable(
				R.drawable.qa_edit_icon));

		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getResources().getString(R.string.deleteLabel));
		deleteAction.setIcon(getResources().getDrawable(
				R.drawable.qa_delete_icon));
		
		ActionItem shareAction = new ActionItem();
		shareAction.setTitle(getResources().getString(R.string.shareLabel));
		shareAction.setIcon(getResources().getDrawable(
				R.drawable.qa_share_icon));

		// The items are indexed in the order they are added: 0 view, 1 edit, 2 delete, 3 share.
		// The switch in the listener below depends on this order.
		quickAction = new QuickAction(this);
		quickAction.setAnimStyle(1);
		quickAction.addActionItem(viewAction);
		quickAction.addActionItem(editAction);
		quickAction.addActionItem(deleteAction);
		quickAction.addActionItem(shareAction);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				switch (pos) {
				case 0:
					// View
					if (!entry.isPrivate) {
						Intent viewEntry = new Intent(DisplayEntries.this,
								ViewEntry.class);
						Utils.entry = entry;
						// onActivityResult reloads on RESULT_OK whatever the request code.
						startActivityForResult(viewEntry,
								Utils.VIEW_ENTRY_REQUEST_CODE);
					} else {

						showPasswordDialog(0);
					}
					break;
				case 1:
					// Edit
					if (!entry.isPrivate) {
						Intent editIntent = new Intent(DisplayEntries.this,
								EditEntry.class);
						Utils.entry = entry;
						startActivityForResult(editIntent,
								Utils.EDIT_ENTRY_REQUEST_CODE);
					} else {
						// The password dialog uses its own codes (0 view, 1 delete, 2 edit), which
						// are not the popup positions. Here edit is 2, not 1.
						showPasswordDialog(2);
					}
					break;
				case 2:
					// Delete
					if (!entry.isPrivate) {
						// The row is deleted from the database first and only then removed from
						// the adapter. This keeps the list from dropping an entry that is still
						// stored.
						entriesDataSource = new EntriesDataSource(
								DisplayEntries.this);
						entriesDataSource.open();
						entriesDataSource.deleteEntry(entry);
						entriesDataSource.close();

						// remove the entry from map
						adapter.removeEntry(entry);
						
						// This reads mapEntries, which the adapter was built from. It shows the
						// empty view only if removeEntry removed the entry from that same map.
						if (mapEntries.size() == 0) {
							listView.setVisibility(View.GONE);
							emptyDiaryView.setVisibility(View.VISIBLE);
						}
						footerLabel.setText(Utils
								.getCurrentEntriesNumberLabel(DisplayEntries.this));
					} else {
						
						showPasswordDialog(1);
					}
					break;
				case 3:
					
					// Share
					if (!Utils.isOnline(DisplayEntries.this)) {
						Utils.showNoInternetDialog(DisplayEntries.this);
					} else {
						// share on ...
						final CharSequence[] items = { "Facebook", 
						        "Twitter" };
						AlertDialog.Builder shareAlert = new AlertDialog.Builder(DisplayEntries.this);
						shareAlert.setTitle(getResources().getString(R.string.shareOnLabel));
						shareAlert.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	shareOn(items[item].toString());
						    }
						});
						shareAlert.show();
					}
					break;
				default:
					break;
				}
			}
		});

		// action bar listeners
		actionBar.setOnDispatchClickListener(this);

		// Facebook Integration
		facebookIntegration = new FacebookIntegration(DisplayEntries.this);

		// Twitter Integration
		twitterIntegration = new TwitterIntegration(DisplayEntries.this);
		
	}
	
	// share on ...
	private void shareOn(String name) {
		
		// The message is "title - entry - formatted date". A null title shows as "null".
		String msgToShare = Utils.entry.title + " - " + Utils.entry.entry + " - " + Utils.fullDateFormat.format(Utils.entry.date);
		// Facebook sharing first needs isFbSharingAllowed to pass. Otherwise the permission dialog
		// offers to open Settings.
		if (name.equalsIgnoreCase("Facebook")) {
			if (utils.isFbSharingAllowed()) {
				if (utils.isFbImageSharingAllowed() && Utils.entry.listPhotos.size() != 0) {
					// The first photo is decoded at a 200 by 200 sample size and its orientation
					// applied. Without a photo the message is posted alone.
					Toast.makeText(DisplayEntries.this, "Posting to Facebook", Toast.LENGTH_SHORT).show();
					
					facebookIntegration.share(msgToShare,
							utils.calculateOrientation(
									Utils.entry.listPhotos.get(0),
									utils.decodeSampledBitmapFromPath(
											DisplayEntries.this,
											Utils.entry.listPhotos.get(0),
											200, 200)));
				} else {
					facebookIntegration.share(msgToShare);
				}
			} else {
				// show warning box
				showNeededPermissionDialog(R.string.fbSharingNotAllowedLabel);
			}
		} else if (name.equalsIgnoreCase("Twitter")) {
			if (utils.isTwitterSharingAllowed()) {
				Toast.makeText(DisplayEntries.this, "Posting to Twitter", Toast.LENGTH_SHORT).show();
														
				// The hashtag is appended to the message, and the action bar is passed along with
				// it to the Twitter share.
				twitterIntegration.share(msgToShare + " #SmartDiary", actionBar);
			} else {
				// show warning box
				showNeededPermissionDialog(R.string.twitterSharingNotAllowedLabel);
			}
		}
	}

	/**
	 * Ends the analytics session started in onCreate before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		// garbage collection
		System.gc();

		// stop analytics tracking
		analyticsTracker.stopSession();

		super.onDestroy();
	}

	// save data
	private class SavedInstance {

		public Map<String, ArrayList<Entry>> _mapEntries = mapEntries;
		public SectionedAdapter _adapter = adapter;

		public SavedInstance() {
		}
	}

	/**
	 * retrieve all entries
	 * */
	private class RetrieveEntries extends AsyncTask<Void, Void, Void> {

		private Activity _context;

		/**
		 * The constructor replaces the activity's shared entriesDataSource field, which the delete
		 * paths also reassign. The source is opened in onPreExecute on the UI thread, queried in
		 * doInBackground and closed in onPostExecute. An AsyncTask runs only once, so
		 * onActivityResult builds a new instance for each reload.
		 */
		public RetrieveEntries(Activity context) {
			_context = context;
			entriesDataSource = new EntriesDataSource(_context);
		}

		@Override
		protected void onPreExecute() {
			// show progress bar
			actionBar.showProgressIndicator();

			// show loading view, hide the list and the empty diary view
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyDiaryView.setVisibility(View.GONE);

			// open database
			entriesDataSource.open();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Replaces the field's map with the one the data source returns. The
			// comparator-ordered map created at construction is not used after this, and the order
			// now comes from the returned map.
			mapEntries = entriesDataSource.getAllEntries();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// close database
			entriesDataSource.close();

			// hide the actionbar indicator
			actionBar.hideProgressIndicator();

			// hide the loading view
			loadingView.setVisibility(View.GONE);

			// When no entries are found, the adapter is left as it was, which is null on a first
			// load. The list stays hidden from onPreExecute. A null adapter makes onCreate reload
			// after a rotation rather than restore.
			if (mapEntries.size() != 0) {
				// fill the sectioned adapter
				adapter = new SectionedAdapter(_context, mapEntries);

				// update the adapter
				listView.setAdapter(adapter);

				// show the list and update footer label
				listView.setVisibility(View.VISIBLE);
				footerLabel.setText(Utils.getCurrentEntriesNumberLabel(_context));
			} else {
				// Looks up the empty view again and resets its typeface before showing it.
				emptyDiaryView = (TextView) findViewById(R.id.emptyDiaryView);
				emptyDiaryView.setTypeface(Utils.handwriting);
				emptyDiaryView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled screen, leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			// reload entries
			retrieveEntries = new RetrieveEntries(this);
			retrieveEntries.execute();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDispatchClick(int id) {
		switch (id) {
		case R.id.ab_home:

			Intent goHome = new Intent(DisplayEntries.this, Dashboard.class);
			startActivity(goHome);

			break;

		case R.id.ab_plus:

			// A new entry is allowed only while the count is below 20. For example, 19 opens
			// AddNewEntry, while 20 or more shows the Google Play dialog with the limit message.
			if (Utils.currentEntriesNumber < 20) {
				// track event
				analyticsTracker.trackAddNewEntry();
				
				Intent addEntryIntent = new Intent(DisplayEntries.this,
						AddNewEntry.class);
				startActivityForResult(addEntryIntent,
						Utils.ADD_NEW_ENTRY_REQUEST_CODE);
			} else {
				Utils.showGoToGooglePlay(DisplayEntries.this, R.string.entryLimitReachedLabel);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * The action argument decides what runs after a valid password. 0 opens ViewEntry, 1 deletes
	 * the current entry, 2 opens EditEntry, and any other value only dismisses the dialog. The
	 * code acts on the entry field set by the last list tap.
	 */
	public void showPasswordDialog(final int action) {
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
				// check if the password is correct
				if (password.getText().toString().trim().length() == 0) {
					password.setError(DisplayEntries.this.getResources()
							.getString(R.string.requiredLabel));
				} else {
					UserDataSource userDataSource = new UserDataSource(
							DisplayEntries.this);
					userDataSource.open();
					boolean isValid = userDataSource
							.isPasswordValid(password.getText().toString());
					userDataSource.close();

					// On a wrong password, the dialog stays open with an error so the user can try
					// again. It is dismissed only after a valid password.
					if (isValid) {
						switch (action) {
						// View
						case 0:
							Intent viewEntry = new Intent(
									DisplayEntries.this, ViewEntry.class);
							Utils.entry = entry;
							startActivityForResult(viewEntry,
									Utils.VIEW_ENTRY_REQUEST_CODE);
							break;
						// Delete
						case 1:
							entriesDataSource = new EntriesDataSource(
									DisplayEntries.this);
							entriesDataSource.open();
							entriesDataSource.deleteEntry(entry);
							entriesDataSource.close();

							// remove the entry from map
							adapter.removeEntry(entry);

							// The empty view appears only if removeEntry emptied mapEntries,
							// because this check reads that field.
							if (mapEntries.size() == 0) {
								listView.setVisibility(View.GONE);
								emptyDiaryView.setVisibility(View.VISIBLE);
							}
							footerLabel
									.setText(Utils
											.getCurrentEntriesNumberLabel(DisplayEntries.this));
							break;
							// Edit
						case 2:
							Intent editIntent = new Intent(
									DisplayEntries.this, EditEntry.class);
							Utils.entry = entry;
							startActivityForResult(editIntent,
									Utils.EDIT_ENTRY_REQUEST_CODE);
							break;
						default:
							break;
						}

						passwordDialog.dismiss();
					} else {
						password.setError(DisplayEntries.this.getResources()
								.getString(R.string.wrongPasswordLabel));
					}
				}
			}
		});

		passwordDialog.show();
	}
	
	// show Needed Permission Dialog
	private void showNeededPermissionDialog(final int msgId) {
		// Shows the string for msgId with two buttons. The positive button dismisses the dialog
		// and opens Settings, and the negative button only dismisses it.
		final Dialog warningDialog = new Dialog(this);
		warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warningDialog.setContentView(R.layout.warning_dialog);

		TextView title = (TextView) warningDialog
				.findViewById(R.id.warningDialogTitle);
		final TextView message = (TextView) warningDialog
				.findViewById(R.id.dialog_warning);

		title.setTypeface(Utils.handwriting);
		message.setTypeface(Utils.handwriting);

		message.setText(getResources().getString(msgId));

		final Button goSettings = (Button) warningDialog
				.findViewById(R.id.positive);
		final Button later = (Button) warningDialog.findViewById(R.id.negative);

		goSettings.setTypeface(Utils.handwriting);
		later.setTypeface(Utils.handwriting);

		goSettings.setText(getResources().getString(R.string.goSettingsLabel));
		later.setText(getResources().getString(R.string.laterLabel));

		goSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				warningDialog.dismiss();

				Intent goSettings = new Intent(DisplayEntries.this,
						Settings.class);
				startActivity(goSettings);
			}
		});

		later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
			}
		});

		warningDialog.show();
	}
}
