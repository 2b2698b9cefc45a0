/*
 * Runs the diary screens under Robolectric as a user reaches them: entries are stored through the
 * data source, screens are started from the launcher, Dashboard and list, and buttons, dialogs and
 * quick actions are tapped. Each test then checks both what the screens show and what the database
 * holds. The helpers build on the inherited ones: openDiary goes through launchApp and follow,
 * opened also gives the new screen its caller so a result can come back, and save submits, settles
 * and hands the result back to the list. Any action that starts background work is followed by
 * settle before its outcome is checked.
 */
package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvevo.diarylite.manageentries.AddNewEntry;
import com.torvevo.diarylite.manageentries.DisplayEntries;
import com.torvevo.diarylite.manageentries.EditEntry;
import com.torvevo.diarylite.manageentries.MoodsSelection;
import com.torvevo.diarylite.manageentries.ViewEntry;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.sqlite.model.Location;
import com.torvevo.diarylite.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DiaryTest extends AppTest {

	/**
	 * Application context, used for strings, app files, the content resolver and the data source.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Answers a picked photo's Uri as the media provider does: its file path in the DATA column. */
	public static class PickedPhotos extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getQueryParameter("path") });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Starts the app, taps the Dashboard's diary button and starts the DisplayEntries it asked
	 * for; follow fails if the Dashboard asked for another screen.
	 */
	private DisplayEntries openDiary() {
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openDiary).performClick();
		return follow(dashboard, DisplayEntries.class);
	}

	/** Opens the screen {@code from} started for a result; like on a device, it knows its caller. */
	private <T extends Activity> T opened(Activity from, Class<T> type) {
		T screen = follow(from, type);
		// The opened screen's getCallingActivity now reports from, as it would after
		// startActivityForResult.
		shadowOf(screen).setCallingActivity(from.getComponentName());
		return screen;
	}

	/**
	 * The adapter mixes day header rows (date strings, not enabled) with Entry rows, each header
	 * directly before the entries of its day.
	 */
	private ListAdapter rows(DisplayEntries list) {
		return ((ListView) list.findViewById(R.id.listEntries)).getAdapter();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Title of the welcome entry that a fresh database holds. */
	private String welcome() {
		// The tests read stored() by index, with the welcome entry at index 0 and entries stored
		// later after it.
		return stored().get(0).title;
	}

	/**
	 * Opens and closes its own data source, so each call reads the database as it is now.
	 */
	private ArrayList<Entry> stored() {
		EntriesDataSource ds = new EntriesDataSource(app);
		ds.open();
		ArrayList<Entry> entries = ds.getListEntries();
		ds.close();
		return entries;
	}

	/**
	 * The text is the title plus " text": store("Spring", ...) gives the text "Spring text".
	 */
	private void store(String title, long date) {
		Entry entry = new Entry();
		entry.title = title;
		entry.entry = title + " text";
		entry.date = date;
		store(entry);
	}

	/**
	 * Month is zero-based as in Calendar: day(2021, 3, 2) is April 2, 2021 at local midnight. set
	 * does not touch MILLISECOND, so the value keeps the milliseconds getInstance read from the
	 * clock.
	 */
	private static long day(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, 0, 0, 0);
		return calendar.getTimeInMillis();
	}

	/** Taps a list row, checks the quick action shows, and taps its item (0 view ... 3 share). */
	private void quickAction(DisplayEntries list, int row, int item) {
		ListView listView = (ListView) list.findViewById(R.id.listEntries);
		shadowOf(listView).performItemClick(row);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The quick action's items are the children of its tracks group in order, so item picks
		// the child to tap.
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		tracks.getChildAt(item).performClick();
		// Each item tap is expected to close the popup.
		assertFalse(popup.isShowing());
	}

	/**
	 * Opened rather than followed, so AddNewEntry knows the list as its caller and save can return
	 * its result there.
	 */
	private AddNewEntry addFromList(DisplayEntries list) {
		list.findViewById(R.id.ab_plus).performClick();
		return opened(list, AddNewEntry.class);
	}

	/**
	 * Month is zero-based; settle runs whatever the chosen date queued before the caller checks.
	 */
	private void pickDate(Activity activity, int year, int month, int day) {
		activity.findViewById(R.id.newEntryDateSelector).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private void type(Activity activity, String title, String text) {
		((EditText) activity.findViewById(R.id.newEntryTitle)).setText(title);
		((EditText) activity.findViewById(R.id.newEntryText)).setText(text);
	}

	/**
	 * Order matters: submit, settle so the save and the editor's finish complete, then
	 * returnResult, which asserts the editor is finishing and hands its result to the list.
	 */
	private void save(DisplayEntries list, Activity editor) {
		editor.findViewById(R.id.submitNewEntry).performClick();
		settle();
		returnResult(list, editor);
	}

	/**
	 * Each tap builds the cell's view for that position and clicks it, so a repeated position
	 * toggles twice: taps 1, 3, 5, 5 leave only 1 and 3 chosen.
	 */
	private MoodsSelection chooseMoods(Activity editor, int... taps) {
		editor.findViewById(R.id.newEntryMoodsSelector).performClick();
		MoodsSelection moods = opened(editor, MoodsSelection.class);
		GridView grid = (GridView) moods.findViewById(R.id.moodsGridView);
		for (int tap : taps)
			grid.getAdapter().getView(tap, null, grid).performClick();
		return moods;
	}

	private boolean moodChecked(MoodsSelection moods, int position) {
		GridView grid = (GridView) moods.findViewById(R.id.moodsGridView);
		// The cell's views take its position as id, so the box is found by type.
		ViewGroup cell = (ViewGroup) grid.getAdapter().getView(position, null, grid);
		// Returns the state of the first CheckBox in the cell; a cell with none fails the test.
		for (int i = 0; i < cell.getChildCount(); i++)
			if (cell.getChildAt(i) instanceof CheckBox)
				return ((CheckBox) cell.getChildAt(i)).isChecked();
		throw new AssertionError("no check box");
	}

	@Test
	public void myDiaryListsEntriesUnderDayHeadersWithCount() {
		store("Spring", day(2021, 3, 2));
		store("New year", day(2021, 0, 5));
		DisplayEntries list = openDiary();

		// Two stored entries plus the welcome entry, each on its own day, give three headers and
		// three entries: Jan 5 header, New year, Apr 2 header, Spring, today's header, welcome.
		ListAdapter rows = rows(list);
		assertEquals(6, rows.getCount());
		ListView listView = (ListView) list.findViewById(R.id.listEntries);
		assertEquals("January 05, 2021", ((TextView) rows.getView(0, null, listView)
				.findViewById(R.id.list_header_title)).getText().toString());
		assertEquals("New year", ((TextView) rows.getView(1, null, listView)
				.findViewById(R.id.titlePreview)).getText().toString());
		assertEquals("April 02, 2021", rows.getItem(2));
		assertEquals(Utils.dateFormat.format(new Date()), rows.getItem(4));
		assertEquals(welcome(), ((Entry) rows.getItem(5)).title);
		// Header rows cannot be tapped; entry rows can.
		assertFalse(rows.isEnabled(4));
		assertTrue(rows.isEnabled(5));
		// The footer counts entries only, not header rows.
		assertEquals("3 entries", text(list, R.id.list_footer_title));
		assertEquals(View.VISIBLE, listView.getVisibility());
	}

	@Test
	public void addFromActionBarNeedsTitleTextAndDate() {
		DisplayEntries list = openDiary();
		AddNewEntry add = addFromList(list);

		add.findViewById(R.id.submitNewEntry).performClick();
		String required = app.getString(R.string.requiredLabel);
		assertEquals(required, ((EditText) add.findViewById(R.id.newEntryTitle)).getError().toString());
		assertEquals(required, ((EditText) add.findViewById(R.id.newEntryText)).getError().toString());
		// With no date chosen, the date button turns red instead of getting an error text.
		assertEquals(Color.RED, ((Button) add.findViewById(R.id.newEntryDateSelector)).getCurrentTextColor());
		// Settled before checking isFinishing, so any save the failed submit had queued would
		// already have run.
		settle();
		assertFalse(add.isFinishing());

		type(add, "Trip", "Sea and sun");
		pickDate(add, 2021, 2, 7);
		save(list, add);

		assertEquals("Trip", Utils.entry.title);
		// Compared in whole minutes: dividing by 60000 drops the seconds and milliseconds, which
		// day() and the date picker may set differently.
		assertEquals(day(2021, 2, 7) / 60000, Utils.entry.date / 60000);
		assertEquals(2, stored().size());
		// March 7, 2021 sorts before today's welcome entry, so its header is row 0 and the entry
		// row 1.
		assertEquals("March 07, 2021", rows(list).getItem(0));
		assertEquals("Sea and sun", ((Entry) rows(list).getItem(1)).entry);
		assertEquals("2 entries", text(list, R.id.list_footer_title));
	}

	@Test
	public void viewFromQuickActionShowsTheEntry() {
		DisplayEntries list = openDiary();
		// Row 1 is the welcome entry, under today's header at row 0; item 0 is view.
		quickAction(list, 1, 0);
		ViewEntry view = opened(list, ViewEntry.class);

		assertEquals(welcome(), text(view, R.id.ab_title));
		assertEquals("This a sample Entry", text(view, R.id.entryTextDisplay));
		assertEquals(View.VISIBLE, view.findViewById(R.id.noPhotoToDisplay).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.entryLocationContainer).getVisibility());
		view.findViewById(R.id.entryMoodsViewer).performClick();
		// The welcome entry has no moods, so tapping the moods viewer only shows a toast.
		assertEquals(app.getString(R.string.noMoodsLabel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editFromQuickActionSavesAndReloads() {
		Entry rainy = new Entry();
		rainy.title = "Rainy";
		rainy.entry = "Wet";
		rainy.date = day(2021, 0, 5);
		rainy.weather = 2;
		store(rainy);
		DisplayEntries list = openDiary();
		// Rainy on January 5, 2021 sorts before today's welcome entry, so row 1 is Rainy; item 1
		// is edit.
		quickAction(list, 1, 1);
		EditEntry edit = opened(list, EditEntry.class);
		assertEquals("Rainy", text(edit, R.id.newEntryTitle));

		// A cleared title must block the save and mark the title field.
		type(edit, "", "Changed text");
		edit.findViewById(R.id.submitNewEntry).performClick();
		assertEquals(app.getString(R.string.requiredLabel),
				((EditText) edit.findViewById(R.id.newEntryTitle)).getError().toString());
		type(edit, "Renamed", "Changed text");
		save(list, edit);

		// Index 1, since the welcome entry was stored first.
		Entry edited = stored().get(1);
		assertEquals("Renamed", edited.title);
		assertEquals("Changed text", edited.entry);
		// Weather is not on the edit form and must keep its stored value 2.
		assertEquals(2, edited.weather);
		assertEquals(2, stored().size());
		assertEquals("Renamed", ((Entry) rows(list).getItem(1)).title);
	}

	@Test
	public void turningTheDeviceKeepsEntriesAndPickedDateAndSavesNothingUnasked() {
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openDiary).performClick();
		// Turned while the entries still load.
		DisplayEntries list = launchTurned(DisplayEntries.class, shadowOf(dashboard).getNextStartedActivity());
		// Header and welcome entry only: the entries were loaded once even though the screen was
		// remade while loading.
		assertEquals(2, rows(list).getCount());

		// A submit that failed, the title then filled in, and a turn: nothing is saved until Submit.
		AddNewEntry add = addFromList(list);
		type(add, "", "Text");
		pickDate(add, 2021, 0, 5);
		add.findViewById(R.id.submitNewEntry).performClick();
		type(add, "Title", "Text");
		add = rotate(add);
		// Only the welcome entry is stored: neither the failed submit nor the turn saved the new
		// entry.
		assertEquals(1, stored().size());
		assertFalse(add.isFinishing());

		// The same for a cleared title on Edit; the date picked before the turn is the one saved.
		quickAction(list, 1, 1);
		EditEntry edit = opened(list, EditEntry.class);
		pickDate(edit, 2020, 5, 1);
		type(edit, "", "Changed");
		edit.findViewById(R.id.submitNewEntry).performClick();
		edit = rotate(edit);
		assertFalse(edit.isFinishing());
		// Index 0 is the welcome entry, which still holds its first text after the failed submit
		// and turn.
		assertEquals("This a sample Entry", stored().get(0).entry);
		// The remade screen is given its caller again so save can hand its result back to the
		// list.
		shadowOf(edit).setCallingActivity(list.getComponentName());
		type(edit, "Renamed", "Changed");
		save(list, edit);
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(stored().get(0).date);
		assertEquals(2020, saved.get(Calendar.YEAR));
		// Month 5 is June in zero-based Calendar months, the date picked before the turn.
		assertEquals(5, saved.get(Calendar.MONTH));
		assertEquals("June 01, 2020", rows(list).getItem(0));
	}

	@Test
	public void deleteFromQuickActionEmptiesTheDiary() {
		store("Older", day(2021, 0, 5));
		DisplayEntries list = openDiary();

		quickAction(list, 1, 2);
		assertEquals(1, stored().size());
		// After the first delete only today's header and the welcome entry remain.
		assertEquals(2, rows(list).getCount());
		assertEquals("1 entry", text(list, R.id.list_footer_title));

		quickAction(list, 1, 2);
		assertEquals(0, stored().size());
		// With no entries left the list is hidden and the empty-diary view shown instead.
		assertEquals(View.GONE, list.findViewById(R.id.listEntries).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyDiaryView).getVisibility());
		assertEquals("0 entries", text(list, R.id.list_footer_title));
	}

	@Test
	public void photosArePickedOnceAndRemoved() throws Exception {
		Robolectric.setupContentProvider(PickedPhotos.class, "picked");
		DisplayEntries list = openDiary();
		AddNewEntry add = addFromList(list);
		add.findViewById(R.id.newEntryGalleryViewer).performClick();
		PhotoGallery gallery = opened(add, PhotoGallery.class);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.noPhotoLabel).getVisibility());

		String first = photo("first.png"), second = photo("second.png");
		// The third pick repeats the first path, which must be refused with a toast, leaving two
		// photos.
		for (String path : new String[] { first, second, first }) {
			gallery.findViewById(R.id.gallerySelectPhoto).performClick();
			Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://picked/image?path=" + path)));
		}
		assertEquals(app.getString(R.string.imageAlreadySelected), ShadowToast.getTextOfLatestToast());
		// A picker whose provider answers nothing adds nothing.
		gallery.findViewById(R.id.gallerySelectPhoto).performClick();
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/image")));
		Gallery photos = (Gallery) gallery.findViewById(R.id.photoGallery);
		assertEquals(2, photos.getAdapter().getCount());

		// The camera's media row is removed when no photo is taken.
		gallery.findViewById(R.id.galleryCameraPhoto).performClick();
		Intent camera = shadowOf(gallery).getNextStartedActivityForResult().intent;
		shadowOf(gallery).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// The Uri the camera intent named as EXTRA_OUTPUT must be among those deleted through the
		// resolver.
		assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals(View.VISIBLE, photos.getVisibility());

		// A long press on position 0 asks to remove the first photo; the positive button confirms,
		// leaving only the second.
		photos.getOnItemLongClickListener().onItemLongClick(photos, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, photos.getAdapter().getCount());

		gallery.finish();
		// The gallery hands its remaining photos back to AddNewEntry, which shows them in its own
		// gallery.
		returnResult(add, gallery);
		assertEquals(1, ((Gallery) add.findViewById(R.id.selectedPhotoGallery)).getAdapter().getCount());

		type(add, "Pictures", "Two then one");
		pickDate(add, 2021, 0, 5);
		save(list, add);
		assertEquals(Arrays.asList(second), stored().get(1).listPhotos);
	}

	/**
	 * Writes a 4 by 2 bitmap to the app's files directory, as JPEG when the name ends in .jpg and
	 * PNG otherwise, at quality 100, and returns its path.
	 */
	private String photo(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(name.endsWith(".jpg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void moodsChosenOnAddComeBackOnEdit() {
		DisplayEntries list = openDiary();
		AddNewEntry add = addFromList(list);
		// Mood 5 is tapped twice and so ends unchosen; the saved moods are 1 and 3.
		MoodsSelection moods = chooseMoods(add, 1, 3, 5, 5);
		moods.onBackPressed();
		returnResult(add, moods);
		type(add, "Moody", "Mixed day");
		pickDate(add, 2021, 0, 5);
		save(list, add);
		// The new entry's January 5, 2021 sorts before today's welcome entry, so it is row 1.
		assertEquals(Arrays.asList(1L, 3L), ((Entry) rows(list).getItem(1)).moods);

		quickAction(list, 1, 1);
		EditEntry edit = opened(list, EditEntry.class);
		// Moods 1 and 3 arrive checked on edit, so tapping them unchecks both and the saved list
		// is empty.
		moods = chooseMoods(edit, 1, 3);
		assertFalse(moodChecked(moods, 1));
		assertFalse(moodChecked(moods, 3));
		moods.onBackPressed();
		returnResult(edit, moods);
		save(list, edit);
		assertTrue(stored().get(1).moods.isEmpty());
	}

	@Test
	public void entryToJson() throws Exception {
		Entry entry = new Entry();
		entry.title = "Trip";
		entry.entry = "Sea";
		entry.isPrivate = true;
		entry.date = 1234L;
		JSONObject empty = entry.toJSON();
		// isNull is true for a key that is absent or holds JSON null, so either form passes.
		assertTrue(empty.isNull("listPhotos"));
		assertTrue(empty.isNull("latitude"));
		assertTrue(empty.isNull("moods"));

		entry.listPhotos.add("/a.jpg");
		entry.moods.add(4L);
		entry.location = new Location();
		entry.location.latitude = 30.5;
		entry.location.longitude = 31.25;
		entry.location.address = "Cairo";
		JSONObject json = entry.toJSON();
		assertEquals("Trip", json.getString("title"));
		assertEquals("Sea", json.getString("entry"));
		assertTrue(json.getBoolean("isPrivate"));
		assertEquals(1234L, json.getLong("date"));
		assertEquals("/a.jpg", json.getJSONArray("listPhotos").getString(0));
		assertEquals(30.5, json.getDouble("latitude"), 0);
		assertEquals(31.25, json.getDouble("longitude"), 0);
		// The location's fields are written at the top level of the object, not nested.
		assertEquals("Cairo", json.getString("address"));
		assertEquals(4L, json.getJSONArray("moods").getLong(0));
	}

	@Test
	public void twentyEntriesLeadToPlayInsteadOfAdding() {
		// Stores 19 entries, numbered 1 to 19; with the welcome entry that makes 20.
		for (int i = 1; i < 20; i++)
			store("Entry " + i, day(2021, 0, i));
		// Right after the start, the Dashboard's new-entry button already counts the stored entries.
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.ab_newEntry).performClick();
		// Nothing is started; the limit warning dialog is shown instead of the editor.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(app.getString(R.string.entryLimitReachedLabel),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning)).getText().toString());

		dashboard.findViewById(R.id.openDiary).performClick();
		DisplayEntries list = follow(dashboard, DisplayEntries.class);
		assertEquals("20 entries", text(list, R.id.list_footer_title));

		list.findViewById(R.id.ab_plus).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.entryLimitReachedLabel),
				((TextView) dialog.findViewById(R.id.dialog_warning)).getText().toString());
		Button goToPlay = (Button) dialog.findViewById(R.id.dialogOk);
		assertEquals(app.getString(R.string.goMarketLabel), goToPlay.getText().toString());
		// The dialog's button starts a view of the market details Uri instead of the editor.
		goToPlay.performClick();
		assertEquals("market://details?id=com.torvevo.diary",
				shadowOf(list).getNextStartedActivity().getData().toString());
	}

	@Test
	public void photoTurnedBy270IsTurnedBackBy270() throws Exception {
		String path = photo("turned.jpg");
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();
		// The 4 by 2 bitmap tagged as turned by 270 degrees is turned back, so its width and
		// height swap to 2 by 4.
		Bitmap shown = Utils.getInstance().calculateOrientation(path, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
		assertEquals(2, shown.getWidth());
		assertEquals(4, shown.getHeight());
	}
}
