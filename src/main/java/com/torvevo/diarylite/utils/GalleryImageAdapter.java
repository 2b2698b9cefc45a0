/*
 * Supplies an in-memory list of bitmaps to a Gallery widget, one ImageView per position. Both
 * constructors read the gallery item background from the Gallery1 styled attributes. The
 * four-argument constructor also fixes each item's width and height; otherwise items fill the
 * parent.
 */
package com.torvevo.diarylite.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torvevo.diarylite.R;

import java.util.ArrayList;

public class GalleryImageAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Bitmap> photos;

    /**
     * -1 means no size was given; getView tests only _height for this.
     */
    private int _width = -1, _height = -1;
    
    int galleryItemBackground;
    public GalleryImageAdapter(Activity context, ArrayList<Bitmap> photos){
        this.context = context;
        this.photos = photos;
        
        TypedArray typArray = this.context.obtainStyledAttributes(R.styleable.Gallery1);
        // Falls back to 0 when the theme does not define the attribute; recycle is called after
        // reading so the TypedArray can be reused.
        galleryItemBackground = typArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
        typArray.recycle();
        
    }

    public GalleryImageAdapter(Activity context, ArrayList<Bitmap> photos, int width, int height) {
        this.context = context;
        this.photos = photos;

        _height = height;
        _width = width;

        TypedArray typArray = this.context.obtainStyledAttributes(R.styleable.Gallery1);
        galleryItemBackground = typArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
        typArray.recycle();

    }

    public int getCount() {
        return photos.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the bitmap at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        // A new ImageView is built on every call and convertView is ignored, so every shown bitmap
        // is held by its own view.
        ImageView imageView = new ImageView(context);
        imageView.setTag(photos.get(position));
        imageView.setImageBitmap(photos.get(position));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Width and height apply together when the size constructor was used; e.g. 100 and 80 give
        // items 100 pixels wide and 80 pixels high.
        if(_height != -1)
        	imageView.setLayoutParams(new Gallery.LayoutParams(_width, _height));
        else
        	imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
        
        //Set the gallery item background.
        imageView.setBackgroundResource(galleryItemBackground);

        return imageView;
    }
    
}
