/*
 * Shows the media of one category as a paged list built on `MediaListFragment`. The category
 * passed to `setCategory` before creation supplies the title, the first page of media and the
 * starting pagination. `reload` and `loadPage` clear the list and request a page by category id,
 * and `onResponse` adds the returned media and scrolls when the page number changed. While
 * resumed, it asks the action listener to highlight this category, and it clears that highlight on
 * pause.
 */
package com.telraren.eitvplay.categorybar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;
import com.telraren.eitvplay.screens.category.CategoryMediaActionListener;

import retrofit2.Call;
import retrofit2.Response;

public class CategoryDetailFragment extends MediaListFragment {
    private Category category;
    private CategoryMediaActionListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getInstance() != null) {
            TypeInfo type = getInstance().instanceInfo.categoryInfo;
            // With no category type info, the prefix is empty and the format still inserts the
            // space. Example: "" and "News" give " News".
            String single = type != null ? type.titleSingular : "";

            setCustomTitle(String.format("%s %s", single, category.categoryInfo.name));
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (category != null) {
            addItems(category.medias);
            // Seeds pagination so the first `onResponse` can compare page numbers against it.
            pagination = category.pagination;
        }

        return rootView;
    }

    /**********************************************************************************************
     *********************************** Fragment Lifecycle Methods ***********************************
     *********************************************************************************************/

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        category = null;
        actionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause clears the highlight and resume sets it again by category id. Together they keep
        // the bar's selection matched to the visible detail screen.
        if (actionListener != null)
            actionListener.clearSelection();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (actionListener != null)
            actionListener.selectCategory(category.categoryInfo.id);
    }

    /**********************************************************************************************
     ************************************* MediaListFragment Methods ************************************
     *********************************************************************************************/

    @Override
    public void reload() {
        clearItems();
        // `reload` always asks for page 1, whereas `loadPage` asks for the given page. Both empty
        // the current list first.
        setCall(HttpRequester.requestCategory(this, category.categoryInfo.id, 1));
    }

    @Override
    public void loadPage(int page) {
        clearItems();
        setCall(HttpRequester.requestCategory(this, category.categoryInfo.id, page));
    }

    /**********************************************************************************************
     ************************************* Response Callback Methods  *********************************
     *********************************************************************************************/

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful() && response.body() instanceof Category) {
            Category body = (Category) response.body();

            addItems(body.medias);

            // The old pagination is compared before it is overwritten. A change of page, such as 1
            // to 2, triggers `scrollToNext`.
            if (pagination.current != body.pagination.current)
                scrollToNext();

            pagination = body.pagination;
        }

        // The spinner is hidden whether or not the response succeeded.
        progressBar.setVisibility(View.GONE);
    }

    /**********************************************************************************************
     *********************************** CategoryDetailFragment Methods ********************************
     *********************************************************************************************/

    public void setCategory(Category category) {
        // Must be set before `onCreateView` and `onResume`, which read its fields directly.
        this.category = category;
    }

    public void setListener(CategoryMediaActionListener listener) {
        this.actionListener = listener;
    }
}
