/*
 * Builds ViewPager pages, one per media entry, each showing a title, an optional description, a
 * thumbnail, a playlist count, watch progress, counters and a lock overlay, and reports taps to a
 * MediaResultListener. instantiateItem inflates a new page and PagerItemHolder on every call,
 * fills them from the entry at that position and adds the page to the container. destroyItem
 * removes the page again. The page view itself serves as the key object, which isViewFromObject
 * compares by identity. Which widgets appear depends on the entry type and on display flags in the
 * Instance, and playlist and quiz entries never show progress or counters. The items list is kept
 * by reference and grows through addItems.
 */
package com.telraren.eitvplay.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.callbacks.MediaResultListener;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.image.ImageLoader;

import java.util.List;
import java.util.Locale;

public class MediaPagerAdapter extends PagerAdapter {
    /**
     * Used for the inflater, for string resources and for image loading.
     */
    private Context context;
    private List<GeneralMediaInfo> items;

    /**
     * May be null; it is checked at each tap.
     */
    private MediaResultListener listener;

    private User user;
    private Instance instance;
    /**
     * These two flags, together with user, are passed to the restriction check that decides the
     * lock overlay.
     */
    private boolean isPremium;
    private boolean isLoggedIn;

    private LayoutInflater inflater;

    public MediaPagerAdapter(Context context, Instance instance, User user, List<GeneralMediaInfo> items,
                             boolean isPremium, boolean isLoggedIn, MediaResultListener listener) {
        this.context = context;
        this.instance = instance;
        this.user = user;
        this.items = items;
        // Fetched once from the context's system services and reused for every page.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isPremium = isPremium;
        this.isLoggedIn = isLoggedIn;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // ViewPager requires notifyDataSetChanged after this count changes; addItems does not call
        // it.
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is inflated on every call and never reused, so the GONE settings below affect
        // only this page.
        View view = inflater.inflate(R.layout.general_media_pager_item, container, false);
        PagerItemHolder holder = new PagerItemHolder(view);

        final GeneralMediaInfo media = this.items.get(position);
        holder.mainLayout.setTag(media);
        holder.titleView.setText(media.name);
        // A null or empty description hides the view instead of leaving a blank line.
        if (media.description != null && !media.description.isEmpty()) {
            holder.descriptionView.setText(media.description);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // The comparisons are exact and case-sensitive, and they call equals on type, so type must
        // be non-null.
        boolean isPlaylist = media.type.equals("playlist");
        boolean isQuiz = media.type.equals("quiz");

        // Playlist bar
        if (isPlaylist) {
            holder.playlistBar.setVisibility(View.VISIBLE);
            holder.playlistQtyView.setText(String.format(Locale.getDefault(), "%d", media.num_media));
            // Only a count of exactly 1 takes the singular label; for example, 0 or 3 take the
            // plural.
            if (media.num_media == 1) {
                holder.playlistTextView.setText(this.context.getResources().getString(R.string.media));
            } else {
                holder.playlistTextView.setText(this.context.getResources().getString(R.string.media_s));
            }
        } else {
            holder.playlistBar.setVisibility(View.GONE);
        }

        // Progress
        boolean showProgress = this.instance != null && this.instance.instanceInfo.app_display_progress
                && !isPlaylist && !isQuiz;
        // When progress is allowed, embed and archive entries always show a full bar, page entries
        // show one only once viewed, and other types show a partial bar. An unviewed entry of
        // another type falls through every branch and keeps the bar as the layout defines it.
        if (!showProgress) {
            holder.progressBar.setVisibility(View.GONE);
        } else if (media.type.equals("embed") || media.type.equals("archive") ||
                (media.type.equals("page") && media.last_view_time > 0)) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(100);
        } else if (media.last_view_time > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);

            // duration_in_seconds is a string; for example 30 seconds watched of "120" gives
            // 3000 / 120 = 25. A "0" or non-numeric value gives 0. The product is computed in int,
            // so a very large last_view_time can overflow.
            int durationSeconds = CommonUtils.durationSeconds(media.duration_in_seconds);
            int progress = durationSeconds > 0 ? (media.last_view_time * 100) / durationSeconds : 0;
            // A position past the duration gives more than 100, for example 150 of "120" gives
            // 125; ProgressBar clamps the value to its maximum.
            holder.progressBar.setProgress(progress);
        }

        // Comments
        if (this.instance != null && this.instance.instanceInfo.app_display_comments && !isPlaylist && !isQuiz) {
            // The counts are printed as plain locale digits. Each display flag assumes
            // instanceInfo is present whenever instance is.
            holder.commentCountView.setText(String.format(Locale.getDefault(), "%d", media.comments));
        } else {
            holder.commentIcon.setVisibility(View.GONE);
            holder.commentCountView.setVisibility(View.GONE);
        }

        // Likes
        if (this.instance != null && this.instance.instanceInfo.app_display_rating && !isPlaylist && !isQuiz) {
            holder.likeCountView.setText(String.format(Locale.getDefault(), "%d", media.likes));
            holder.dislikeCountView.setText(String.format(Locale.getDefault(), "%d", media.deslikes));
        } else {
            holder.likeIcon.setVisibility(View.GONE);
            holder.dislikeIcon.setVisibility(View.GONE);
            holder.likeCountView.setVisibility(View.GONE);
            holder.dislikeCountView.setVisibility(View.GONE);
        }

        // Views
        if (this.instance != null && this.instance.instanceInfo.app_display_views && !isPlaylist && !isQuiz) {
            holder.viewCountView.setText(String.format(Locale.getDefault(), "%d", media.views));
        } else {
            holder.viewIcon.setVisibility(View.GONE);
            holder.viewCountView.setVisibility(View.GONE);
        }

        // Thumbnail
        ImageLoader.loadImage(context, media.thumb_url, holder.thumbnailView);

        // A restricted entry shows the lock overlay and loses the click listener the holder
        // installed, so tapping a locked page does nothing.
        if (CommonUtils.isRestricted(this.isLoggedIn, this.isPremium, media.security, this.user, null)) {
            holder.previewLockedView.setVisibility(View.VISIBLE);
            holder.mainLayout.setOnClickListener(null);
        } else {
            holder.previewLockedView.setVisibility(View.GONE);
        }

        // PagerAdapter requires the page to be added to the container before it is returned as the
        // key.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    public void addItems(List<GeneralMediaInfo> items) {
        // Duplicates are found with contains, so they depend on GeneralMediaInfo.equals, and each
        // check scans the whole list. If the incoming list repeats an entry, its second copy is
        // skipped because the first has already been added.
        for (GeneralMediaInfo media : items) {
            if (!this.items.contains(media)) {
                this.items.add(media);
            }
        }
    }

    /**
     * Extends RecyclerView.ViewHolder only to group the view lookups; a new holder is created for
     * every page and is never recycled.
     */
    public class PagerItemHolder extends RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        AppCompatTextView titleView;
        AppCompatTextView descriptionView;
        AppCompatImageView thumbnailView;
        ProgressBar progressBar;
        AppCompatTextView commentCountView;
        AppCompatTextView likeCountView;
        AppCompatTextView dislikeCountView;
        AppCompatTextView viewCountView;
        AppCompatImageView commentIcon;
        AppCompatImageView likeIcon;
        AppCompatImageView dislikeIcon;
        AppCompatImageView viewIcon;
        LinearLayout playlistBar;
        AppCompatTextView playlistQtyView;
        AppCompatTextView playlistTextView;
        RelativeLayout previewLockedView;
        AppCompatImageView previewLockedThumb;

        public PagerItemHolder(View itemView) {
            super(itemView);
            this.mainLayout = itemView.findViewById(R.id.pager_item_main_layout);
            this.titleView = itemView.findViewById(R.id.pager_item_title);
            this.descriptionView = itemView.findViewById(R.id.pager_item_description);
            this.thumbnailView = itemView.findViewById(R.id.pager_item_thumbnail);
            this.progressBar = itemView.findViewById(R.id.pager_item_progress);
            this.commentCountView = itemView.findViewById(R.id.pager_item_comment_count);
            this.likeCountView = itemView.findViewById(R.id.pager_item_like_count);
            this.dislikeCountView = itemView.findViewById(R.id.pager_item_dislike_count);
            this.viewCountView = itemView.findViewById(R.id.pager_item_view_count);
            this.commentIcon = itemView.findViewById(R.id.pager_item_comment_icon);
            this.likeIcon = itemView.findViewById(R.id.pager_item_like_icon);
            this.dislikeIcon = itemView.findViewById(R.id.pager_item_dislike_icon);
            this.viewIcon = itemView.findViewById(R.id.pager_item_view_icon);
            this.playlistBar = itemView.findViewById(R.id.pager_item_playlist_bar);
            this.playlistQtyView = itemView.findViewById(R.id.pager_item_playlist_qty);
            this.playlistTextView = itemView.findViewById(R.id.pager_item_playlist_text);
            this.previewLockedView = itemView.findViewById(R.id.pager_item_preview_locked);
            this.previewLockedThumb = itemView.findViewById(R.id.pager_item_preview_locked_thumb);

            this.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener and instance are the adapter's fields, read through the inner
                    // class. The tag set in instantiateItem identifies the tapped entry, and the
                    // second result argument is always null.
                    if (listener != null) {
                        listener.onMediaResult((GeneralMediaInfo) view.getTag(), null);
                    }
                }
            });

            applyInstanceColors(instance);
        }

        public void applyInstanceColors(Instance instance) {
            // Only the font color is used here: there is no shadow gradient, and the lock
            // thumbnail is tinted along with the counter icons.
            if (instance == null || !ThemeUtils.isThemeEnabled()) {
                return;
            }

            int colorPrimaryFont = Color.parseColor(instance.instanceInfo.color_primary_font);
            this.titleView.setTextColor(colorPrimaryFont);
            this.descriptionView.setTextColor(colorPrimaryFont);
            this.commentCountView.setTextColor(colorPrimaryFont);
            this.likeCountView.setTextColor(colorPrimaryFont);
            this.dislikeCountView.setTextColor(colorPrimaryFont);
            this.viewCountView.setTextColor(colorPrimaryFont);
            this.commentIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.likeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.dislikeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.viewIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.previewLockedThumb.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
