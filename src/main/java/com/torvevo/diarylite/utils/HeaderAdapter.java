/*
 * Renders section header rows from the strings added to this adapter, each in the handwriting
 * typeface.
 */
package com.torvevo.diarylite.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvevo.diarylite.R;

public class HeaderAdapter extends ArrayAdapter<String> {
	private Context context;
    
    public HeaderAdapter(Context context, int textviewresourceid)
    {
        super(context, textviewresourceid);
        this.context = context;
    }
    
    public View getView(int position, View convertView, ViewGroup parent){
    	
    	// A new header view is inflated on every call and convertView is ignored, so each row is
    	// built from scratch.
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = li.inflate(R.layout.list_header, null);

        TextView header = (TextView) convertView.findViewById(R.id.list_header_title);
        header.setTypeface(Utils.handwriting);
        header.setText(getItem(position));
    	
    	return convertView;
    }
}
