/*
 * Binds UserRank entries from the inherited items list into leaderboard rows, on top of
 * GeneralMediaAdapter's own binding. An entry with an empty name is drawn as the column-title row,
 * using string resources and no thumbnail. Any other entry shows its position, name, points and a
 * rounded thumbnail. Binding the last item calls selectionListener.loadMore so the owner can fetch
 * the next page. Row text color follows the instance's body font color when theming is enabled.
 */
package com.telraren.eitvplay.leaderboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UserRank;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;

import java.util.Locale;

public class LeaderboardAdapter extends GeneralMediaAdapter {

    private LayoutInflater inflater;

    LeaderboardAdapter(Context context, Instance instance, User user) {
        super(instance, user, false, false, null);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder createMediaViewHolder(ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.leaderboard_list_item, viewGroup, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The base class binds first; holders that are not LeaderboardViewHolder get only that
        // binding.
        super.onBindViewHolder(viewHolder, i);

        if (viewHolder instanceof LeaderboardViewHolder) {
            Context context = EitvApplication.getInstance();
            LeaderboardViewHolder holder = (LeaderboardViewHolder) viewHolder;
            // Position i indexes items directly, so every entry that reaches a
            // LeaderboardViewHolder must be a UserRank, or the cast throws.
            UserRank item = (UserRank) items.get(i);
            if (item != null) {
                if (!item.name.isEmpty()) {
                    // Formatting with the default locale renders the digits in the user's locale,
                    // so position 3 shows as "3" in most locales.
                    holder.positionView.setText(String.format(Locale.getDefault(), "%d", item.position));
                    holder.nameView.setText(item.name);
                    holder.pointsView.setText(String.format(Locale.getDefault(), "%d", item.points));
                    ImageLoader.loadRounded(context, item.thumb_url, holder.thumbView);
                } else {
                    holder.positionView.setText(context.getString(R.string.position));
                    holder.nameView.setText(context.getString(R.string.prompt_name));
                    holder.pointsView.setText(context.getString(R.string.points_count));
                    // Resource 0 clears the thumbnail, because a reused holder may still show the
                    // picture of an earlier rank.
                    holder.thumbView.setImageResource(0);
                }
            }
        }

        // Runs for every holder type. With 21 items, binding index 20 calls loadMore each time
        // that row is bound again, so the listener must ignore calls while no further page exists.
        if (selectionListener != null && i == (items.size() - 1)) {
            selectionListener.loadMore();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        if (viewHolder instanceof LeaderboardViewHolder) {
            LeaderboardViewHolder holder = (LeaderboardViewHolder) viewHolder;
            // Clears the thumbnail on recycling, so a reused row does not briefly show the old
            // picture before the next load finishes.
            holder.thumbView.setImageDrawable(null);
        }
    }

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView positionView;
        AppCompatImageView thumbView;
        AppCompatTextView nameView;
        AppCompatTextView pointsView;

        public LeaderboardViewHolder(View itemView) {
            super(itemView);
            positionView = itemView.findViewById(R.id.leaderboard_item_position);
            thumbView = itemView.findViewById(R.id.leaderboard_item_thumb);
            nameView = itemView.findViewById(R.id.leaderboard_item_name);
            pointsView = itemView.findViewById(R.id.leaderboard_item_points);
            // The inner holder reaches the enclosing adapter's getInstance(), so the colors are
            // set once, when the holder is created.
            applyTextColor(getInstance());
        }

        public void applyTextColor(Instance instance) {
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // color_body_font must be a string Color.parseColor accepts, such as "#RRGGBB",
                // otherwise this throws IllegalArgumentException.
                int color = Color.parseColor(instance.instanceInfo.color_body_font);
                positionView.setTextColor(color);
                nameView.setTextColor(color);
                pointsView.setTextColor(color);
            }
        }
    }
}
