/*
 * Lists categories rather than media, reusing `MediaListFragment`'s views with a
 * `MediaListAdapter`. At creation it fills the adapter from the `CategoryInfoList` given to
 * `setCategoryList` and hands the adapter the listener given to `setCategoryListener`. `reload`
 * empties the adapter and fetches the list again, and `onResponse` feeds the result through
 * `addItems`, which keeps only `CategoryInfo` entries. The list is not paged.
 */
package com.telraren.eitvplay.categorybar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

public class CategoryListFragment extends MediaListFragment {
    private MediaListAdapter mediaListAdapter;
    private CategoryInfoListener categoryListener;

    private CategoryInfoList categoryList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Without an instance no adapter is created, and the fragment stays hidden.
        if (getInstance() == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        TypeInfo categories = getInstance().instanceInfo.categoryInfo;
        // The header is null when the instance has no category type info.
        String header = categories != null ? categories.title : null;

        mediaListAdapter = new MediaListAdapter(getInstance(), getUser());
        mediaListAdapter.setHeaderText(header);
        // The listener is copied into the adapter only here, so calling `setCategoryListener`
        // after creation does not reach the rows.
        mediaListAdapter.setListener(categoryListener);
        recyclerView.setAdapter(mediaListAdapter);

        // The "no data" text starts visible and is hidden by `addItems` once at least one
        // `CategoryInfo` is added. An empty list leaves it showing.
        noDataText.setVisibility(View.VISIBLE);
        addItems(categoryList.list);

        return rootView;
    }

    /**********************************************************************************************
     *********************************** Fragment Lifecycle Methods ***********************************
     *********************************************************************************************/

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mediaListAdapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        categoryList = null;
        categoryListener = null;
    }

    /**********************************************************************************************
     ************************************* MediaListFragment Methods ************************************
     *********************************************************************************************/

    @Override
    public void reload() {
        // Shows the spinner and empties the adapter before the request, so stale entries disappear
        // while the fetch runs.
        progressBar.setVisibility(View.VISIBLE);
        mediaListAdapter.clear();
        mediaListAdapter.notifyDataSetChanged();

        setCall(HttpRequester.requestCategoryList(this, false));
    }

    /**
     * Deliberately empty, because the category list comes in one response.
     */
    @Override
    public void loadMore() {
        // Nothing to do
    }

    @Override
    public void addItems(List<?> items) {
        // Only `CategoryInfo` objects are added. Example: [info, other, info] adds two rows and
        // hides the empty text.
        for (Object object : items) {
            if (object instanceof Category.CategoryInfo) {
                mediaListAdapter.addItem(object);
                noDataText.setVisibility(View.GONE);
            }
        }
        mediaListAdapter.notifyDataSetChanged();
    }

    /**********************************************************************************************
     ************************************* Response Callback Methods  *********************************
     *********************************************************************************************/

    @Override
    public void onResponse(Call call, Response response) {
        // The adapter is nulled in `onDestroyView`, so a response that arrives after the view is
        // gone is dropped.
        if (mediaListAdapter != null && response.isSuccessful() && response.body() instanceof CategoryInfoList) {
            CategoryInfoList categories = (CategoryInfoList) response.body();
            addItems(categories.list);
        }

        // Reads the progress bar once and checks it for null, because the view may already be torn
        // down when the response arrives.
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**********************************************************************************************
     *********************************** CategoryListFragment Methods ********************************
     *********************************************************************************************/

    public void setCategoryListener(CategoryInfoListener listener) {
        this.categoryListener = listener;
    }

    public void setCategoryList(CategoryInfoList categoryList) {
        this.categoryList = categoryList;
    }
}
