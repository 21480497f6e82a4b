/*
 * Clears image caches. clear cancels the load bound to one view. clearCache resets ImageLoader's
 * size choice and wipes Glide's disk cache on a background thread.
 */
package com.telraren.eitvplay.image;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.telraren.eitvplay.EitvApplication;

public class CacheClearTask extends AsyncTask<Void, Void, Void> {

    public static void clear(ImageView view) {
        try {
            com.bumptech.glide.Glide.with(view).clear(view);
        }
        catch (Exception e) {
        }
    }

    public static void clearCache() {
        CacheClearTask task = new CacheClearTask();
        task.execute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ImageLoader.clearSizeCache();
        com.bumptech.glide.Glide.get(EitvApplication.getInstance()).clearDiskCache();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {}
}
