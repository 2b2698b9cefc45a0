/*
 * Lets the user view, add and remove photos for a caller that passes file paths under "photos" and
 * gets the edited path list back when finish runs. Two parallel lists hold the decoded bitmaps and
 * their paths at matching indices, and every add or remove touches both. New photos come either
 * from the camera, written into a MediaStore row inserted beforehand, or from a content picker.
 * Both routes resolve a file path through MediaStore's DATA column before decoding. The lists
 * survive configuration changes through onRetainNonConfigurationInstance, and the camera Uri
 * survives through the saved-instance bundle.
 */
package com.torvevo.diarylite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.utils.GalleryImageAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoGallery extends Activity implements View.OnClickListener, ActionBarView.OnDispatchClickListener {
	
	private ActionBarView actionBar;
	private Utils utils = Utils.getInstance();
	
	private Gallery gallery;
	private ImageView photoContainer;
	private ImageButton cameraPhoto;
	private ImageButton galleryPhoto;
	private TextView emptyGalleryLabel;
	
	private GalleryImageAdapter imageAdapter;
	/**
	 * Set just before the camera starts and saved in onSaveInstanceState, so onActivityResult can
	 * still use or delete the row after the activity is recreated.
	 */
	private Uri cameraUri;
	/**
	 * photos.get(i) is the bitmap decoded from photosList.get(i); duplicate checks use the path
	 * list.
	 */
	private ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
	private ArrayList<String> photosList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		
		actionBar = (ActionBarView) findViewById(R.id.actionBarPhotoGallery);
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
        actionBar.hideProgressIndicator();
        actionBar.setTitle(getResources().getString(R.string.photoGalleryTitle));
		
		Bundle extras = getIntent().getExtras();
		// Non-null only when the activity is recreated after a configuration change; it then
		// returns the previous instance's lists, so nothing is decoded again.
		SavedInstance savedState = (SavedInstance) getLastNonConfigurationInstance();
		
		if (savedState == null) {
			// Fill the photos arraylist
			ArrayList<String> passedPhotos = extras.getStringArrayList("photos");
			// The launching intent must carry a "photos" string list, since the extras and the
			// list are used without a null check.
			for(String path: passedPhotos){
				// Each path is decoded with the 600 by 600 request size, then passed with its path
				// to calculateOrientation, and the result is stored.
				Bitmap bitmap = utils.calculateOrientation(path, utils.decodeSampledBitmapFromPath(this, path,600,600));
				photos.add(bitmap);
				photosList.add(path);
			}
		} else {
			// Restore photos from previous instance
			photos = savedState._photos;
			photosList = savedState._photosList;
		}
    	
    	gallery = (Gallery) findViewById(R.id.photoGallery);
		photoContainer = (ImageView) findViewById(R.id.galleryPhotoContainer);
		cameraPhoto = (ImageButton) findViewById(R.id.galleryCameraPhoto);
		galleryPhoto = (ImageButton) findViewById(R.id.gallerySelectPhoto);

		// emptyGalleryLabel is looked up only on this branch or in hideGalleryIfNeeded, so it
		// stays null while photos exist; displayGallery relies on that null check.
		if (photos.size() == 0) {
			emptyGalleryLabel = (TextView) findViewById(R.id.noPhotoLabel);
			emptyGalleryLabel.setTypeface(Utils.handwriting);
			emptyGalleryLabel.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
			photoContainer.setVisibility(View.GONE);
		} else {
			displayGallery();
		}
		
		cameraPhoto.setOnClickListener(this);
		galleryPhoto.setOnClickListener(this);
		actionBar.setOnDispatchClickListener(this);
	}
	
	/**
	 * Called after a removal; it acts only when the list has become empty, and looks up the label
	 * on first use.
	 */
	private void hideGalleryIfNeeded() {
		
		if (photos.size() == 0) {
			// Instantiate if null
			if (emptyGalleryLabel == null){
				emptyGalleryLabel = (TextView) findViewById(R.id.noPhotoLabel);
				emptyGalleryLabel.setTypeface(Utils.handwriting);
			}
			
			emptyGalleryLabel.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
			photoContainer.setVisibility(View.GONE);
		}
		
	}

	/**
	 * A non-null label means the gallery was hidden earlier, so it is shown again; a new adapter
	 * wraps the shared photos list, so later notifyDataSetChanged calls pick up list edits.
	 */
	private void displayGallery() {
		
		// Show gallery
		if (emptyGalleryLabel != null) {
			emptyGalleryLabel.setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
			photoContainer.setVisibility(View.VISIBLE);
		}
		
		imageAdapter = new GalleryImageAdapter(PhotoGallery.this, photos, 136, 100);
    	gallery.setAdapter(imageAdapter);
    	
    	gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected thumbnail's full bitmap, at the same index, fills the large image
				// view.
				photoContainer.setImageBitmap(photos.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
    	});

    	gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		// Kept in a field because the dialog's OK handler runs later and needs the
    		// long-pressed position.
    		private int removePos;
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				removePos = position;

				AlertDialog.Builder alertRemoveBuilder = new AlertDialog.Builder(PhotoGallery.this);
				
				// Set the builder properties
				alertRemoveBuilder.setTitle(getResources().getString(R.string.removePhotoLabel));
				alertRemoveBuilder.setMessage(getResources().getString(R.string.removePhotoQuestion));
				alertRemoveBuilder.setPositiveButton(getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Remove photo from bitmap and path arrays
						photos.remove(removePos);
						photosList.remove(removePos);
						// Update gallery adapter
						imageAdapter.notifyDataSetChanged();
						// Update last selected when we remove the last element
						if(removePos == photosList.size())
							removePos--;
						// Example: with three photos, removing index 2 leaves size 2, so removePos
						// becomes 1 and the new last item is selected; removing the only photo
						// makes it -1, and hideGalleryIfNeeded then hides the gallery.
						gallery.setSelection(removePos);
						// Change background
						if(photos.size() != 0)
							photoContainer.setImageBitmap(photos.get(gallery.getSelectedItemPosition()));
						hideGalleryIfNeeded();
					}
				});
				alertRemoveBuilder.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}
	
    @Override
    public SavedInstance onRetainNonConfigurationInstance() {
    	// The snapshot holds references to the current lists, not copies, so the next instance
    	// keeps editing the same lists.
    	SavedInstance savedInstance = new SavedInstance();
        return savedInstance;
    }
    
    private class SavedInstance {
    	final ArrayList<Bitmap> _photos;
    	final ArrayList<String> _photosList;
    	
    	public SavedInstance() {
    		this._photos = photos;
    		this._photosList = photosList;
    	}
    }

	@Override
	public void onClick(View view) {
		
		if(view == cameraPhoto){
			// Get current timestamp
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());  
			// Add the title
			ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
            // Open camera
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The row is inserted before the camera runs so the camera writes its image into it
			// through EXTRA_OUTPUT; a cancelled capture deletes the row in onActivityResult.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			// Start activity for result
			startActivityForResult(cameraIntent, Utils.PHOTO_CAMERA_SELECTION);
			
		} else if(view == galleryPhoto){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			// The chooser lets the user pick any app that can return an image content Uri.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), Utils.PHOTO_GALLERY_SELECTION);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker and camera request codes match onClick. A cancelled picker gives null
		// data, so no resultCode check is needed.
		if (requestCode == Utils.PHOTO_GALLERY_SELECTION) {
			if (data != null) {
				
				// Get the Uri of the selected file 
				Uri _uri = data.getData();
				if (_uri != null) {
					getSelectedImage(_uri);
				}
			}
		} else if (requestCode == Utils.PHOTO_CAMERA_SELECTION) {
			// The result intent is not read here; the photo is expected at the stored cameraUri.
			if (resultCode == Activity.RESULT_OK) {
				if (cameraUri != null)
					getSelectedImage(cameraUri);
				else
					Log.d("Photo Gallery", "URI IS NULL");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// No photo was taken, so the media row made for it is removed.
				if (cameraUri != null)
					getContentResolver().delete(cameraUri, null, null);
		    	Toast.makeText(this, getResources().getString(R.string.noImageTakenLabel), Toast.LENGTH_SHORT).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a content Uri into a file path, because both decoding and the duplicate check work on
	 * paths.
	 */
	private void getSelectedImage(Uri uri) {
		// Get a Cursor for the data item specified by the Uri.
		Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);

		// A provider may answer no cursor, no row or no path: then nothing is added.
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		if (path == null)
			return;

		Log.e("path", path);

		// Check if photo is in bitmap array
		if (!photosList.contains(path)) {
			
			// Update gallery if no photos
			if (photos.size() == 0) {
				displayGallery();
			}
			
			Bitmap bitmap = utils.calculateOrientation(path, utils.decodeSampledBitmapFromPath(this, path,600,600));
			photos.add(bitmap);
			photosList.add(path);
			
			// Update gallery adapter
			imageAdapter.notifyDataSetChanged();
			// Selects the new last item, for example index 2 once there are three photos, which
			// shows it in the large view through the selection listener.
			gallery.setSelection(photos.size()-1);
		} else {
			Toast.makeText(this, getResources().getString(R.string.imageAlreadySelected), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queries DISPLAY_NAME for the Uri; it returns null when there is no row, and on any exception
	 * after logging it.
	 */
	protected String getName(Uri uri) {

		String filename = null;

		try {
			String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
				filename = cursor.getString(column_index);
				cursor.close();
			} else {
				filename = null;
			}
		} catch (Exception e) {
			Log.e("Photo Gallery", "Error getting file name: " + e.getMessage());
		}
		
		return filename;
	}
	
	@Override
	public void finish() {
    	// Every exit through finish, the default back action included, returns the current path
    	// list with RESULT_OK.
    	final Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("photos",photosList);
        setResult(RESULT_OK, resultIntent);
		super.finish();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // You can then restore them in onCreate() or onRestoreInstanceState()
        if (cameraUri != null)
        	outState.putString("cameraUri", cameraUri.toString());
    }
    
    /**
     * onRestoreInstanceState runs after onStart, before a pending result arrives just ahead of
     * onResume, so cameraUri is restored in time for onActivityResult.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate().
        if (savedInstanceState.containsKey("cameraUri")) {
        	cameraUri = Uri.parse(savedInstanceState.getString("cameraUri"));
        }
    }

	@Override
	public void onDispatchClick(int id) {
		switch (id) {
			// Only the home button is handled; it starts Dashboard with a plain intent, without
			// finishing this screen or setting a result.
			case R.id.ab_home:
				Intent goHome = new Intent(this, Dashboard.class);
				startActivity(goHome);
				break;
		}
	}

}
