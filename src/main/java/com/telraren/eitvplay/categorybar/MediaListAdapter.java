/*
 * Adapts `GeneralMediaAdapter` to show category entries using the generic media item layout. Each
 * row keeps only a title and thumbnail, and the date, duration, bottom info, playlist bar and
 * locked overlay are hidden on every bind. Theme colors are applied once per holder when it is
 * created. The row's click handler reads the `CategoryInfo` stored as the tag during bind and
 * reports it to the `CategoryInfoListener`.
 */
package com.telraren.eitvplay.categorybar;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

public class MediaListAdapter extends GeneralMediaAdapter {
    private CategoryInfoListener listener;
    private Instance instance;
    private LayoutInflater inflater;

    MediaListAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);

        this.instance = instance;
        // Built from the application object, so rows can be inflated without an Activity context.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    public class MediaItemHolder extends RecyclerView.ViewHolder {
        FrameLayout mainLayout;
        RelativeLayout shadowLayout;
        AppCompatTextView titleView;
        AppCompatImageView thumbView;
        AppCompatTextView dateView;
        AppCompatTextView durationView;
        LinearLayout playlistBar;
        RelativeLayout lockedLayout;
        AppCompatImageView lockedIcon;
        RelativeLayout bottomInfoLayout;

        public MediaItemHolder(View itemView) {
            super(itemView);

            mainLayout = itemView.findViewById(R.id.media_item_main_layout);
            shadowLayout = itemView.findViewById(R.id.media_item_info_shadow);
            titleView = itemView.findViewById(R.id.media_item_title);
            thumbView = itemView.findViewById(R.id.media_item_thumbnail);
            dateView = itemView.findViewById(R.id.media_item_publish_date);
            durationView = itemView.findViewById(R.id.media_item_duration);
            playlistBar = itemView.findViewById(R.id.media_item_playlist_bar);
            lockedLayout = itemView.findViewById(R.id.media_item_preview_locked);
            lockedIcon = itemView.findViewById(R.id.media_item_preview_icon);
            // Registered once per holder. Reading the tag at click time makes a recycled row
            // report its currently bound category.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onCategoryInfoSelected((Category.CategoryInfo) v.getTag());
                }
            });

            bottomInfoLayout = itemView.findViewById(R.id.media_item_bottom_info_layout);

            // Colors are applied when the holder is created, not in `onBindViewHolder`.
            applyInstanceColors(instance);
        }

        public void applyInstanceColors(Instance instance) {
            // Only apply colors if custom theme is enabled
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // `Color.parseColor` throws `IllegalArgumentException` on a malformed color
                // string.
                int primaryColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
                int fontColor = Color.parseColor(instance.instanceInfo.color_primary_font);
                final TypedValue alphaFactorValue = new TypedValue();
                // The alpha factor for the shadow is read as a float from a dimension resource.
                EitvApplication.getInstance().getResources().getValue(R.dimen.media_shadow_transparency_factor, alphaFactorValue, true);
                int shadowColor = ThemeUtils.withAlpha(primaryColor, alphaFactorValue.getFloat());
                int shadowEndColor = Color.parseColor("#00000000");

                // A `GradientDrawable` spaces three colors evenly. The top half therefore stays
                // transparent and the bottom half fades into the semi-transparent primary color
                // behind the text.
                int[] colors = new int[]{shadowEndColor, shadowEndColor, shadowColor};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gd.setCornerRadius(0);

                shadowLayout.setBackground(gd);
                titleView.setTextColor(fontColor);
                dateView.setTextColor(fontColor);
                durationView.setTextColor(fontColor);
                lockedIcon.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.general_media_list_item, parent, false);

        return new MediaItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first. Only `MediaItemHolder` rows are then rewritten for a
        // category, and other holder types are left as the base class bound them.
        super.onBindViewHolder(holder, position);

        if (holder instanceof MediaItemHolder) {
            MediaItemHolder itemHolder = (MediaItemHolder) holder;
            Category.CategoryInfo item = (Category.CategoryInfo) items.get(position);

            // The tag is what the click handler casts back to `CategoryInfo`.
            itemHolder.mainLayout.setTag(item);
            itemHolder.dateView.setVisibility(View.GONE);
            itemHolder.durationView.setVisibility(View.GONE);
            itemHolder.bottomInfoLayout.setVisibility(View.GONE);
            itemHolder.playlistBar.setVisibility(View.GONE);
            itemHolder.lockedLayout.setVisibility(View.GONE);
            itemHolder.titleView.setText(item.name);
            ImageLoader.loadImage(EitvApplication.getInstance(), item.thumb_url, itemHolder.thumbView);
        }
    }

    /**
     * Must be set before rows are tapped, or the click handler silently does nothing.
     */
    void setListener(CategoryInfoListener listener) {
        this.listener = listener;
    }
}
