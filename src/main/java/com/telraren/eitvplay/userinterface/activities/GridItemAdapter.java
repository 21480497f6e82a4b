/*
 * Backs a grid of ItemData entries, each cell showing an image Glide loads from the item's title
 * value and a text label of its id. Two lists are kept: items, the caller's list that the grid
 * reads, and allItems, a copy taken at construction. filter rebuilds items from that copy and asks
 * the grid to redraw, so getCount, getItem and getView always see the filtered list.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.model.ItemData;

import java.util.LinkedList;
import java.util.Locale;

public class GridItemAdapter extends BaseAdapter {

    /**
     * This is the caller's own list object, so filtering changes the caller's list in place.
     */
    private LinkedList<ItemData> items = null;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Snapshot of the full list at construction; entries added to the caller's list later are not
     * in it, and the next filter drops them.
     */
    private LinkedList<ItemData> allItems;

    public GridItemAdapter(Context context, Instance instance, LinkedList<ItemData> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        allItems = new LinkedList<>();
        allItems.addAll(items);
    }

    /**
     * text must not be null. Matching is a case-insensitive substring test on the id. Example: ids
     * "News" and "Sports" with text "NE" lowercase to "ne", only "news" contains it, so one item
     * stays; an empty string restores every item.
     */
    public void filter(String text) {
        String search = text.toLowerCase(Locale.getDefault());
        items.clear();
        if (search.length() == 0) {
            items.addAll(allItems);
        } else {
            for (ItemData item : allItems) {
                if (item.getId().toLowerCase(Locale.getDefault()).contains(search)) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.activity_custom_grid_view, null);
        ViewHolder holder = null;

        if (view.getTag() == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // DATA keeps the fetched source data in the disk cache, and override scales the decoded
        // image to 100 by 100 pixels.
        Glide.with(context).load(items.get(position).getTitle()).
                apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).
                apply(new RequestOptions().override(100, 100)).
                into(holder.imageView);

        ThemeUtils.resetTextColor(holder.textView);
        holder.textView.setText(items.get(position).getId());

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemData getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position itself serves as the id, so an item's id changes when filtering moves it.
        return arg0;
    }

    public static class ViewHolder {
        AppCompatImageView imageView;
        AppCompatTextView textView;

        public ViewHolder(View view) {
            textView = view.findViewById(R.id.app_gridview_text);
            imageView = view.findViewById(R.id.app_gridview_image);
        }
    }
}
