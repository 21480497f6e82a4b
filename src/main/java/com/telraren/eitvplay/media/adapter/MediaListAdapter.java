/*
 * Shows media entries in a RecyclerView as cards with a title, a thumbnail and a localized
 * start/end schedule, and reports a tapped card as a media selection. The entries list, the
 * inflater and the click listener come from the base adapter. Each inflated card gets a
 * MediaItemHolder, which onBindViewHolder fills per position. Each holder hides its counter,
 * playlist, lock and live widgets once, when it is created, so only the title, thumbnail and date
 * text change per bind. The tapped entry is passed through the main layout's tag: onBindViewHolder
 * sets it and the holder's click listener reads it back.
 */
package com.telraren.eitvplay.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.image.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaListAdapter extends BaseListAdapter {
    /**
     * Source of the theme colors that each new holder applies; when null, holders keep the
     * layout's own colors.
     */
    private Instance instance;

    public MediaListAdapter(final Instance instance, User user) {
        this.instance = instance;
        // Set before any binding. Because getItemId returns the position, an item's stable id is
        // simply its index in the list.
        this.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // The count is read straight from the base adapter's items list, so that list must exist
        // before RecyclerView asks for the count.
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // One layout serves every view type, so viewType is not used and every holder is a
        // MediaItemHolder; RecyclerView attaches the view itself, hence attachToRoot is false.
        itemView = inflater.inflate(R.layout.general_media_list_item, parent, false);
        return new MediaItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof  MediaItemHolder) {
            MediaItemHolder holder = (MediaItemHolder) viewHolder;

            // Entries are cast to GeneralMediaInfo. A null entry returns early, so a recycled
            // holder keeps showing whatever it was last bound to.
            final GeneralMediaInfo media = (GeneralMediaInfo) this.items.get(position);
            if (media == null) {
                return;
            }
            // The click listener in MediaItemHolder reads this tag. It is set on every bind so
            // that a tap reports the entry now shown, not the one the holder showed before.
            holder.mainLayout.setTag(media);
            holder.titleView.setText(media.name);

            // The thumbnail is loaded with the application context rather than a view context.
            ImageLoader.loadImage(EitvApplication.getInstance(), media.thumb_url, holder.thumbnailView);

            try {
                // The 'Z' is matched as a literal, not a zone, so the formatter's time zone is set
                // to UTC explicitly.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // If either timestamp fails to match the pattern, the exception skips the rest of
                // the block, and publishDateView keeps its previous text.
                Date start = formatter.parse(media.start);
                Date end = formatter.parse(media.end);

                Context context = EitvApplication.getInstance();
                // The date part comes from CommonUtils for the default locale, followed by a
                // 24-hour time. This formatter uses the device's default time zone, so a UTC
                // instant is displayed in local time.
                String pattern = String.format("%s HH:mm", CommonUtils.getDatePattern(Locale.getDefault()));
                DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                String startDateF = dateFormat.format(start);
                String endDateF = dateFormat.format(end);
                // Produces two lines, "<start label>: <start>" and "<end label>: <end>", with both
                // labels taken from string resources.
                String msg = String.format(Locale.getDefault(), "%s: %s\n%s: %s",
                        context.getString(R.string.start),
                        startDateF,
                        context.getString(R.string.end),
                        endDateF);
                holder.publishDateView.setText(msg);
            } catch (ParseException e) {
                // A parse failure is only logged; no schedule text is set for this bind.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        MediaItemHolder mHolder = (MediaItemHolder) holder;
        // Clearing the drawable stops a recycled card from showing its old thumbnail while the
        // next image loads.
        mHolder.thumbnailView.setImageDrawable(null);
    }

    @Override
    public long getItemId(int position) {
        // An id equal to the position means that inserting or removing entries gives the same
        // entry a different id.
        return position;
    }

    class MediaItemHolder extends RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        RelativeLayout infoShadow;
        AppCompatTextView titleView;
        AppCompatTextView publishDateView;
        AppCompatTextView durationView;
        AppCompatImageView thumbnailView;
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
        AppCompatImageView previewIconView;
        AppCompatTextView liveView;

        /**
         * Every lookup must find its view, because the fields are used below without null checks.
         */
        MediaItemHolder(View itemView) {
            super(itemView);
            this.mainLayout = itemView.findViewById(R.id.media_item_main_layout);
            this.infoShadow = itemView.findViewById(R.id.media_item_info_shadow);
            this.titleView = itemView.findViewById(R.id.media_item_title);
            this.publishDateView = itemView.findViewById(R.id.media_item_publish_date);
            this.durationView = itemView.findViewById(R.id.media_item_duration);
            this.thumbnailView = itemView.findViewById(R.id.media_item_thumbnail);
            this.commentCountView = itemView.findViewById(R.id.media_item_comment_count);
            this.likeCountView = itemView.findViewById(R.id.media_item_like_count);
            this.dislikeCountView = itemView.findViewById(R.id.media_item_dislike_count);
            this.viewCountView = itemView.findViewById(R.id.media_item_view_count);
            this.commentIcon = itemView.findViewById(R.id.media_item_comment_icon);
            this.likeIcon = itemView.findViewById(R.id.media_item_like_icon);
            this.dislikeIcon = itemView.findViewById(R.id.media_item_dislike_icon);
            this.viewIcon = itemView.findViewById(R.id.media_item_view_icon);
            this.playlistBar = itemView.findViewById(R.id.media_item_playlist_bar);
            this.playlistQtyView = itemView.findViewById(R.id.media_item_playlist_qty);
            this.playlistTextView = itemView.findViewById(R.id.media_item_playlist_text);
            this.previewLockedView = itemView.findViewById(R.id.media_item_preview_locked);
            this.previewIconView = itemView.findViewById(R.id.media_item_preview_icon);
            this.liveView = itemView.findViewById(R.id.media_item_live_view);

            this.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read from the adapter at click time, not at construction, so
                    // a listener set after holders exist still receives taps. A null listener
                    // makes the tap do nothing.
                    MediaSelectionListener listener = MediaListAdapter.this.clickListener;
                    if (listener != null) {
                        listener.onMediaSelected((GeneralMediaInfo) view.getTag());
                    }
                }
            });

            this.infoShadow = itemView.findViewById(R.id.media_item_info_shadow);
            this.titleView = itemView.findViewById(R.id.media_item_title);
            this.publishDateView = itemView.findViewById(R.id.media_item_publish_date);
            this.thumbnailView = itemView.findViewById(R.id.media_item_thumbnail);

            // These widgets are hidden once per holder, and onBindViewHolder never shows them
            // again, so a card only ever shows its title, thumbnail, date and shadow.
            this.durationView.setVisibility(View.GONE);
            this.commentCountView.setVisibility(View.GONE);
            this.likeCountView.setVisibility(View.GONE);
            this.dislikeCountView.setVisibility(View.GONE);
            this.viewCountView.setVisibility(View.GONE);
            this.commentIcon.setVisibility(View.GONE);
            this.likeIcon.setVisibility(View.GONE);
            this.dislikeIcon.setVisibility(View.GONE);
            this.viewIcon.setVisibility(View.GONE);
            this.playlistBar.setVisibility(View.GONE);
            this.playlistQtyView.setVisibility(View.GONE);
            this.playlistTextView.setVisibility(View.GONE);
            this.previewLockedView.setVisibility(View.GONE);
            this.previewIconView.setVisibility(View.GONE);
            this.liveView.setVisibility(View.GONE);

            // Runs once per holder rather than per bind, because the colors depend only on the
            // adapter's instance and not on the entry.
            applyInstanceColors(MediaListAdapter.this.instance);
        }

        public void applyInstanceColors(Instance instance) {
            // Without an instance, or when theming is off, the layout's own colors are kept.
            // Otherwise Color.parseColor throws IllegalArgumentException for a color string it
            // cannot parse.
            if (instance == null || !ThemeUtils.isThemeEnabled()) {
                return;
            }

            int colorPrimaryBg = Color.parseColor(instance.instanceInfo.color_primary_bg);
            int colorPrimaryFont = Color.parseColor(instance.instanceInfo.color_primary_font);

            TypedValue alphaFactorValue = new TypedValue();
            Context context = EitvApplication.getInstance();
            // Reads the dimension as a raw float; passing true resolves any resource reference
            // first.
            context.getResources().getValue(R.dimen.media_shadow_transparency_factor, alphaFactorValue, true);

            int adjustedAlphaColorPrimaryBg = ThemeUtils.withAlpha(colorPrimaryBg, alphaFactorValue.getFloat());

            // Top-to-bottom gradient from transparent to the shadow color
            int[] gradientColors = new int[]{
                    Color.parseColor("#00000000"),
                    Color.parseColor("#00000000"),
                    adjustedAlphaColorPrimaryBg,
            };
            // GradientDrawable spaces three colors evenly, at 0, 0.5 and 1. The two transparent
            // stops keep the top half clear, so the shadow fades in from the middle down to the
            // bottom edge behind the text.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColors);
            gradientDrawable.setCornerRadius(0f);

            this.infoShadow.setBackground(gradientDrawable);

            this.titleView.setTextColor(colorPrimaryFont);
            this.publishDateView.setTextColor(colorPrimaryFont);
            this.durationView.setTextColor(colorPrimaryFont);
            this.commentCountView.setTextColor(colorPrimaryFont);
            this.likeCountView.setTextColor(colorPrimaryFont);
            this.dislikeCountView.setTextColor(colorPrimaryFont);
            this.viewCountView.setTextColor(colorPrimaryFont);
            // SRC_ATOP paints the font color only over the icon's opaque pixels, which recolors
            // the glyph while keeping its shape.
            this.commentIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.likeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.dislikeIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.viewIcon.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
            this.liveView.setTextColor(colorPrimaryFont);
            // The live badge shares the semi-transparent shadow color so that it matches the
            // gradient.
            this.liveView.setBackgroundColor(adjustedAlphaColorPrimaryBg);
            this.previewIconView.setColorFilter(colorPrimaryFont, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
