/*
 * RecyclerView adapter that renders ChannelInfo rows for a user group on top of
 * GeneralMediaAdapter, whose own onBindViewHolder still runs first for every holder. Each channel
 * row shows a name, description and thumbnail and takes body text colours from the instance theme.
 * A tap on a row is forwarded to the ChannelListener given through setChannelListener, with the
 * channel read back from the row's tag.
 */
package com.telraren.eitvplay.usergroup;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.channel.ChannelListener;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

public class ChannelAdapter extends GeneralMediaAdapter {

    private Instance instance;
    private LayoutInflater inflater;
    private ChannelListener channelListener;

    /**
     * Keeps the instance so theme colours can be read at bind time; the inflater comes from the
     * application context rather than from a parent view.
     */
    ChannelAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);

        this.instance = instance;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder
    createMediaViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.user_group_channel_item, parent, false);
        return new ChannelViewHolder(view);
    }

    void setChannelListener(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ChannelViewHolder) {
            final ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
            // A ChannelViewHolder row assumes the item at the same position is a ChannelInfo; the
            // cast throws ClassCastException otherwise.
            final ChannelInfo channelInfo = (ChannelInfo) items.get(position);

            // The click handler reads the channel from the tag, so a reused layout reports the
            // channel it was bound to last.
            channelViewHolder.layout.setTag(channelInfo);
            channelViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps on a row do nothing.
                    if (channelListener != null) {
                        channelListener.onChannelSelected((ChannelInfo) v.getTag(), true);
                    }
                }
            });

            channelViewHolder.nameView.setText(channelInfo.name);
            channelViewHolder.descView.setText(channelInfo.description);
            ImageLoader.loadImage(EitvApplication.getInstance(), channelInfo.thumb_url, channelViewHolder.thumbView);

            // When theming is on, the row background is the instance body font colour passed with
            // 0.15 through ThemeUtils.withAlpha; Color.parseColor throws IllegalArgumentException
            // if color_body_font cannot be parsed as a colour.
            if (ThemeUtils.isThemeEnabled()) {
                int color = ThemeUtils.withAlpha(
                        Color.parseColor(instance.instanceInfo.color_body_font), 0.15f);
                channelViewHolder.layout.setBackgroundColor(color);
            }

            ThemeUtils.setBodyTextColor(channelViewHolder.nameView, instance);
            ThemeUtils.setBodyTextColor(channelViewHolder.descView, instance);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only ChannelViewHolder rows are handled here; other holder types come from the base
        // adapter.
        if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
            // Clearing the thumbnail keeps a reused row from showing the previous channel's image
            // until the new image has loaded.
            channelViewHolder.thumbView.setImageDrawable(null);
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AppCompatImageView thumbView;
        AppCompatTextView nameView;
        AppCompatTextView descView;

        /**
         * Looks up the four row views once per holder, using the ids from the
         * user_group_channel_item layout.
         */
        public ChannelViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(
                    R.id.user_group_channel_item_layout);
            thumbView = (AppCompatImageView) itemView.findViewById(
                    R.id.user_group_channel_item_thumb);
            nameView = (AppCompatTextView) itemView.findViewById(
                    R.id.user_group_channel_item_name);
            descView = (AppCompatTextView) itemView.findViewById(
                    R.id.user_group_channel_item_desc);
        }
    }
}
