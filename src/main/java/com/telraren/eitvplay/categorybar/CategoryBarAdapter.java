/*
 * Binds a list of menu items to the rows of a horizontal category bar. Each row shows a thumbnail
 * and a localized label, and both are colored according to the item's selected flag and the theme.
 * Selection lives only in the `selected` flag of the shared `EitvMenuItem` objects. `selectItem`
 * rewrites that flag on every item, asks the listener to scroll to the matched index and then
 * rebinds all rows. Taps on a row are handed back to the listener as the row's holder, carrying
 * the item and the position recorded at bind time.
 */
package com.telraren.eitvplay.categorybar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;

import java.util.List;

public class CategoryBarAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list object is stored, not copied, so inserts, clears and flag changes made by
     * the fragment are seen here on the next bind.
     */
    private List<EitvMenuItem> items;
    private CategorySelectListener listener;
    private Instance instance;
    /**
     * When true, thumbnails are loaded rounded from their URL and no tint is applied. When false,
     * the icon is tinted by selection state.
     */
    private boolean showThumbs;

    /**
     * Implemented by the hosting fragment. It receives row taps and is asked to scroll when a
     * selection is made by id.
     */
    interface CategorySelectListener {
        void scrollToIndex(int position);
        void onCategoryClicked(final CategoryItemHolder itemHolder);
    }

    public class CategoryItemHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        AppCompatImageView thumbView;
        AppCompatTextView thirdLevelTextView;

        /**
         * Filled in on every bind so the click handler can report the current item and position of
         * a recycled holder.
         */
        EitvMenuItem menuItem;
        int position;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.category_bar_item_layout);
            thumbView = itemView.findViewById(R.id.category_bar_item_thumb);
            thirdLevelTextView = itemView.findViewById(R.id.category_bar_item_text);
        }
    }

    public CategoryBarAdapter(Instance instance, Context context, CategorySelectListener listener,
                              List<EitvMenuItem> items, boolean showThumbs) {
        this.instance = instance;
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.showThumbs = showThumbs;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryItemHolder itemHolder = (CategoryItemHolder) holder;
        //set item content
        EitvMenuItem item = items.get(position);

        itemHolder.menuItem = item;
        // Kept on the holder so the click handler can scroll the bar back to this row.
        itemHolder.position = holder.getAdapterPosition();

        if (showThumbs)
            ImageLoader.loadRounded(context, item.thumb_url, itemHolder.thumbView);
        else {
            // With no thumbnail URL, the icon falls back to the drawable resource id stored on the
            // item.
            if (item.thumb_url == null || item.thumb_url.isEmpty()) {
                itemHolder.thumbView.setImageResource(item.thumb_id);
            } else {
                ImageLoader.loadImage(context, item.thumb_url, itemHolder.thumbView);
            }

            // Apply icon tint using ThemeUtils (only if instance exists and custom theme is enabled)
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                ThemeUtils.tintMenuIcon(itemHolder.thumbView, instance, item.selected);
            } else {
                if (item.selected) {
                    itemHolder.thumbView.setColorFilter(context.getResources().getColor(R.color.category_icon_selected), PorterDuff.Mode.SRC_ATOP);
                } else {
                    itemHolder.thumbView.setColorFilter(context.getResources().getColor(R.color.category_icon_deselected), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        String menuText = CommonUtils.pickLocalizedText(item.menu_text, instance);
        // A null or empty localized text collapses the label, so the row shows only the icon.
        if (menuText == null || menuText.isEmpty())
            itemHolder.thirdLevelTextView.setVisibility(View.GONE);
        else {
            itemHolder.thirdLevelTextView.setVisibility(View.VISIBLE);
            itemHolder.thirdLevelTextView.setText(menuText);
            
            // Apply text color using ThemeUtils (only if instance exists and custom theme is enabled)
            if (instance != null && ThemeUtils.isThemeEnabled()) {
                ThemeUtils.setBodyTextColor(itemHolder.thirdLevelTextView, instance);
            }
        }

        // The holder is stored as the tag so the click handler reads whichever item is bound when
        // the tap happens, not the one bound when the listener was created.
        itemHolder.itemLayout.setTag(itemHolder);
        itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCategoryClicked((CategoryItemHolder) v.getTag());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.category_bar_item, parent, false);

        return new CategoryItemHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Drops the previous drawable so a reused row does not briefly show the old thumbnail
        // before its new image loads.
        super.onViewRecycled(holder);
        ((CategoryItemHolder)holder).thumbView.setImageDrawable(null);
    }

    /**
     * Sets `selected` on every item whose id equals `id` and clears it on all others. If several
     * items share the id, the last one's index is used. With `id == null` nothing matches, so
     * every item is deselected and no scroll happens. Example: ids ["/", "news", "sports"] and
     * `selectItem("news")` give position 1, so the bar scrolls to index 1.
     */
    void selectItem(String id) {
        int position = -1;

        for (int i = 0; i < items.size(); i++) {
            EitvMenuItem item = items.get(i);

            if (item.id.equals(id)) {
                item.selected = true;
                position = i;
            } else {
                item.selected = false;
            }
        }

        if(listener != null && position >= 0){
            listener.scrollToIndex(position);
        }
        
        // Tint updates handled automatically by ThemeUtils in onBindViewHolder
        notifyDataSetChanged();
    }
}
