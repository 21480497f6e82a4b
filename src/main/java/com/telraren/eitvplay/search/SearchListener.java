package com.telraren.eitvplay.search;

import com.telraren.eitvcloudapi.model.Search;

/**
 * Callbacks for a search started from the search screen.
 */
public interface SearchListener
{
    /**
     * The search task has started.
     */
    void onSearchStarted();

    /**
     * The search task has ended successfully.
     * @param search The search information.
     */
    void onSearchCompleted(SearchQuery query, Search search);

    /**
     * The search task has failed.
     * @param t The cause of the failure.
     */
    void onSearchFailed(Throwable t);
}
