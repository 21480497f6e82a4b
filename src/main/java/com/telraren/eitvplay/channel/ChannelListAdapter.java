/*
 * Shows ChannelInfo items as rows with a thumbnail, a name and a subscribe toggle, built on the
 * shared media adapter. A row tap reports the channel to the ChannelListener. A button tap sends a
 * subscribe or unsubscribe request and disables the button until a reply; an HTTP 200 flips the
 * stored subscribed flag, and every reply rebinds all rows. Binding the last position calls the
 * LoadMoreListener so the owner can fetch another page, and the button is hidden when subscribing
 * is switched off or no user is known.
 */
package com.telraren.eitvplay.channel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.drawer.ThemeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelListAdapter extends GeneralMediaAdapter {
    private boolean hideSubscribe;
    private LayoutInflater inflater;
    private LoadMoreListener presenter;

    ChannelListAdapter(Instance instance, User user, boolean hideSubscribe) {
        super(instance, user, false, false, null);
        this.hideSubscribe = hideSubscribe;
        // The inflater comes from the application instance once and is reused for every row.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.channel_list_item, parent, false);
        return new ChannelViewHolder(view);
    }

    private ChannelListener listener;

    void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
            ChannelInfo channelInfo = (ChannelInfo) items.get(position);
            // Each clickable view carries its ChannelInfo as a tag; the click listeners, set once
            // per holder, read it back, so rebinding a recycled row retargets them.
            channelViewHolder.layout.setTag(channelInfo);
            channelViewHolder.nameView.setText(channelInfo.name);
            Context mContext = EitvApplication.getInstance();
            // Subscribed channels show the cancel label in the accent style or on the red
            // background; others show subscribe in the primary style or on the confirm background.
            // The themed styles need an instance and theming switched on.
            if (!hideSubscribe && getUser() != null) {
                if (channelInfo.subscribed) {
                    channelViewHolder.followButton.setText(mContext.getString(R.string.cancel_subscription));
                    if (null != getInstance() && ThemeUtils.isThemeEnabled()) {
                        ThemeUtils.styleAccentButton(channelViewHolder.followButton, getInstance());
                    } else {
                        channelViewHolder.followButton.setBackground(mContext.getResources().getDrawable(R.drawable.general_red_button_background));
                    }
                } else {
                    channelViewHolder.followButton.setText(mContext.getString(R.string.subscribe));
                    if (null != getInstance() && ThemeUtils.isThemeEnabled()) {
                        ThemeUtils.stylePrimaryButton(channelViewHolder.followButton, getInstance());
                    } else {
                        channelViewHolder.followButton.setBackground(mContext.getResources().getDrawable(R.drawable.round_confirm_button_background));
                    }
                }
                channelViewHolder.followButton.setTag(channelInfo);
                channelViewHolder.followButton.setVisibility(View.VISIBLE);
            } else {
                channelViewHolder.followButton.setVisibility(View.GONE);
            }
            channelViewHolder.descriptionView.setText(channelInfo.description);
            // The description text is filled in, but the view is always hidden.
            channelViewHolder.descriptionView.setVisibility(View.GONE);
            ImageLoader.loadImage(mContext, channelInfo.thumb_url, channelViewHolder.thumb);
            // Binding the last row asks for more: with 20 items, binding position 19 calls
            // loadMore. It fires again whenever that row is rebound, for example after
            // notifyDataSetChanged.
            if (presenter != null && position == items.size() - 1) {
                presenter.loadMore();
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // The cast throws for holders not created by this adapter, and the catch ignores that; for
        // channel rows the thumbnail is cleared so a recycled row does not show the old image.
        try {
            ((ChannelViewHolder) holder).thumb.setImageDrawable(null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setSelectionListener(LoadMoreListener presenter) {
        this.presenter = presenter;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        AppCompatImageView thumb;
        AppCompatTextView nameView;
        AppCompatButton followButton;
        AppCompatTextView descriptionView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.channel_list_item_layout);
            thumb = itemView.findViewById(R.id.channel_list_item_thumb);
            nameView = itemView.findViewById(R.id.channel_list_item_name);
            followButton = itemView.findViewById(R.id.channel_list_item_follow_btn);
            descriptionView = itemView.findViewById(R.id.channel_list_item_description);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onChannelSelected((ChannelInfo) view.getTag(), false);
                    }
                }
            });

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ChannelInfo channelInfo = (ChannelInfo) view.getTag();
                    Callback callback = new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {
                            followButton.setEnabled(true);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Only a successful DefaultPostResponse with code 200 toggles the
                            // flag; notifyDataSetChanged runs either way so the label matches the
                            // stored state.
                            if (response.isSuccessful() && response.body() instanceof DefaultPostResponse) {
                                if (response.code() == 200) {
                                    channelInfo.subscribed = !channelInfo.subscribed;
                                }
                            }
                            ChannelListAdapter.this.notifyDataSetChanged();
                            followButton.setEnabled(true);
                        }
                    };
                    // The request asks for the opposite of the current state: true to subscribe
                    // when not subscribed, false to cancel. The button is disabled right after
                    // sending and re-enabled by either callback, blocking repeat taps meanwhile.
                    HttpRequester.subscribeChannel(callback, channelInfo.id, !channelInfo.subscribed);
                    followButton.setEnabled(false);
                }
            });

            // Text colours are set once per holder from the instance's body font colour, and only
            // when theming is switched on.
            applyTheme(getInstance());
        }

        public void applyTheme(Instance instance) {
            if (null != instance && ThemeUtils.isThemeEnabled()) {
                int color = Color.parseColor(instance.instanceInfo.color_body_font);
                nameView.setTextColor(color);
                descriptionView.setTextColor(color);
            }
        }
    }
}
