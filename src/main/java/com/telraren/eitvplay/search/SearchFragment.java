/*
 * Builds the search screen and turns the typed text plus the selected filters into a SearchQuery
 * sent through HttpRequester, reporting progress to a SearchListener. Categories appear as check
 * boxes and channels as radio buttons. Both lists are loaded on demand from the server, with this
 * fragment as the Retrofit callback, and onResponse tells category lists, channel pages and search
 * results apart by the type of the response body. The all-app box and the two filter lists uncheck
 * each other through listeners, so at most one kind of filter is checked at a time. pendingQuery
 * links the search that was sent to the result that comes back.
 */
package com.telraren.eitvplay.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import retrofit2.Response;

/**
 * Implements the raw retrofit2.Callback so one callback serves list loads and search requests
 * alike.
 */
public class SearchFragment extends BaseFragment implements retrofit2.Callback
{
    // Views.
    private LinearLayout mainLayout;
    private CustomInputField inputField;
    private AppCompatButton searchButton;
    private AppCompatCheckBox allAppCheckBox;
    private LinearLayout categoriesLayout;
    private AppCompatTextView categoriesTitle;
    private RadioGroup channelsGroup;
    private AppCompatTextView channelsTitle;
    // Data.
    private CategoryInfoList categoryList;
    private ChannelInfoList channelList;
    /**
     * Query of the search in flight; set by searchWith and cleared when its result or failure
     * arrives, so the listener receives the query together with its result.
     */
    private SearchQuery pendingQuery;
    // Callback.
    private SearchListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retrieve view.
        rootView = inflater.inflate(R.layout.search_layout, container, false);
        mainLayout = rootView.findViewById(R.id.search_main_layout);
        searchButton = rootView.findViewById(R.id.search_button);
        inputField = rootView.findViewById(R.id.search_input_field);
        allAppCheckBox = rootView.findViewById(R.id.search_all_app_check);
        categoriesLayout = rootView.findViewById(R.id.search_categories_list);
        categoriesTitle = rootView.findViewById(R.id.search_categories_list_title);
        channelsGroup = rootView.findViewById(R.id.search_channels_list);
        channelsTitle = rootView.findViewById(R.id.search_channels_list_title);

        // Theme is applied before the null-instance early return below, so it runs whatever
        // getInstance() returns.
        applyInstance(getInstance());

        CompoundButton.OnCheckedChangeListener allAppCheckedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking all-app clears every category and channel choice; unchecking it changes
                // nothing else, so the user can end up with no filter selected at all.
                if (isChecked)
                {
                    for (int i = 0; i < categoriesLayout.getChildCount(); i++)
                    {
                        View v = categoriesLayout.getChildAt(i);
                        if (v instanceof AppCompatCheckBox)
                        {
                            ((AppCompatCheckBox )v).setChecked(false);
                        }
                    }
                    for (int i = 0; i < channelsGroup.getChildCount(); i++)
                    {
                        View v = channelsGroup.getChildAt(i);
                        if (v instanceof AppCompatRadioButton)
                        {
                            ((AppCompatRadioButton )v).setChecked(false);
                        }
                    }
                }
            }
        };
        allAppCheckBox.setOnCheckedChangeListener(allAppCheckedListener);

        // Initialize data.
        categoriesTitle.setVisibility(View.GONE);
        channelsTitle.setVisibility(View.GONE);

        // Without an instance there is no configuration saying which filters to show, so both
        // titles stay hidden and neither the lists nor the search button and keyboard action get
        // wired up.
        if (getInstance() == null)
        {
            return rootView;
        }

        // Instance info.
        InstanceInfo info = getInstance().instanceInfo;

        if (info.app_search_category)
        {
            // A list handed in through setCategoryList is rendered directly; only a missing or
            // empty one triggers a request, whose reply is handled in onResponse.
            if (categoryList == null || categoryList.list.isEmpty())
            {
                HttpRequester.requestCategoryList(this, false);
            }
            else
            {
                showCategories();
            }
        }
        else
        {
            categoriesLayout.setVisibility(View.GONE);
        }

        if (info.app_search_channel)
        {
            if (channelList == null || channelList.list.isEmpty())
            {
                // The request starts at page 1; later pages are chained from onResponse.
                HttpRequester.requestChannelList(this, 1);
            }
            else
            {
                showChannels();
            }
        }
        else
        {
            channelsGroup.setVisibility(View.GONE);
        }

        // The box is made unclickable only when configuration switches off both filters; layouts
        // whose lists are still loading stay visible, so the box remains clickable.
        if (categoriesLayout.getVisibility() == View.GONE && channelsGroup.getVisibility() == View.GONE)
        {
            allAppCheckBox.setClickable(false);
        }
        else
        {
            allAppCheckBox.setClickable(true);
        }

        // Listeners.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action submits; returning false leaves other editor
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitSearch();
            }
        });

        return rootView;
    }

    /**
     * Reads the view fields bound in onCreateView, so it only works once the view exists.
     */
    public void applyInstance(Instance instance)
    {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.styleInputField(inputField, instance);
        ThemeUtils.styleCheckBox(allAppCheckBox, instance);
        ThemeUtils.setBodyTextColor(categoriesTitle, instance);
        ThemeUtils.setBodyTextColor(channelsTitle, instance);
        ThemeUtils.stylePrimaryButton(searchButton, instance);
    }

    private void showCategories()
    {
        // Show title.
        TypeInfo typeInfo = getInstance().instanceInfo.categoryInfo;
        if (typeInfo != null)
        {
            categoriesTitle.setText(typeInfo.title);
        }

        // A detached fragment has no context to build check boxes with, so nothing is drawn.
        final Context context = getContext();
        if (context == null)
        {
            return;
        }

        // Checking any category clears the channel choice and the all-app box; several categories
        // can stay checked together.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    for (int i = 0; i < channelsGroup.getChildCount(); i++)
                    {
                        View v = channelsGroup.getChildAt(i);
                        if (v instanceof AppCompatRadioButton)
                        {
                            ((AppCompatRadioButton )v).setChecked(false);
                        }
                    }
                    allAppCheckBox.setChecked(false);
                }
            }
        };

        // Verify data.
        if (categoryList == null || categoryList.list.isEmpty())
        {
            return;
        }

        categoriesTitle.setVisibility(View.VISIBLE);

        // Display categories.
        for (Category.CategoryInfo category : categoryList.list)
        {
            // Each box keeps its CategoryInfo as its tag; submitSearch reads the id back from it.
            CheckBox newCheck = new AppCompatCheckBox(context);
            newCheck.setText(category.name);
            ThemeUtils.styleCheckBox(newCheck, getInstance());
            // With theming active, the colour set by styleCheckBox is kept; otherwise a fixed text
            // colour resource overrides it.
            if (getInstance() != null && ThemeUtils.isThemeEnabled())
            {

            }
            else
            {
                newCheck.setTextColor(getResources().getColor(R.color.search_general_text_color));
            }
            newCheck.setTag(category);
            newCheck.setOnCheckedChangeListener(checkedListener);
            categoriesLayout.addView(newCheck);
        }
    }

    private void showChannels()
    {
        // Show title.
        TypeInfo typeInfo = getInstance().instanceInfo.channelInfo;
        if (typeInfo != null)
        {
            channelsTitle.setText(typeInfo.title);
        }

        final Context context = getContext();
        if (context == null)
        {
            return;
        }

        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking a channel clears all categories and the all-app box.
                if (isChecked)
                {
                    for (int i = 0; i < categoriesLayout.getChildCount(); i++)
                    {
                        View v = categoriesLayout.getChildAt(i);
                        if (v instanceof AppCompatCheckBox)
                        {
                            ((AppCompatCheckBox )v).setChecked(false);
                        }
                    }
                    allAppCheckBox.setChecked(false);
                }
            }
        };

        // Verify data.
        if (channelList == null || channelList.list.isEmpty())
        {
            return;
        }

        channelsTitle.setVisibility(View.VISIBLE);

        // Display channels.
        for (ChannelInfo channel : channelList.list)
        {
            RadioButton newRadio = new AppCompatRadioButton(context);
            newRadio.setText(channel.name);
            ThemeUtils.styleCheckBox(newRadio, getInstance());
            if (getInstance() != null && ThemeUtils.isThemeEnabled())
            {

            }
            else
            {
                newRadio.setTextColor(getResources().getColor(R.color.search_general_text_color));
            }
            // The ChannelInfo tag supplies the id that submitSearch sends.
            newRadio.setTag(channel);
            newRadio.setOnCheckedChangeListener(checkedListener);
            channelsGroup.addView(newRadio);
        }
    }

    /**
     * Chooses the request by the query's runtime type: category and channel searches carry their
     * filter, and anything else is a plain text search, always from page 1. The returned call is
     * kept in pendingTask so that onResponse can recognise an unsuccessful reply to it.
     */
    private void searchWith(SearchQuery query)
    {
        pendingQuery = query;
        if (query instanceof CategorySearch)
        {
            CategorySearch categoryQuery = (CategorySearch) query;
            pendingTask = HttpRequester.searchCategories(this, categoryQuery.text, categoryQuery.categoryIds, 1);
        }
        else if (query instanceof ChannelSearch)
        {
            ChannelSearch channelQuery = (ChannelSearch) query;
            pendingTask = HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, 1);
        }
        else
        {
            pendingTask = HttpRequester.search(this, query.text, 1);
        }
    }

    private void submitSearch()
    {
        String text = inputField.getText();

        // Empty text or a missing listener aborts before the keyboard is hidden, so nothing
        // visible changes.
        if (text.isEmpty() || listener == null)
        {
            return;
        }

        Activity activity = getActivity();
        if (activity != null)
        {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }

        // Filters are tried in a fixed order: all-app, then categories, then one channel; if none
        // is selected, no search is sent and the text stays in the field.
        if (allAppCheckBox.isChecked())
        {
            SearchQuery query = new SearchQuery();
            query.text = text;
            searchWith(query);
            listener.onSearchStarted();
            inputField.setText("");
            return;
        }

        // Checked category ids are joined with commas in layout order; for example, boxes for ids
        // 4 and 9 both checked give "4,9".
        StringBuilder categoryBuilder = new StringBuilder();
        for (int i = 0; i < categoriesLayout.getChildCount(); i++)
        {
            View v = categoriesLayout.getChildAt(i);
            if (v instanceof AppCompatCheckBox)
            {
                AppCompatCheckBox check = (AppCompatCheckBox) v;
                if (check.isChecked())
                {
                    if (categoryBuilder.length() > 0)
                    {
                        categoryBuilder.append(",");
                    }
                    // The id of the category held in the box's tag is what gets joined.
                    categoryBuilder.append(((Category.CategoryInfo) check.getTag()).id);
                }
            }
        }

        if (categoryBuilder.length() > 0)
        {
            CategorySearch query = new CategorySearch();
            query.text = text;
            query.categoryIds = categoryBuilder.toString();
            searchWith(query);
            listener.onSearchStarted();
            inputField.setText("");
            // Re-checking all-app fires its listener, which clears the category and channel
            // selections before the next search.
            allAppCheckBox.setChecked(true);
            return;
        }

        // A channel filter applies only when no category is checked, since the category branch
        // returns first.
        String channelId = null;
        for (int i = 0; i < channelsGroup.getChildCount(); i++)
        {
            View v = channelsGroup.getChildAt(i);
            if (v instanceof AppCompatRadioButton)
            {
                AppCompatRadioButton check = (AppCompatRadioButton) v;
                if (check.isChecked())
                {
                    channelId = ((ChannelInfo) check.getTag()).id;
                    break;
                }
            }
        }

        if (channelId != null)
        {
            ChannelSearch query = new ChannelSearch();
            query.text = text;
            query.channelId = channelId;
            searchWith(query);
            listener.onSearchStarted();
            inputField.setText("");
            allAppCheckBox.setChecked(true);
        }
    }

    /**
     * A list handed over here lets the next onCreateView render it without requesting it.
     */
    public void setCategoryList(CategoryInfoList categoryList)
    {
        this.categoryList = categoryList;
    }

    public void setChannelList(ChannelInfoList channelList)
    {
        this.channelList = channelList;
    }

    /**
     * Without a listener, submitSearch does nothing and results or failures are not reported.
     */
    public void setListener(SearchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t)
    {
        // A cancelled call is ignored and leaves pendingQuery as it is.
        if (call.isCanceled())
        {
            return;
        }

        // Any other failure, including a failed category or channel list load, is reported to the
        // listener as a search failure.
        if (listener != null)
        {
            listener.onSearchFailed(t);
        }
        pendingQuery = null;
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response)
    {
        // Replies are routed by body type, since list loads and searches share this callback.
        if (response.isSuccessful())
        {
            if (response.body() instanceof CategoryInfoList)
            {
                categoryList = (CategoryInfoList) response.body();
                showCategories();
            }
            if (response.body() instanceof ChannelInfoList)
            {
                ChannelInfoList pageList = (ChannelInfoList) response.body();
                // The first page becomes the list; later pages are appended and the pagination
                // replaced, so pages 1, 2 and 3 end as one list carrying page 3's pagination.
                if (channelList == null)
                {
                    channelList = pageList;
                }
                else
                {
                    channelList.list.addAll(pageList.list);
                    channelList.pagination = pageList.pagination;
                }

                // Keep requesting pages until the last one has arrived.
                if (!channelList.pagination.last)
                {
                    // The next page number comes from the page just received; for example, current
                    // 2 asks for page 3.
                    HttpRequester.requestChannelList(this, channelList.pagination.current + 1);
                }
                else
                {
                    // Channels are drawn once, after the final page, rather than page by page.
                    showChannels();
                }
            }
            if (response.body() instanceof Search)
            {
                // The reply is paired with pendingQuery, the query last passed to searchWith.
                Search search = (Search) response.body();
                if (listener != null)
                {
                    listener.onSearchCompleted(pendingQuery, search);
                }
                pendingQuery = null;
            }
        }
        // Cleared after a search response, including a failed one, so a later result is never matched
        // to an old query.
        else if (call == pendingTask)
        {
            // Only an unsuccessful reply to the current search is reported; unsuccessful list-load
            // replies are dropped without notice.
            if (listener != null)
            {
                listener.onSearchFailed(new Exception("HTTP " + response.code()));
            }
            pendingQuery = null;
        }
    }
}
