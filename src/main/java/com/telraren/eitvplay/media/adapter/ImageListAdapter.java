/*
 * Shows a list of image URL strings, loading each one rounded into a small image view. Items must
 * be Strings, because binding casts them, and duplicates are skipped when added.
 */
package com.telraren.eitvplay.media.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.image.RoundedBitmapTarget;

/**
 * Image list adapter. This adapter is used to control the list of images.
 */
public class ImageListAdapter extends BaseListAdapter {

    public ImageListAdapter() {
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {

        AppCompatImageView view =
                (AppCompatImageView)((ImageViewHolder)holder).itemView;
        // The item is cast to String, so adding any other type fails when that row is bound.
        String imageUrl = (String)items.get(position);
        ImageLoader.loadIntoTarget(
                EitvApplication.getInstance(),
                imageUrl,
                new RoundedBitmapTarget(
                        EitvApplication.getInstance(),
                        view,
                        null));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // The inflated root is itself the image view that onBindViewHolder casts and loads into.
        View view = LayoutInflater.from(EitvApplication.getInstance()).inflate(
                R.layout.image_view_40dp,
                parent,
                false);
        ImageViewHolder mViewHolder = new ImageViewHolder(view);
        return mViewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void addItem(Object object) {
        // Skips values already equal to a stored item, so each URL appears once.
        if(!items.contains(object))
            items.add(object);
    }

    /**
     * Has no fields of its own; its itemView is the image.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
