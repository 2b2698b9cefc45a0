/*
 * Loads photo thumbnails from file paths on one background thread and posts them to ImageViews on
 * the UI thread. displayImage serves a bitmap from an in-memory map keyed by path plus size.
 * Otherwise it pushes a request onto a shared stack, dropping older requests for the same view,
 * and starts the worker on first use. The worker pops requests, reads the disk cache or decodes,
 * orients and caches the source file, then stores the result in memory. It hands the result to
 * BitmapDisplayer, which sets it only if the view's tag still matches; the stack object is the
 * lock and wait/notify monitor for both threads.
 */
package com.torvevo.diarylite.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageManager {
    /**
     * Synchronized because the worker writes to it while the UI thread reads it; entries are never
     * removed.
     */
    private Map<String, Bitmap> imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private File cacheDir;
    private ImageQueue imageQueue = new ImageQueue();
    private Thread imageLoaderThread = new Thread(new ImageQueueManager());
    private Activity activity;
    /**
     * Set by each displayImage call and read later by the worker for decoding and for map keys, so
     * the worker uses the size passed most recently.
     */
    private int size = 0;
    private Utils utils = Utils.getInstance();
    
    public ImageManager(Context context){
        //Make background thread low priority
        imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        //Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        // External storage is used only when its state is MEDIA_MOUNTED; otherwise the app's cache
        // directory is used.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory(); 
            cacheDir = new File(sdDir,"data/imageCache");
        }else
            cacheDir = context.getCacheDir();
        
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    public void displayImage(String url, Activity activity, ImageView imageView, int size) {
    	this.size = size;
        // The key joins path and size, e.g. "/p.jpg" at 80 is "/p.jpg80", so the same photo at two
        // sizes is held twice.
        if (imageMap.containsKey(url+size)) {
            imageView.setImageBitmap(imageMap.get(url+size));
            imageView.invalidate();
        }
        else {
            queueImage(url, activity, imageView);
        }
    }
    
    private void queueImage(String url, Activity activity, ImageView imageView) {
        ImageRef p = new ImageRef(url, imageView);
        // Cleaning, pushing and notifying under the stack's lock keeps the worker from popping
        // mid-change, and wakes it if it is waiting on an empty stack.
        synchronized (imageQueue.imageRefs) {
            imageQueue.Clean(imageView);
            imageQueue.imageRefs.push(p);
            imageQueue.imageRefs.notifyAll();
        }
        
        //Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }
    
    private Bitmap getBitmap(String url) {
        // The cache file is named by the path's hashCode as a decimal string, e.g. a hash of -42
        // gives file "-42"; size is not part of the name.
        final String filename = String.valueOf(url.hashCode());
        final File f = new File(cacheDir, filename);

        //From cache
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        if(b != null)
            return b;
        
        //From the original image path
        try {
            // Decodes a bitmap downsampled toward size by size, applies the orientation
            // correction, and writes it to the cache before returning it; any exception yields
            // null.
            final Bitmap bmp = utils.calculateOrientation(url,utils.decodeSampledBitmapFromPath(activity, url, size, size));
            writeFile(bmp, f);
            Log.i("image", "retrieved");
            return bmp;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void writeFile(Bitmap bmp, final File f) {
        FileOutputStream out = null;     
        try {
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 80 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(out != null){
                try { out.close(); } catch (Exception e) {}
            }
        }
    }

    //Stores list of images to load
    private class ImageQueue {        
        /**
         * A stack, so the most recent request is served first, e.g. the rows just scrolled into
         * view.
         */
        private Stack<ImageRef> imageRefs = new Stack<ImageRef>();
        
        //Removes all instances of this ImageView
        public void Clean(ImageView view) {
            int i = 0;
            // i advances only when nothing was removed, because a removal shifts the next element
            // into slot i.
            while(i < imageRefs.size()) {
                if (imageRefs.get(i).imageView == view) {
                    imageRefs.remove(i);
                }
                else ++i;
            }
        }
    }
    
    private class ImageRef {
        public String url;
        public ImageView imageView;
        
        public ImageRef(String u, ImageView i) {
            url=u;
            imageView=i;
        }
    }
    
    //Task for thread to load image
    private class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            try {
                while(true){
                	synchronized (imageQueue.imageRefs) {
                		// Waits only while the stack is empty; the notifyAll in queueImage wakes
                		// it.
                		if(imageQueue.imageRefs.size() == 0)
                            imageQueue.imageRefs.wait();
                    }
                	
                    ImageRef imageToLoad = null;
                    synchronized (imageQueue.imageRefs) {
                    	// The size is checked again because the lock was released after waiting,
                    	// and wait can also return with nothing queued.
                    	if(imageQueue.imageRefs.size() != 0)
                            imageToLoad = imageQueue.imageRefs.pop();
                    }
                    
                    if(imageToLoad != null){
                    	Bitmap bitmap = getBitmap(imageToLoad.url);

                    	// A photo that failed to decode is not kept, so it is tried again next time.
                    	if(bitmap != null)
                    		imageMap.put(imageToLoad.url+size, bitmap);

                    	BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bitmap, imageToLoad.imageView, imageToLoad.url+size);

                    	// Casts the view's context to Activity, because the view update has to run
                    	// on that Activity's UI thread.
                    	Activity a = (Activity)imageToLoad.imageView.getContext();
                    	a.runOnUiThread(bmpDisplayer);
                    }

                    // Thread.interrupted clears the flag as it reads it; an interrupt during wait
                    // leaves through the catch instead.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Runs on the UI thread, carrying the bitmap and the cache key that the view's tag must still
     * hold.
     */
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        String key;
        
        public BitmapDisplayer(Bitmap b, ImageView i, String k) {
            this.bitmap = b;
            this.imageView = i;
            this.key = k;
        }
        
        @Override
        public void run() {
            // A null bitmap leaves whatever image the view already shows, and so does a view
            // whose tag no longer names this photo because its row was reused meanwhile.
            if(bitmap != null && key.equals(imageView.getTag()))
                this.imageView.setImageBitmap(bitmap);
        }
    }
}
