/*
 * Builds the row view for each menu tree node from an EitvMenuItem: localized text, a follow star,
 * an icon from a URL or a drawable resource, and either a count badge or a plus/minus expand icon.
 * Tint, text color and thumb shape come from setters that createNodeView reads when each row is
 * built, so they must be set before the tree creates its views. Text clicks reach the
 * MenuItemListener only for items with a URL. Node clicks flip the expand icon and make child rows
 * focusable.
 */
package com.telraren.eitvplay.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.image.RoundedBitmapTarget;
import com.telraren.eitvplay.image.TintFilter;
import com.telraren.eitvplay.image.TintedBitmapTarget;
import com.unnamed.b.atv.model.TreeNode;

import java.util.List;
import java.util.Locale;

public class MenuNodeAdapter extends TreeNode.BaseNodeViewHolder<EitvMenuItem> {
    private MenuItemListener listener;
    /**
     * Zero means no tint, so fully transparent black can never be used as a tint.
     */
    private int iconTint;
    /**
     * Left at 0 if setTextColor is never called, which gives transparent text.
     */
    private int textColor;
    /**
     * Used only for URL thumbnails, and only when iconTint is 0.
     */
    private int placeholderTint;
    private boolean circleThumbs;
    private Instance instance;

    public MenuNodeAdapter(Context context, MenuItemListener listener, Instance instance) {
        super(context);
        this.listener = listener;
        this.instance = instance;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createNodeView(final TreeNode parent, final EitvMenuItem data) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so attributes such as layout sizes on the layout's root are
        // not applied.
        View view = layoutInflater.inflate(R.layout.node_layout, null);
        final AppCompatImageView iconItem = view.findViewById(R.id.menu_icon);
        final AppCompatImageView star = view.findViewById(R.id.menu_star);
        final AppCompatTextView item = view.findViewById(R.id.node_text);
        // The text view never takes focus itself; focus goes to whole rows when their parent
        // expands.
        item.setFocusable(false);
        item.setFocusableInTouchMode(false);
        item.setText(CommonUtils.pickLocalizedText(data.menu_text, instance));
        item.setTextColor(textColor);

        star.setVisibility(data.following ? View.VISIBLE : View.GONE);

        // A URL wins over thumb_id: an item with both a URL and a resource id loads only the URL.
        if (data.thumb_url != null && !data.thumb_url.isEmpty()) {
            TintFilter tintFilter = null;
            // iconTint takes priority. For example, iconTint 0 with a nonzero placeholderTint uses
            // the placeholder tint, and both 0 leaves the bitmap untinted.
            if(iconTint != 0){
                tintFilter = new TintFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
            else if(placeholderTint != 0){
                tintFilter = new TintFilter(placeholderTint, PorterDuff.Mode.SRC_IN);
            }
            com.bumptech.glide.request.target.BitmapImageViewTarget barget;
            if(circleThumbs){
                barget = new RoundedBitmapTarget(context, iconItem, tintFilter);
            }else{
                barget = new TintedBitmapTarget(iconItem, tintFilter);
            }
            ImageLoader.loadIntoTarget(context, data.thumb_url, barget);

        } else if (data.thumb_id != 0) {
            Drawable drawable = context.getResources().getDrawable(data.thumb_id);
            iconItem.setImageDrawable(drawable);
            if(iconTint != 0) {
                iconItem.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
        // The click handler reads the item back from the tag rather than from the captured data.
        item.setTag(data);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (view.getTag() instanceof EitvMenuItem) {
                        EitvMenuItem eitvMenuItem = (EitvMenuItem) view.getTag();
                        // An item with a null or empty URL is ignored on click.
                        if (eitvMenuItem.getUrl() == null || eitvMenuItem.getUrl().isEmpty()) {
                            return;
                        }
                        listener.onItemClick(eitvMenuItem);
                    }
                }
            }
        });

        final AppCompatTextView nodeCount = view.findViewById(R.id.node_count);
        final ImageView plus = view.findViewById(R.id.node_plus_icon);

        if (ThemeUtils.isThemeEnabled()) {
            // Color.parseColor throws IllegalArgumentException if the theme color strings cannot
            // be parsed.
            int bgColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
            int fontColor = Color.parseColor(instance.instanceInfo.color_primary_font);

            GradientDrawable drawable = (GradientDrawable) nodeCount.getResources().getDrawable(R.drawable.menu_node_count_background);
            // The badge is filled and outlined in the font color, with its digits drawn in the
            // background color.
            drawable.setColor(fontColor);
            drawable.setStroke(2, fontColor);
            nodeCount.setBackground(drawable);
            nodeCount.setTextColor(bgColor);

            plus.setColorFilter(fontColor);

        } else {
            int tintColor = ContextCompat.getColor(context, R.color.menu_node_tree_icon_tint);
            plus.setColorFilter(tintColor);
        }

        // With a positive count, the badge replaces the plus icon and no node click listener is
        // set.
        if (data.count > 0) {
            nodeCount.setText(String.format(Locale.getDefault(), "%d", data.count));
            nodeCount.setVisibility(View.VISIBLE);
            plus.setVisibility(View.GONE);
        } else {
            nodeCount.setVisibility(View.GONE);
            boolean hasChildren = false;
            // The plus shows only if at least one child is available. For example, children
            // [unavailable, available] make it visible, and [unavailable] hides it.
            if (data.children != null && !data.children.isEmpty()) {
                for (EitvMenuItem i : data.children) {
                    if (i.available) {
                        hasChildren = true;
                        break;
                    }
                }
                if (hasChildren) {
                    plus.setVisibility(View.VISIBLE);
                } else {
                    plus.setVisibility(View.GONE);
                }
            } else {
                plus.setVisibility(View.GONE);
            }
            // The node is stored on the plus view so the click handler reads it back from there.
            plus.setTag(R.id.node_plus_icon, parent);
            parent.setClickListener(new TreeNode.TreeNodeClickListener() {
                @Override
                public void onClick(TreeNode node, Object object) {
                    TreeNode selectedNode = (TreeNode) plus.getTag(R.id.node_plus_icon);
                    // Flips the selected flag, which follows the expansion the tree view toggles after this
                    // listener, and swaps the plus and minus icons to match.
                    boolean expand = !selectedNode.isSelected();
                    selectedNode.setSelected(expand);

                    if (expand) {
                        plus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.minus));
                    } else {
                        plus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.plus));
                    }

                    // Every child is visited, including unavailable ones.
                    List<TreeNode> cl = selectedNode.getChildren();
                    // Child rows become focusable once shown; the first child takes focus.
                    for (TreeNode ac : cl) {
                        View f = ac.getViewHolder().getView();
                        f.setFocusable(true);
                        f.setFocusableInTouchMode(true);
                        if (ac.isFirstChild()) f.requestFocus();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Like the other setters, this affects only rows built after the call.
     */
    public void setPlaceholderTint(int placeholderTint) {
        this.placeholderTint = placeholderTint;
    }

    /**
     * Applies only to icons loaded from a URL.
     */
    public void setCircleThumbs(boolean circleThumbs) {
        this.circleThumbs = circleThumbs;
    }


    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setIconTint(int iconTint) {
        this.iconTint = iconTint;
    }

    /**
     * Receives text clicks for items whose URL is not empty.
     */
    public interface MenuItemListener {
        void onItemClick(EitvMenuItem item);
    }
}
