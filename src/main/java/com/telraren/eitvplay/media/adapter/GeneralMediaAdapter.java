/*
 * Binds GeneralMediaInfo entries to media cards, with an optional header row at position 0. A
 * header exists when headerName or headerText is non-empty, and it is backed by a null entry in
 * items, which clear and header-holder creation insert. Each card shows its title, date, duration,
 * progress, playlist count and comment, like and view counters according to the instance's display
 * flags, plus a lock overlay when CommonUtils.isRestricted says so. Clicks pass the media stored
 * in the card's tag to clickListener. Binding the last row calls selectionListener.loadMore for
 * paging.
 */
package com.telraren.eitvplay.media.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * General media adapter. This adapter controls the data shown on the view for GeneralMedia
 * objects; the class manages the logic necessary to show the data properly by item.
 */
public class GeneralMediaAdapter
        extends
        BaseListAdapter {
    /**
     * Source of the display flags and theme colors. Binding a media row reads
     * instance.instanceInfo with no null check, so media rows need a non-null instance; the header
     * and holder theming skip their themed paths when it is null.
     */
    private Instance instance;
    /**
     * Access inputs that, together with each item's security value, are passed to
     * CommonUtils.isRestricted to decide whether a row shows the lock overlay.
     */
    private User user;
    private boolean isMember;
    private boolean isOwner;
    private UserGroupInfo userGroup;

    /**
     * Contents of the header's top part: a non-empty name makes that part visible, and the image
     * URL is loaded only in that case.
     */
    private String headerImageUrl;
    private String headerName;

    /**
     * Text of the header bar. A non-empty value, like a non-empty headerName, makes the adapter
     * reserve position 0 for a header row.
     */
    private String headerText;

    public GeneralMediaAdapter(Instance instance, User user, boolean isMember, boolean isOwner, UserGroupInfo userGroupInfo) {
        this.instance = instance;
        this.user = user;
        this.isMember = isMember;
        this.isOwner = isOwner;
        this.userGroup = userGroupInfo;
        // Ids come from getItemId, which returns the position, so an item's id changes whenever
        // rows are inserted above it.
        setHasStableIds(true);
    }

    /**
     * Inflates a media card. The holder constructor wires the click listener and applies the
     * instance theme once, at creation.
     */
    public RecyclerView.ViewHolder createMediaViewHolder(
            ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.general_media_list_item,
                parent,
                false);
        return new MediaItemViewHolder(view);
    }

    public Instance getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /**
     * Only stores the values; the null header slot is added later, by clear or by header-holder
     * creation, so call this before either runs.
     */
    public void setHeader(String headerImageUrl, String headerName) {
        this.headerImageUrl = headerImageUrl;
        this.headerName = headerName;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * A null header slot, when present, counts as a row, so the header takes position 0 and media
     * start at position 1.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, int position) {
        // The header has two independent parts: the top part depends on headerName and the bar
        // below on headerText, and each part is hidden when its string is null or empty.
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder mHolder = ((HeaderViewHolder)holder);
            if(headerName == null || headerName.isEmpty()) {
                mHolder.headerRoot.setVisibility(View.GONE);
            } else {
                mHolder.headerRoot.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(
                        EitvApplication.getInstance(),
                        headerImageUrl,
                        mHolder.headerIcon);
                mHolder.headerNameView.setText(headerName);
            }
            if(headerText == null || headerText.isEmpty()) {
                mHolder.headerBar.setVisibility(View.GONE);
            } else {
                mHolder.headerBar.setVisibility(View.VISIBLE);
                // With theming on but no instance, neither branch tints the bar, so its icon and
                // text keep the colors they already had.
                if(ThemeUtils.isThemeEnabled()) {
                    if(instance != null) {
                        ThemeUtils.tintPrimaryIcon(mHolder.headerBarIcon, instance);
                        ThemeUtils.setBodyTextColor(mHolder.headerBarName, instance);
                    }
                } else {
                    mHolder.headerBarIcon.setColorFilter(EitvApplication

                            .getInstance().getResources().getColor(R.color.general_header_icon_tint));
                }
                mHolder.headerBarName.setText(headerText);
            }
        } else if (holder instanceof MediaItemViewHolder) {
            MediaItemViewHolder mHolder = ((MediaItemViewHolder)holder);
            GeneralMediaInfo media = (GeneralMediaInfo)items.get(position);
            // A null entry bound as a media row, such as a header slot given an ordinary card,
            // leaves the card as it was.
            if (media == null) {
                return;
            }

            // The click listener reads this tag to find the tapped media, so it must be set on
            // every bind of a reused holder.
            mHolder.mainLayout.setTag(media);

            mHolder.titleView.setText(media.name);

            // Date
            if (instance.instanceInfo.app_display_created_at) {
                mHolder.publishDateView.setText(media.time_ago_in_words);
                mHolder.publishDateView.setVisibility(View.VISIBLE);
            } else {
                mHolder.publishDateView.setVisibility(View.GONE);
            }

            // Duration
            boolean canShowDuration =
                    (media.type.equals("video") ||
                            media.type.equals("audio")) &&
                            instance.instanceInfo.app_display_duration;
            // Duration needs a video or audio type as well as the instance flag; media.type must
            // be non-null because equals is called on it.
            if (canShowDuration) {
                mHolder.durationView.setText(media.duration);
                mHolder.durationView.setVisibility(View.VISIBLE);

                // Progress
                if (instance.instanceInfo.app_display_progress) {
                    mHolder.progressBar.setVisibility(View.VISIBLE);
                    // Percent watched as integer math, e.g. last_view_time 30 of
                    // duration_in_seconds "120" gives 3000 / 120 = 25. A "0" or non-numeric
                    // duration gives 0.
                    int durationSeconds = CommonUtils.durationSeconds(media.duration_in_seconds);
                    int progress = durationSeconds > 0 ?
                            (media.last_view_time * 100) / durationSeconds : 0;
                    mHolder.progressBar.setProgress(progress);
                }
            } else {
                // When duration is hidden, the progress bar is left untouched here and the block
                // below sets its visibility.
                mHolder.durationView.setVisibility(View.GONE);
            }

            // Playlist
            boolean isPlaylist = media.type.equals("playlist");

            // Progress
            if (instance.instanceInfo.app_display_progress &&
                    !isPlaylist) {
                if (media.last_view_time > 0 &&
                        media.type.equals("video") &&
                        media.type.equals("audio")) {
                    mHolder.progressBar.setVisibility(View.VISIBLE);
                    int progress =
                            (media.last_view_time * 100) / Integer.parseInt(media.duration_in_seconds);
                    mHolder.progressBar.setProgress(progress);
                } else if (media.type.equals("embed") ||
                        media.type.equals("quiz") ||
                        media.type.equals("file") ||
                        (media.type.equals("page") &&
                                media.last_view_time > 0)) {
                    // Items with no measurable duration show a full bar: embed, quiz and file
                    // always do, and a page does once last_view_time is positive, so a quiz shows
                    // 100 even if it was never opened.
                    mHolder.progressBar.setProgress(100);
                    mHolder.progressBar.setVisibility(View.VISIBLE);
                } else if (!canShowDuration) {
                    // Hides the bar only when the duration block did not handle the item, so a
                    // video or audio with the duration flag on keeps the percentage bar set above.
                    mHolder.progressBar.setVisibility(View.GONE);
                }
            } else {
                // Playlists, and instances with progress display turned off, never show the bar.
                mHolder.progressBar.setVisibility(View.GONE);
            }

            if (isPlaylist) {
                // A playlist replaces the duration with a media count, overriding the visibility
                // the duration block set.
                mHolder.playlistBar.setVisibility(View.VISIBLE);
                mHolder.durationView.setVisibility(View.GONE);
                mHolder.playlistQtyView.setText(String.format(
                        Locale.getDefault(),
                        "%d",
                        media.num_media));
                // Exactly one item uses the singular string; every other count, including 0, uses
                // the plural.
                if (media.num_media == 1) {
                    mHolder.playlistTextView.setText(EitvApplication
                            .getInstance()
                            .getResources()
                            .getString(R.string.media));
                } else {
                    mHolder.playlistTextView.setText(EitvApplication
                            .getInstance()
                            .getResources()
                            .getString(R.string.media_s));
                }
            } else {
                mHolder.playlistBar.setVisibility(View.GONE);
            }

            // Comments
            if (instance.instanceInfo.app_display_comments &&
                    !isPlaylist) {
                // Each counter block sets visibility in both branches because holders are reused
                // and would otherwise keep the previous item's state. Playlists never show
                // counters.
                mHolder.commentIcon.setVisibility(View.VISIBLE);
                mHolder.commentCountView.setVisibility(View.VISIBLE);
                mHolder.commentCountView.setText(String.format(
                        Locale.getDefault(),
                        "%d",
                        media.comments));
            } else {
                mHolder.commentIcon.setVisibility(View.GONE);
                mHolder.commentCountView.setVisibility(View.GONE);
            }

            // Rating
            if (instance.instanceInfo.app_display_rating && !isPlaylist) {
                mHolder.likeIcon.setVisibility(View.VISIBLE);
                mHolder.dislikeIcon.setVisibility(View.VISIBLE);
                mHolder.likeCountView.setVisibility(View.VISIBLE);
                mHolder.dislikeCountView.setVisibility(View.VISIBLE);
                mHolder.likeCountView.setText(String.format(
                        Locale.getDefault(),
                        "%d",
                        media.likes));
                mHolder.dislikeCountView.setText(String.format(
                        Locale.getDefault(),
                        "%d",
                        media.deslikes));
            } else {
                mHolder.likeIcon.setVisibility(View.GONE);
                mHolder.dislikeIcon.setVisibility(View.GONE);
                mHolder.likeCountView.setVisibility(View.GONE);
                mHolder.dislikeCountView.setVisibility(View.GONE);
            }

            // View count
            if (instance.instanceInfo.app_display_views &&
                    !isPlaylist) {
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

            // onViewRecycled clears this view, so a reused card does not keep the previous item's
            // thumbnail.
            ImageLoader.loadImage(
                    EitvApplication.getInstance(),
                    media.thumb_url,
                    mHolder.thumbnailView);

            // This adapter never shows the live label; it is only themed in applyInstanceTheme.
            mHolder.liveView.setVisibility(View.GONE);

            // A restricted item shows the lock overlay and loses its click listener; an
            // unrestricted item gets the holder's listener back on rebind.
            if (CommonUtils.isRestricted(
                    isOwner,
                    isMember,
                    media.security,
                    user,
                    userGroup)) {
                mHolder.previewLockedLayout.setVisibility(View.VISIBLE);
                mHolder.mainLayout.setOnClickListener(null);
            } else {
                mHolder.previewLockedLayout.setVisibility(View.GONE);
                // Restores the listener stored in the holder, since an earlier restricted bind of
                // the same holder set it to null.
                mHolder.mainLayout.setOnClickListener(mHolder.sendClickListener);
            }

            // Binding the last row asks for the next page. With a header slot, the last row is
            // still the last media item. The call fires again each time that row is rebound.
            if (selectionListener != null &&
                    position == items.size() - 1) {
                selectionListener.loadMore();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        // Header presence is recomputed from the strings on every creation, so the header setters
        // must run before views are created.
        boolean hasHeader = ((headerText != null && !headerText.isEmpty()) ||
                (headerName != null && !headerName.isEmpty()));
        // Position 0 always has view type 0, but without a header it gets an ordinary media card.
        if (hasHeader && viewType == 0) {
            View view =
                    inflater.inflate(R.layout.general_media_list_header, parent, false);
            // Ensures position 0 holds the null slot so the header does not cover a media item:
            // items [A, B] become [null, A, B] and A moves to position 1. A second call finds null
            // first and adds nothing.
            addHeaderSlot();
            return new HeaderViewHolder(view);
        } else {
            return createMediaViewHolder(parent);
        }
    }

    @Override
    public void onViewRecycled(
            RecyclerView.ViewHolder holder) {
        // Dropping the drawable stops a recycled view from showing the previous row's image.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder)holder).headerIcon.setImageDrawable(null);
        } else if (holder instanceof MediaItemViewHolder) {
            ((MediaItemViewHolder)holder).thumbnailView.setImageDrawable(null);
        }
    }

    @Override
    public void clear() {
        // The base clear empties the list first; the header slot is then put back, so the header
        // keeps position 0 across reloads and new items are appended after it.
        super.clear();
        boolean hasHeader = ((headerText != null && !headerText.isEmpty()) ||
                (headerName != null && !headerName.isEmpty()));
        if (hasHeader) {
            addHeaderSlot();
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the stable id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 only marks the header candidate; onCreateViewHolder decides whether it really
        // becomes a header.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Holds the two header parts: the top part with its icon and name, and the bar with its icon
     * and text.
     */
    class HeaderViewHolder
            extends
            RecyclerView.ViewHolder {
        private LinearLayout headerRoot;
        private AppCompatImageView headerIcon;
        private AppCompatTextView headerNameView;
        private LinearLayout headerBar;
        private AppCompatImageView headerBarIcon;
        private AppCompatTextView headerBarName;

        HeaderViewHolder(View view) {
            super(view);
            headerRoot =
                    (LinearLayout)view.findViewById(R.id.general_media_list_root_header);
            headerIcon = view.findViewById(R.id.general_media_list_root_header_icon);
            headerNameView = view.findViewById(R.id.general_media_list_root_name);
            headerBar =
                    (LinearLayout)view.findViewById(R.id.general_media_list_header);
            headerBarIcon =
                    (AppCompatImageView)view.findViewById(R.id.general_media_list_header_icon);
            headerBarName =
                    (AppCompatTextView)view.findViewById(R.id.general_media_list_name);
        }
    }

    /**
     * Card holder whose views are themed once in the constructor and filled again on each bind.
     */
    class MediaItemViewHolder
            extends
            RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        RelativeLayout infoShadow;
        AppCompatTextView titleView;
        AppCompatTextView publishDateView;
        AppCompatTextView durationView;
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

        RelativeLayout previewLockedLayout;
        AppCompatImageView previewIcon;

        AppCompatTextView liveView;

        /**
         * Kept so that onBindViewHolder can restore the listener after a restricted item cleared
         * it.
         */
        View.OnClickListener sendClickListener;

        MediaItemViewHolder(final View view) {
            super(view);
            mainLayout = view.findViewById(R.id.media_item_main_layout);
            infoShadow = view.findViewById(R.id.media_item_info_shadow);
            titleView = view.findViewById(R.id.media_item_title);
            publishDateView =
                    (AppCompatTextView)view.findViewById(R.id.media_item_publish_date);
            durationView = view.findViewById(R.id.media_item_duration);
            thumbnailView = view.findViewById(R.id.media_item_thumbnail);
            progressBar =
                    (ProgressBar)view.findViewById(R.id.general_media_list_progress);

            commentCountView = view.findViewById(R.id.media_item_comment_count);
            likeCountView = view.findViewById(R.id.media_item_like_count);
            dislikeCountView = view.findViewById(R.id.media_item_dislike_count);
            viewCountView = view.findViewById(R.id.media_item_view_count);
            commentIcon = view.findViewById(R.id.media_item_comment_icon);
            likeIcon = view.findViewById(R.id.media_item_like_icon);
            dislikeIcon = view.findViewById(R.id.media_item_dislike_icon);
            viewIcon = view.findViewById(R.id.media_item_view_icon);

            playlistBar = view.findViewById(R.id.media_item_playlist_bar);
            playlistQtyView =
                    (AppCompatTextView)view.findViewById(R.id.media_item_playlist_qty);
            playlistTextView =
                    (AppCompatTextView)view.findViewById(R.id.media_item_playlist_text);

            previewLockedLayout =
                    (RelativeLayout)view.findViewById(R.id.media_item_preview_locked);
            previewIcon = view.findViewById(R.id.media_item_preview_icon);

            liveView = view.findViewById(R.id.media_item_live_view);

            /* Send click information */
            mainLayout.setOnClickListener(sendClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set during binding identifies the clicked media; with no listener
                    // set, taps do nothing.
                    if (clickListener != null) {
                        clickListener.onMediaSelected((GeneralMediaInfo)v.getTag());
                    }
                }
            });

            // The theme is applied once per holder, using the adapter's instance at creation time.
            applyInstanceTheme(instance);
        }

        /**
         * Apply custom theme to this view
         */
        public void applyInstanceTheme(Instance instance) {
            // Nothing changes when theming is off or no instance is given, so the layout's own
            // colors stay.
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the instance colors must be valid color strings.
                int primaryColor =
                        Color.parseColor(instance.instanceInfo.color_primary_bg);
                int textColor =
                        Color.parseColor(instance.instanceInfo.color_primary_font);

                TypedValue backTypedValue = new TypedValue();
                EitvApplication.getInstance().getResources().getValue(
                        R.dimen.media_shadow_transparency_factor,
                        backTypedValue,
                        true);
                // The shadow opacity comes from a dimen resource read as a float, which is then
                // applied to the primary color.
                float alphaFactor = backTypedValue.getFloat();
                int alphaPrimary =
                        ThemeUtils.withAlpha(primaryColor, alphaFactor);

                int transparent = Color.parseColor("#00000000");
                // Two transparent stops followed by the translucent primary: the shadow is clear
                // over the top half and darkens across the lower half, behind the card's text.
                int[] colors = {transparent, transparent, alphaPrimary};
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        colors);
                gradientDrawable.setCornerRadius(0f);
                infoShadow.setBackground(gradientDrawable);

                titleView.setTextColor(textColor);
                publishDateView.setTextColor(textColor);
                durationView.setTextColor(textColor);
                commentCountView.setTextColor(textColor);
                likeCountView.setTextColor(textColor);
                dislikeCountView.setTextColor(textColor);
                viewCountView.setTextColor(textColor);

                // SRC_ATOP recolors the icon's opaque pixels with the font color and keeps its
                // shape.
                commentIcon.setColorFilter(
                        textColor,
                        PorterDuff.Mode.SRC_ATOP);
                likeIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                dislikeIcon.setColorFilter(
                        textColor,
                        PorterDuff.Mode.SRC_ATOP);
                viewIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

                liveView.setTextColor(textColor);
                // The live label reuses the translucent primary as its background.
                liveView.setBackgroundColor(alphaPrimary);

                previewIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
