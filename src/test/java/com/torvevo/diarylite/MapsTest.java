/*
 * Runs the location screens under Robolectric: picking a place on LocationSelector's map for a new
 * entry, leaving the selector with nothing picked, and the MapDiary's markers and balloons.
 * Touches are sent as a down and an up at one point. The location manager and the selector's
 * geocoder get their answers through shadows before the screens use them. Saved locations are read
 * back with getLocatedEntries and compared with the tapped point.
 */
package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.torvevo.diarylite.locationmanagement.LocationSelector;
import com.torvevo.diarylite.locationmanagement.MapDiary;
import com.torvevo.diarylite.manageentries.AddNewEntry;
import com.torvevo.diarylite.manageentries.DisplayEntries;
import com.torvevo.diarylite.manageentries.ViewEntry;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.sqlite.model.Location;
import com.torvevo.diarylite.widgets.bubbleview.BubbleOverlayView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

public class MapsTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Down and up share the down time t and one point, 50 ms apart, so the view receives a tap
	 * with no movement.
	 */
	private static void tap(View view, Point at) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}

	/**
	 * Unlike DiaryTest, this uses follow only, so AddNewEntry has no calling activity set.
	 */
	private AddNewEntry openNewEntry() {
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openDiary).performClick();
		DisplayEntries list = follow(dashboard, DisplayEntries.class);
		list.findViewById(R.id.ab_plus).performClick();
		return follow(list, AddNewEntry.class);
	}

	/**
	 * No date is set, so the entry keeps Entry's default date.
	 */
	private void store(String title, Location location) {
		Entry entry = new Entry();
		entry.title = title;
		entry.entry = title + " text";
		entry.location = location;
		store(entry);
	}

	/**
	 * Locations hold coordinates in millionths of a degree, as GeoPoint does: place(48858400, ...)
	 * is latitude 48.8584 at longitude 2.2945.
	 */
	private static Location place(double latitudeE6, String address) {
		Location location = new Location();
		location.latitude = latitudeE6;
		location.longitude = 2294500;
		location.address = address;
		return location;
	}

	@Test
	public void placeTappedOnTheMapIsStoredWithTheNewEntry() {
		// Set as the last known GPS location before the selector starts, so it is there when the
		// selector asks.
		android.location.Location known = new android.location.Location(LocationManager.GPS_PROVIDER);
		known.setLatitude(48.8584);
		known.setLongitude(2.2945);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
		AddNewEntry add = openNewEntry();
		add.findViewById(R.id.newEntryLocationSelector).performClick();
		LocationSelector selector = follow(add, LocationSelector.class);
		TextView hint = (TextView) selector.findViewById(R.id.addLocationHint);
		// The last known location is picked first; with no address found its coordinates stand in.
		assertEquals("48.8584, 2.2945", hint.getText().toString());

		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Champ de Mars");
		address.setAddressLine(1, "Paris");
		// The selector's private geocoder field is reached by reflection; every lookup then
		// answers this address, whose two lines appear joined by a comma and a space.
		shadowOf((Geocoder) ReflectionHelpers.getField(selector, "geocoder")).setFromLocation(Arrays.asList(address));
		MapView map = (MapView) selector.findViewById(R.id.mapView);
		// A quarter of the way in on each axis, so the tap is away from the map's centre.
		Point at = new Point(map.getWidth() / 4, map.getHeight() / 4);
		// Reading the tapped point from the same projection the tap will hit gives the coordinates
		// to compare with what is stored.
		GeoPoint tapped = map.getProjection().fromPixels(at.x, at.y);
		tap(map, at);
		assertEquals("Champ de Mars, Paris", hint.getText().toString());
		selector.findViewById(R.id.doneSelectingLocation).performClick();
		returnResult(add, selector);

		((EditText) add.findViewById(R.id.newEntryTitle)).setText("Tower");
		((EditText) add.findViewById(R.id.newEntryText)).setText("Windy");
		add.findViewById(R.id.newEntryDateSelector).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// OK without changing the date saves the picker's initial date, which is enough to pass
		// the date check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// No returnResult here: the editor was started without a caller, and the test reads the
		// database directly.
		add.findViewById(R.id.submitNewEntry).performClick();
		settle();
		EntriesDataSource ds = new EntriesDataSource(app);
		ds.open();
		Entry stored = ds.getLocatedEntries().get(0);
		ds.close();
		// Stored coordinates are doubles holding millionths of a degree, so they are cast to int
		// to compare with GeoPoint's values.
		assertEquals(tapped.getLatitudeE6(), (int) stored.location.latitude);
		assertEquals(tapped.getLongitudeE6(), (int) stored.location.longitude);
		assertEquals("Champ de Mars, Paris", stored.location.address);
	}

	@Test
	public void withNoKnownLocationAndNoTapDonePicksNothing() {
		AddNewEntry add = openNewEntry();
		add.findViewById(R.id.newEntryLocationSelector).performClick();
		LocationSelector selector = follow(add, LocationSelector.class);
		// With no last known location, the selector reports that no provider answered.
		assertEquals(app.getString(R.string.noLocationProviderLabel), ShadowToast.getTextOfLatestToast());

		selector.findViewById(R.id.doneSelectingLocation).performClick();
		// Done with nothing picked ends the selector with RESULT_CANCELED, which AddNewEntry
		// answers with a toast.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
		returnResult(add, selector);
		assertEquals(app.getString(R.string.noLocationSelectedLabel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapDiaryMarkerOpensBalloonAndBalloonOpensTheEntry() {
		// Two entries have a location and one has none.
		store("Tower", place(48858400, "Champ de Mars"));
		store("Louvre", place(48908400, "Rue de Rivoli"));
		store("Nowhere", null);
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openMapDiary).performClick();
		MapDiary diary = follow(dashboard, MapDiary.class);
		MapView map = (MapView) diary.findViewById(R.id.mapDiaryView);

		// The map centres on the last marker; the first one lies below it.
		tap(map, map.getProjection().toPixels(new GeoPoint(48858400, 2294500), null));
		// The balloon is added as the map's first child view.
		View balloon = map.getChildAt(0);
		assertEquals(true, balloon instanceof BubbleOverlayView);
		// The balloon title ends in a space, and the assert checks that exact text.
		assertEquals("Tower ", ((TextView) balloon.findViewById(R.id.bubble_item_title)).getText().toString());
		// A tap off the markers closes the balloon; a tap on the marker opens it again.
		tap(map, new Point(5, 5));
		// The tap off the markers removes the balloon view from the map.
		assertEquals(0, map.getChildCount());
		tap(map, map.getProjection().toPixels(new GeoPoint(48858400, 2294500), null));

		// Tapping the balloon's layout starts ViewEntry for that marker's entry, which shows its
		// address.
		map.getChildAt(0).findViewById(R.id.bubble_main_layout).performClick();
		ViewEntry view = follow(diary, ViewEntry.class);
		assertEquals("Champ de Mars", ((TextView) view.findViewById(R.id.entryLocationDisplay)).getText().toString());
	}

	@Test
	public void mapDiaryWithNoLocatedEntrySaysSo() {
		store("Nowhere", null);
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openMapDiary).performClick();
		MapDiary diary = follow(dashboard, MapDiary.class);
		// The only stored entry has no location, so the map shows a toast and gets no overlay.
		assertEquals(app.getString(R.string.noMapEntriesLabel), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((MapView) diary.findViewById(R.id.mapDiaryView)).getOverlays().size());
	}
}
