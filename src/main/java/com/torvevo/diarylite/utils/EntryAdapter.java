/*
 * Turns diary entries into list rows and keeps them sorted by Entry's natural ordering. The
 * constructor and addEntry both sort the list the superclass also holds, and getView recycles row
 * views through a ViewHolder stored as the view's tag. Photo thumbnails load asynchronously
 * through the shared ImageManager at size 80. Private entries hide their text and show a fixed
 * icon in place of the photo.
 */
package com.torvevo.diarylite.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.model.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class EntryAdapter extends ArrayAdapter<Entry> {
    private Activity context;
    private ArrayList<Entry> entriesList = new ArrayList<Entry>();
    /**
     * The Utils singleton supplies imageManager, which loads the thumbnails.
     */
    private Utils utils = Utils.getInstance();

    public EntryAdapter(Activity context, int textviewresourceid, ArrayList<Entry> list)
    {
        super(context, textviewresourceid, list);

        this.context = context;
        this.entriesList = list;
        // Sorts the caller's list in place, because this same list object is handed to the
        // superclass; Entry has to be Comparable for this call.
        Collections.sort(entriesList);
    }

    public class ViewHolder
    {
        public ImageView thumbnail, isPrivate;
        public TextView title, text, date;
    }

    public void addEntry(Entry entry)
    {
    	entriesList.add(entry);
        // Sorting after each add puts the new entry in its ordered place rather than at the end;
        // notifyDataSetChanged then redraws the rows.
        Collections.sort(entriesList);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is offered; its child views are looked up
        // once and cached in the holder, so recycled rows skip findViewById.
        if(convertView == null)
        {
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.entry_cell_layout, null);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.entryThumbnail);
            holder.isPrivate = (ImageView)convertView.findViewById(R.id.isPrivateThumbnail);
            holder.title = (TextView)convertView.findViewById(R.id.titlePreview);
            holder.text = (TextView)convertView.findViewById(R.id.entryPreview);
            holder.date = (TextView)convertView.findViewById(R.id.datePreview);

	    	//Change font.
	    	holder.title.setTypeface(Utils.handwriting);
	    	holder.text.setTypeface(Utils.handwriting);
	    	holder.date.setTypeface(Utils.handwriting);
	    	
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        // A null entry leaves the row showing whatever it was last bound to.
        Entry entry = entriesList.get(position);
        if(entry != null)
        {
        	Calendar cal = Calendar.getInstance();
    		// Only the hour and minute of this time are shown below.
    		cal.setTimeInMillis(entry.date);
    		
            if (!entry.isPrivate) {
                holder.text.setText(entry.entry);
                if (entry.listPhotos.size() == 0)
                    holder.thumbnail.setVisibility(View.GONE);
                else {
                    holder.thumbnail.setVisibility(View.VISIBLE);

                    // The tag must equal ImageManager's cache key (path plus size), so a
                    // background load lands here only if the row still shows this entry; e.g. path
                    // "/p.jpg" gives tag "/p.jpg80".
                    holder.thumbnail.setTag(entry.listPhotos.get(0) + 80);
                    // Shows a bitmap already in memory at once, or queues a background load at
                    // size 80.
                    utils.imageManager.displayImage(entry.listPhotos.get(0), context, holder.thumbnail, 80);
                }
            } else {
                holder.text.setText("( "+context.getResources().getString(R.string.privateEntryLabel)+")");
                if (entry.listPhotos.size() == 0)
                    holder.thumbnail.setVisibility(View.GONE);
                else {
                    holder.thumbnail.setVisibility(View.VISIBLE);

                    // Clearing the tag makes a pending load for the row's previous entry fail its
                    // key check, so the private icon is not replaced by that photo.
                    holder.thumbnail.setTag(null);
                    holder.thumbnail.setImageResource(R.drawable.private_icon);
                }
            }

            holder.title.setText(entry.title);
            // For 9:05, hour 9 and minute 5 each pass through Utils.decimalFormat and are joined
            // by a colon, with a trailing space.
            holder.date.setText(Utils.decimalFormat.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Utils.decimalFormat.format(cal.get(Calendar.MINUTE))+" ");
            if(entry.isPrivate) {
                holder.isPrivate.setImageResource(R.drawable.locked);
            } else {
                holder.isPrivate.setImageResource(R.drawable.unlocked);
            }
        }

        return convertView;
    }

}
