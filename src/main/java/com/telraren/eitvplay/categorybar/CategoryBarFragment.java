/*
 * Hosts the horizontal category bar and builds it in `onCreateView` from the items, thumbnail mode
 * and callback given beforehand through the setters. When the home type is enabled and the menu is
 * not customized, a Home entry is added at the front. Outside code moves the highlight through
 * `selectCategory` and `clearSelection`, which forward to the adapter by item id. The adapter
 * calls back with taps, which are passed on to the `MenuCallback`, and with scroll requests, which
 * use a scroller that centers the target item. `onDestroyView` empties the shared item list and
 * drops every reference, so the setters must be called again before the view is rebuilt.
 */
package com.telraren.eitvplay.categorybar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.menu.MenuCallback;
import com.telraren.eitvplay.screens.category.CategoryMediaActionListener;

import java.util.List;

public class CategoryBarFragment extends BaseFragment implements CategoryBarAdapter.CategorySelectListener, CategoryMediaActionListener {
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private CategoryBarAdapter adapter;

    /**
     * Set through `onInstanceUpdated`. It is read in `onCreateView` for theming and for the
     * Home-entry decision.
     */
    private Instance instance;

    private List<EitvMenuItem> items;
    private EitvMenuItem selectedItem;
    private MenuCallback listener;
    private boolean showThumbs;
    /**
     * While true, taps on the bar are ignored. Selection by id through `selectCategory` and
     * `clearSelection` still works.
     */
    private boolean selectionLocked;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.category_bar_fragment_layout, container, false);

        rootLayout = rootView.findViewById(R.id.category_bar_main_layout);
        ThemeUtils.setBodyBackground(rootLayout, instance);

        // A null or empty list hides the whole bar and creates no adapter, so the selection
        // methods become no-ops.
        if (items != null && items.size() > 0) {
            recyclerView = rootView.findViewById(R.id.category_bar);

            Context context = getContext();
            // Without an attached context the adapter cannot inflate rows, so the bar is hidden
            // instead.
            if (context == null) {
                rootView.setVisibility(View.GONE);
                return rootView;
            }

            // Overrides smooth scrolling so that the target item ends up centered rather than just
            // brought into view.
            LinearLayoutManager llm = new LinearLayoutManager(context) {
                @Override
                public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
                    // This code handles centering the view when selected
                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                        @Override
                        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                            // Returns the gap between the box center and the view center. Example:
                            // box 0..1000 and view 1200..1400 give (0 + 500) - (1200 + 100) =
                            // -800, which moves the view's center from 1300 to 500.
                            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                        }
                    };
                    smoothScroller.setTargetPosition(position);
                    startSmoothScroll(smoothScroller);
                }
            };
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(llm);

            InstanceInfo info = instance.instanceInfo;
            TypeInfo type = info.homeInfo;
            // The Home entry is added only when the home type exists and is enabled and the menu
            // is not customized. Its id "/" lets `selectCategory("/")` match it. It starts
            // selected, and inserting at index 0 shifts every other item's index by one.
            if (type != null && type.enabled && !info.menu_customization) {
                EitvMenuItem home = new EitvMenuItem();
                home.id = "/";
                home.available = true;
                home.thumb_id = R.drawable.home;
                home.url = "/";
                home.selected = true;

                // This inserts into the caller's list object itself, which the adapter then
                // shares.
                items.add(0, home);
            }

            adapter = new CategoryBarAdapter(instance, getContext(), this, items, showThumbs);
            recyclerView.setAdapter(adapter);
        } else
            rootView.setVisibility(View.GONE);
        return rootView;
    }

    /**********************************************************************************************
     *********************************** Fragment Lifecycle Methods ***********************************
     *********************************************************************************************/

    @Override
    public void onDestroyView() {

        // `items.clear()` empties the same list object passed to `setItems`, including any Home
        // entry added here.
        clearViews(rootLayout);
        if (items != null)
            items.clear();
        // Detaching the adapter releases its rows before the references below are nulled.
        if (recyclerView != null)
            recyclerView.setAdapter(null);

        rootLayout = null;
        instance = null;
        recyclerView = null;
        items = null;
        listener = null;
        selectedItem = null;
        adapter = null;
        rootView = null;

        super.onDestroyView();
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    /**********************************************************************************************
     ****************************** CategoryBarFragment Methods  *********************************
     *********************************************************************************************/

    public void clearSelection() {
        // Passes null, which matches no id, so every item is deselected and no scroll is
        // requested. Does nothing before the view is built or after it is destroyed.
        if (adapter != null)
            adapter.selectItem(null);
    }

    /**
     * `categoryPath` is compared with each item's id, so it must use the same form, such as "/"
     * for the Home entry.
     */
    public void selectCategory(String categoryPath) {
        if (adapter != null)
            adapter.selectItem(categoryPath);
    }

    public void setShowThumbs(boolean showThumbs) {
        this.showThumbs = showThumbs;
    }

    public void setItems(List<EitvMenuItem> items) {
        this.items = items;
    }

    public void setListener(MenuCallback listener) {
        this.listener = listener;
    }

    public void setSelectionLocked(boolean locked) {
        this.selectionLocked = locked;
    }

    /**********************************************************************************************
     ************************ CategoryBarAdapter.CategorySelectListener Callbacks  **************************
     *********************************************************************************************/

    @Override
    public void onCategoryClicked(final CategoryBarAdapter.CategoryItemHolder itemHolder) {
        if (selectionLocked) {
            return;
        }

        // Every item is deselected, so selection made through selectItem or the home entry is
        // cleared as well.
        if (items != null)
            for (EitvMenuItem item : items)
                item.selected = false;

        // The holder carries the item and position recorded at its last bind.
        selectedItem = itemHolder.menuItem;
        selectedItem.selected = true;
        adapter.notifyDataSetChanged();

        // The `MenuCallback` is notified before the bar scrolls, and the scroll centers the tapped
        // row through the custom scroller.
        listener.onItemSelected(selectedItem);
        recyclerView.smoothScrollToPosition(itemHolder.position);
    }

    @Override
    public void scrollToIndex(int position) {
        // Called by the adapter's `selectItem` with the matched index. It uses the same centering
        // scroller.
        recyclerView.smoothScrollToPosition(position);
    }
}
