/*
 * Shows a user's achievements as rows in a RecyclerView, building on GeneralMediaAdapter, which
 * holds the items list and the header calls used by AchievementListFragment. createMediaViewHolder
 * inflates one row per achievement. onBindViewHolder fills that row from the Achievement at its
 * position: name, a thumbnail fetched from the server, description, points, and an overlay that is
 * shown only for blocked achievements. A tap on a row goes to the AchievementClickListener given
 * to setClickListener. That field is read at tap time, so it can be set after rows are bound.
 */
package com.telraren.eitvplay.edituser;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

import java.util.Locale;

public class AchievementAdapter extends GeneralMediaAdapter {

    /**
     * Built once in the constructor from the application context and reused for every row.
     */
    private LayoutInflater inflater;
    /**
     * Kept for theming at bind time; the same instance is also handed to the superclass.
     */
    private Instance instance;
    /**
     * May stay null; taps are then ignored.
     */
    private AchievementClickListener clickListener;

    public AchievementAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
        this.instance = instance;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row view to the parent itself.
        View view = inflater.inflate(R.layout.user_achievement_layout, parent, false);
        return new AchievementViewHolder(view);
    }

    public void setClickListener(AchievementClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The superclass binds first; the instanceof check then leaves any holder not made by this
        // adapter with only the superclass binding.
        super.onBindViewHolder(holder, position);
        if (holder instanceof AchievementViewHolder) {
            AchievementViewHolder achievHolder = (AchievementViewHolder) holder;
            // The cast assumes the item at an achievement row's position is an Achievement; any
            // other type throws ClassCastException here.
            Achievement achiev = (Achievement) items.get(position);
            achievHolder.title.setText(achiev.name);
            // Thumbnail URL is the server base, then the id, then the thumb query; for example, id
            // 42 gives base + "/achievements/42/retrieve?format=thumb".
            String url = HttpRequester.SERVER_ADDR_HTTPS + "/achievements/" + achiev.id + "/retrieve?format=thumb";
            ImageLoader.loadImage(EitvApplication.getInstance(), url, achievHolder.picture);
            achievHolder.description.setText(achiev.description);
            // Points get a leading plus sign, so 10 shows as "+10"; formatting with the default
            // locale means the digits follow that locale.
            achievHolder.points.setText(String.format(Locale.getDefault(), "+%d", achiev.points));

            // Colours are reapplied on every bind because holders are recycled between items.
            ThemeUtils.setBodyTextColor(achievHolder.title, instance);
            ThemeUtils.setBodyTextColor(achievHolder.description, instance);
            ThemeUtils.setAccentTextColor(achievHolder.points, instance);
            // The else branch must hide the overlay again, since a recycled holder may still show
            // it from an earlier blocked item.
            if (achiev.blocked) {
                if (ThemeUtils.isThemeEnabled()) {
                    // The overlay tint is the instance body font colour at 15 percent alpha; when
                    // theming is off, the layout keeps whatever background it already has.
                    int color = Color.parseColor(instance.instanceInfo.color_body_font);
                    color = ThemeUtils.withAlpha(color, 0.15F);

                    achievHolder.blockedLayout.setBackgroundColor(color);
                }
                achievHolder.blockedLayout.setVisibility(View.VISIBLE);
            } else {
                achievHolder.blockedLayout.setVisibility(View.GONE);
            }

            // The achievement is stored as the view's tag, so the click handler reads the item
            // bound last rather than one captured when the listener was made.
            achievHolder.container.setTag(achiev);
            achievHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        Achievement achievement = (Achievement) v.getTag();
                        clickListener.onAchievementClick(achievement);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's views once per holder, so binding does not search the layout each time.
     */
    public class AchievementViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        AppCompatImageView picture;
        AppCompatTextView title;
        AppCompatTextView points;
        AppCompatTextView description;

        /**
         * Overlay that covers the row only while the bound achievement is blocked.
         */
        RelativeLayout blockedLayout;

        public AchievementViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.achievement_layout);
            picture = itemView.findViewById(R.id.achievement_picture);
            title = itemView.findViewById(R.id.achievement_title);
            points = itemView.findViewById(R.id.achievement_points);
            description = itemView.findViewById(R.id.achievement_desc);
            blockedLayout = itemView.findViewById(R.id.achievement_blocked_layout);
        }
    }

}
