/*
 * Binds GeneralMediaInfo entries to a compact row showing a thumbnail, title, relative date,
 * duration or playlist count, progress bar, view count and lock overlay. There is a single view
 * type and no header handling. The holder constructor applies the instance theme once. Binding
 * hides views according to the item type, and onViewRecycled makes the playlist views visible
 * again so a reused holder starts from a known state. Clicks pass the media stored in the row's
 * tag to clickListener, and binding the last row calls selectionListener.loadMore.
 */
package com.telraren.eitvplay.media.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;

import java.util.Locale;

/**
 * Simple media adapter. This adapter controls the data shown for
 * GeneralMedia objects in a simple list item.
 */
public class SimpleMediaAdapter extends
        BaseListAdapter {
    /**
     * Display flags and theme colors. Binding dereferences instance.instanceInfo, so rows need a
     * non-null instance; the holder theming checks for null.
     */
    private Instance instance;
    private boolean isOwner;
    private User user;
    private boolean isMember;
    private UserGroupInfo userGroup;

    /**
     * The parameter order is isOwner then isMember.
     */
    public SimpleMediaAdapter(
            Instance instance,
            User user,
            boolean isOwner,
            boolean isMember,
            UserGroupInfo userGroup) {
        this.instance = instance;
        this.isOwner = isOwner;
        this.user = user;
        this.isMember = isMember;
        this.userGroup = userGroup;
        // Repeats the inflater setup that the base constructor already did.
        this.inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public SimpleMediaViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        View view = inflater.inflate(
                R.layout.general_media_simple_item,
                parent,
                false);
        return new SimpleMediaViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder,
            int position) {
        SimpleMediaViewHolder mHolder = ((SimpleMediaViewHolder)holder);
        GeneralMediaInfo media = (GeneralMediaInfo)items.get(position);
        // A null entry leaves the holder showing whatever it had before.
        if (media == null) {
            return;
        }

        // The click listener reads this tag to know which media was tapped.
        mHolder.mainLayout.setTag(media);

        mHolder.titleView.setText(media.name);
        mHolder.publishDateView.setText(media.time_ago_in_words);

        String mediaCount;
        // The count and its label are split over two lines, e.g. "1\n" plus the singular string,
        // or "3\n" plus the plural, which is also used for 0.
        if (media.num_media == 1) {
            mediaCount = String.valueOf(media.num_media) + "\n" + EitvApplication
                    .getInstance()
                    .getResources()
                    .getString(R.string.media);
        } else {
            mediaCount = String.valueOf(media.num_media) + "\n" + EitvApplication
                    .getInstance()
                    .getResources()
                    .getString(R.string.media_s);
        }
        mHolder.numberOfMediaView.setText(mediaCount);

        // Playlist
        boolean isPlaylist = media.type.equals("playlist");

        // Non-playlists hide the count and icon here; onViewRecycled shows them again, so a holder
        // reused for a playlist displays them.
        if (isPlaylist) {
            mHolder.durationView.setVisibility(View.GONE);
        } else {
            mHolder.numberOfMediaView.setVisibility(View.GONE);
            mHolder.playlistIcon.setVisibility(View.GONE);
        }

        // Progress: for embed
        boolean isEmbed = media.type.equals("embed");
        if (instance.instanceInfo.app_display_progress) {
            // An embed has no measured position, so a viewed embed shows a full bar and an
            // unviewed one shows an empty but visible bar.
            if (isEmbed && media.last_view_time > 0) {
                mHolder.progressBar.setVisibility(View.VISIBLE);
                mHolder.progressBar.setProgress(100);
            } else if (isEmbed &&
                    media.last_view_time == 0) {
                mHolder.progressBar.setVisibility(View.VISIBLE);
                mHolder.progressBar.setProgress(0);
            } else if (media.last_view_time > 0 &&
                    !isPlaylist) {
                // Progress: for other media already viewed
                mHolder.progressBar.setVisibility(View.VISIBLE);
                // Same integer percentage as the general adapter, e.g. 45 of "90" seconds gives
                // 50; a "0" or non-numeric duration gives 0.
                int durationSeconds = CommonUtils.durationSeconds(media.duration_in_seconds);
                int progress = durationSeconds > 0
                        ? (media.last_view_time * 100) / durationSeconds : 0;
                mHolder.progressBar.setProgress(progress);
            } else {
                // Playlists and unviewed non-embed items hide the bar.
                mHolder.progressBar.setVisibility(View.GONE);
            }
        }

        // A non-empty duration sets text and shows the view again unless the item is a playlist.
        if (media.duration == null || media.duration.isEmpty()) {
            mHolder.durationView.setVisibility(View.GONE);
        } else {
            mHolder.durationView.setText(media.duration);
            mHolder.durationView.setVisibility(isPlaylist ? View.GONE : View.VISIBLE);
        }

        // A locked row keeps its listener but is made non-clickable, and the lock overlay covers
        // it.
        if (CommonUtils.isRestricted(
                isMember,
                isOwner,
                media.security,
                user,
                userGroup)) {
            mHolder.previewLockedLayout.setVisibility(View.VISIBLE);
            mHolder.mainLayout.setClickable(false);
        } else {
            mHolder.previewLockedLayout.setVisibility(View.GONE);
            mHolder.mainLayout.setClickable(true);
        }

        // Both branches set visibility, so a reused holder does not keep the previous item's
        // count.
        if (instance.instanceInfo.app_display_views && !isPlaylist) {
            mHolder.viewIcon.setVisibility(View.VISIBLE);
            mHolder.viewCountView.setVisibility(View.VISIBLE);
            mHolder.viewCountView.setText(String.format(
                    Locale.getDefault(),
                    "%d",
                    media.views));
        } else {
            mHolder.viewIcon.setVisibility(View.GONE);
            mHolder.viewCountView.setVisibility(View.GONE);
        }

        // The overlay is never shown by this adapter.
        mHolder.overlayLayout.setVisibility(View.GONE);

        ImageLoader.loadImage(
                EitvApplication.getInstance(),
                media.thumb_url,
                mHolder.thumbnailView);

        // Binding the last row requests the next page, again each time that row is rebound.
        if (selectionListener != null &&
                position == items.size() - 1) {
            selectionListener.loadMore();
        }
    }

    @Override
    public void onViewRecycled(
            RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the old thumbnail and makes the playlist views visible again, undoing the hiding
        // done for non-playlists in onBindViewHolder.
        SimpleMediaViewHolder mHolder = ((SimpleMediaViewHolder)holder);
        mHolder.thumbnailView.setImageDrawable(null);
        mHolder.numberOfMediaView.setVisibility(View.VISIBLE);
        mHolder.playlistIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    public class SimpleMediaViewHolder
            extends
            RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        AppCompatImageView thumbnailView;
        ProgressBar progressBar;
        AppCompatTextView durationView;
        AppCompatImageView playlistIcon;
        AppCompatTextView numberOfMediaView;
        LinearLayout infoLayout;
        AppCompatTextView titleView;
        AppCompatTextView publishDateView;
        LinearLayout viewsLayout;
        AppCompatImageView viewIcon;
        AppCompatTextView viewCountView;
        LinearLayout overlayLayout;
        RelativeLayout previewLockedLayout;
        AppCompatImageView previewLockedIcon;

        public SimpleMediaViewHolder(View itemView) {
            super(itemView);
            mainLayout =
                    (RelativeLayout)itemView.findViewById(R.id.general_media_simple_main_layout);
            thumbnailView =
                    (AppCompatImageView)itemView.findViewById(R.id.general_media_simple_thumbnail);
            progressBar =
                    (ProgressBar)itemView.findViewById(R.id.general_media_simple_progress);
            durationView =
                    (AppCompatTextView)itemView.findViewById(R.id.general_media_simple_duration);
            playlistIcon =
                    (AppCompatImageView)itemView.findViewById(R.id.general_media_simple_playlist_icon);
            numberOfMediaView =
                    (AppCompatTextView)itemView.findViewById(R.id.general_media_number_media);
            infoLayout =
                    (LinearLayout)itemView.findViewById(R.id.general_media_simple_info_layout);
            titleView =
                    (AppCompatTextView)itemView.findViewById(R.id.general_media_simple_title);
            publishDateView =
                    (AppCompatTextView)itemView.findViewById(R.id.general_media_simple_publish_date);
            viewsLayout =
                    (LinearLayout)itemView.findViewById(R.id.general_media_simple_views_layout);
            viewIcon =
                    (AppCompatImageView)itemView.findViewById(R.id.general_media_simple_view_icon);
            viewCountView =
                    (AppCompatTextView)itemView.findViewById(R.id.general_media_simple_view_count);
            overlayLayout =
                    (LinearLayout)itemView.findViewById(R.id.general_media_simple_overlay_layout);
            previewLockedLayout =
                    (RelativeLayout)itemView.findViewById(R.id.general_media_simple_preview_locked);
            previewLockedIcon =
                    (AppCompatImageView)itemView.findViewById(R.id.general_media_simple_preview_locked_img);

            // Sends the media stored in the tag; with no listener set, taps do nothing.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onMediaSelected((GeneralMediaInfo)v.getTag());
                    }
                }
            });

            // Themed holders take the icon tints, duration badge and text colors from the
            // instance; otherwise a resource color is used for the text and background.
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // Apply custom icon color
                ThemeUtils.tintPrimaryIcon(previewLockedIcon, instance);
                ThemeUtils.tintBodyIcon(playlistIcon, instance);
                ThemeUtils.tintBodyIcon(viewIcon, instance);

                // Custom colors
                int primaryColor =
                        Color.parseColor(instance.instanceInfo.color_primary_bg);
                int textColor =
                        Color.parseColor(instance.instanceInfo.color_primary_font);
                // The duration badge uses the primary background with the primary font color on
                // top.
                durationView.setBackgroundColor(primaryColor);
                durationView.setTextColor(textColor);

                int bodyFont =
                        Color.parseColor(instance.instanceInfo.color_body_font);
                // The row background is the body font color at a 0.15 alpha factor, so it follows
                // the theme's text color.
                int grayColor = ThemeUtils.withAlpha(bodyFont, 0.15f);

                mainLayout.setBackgroundColor(grayColor);

                ThemeUtils.setBodyTextColor(numberOfMediaView, instance);
                ThemeUtils.setBodyTextColor(titleView, instance);
                ThemeUtils.setBodyTextColor(publishDateView, instance);
                ThemeUtils.setBodyTextColor(viewCountView, instance);
            } else {
                int mediaTextColor = mainLayout
                        .getResources()
                        .getColor(R.color.media_simple_item_general_text);
                // Without a theme, the same 0.15 factor is applied to the resource text color for
                // the background.
                int grayColor = ThemeUtils.withAlpha(mediaTextColor, 0.15f);
                mainLayout.setBackgroundColor(grayColor);
                titleView.setTextColor(mediaTextColor);
                publishDateView.setTextColor(mediaTextColor);
                viewCountView.setTextColor(mediaTextColor);
            }
        }
    }
}
