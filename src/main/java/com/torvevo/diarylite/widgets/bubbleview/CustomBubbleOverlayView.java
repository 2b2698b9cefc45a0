/*
 * Fills a map balloon with one diary entry. setupView inflates the bubble layout into the parent
 * and keeps its title, snippet, image and lock views. setBalloonData then writes an item's entry
 * into them, so it depends on setupView having run. Private entries show a placeholder label and
 * icon instead of their text and photo.
 */
package com.torvevo.diarylite.widgets.bubbleview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.utils.Utils;
import com.google.android.maps.OverlayItem;

public class CustomBubbleOverlayView<Item extends OverlayItem> extends BubbleOverlayView<BubbleOverlayItem> {
	private TextView	title;
	private TextView	snippet;
	private ImageView	image;
	private ImageView	isPrivate;
	private Context		context;

	private Utils		utils	= Utils.getInstance();

	public CustomBubbleOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
		this.context = context;
	}

	@Override
	protected void setupView(Context context, final ViewGroup parent) {
		// With a parent given, inflate attaches the layout to it and returns the parent, so the
		// lookups search the whole balloon.
		View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bubble_overlay_2, parent);
		title = (TextView) v.findViewById(R.id.bubble_item_title);
		snippet = (TextView) v.findViewById(R.id.bubble_item_snippet);
		image = (ImageView) v.findViewById(R.id.bubble_item_image);
		isPrivate = (ImageView) v.findViewById(R.id.bubble_isPrivate);

		title.setTypeface(Utils.handwriting);
		snippet.setTypeface(Utils.handwriting);
	}

	@Override
	protected void setBalloonData(BubbleOverlayItem item, ViewGroup parent) {
		this.title.setText(item.getTitle() + " ");

		if (item.getEntry().isPrivate) {
			this.snippet.setText("( " + context.getResources().getString(R.string.privateEntryLabel) + ") ");
		} else {
			this.snippet.setText(item.getSnippet() + " ");
		}
		// Three cases: no photos hides the image, a private entry with photos shows private_icon,
		// and a public one decodes its first photo sampled for 100 by 100 and passes it through
		// calculateOrientation.
		if (item.getEntry().listPhotos.size() != 0) {
			if (!item.getEntry().isPrivate) {
				String photo = item.getEntry().listPhotos.get(0);
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(utils.calculateOrientation(photo, utils.decodeSampledBitmapFromPath(context, photo, 100, 100)));
			} else {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.private_icon);

			}
		} else {
			image.setVisibility(View.GONE);
		}
		// The lock icon depends only on the private flag, not on whether photos exist.
		if (item.getEntry().isPrivate) {
			isPrivate.setImageResource(R.drawable.locked);
		} else {
			isPrivate.setImageResource(R.drawable.unlocked);
		}

	}

}
