/*
 * Lists the media and channels returned for a SearchQuery, using MediaListFragment's list,
 * progress bar and empty-data text. A result handed over with setSearchResult is shown at once;
 * otherwise onCreateView requests page 1, and onResponse appends each page that arrives. reload
 * and loadMore repeat the same kind of query, choosing a category, channel or plain text search by
 * the query's runtime type. reload starts again from page 1, while loadMore asks for the page
 * after the current pagination.
 */
package com.telraren.eitvplay.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaListFragment;

import retrofit2.Response;

public class SearchResultsFragment extends MediaListFragment
{
    private SearchQuery query;
    private Search searchResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no query the title ends with an empty string, and the fetch below searches for that
        // same text.
        String text = query != null ? query.text : "";
        setCustomTitle(String.format("%s %s", getString(R.string.search_by), text));

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // With no ready result, the spinner shows while page 1 loads, and the empty text stays
        // hidden until a reply arrives.
        if (searchResult == null)
        {
            if (query instanceof CategorySearch)
            {
                CategorySearch categoryQuery = (CategorySearch) query;
                setCall(HttpRequester.searchCategories(this, categoryQuery.text, categoryQuery.categoryIds, 1));
            }
            else if (query instanceof ChannelSearch)
            {
                ChannelSearch channelQuery = (ChannelSearch) query;
                setCall(HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, 1));
            }
            else
            {
                setCall(HttpRequester.search(this, text, 1));
            }
            noDataText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            addItems(searchResult.medias);
            // Media pagination is kept unless channels still have further pages to load.
            pagination = searchResult.pagination;

            addItems(searchResult.channels);
            // For example, with media on page 1 of 3 and channels on page 1 of 2, pagination
            // becomes the channel one, so loadMore asks for page 2.
            if (searchResult.channel_pagination != null && !searchResult.channel_pagination.last)
            {
                pagination = searchResult.channel_pagination;
            }

            // Here the empty text depends on the media list alone, even when channels were
            // returned.
            if (searchResult.medias.size() == 0)
            {
                noDataText.setVisibility(View.VISIBLE);
            }
            else
            {
                noDataText.setVisibility(View.GONE);
            }

            progressBar.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (searchResult != null)
        {
            searchResult.medias.clear();
        }
        searchResult = null;
    }

    @Override
    public void reload()
    {
        // Existing items are cleared so that page 1 of the same query replaces them.
        clearItems();
        progressBar.setVisibility(View.VISIBLE);
        if (query instanceof CategorySearch)
        {
            CategorySearch categoryQuery = (CategorySearch) query;
            setCall(HttpRequester.searchCategories(this, categoryQuery.text, categoryQuery.categoryIds, 1));
        }
        else if (query instanceof ChannelSearch)
        {
            ChannelSearch channelQuery = (ChannelSearch) query;
            setCall(HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, 1));
        }
        else
        {
            setCall(HttpRequester.search(this, query.text, 1));
        }
    }

    @Override
    public void loadMore()
    {
        super.loadMore();
        // Nothing is requested once the last page is reached, before any pagination exists, or
        // without a query; super.loadMore runs first in every case.
        if (pagination == null || pagination.last || query == null)
        {
            return;
        }
        if (query instanceof CategorySearch)
        {
            CategorySearch categoryQuery = (CategorySearch) query;
            setCall(HttpRequester.searchCategories(this, categoryQuery.text, categoryQuery.categoryIds, pagination.current + 1));
        }
        else if (query instanceof ChannelSearch)
        {
            ChannelSearch channelQuery = (ChannelSearch) query;
            setCall(HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, pagination.current + 1));
        }
        else
        {
            setCall(HttpRequester.search(this, query.text, pagination.current + 1));
        }
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response)
    {
        if (response.isSuccessful() && response.body() instanceof Search)
        {
            // Each page's items are appended to what is already shown, and pagination follows the
            // same channel-over-media rule as onCreateView.
            searchResult = (Search) response.body();
            addItems(searchResult.medias);
            pagination = searchResult.pagination;

            addItems(searchResult.channels);
            if (searchResult.channel_pagination != null && !searchResult.channel_pagination.last)
            {
                pagination = searchResult.channel_pagination;
            }

            // Shows the empty-data text only when both lists are empty.
            if (searchResult.medias.size() == 0 && searchResult.channels.size() == 0)
            {
                noDataText.setVisibility(View.VISIBLE);
            }
        }
        // The spinner is hidden after any reply, whether it succeeded or not.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Needs to be set before the view is created, since onCreateView reads it for the title and
     * the first request.
     */
    public void setQuery(SearchQuery query)
    {
        this.query = query;
    }

    /**
     * A result set here is shown by onCreateView without a new request.
     */
    public void setSearchResult(Search searchResult)
    {
        this.searchResult = searchResult;
    }
}
