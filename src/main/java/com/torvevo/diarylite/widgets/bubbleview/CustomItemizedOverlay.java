/*
 * Map overlay of BubbleOverlayItem markers for diary entries, keeping them in its own list that
 * the base class reads through createItem and size. addOverlay appends an item and calls populate
 * so the base class picks it up. Tapping a balloon opens ViewEntry for a result with the entry
 * passed through Utils.entry; a private entry first goes through a password dialog checked against
 * UserDataSource. Balloons are drawn by CustomBubbleOverlayView.
 */
package com.torvevo.diarylite.widgets.bubbleview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.manageentries.ViewEntry;
import com.torvevo.diarylite.sqlite.UserDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.Utils;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CustomItemizedOverlay<Item extends OverlayItem> extends BubbleItemizedOverlay<BubbleOverlayItem> {
    private ArrayList<BubbleOverlayItem>    m_overlays = new ArrayList<BubbleOverlayItem>();
    private Activity			   activity;

    public CustomItemizedOverlay(Activity activity, Drawable defaultMarker, MapView mapView) {
	// boundCenter sets the marker's bounds so the drawable is centred on each item's point.
	super(boundCenter(defaultMarker), mapView);
	this.activity = activity;
    }

    public void addOverlay(BubbleOverlayItem overlay) {
	m_overlays.add(overlay);
	// populate has to follow every change so the base class reads createItem and size again;
	// without it the new marker would not appear.
	populate();
    }

    @Override
    protected BubbleOverlayItem createItem(int index) {
	// Indexes run from 0 to size() - 1 in the order items were added.
	return m_overlays.get(index);
    }

    @Override
    public int size() {
	return m_overlays.size();
    }

    @Override
    protected boolean onBalloonTap(int index, BubbleOverlayItem item) {
	if (item.getEntry().isPrivate) {
	    showPasswordDialog(item.getEntry());
	} else {
	    // The entry is passed to ViewEntry through the static Utils.entry, so it is set before
	    // starting. Both paths use VIEW_ENTRY_REQUEST_CODE.
	    Utils.entry = item.getEntry();
	    Intent viewEntry = new Intent(activity, ViewEntry.class);
	    activity.startActivityForResult(viewEntry, Utils.VIEW_ENTRY_REQUEST_CODE);
	}
	// Reports the tap as handled even when only the password dialog opens.
	return true;
    }

    @Override
    protected BubbleOverlayView<BubbleOverlayItem> createBalloonOverlayView() {
	// Each balloon gets the map view's context and the superclass's bottom offset.
	return new CustomBubbleOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
    }

    public void showPasswordDialog(final Entry entry) {
	final Dialog passwordDialog = new Dialog(activity);
	passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	passwordDialog.setContentView(R.layout.password_dialog);
	final EditText password = (EditText) passwordDialog.findViewById(R.id.dialog_password);
	final TextView label = (TextView) passwordDialog.findViewById(R.id.passwordDialogTitle);
	password.setTypeface(Utils.handwriting);
	label.setTypeface(Utils.handwriting);
	final Button ok = (Button) passwordDialog.findViewById(R.id.passwordDialogOk);
	ok.setTypeface(Utils.handwriting);
	ok.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Blank or whitespace-only input gets the required error without touching the database;
		// the check trims, but the untrimmed text is what gets validated, so " abc " is checked as
		// typed.
		if (password.getText().toString().trim().length() == 0) {
		    password.setError(activity.getResources().getString(R.string.requiredLabel));
		} else {
		    UserDataSource userDataSource = new UserDataSource(activity);
		    // The data source is opened and closed around this single check.
		    userDataSource.open();
		    boolean isValid = userDataSource.isPasswordValid(password.getText().toString());
		    userDataSource.close();
		    if (isValid) {
			Intent viewEntry = new Intent(activity, ViewEntry.class);
			Utils.entry = entry;
			activity.startActivityForResult(viewEntry, Utils.VIEW_ENTRY_REQUEST_CODE);
			// Dismissed only on success; a wrong password leaves the dialog open showing the
			// error.
			passwordDialog.dismiss();
		    } else {
			password.setError(activity.getResources().getString(R.string.wrongPasswordLabel));
		    }
		}
	    }
	});
	passwordDialog.show();
    }
}
