/*
 * Binds community entries into RecyclerView rows on top of GeneralMediaAdapter, which holds the
 * item list and the other row types. Each row shows the name, description, member text and a
 * thumbnail loaded by ImageLoader. Taps on the row or its follow button reach a CommunityListener,
 * with the community stored as the view's tag. Binding the last position calls the
 * LoadMoreListener, and that is how the owning fragment learns to fetch the next page.
 */
package com.telraren.eitvplay.community;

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
import com.telraren.eitvcloudapi.model.CommunityInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;
import com.telraren.eitvplay.callbacks.LoadMoreListener;

public class CommunityAdapter extends GeneralMediaAdapter {

    private LayoutInflater inflater;
    private CommunityListener listener;
    private LoadMoreListener loadMoreListener;

    CommunityAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
        // Built from the application rather than a view context, so inflation does not depend on
        // an activity.
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    void setListener(CommunityListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.community_list_item, viewGroup, false);
        CommunityViewHolder h = new CommunityViewHolder(v);
        return h;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The parent binds first; only community rows get the extra fields below, and other holder
        // types stay as the parent left them.
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof CommunityViewHolder) {
            CommunityViewHolder h = (CommunityViewHolder) viewHolder;
            // The item at this position is cast to CommunityInfo, so anything else stored there
            // throws.
            CommunityInfo info = (CommunityInfo) items.get(position);

            // The tags carry the entry to the click listeners, which read it back with getTag
            // instead of using the position.
            h.layout.setTag(info);
            h.followButton.setTag(info);

            h.nameText.setText(info.name);

            EitvApplication application = EitvApplication.getInstance();

            h.descText.setText(info.description);
            h.descText.setVisibility(View.VISIBLE);

            h.membersText.setText(info.members_text);
            h.descText.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(application, info.thumb_url, h.thumb);

            // Binding the last item asks for the next page
            if (loadMoreListener != null && position == items.size() - 1) {
                // With 20 items this fires when position 19 binds, and again whenever that row is
                // rebound, so the listener has to ignore calls when no page remains.
                loadMoreListener.loadMore();
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clearing the image keeps a recycled row from showing the previous thumbnail; holders of
        // other types fail the cast, and the exception is ignored.
        try {
            ((CommunityViewHolder) holder).thumb.setImageDrawable(null);
        } catch (Exception e) {

        }
    }

    @Override
    public void setSelectionListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * An inner class, so click handlers read the adapter's listener at tap time, including one set
     * after the holder was built.
     */
    public class CommunityViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        AppCompatImageView thumb;
        AppCompatTextView nameText;
        AppCompatTextView descText;
        AppCompatTextView membersText;
        AppCompatButton followButton;

        public CommunityViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.community_list_item_layout);
            thumb = v.findViewById(R.id.community_list_item_thumb);
            nameText = v.findViewById(R.id.community_list_item_name);
            followButton = v.findViewById(R.id.community_list_item_follow_btn);
            descText = v.findViewById(R.id.community_list_item_description);

            descText = v.findViewById(R.id.community_list_item_description);
            membersText = v.findViewById(R.id.community_list_members_text);

            // The row and the follow button both report onCommunityClick, so the receiver cannot
            // tell which one was tapped.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommunityClick((CommunityInfo) v.getTag());
                    }
                }
            });

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommunityClick((CommunityInfo) v.getTag());
                    }
                }
            });

            // Colors are applied once, when the holder is created, not on each bind.
            applyColors(getInstance());
        }

        /**
         * Runs only when theming is on; color_body_font must be a string Color.parseColor accepts,
         * such as #RRGGBB, or it throws. The members text keeps its layout color.
         */
        public void applyColors(Instance instance) {
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                int textColor = Color.parseColor(instance.instanceInfo.color_body_font);
                nameText.setTextColor(textColor);
                descText.setTextColor(textColor);
            }
        }
    }
}
