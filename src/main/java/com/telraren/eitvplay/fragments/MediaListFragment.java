/*
 * Shows media items in a RecyclerView fed in one of three ways: a paginated typed DefaultMediaList
 * whose later pages are fetched by subtype through HttpRequester, a fixed item list shown once,
 * or, in grid mode given a non-empty item list, the home feed fetched page by page. Setters
 * configure the fragment before onCreateView builds the adapter and picks which path to start.
 * Every request names this fragment as its Retrofit callback, so pages come back through
 * onResponse, which appends items, updates the shared pagination and nudges the list. The
 * load-more button reads that pagination to ask for the next page, and onDestroyView cancels any
 * pending call.
 */
package com.telraren.eitvplay.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AudioMediaInfoList;
import com.telraren.eitvcloudapi.model.DefaultMediaList;
import com.telraren.eitvcloudapi.model.EmbedMediaList;
import com.telraren.eitvcloudapi.model.EventMediaInfoList;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.PlaylistInfoList;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.VideoMediaInfoList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.media.adapter.BaseListAdapter;
import com.telraren.eitvplay.media.adapter.GeneralMediaAdapter;
import com.telraren.eitvplay.media.adapter.MediaListAdapter;
import com.telraren.eitvplay.media.adapter.SimpleMediaAdapter;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.callbacks.MediaSelectionListener;
import com.telraren.eitvplay.drawer.ThemeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements the raw Retrofit Callback so one pair of handlers serves both the typed list requests
 * and the home requests.
 */
public class MediaListFragment extends BaseMediaFragment implements
        LoadMoreListener,
        Callback {

    protected ProgressBar progressBar;
    protected RecyclerView recyclerView;
    private BaseListAdapter adapter;
    protected AppCompatTextView noDataText;
    protected AppCompatImageButton loadMoreButton;
    /**
     * Page state for whichever source is active; null until onCreateView, a response or reload
     * sets it, and read by the load-more button, loadMore and updatePagination.
     */
    protected Pagination pagination;

    protected boolean premium;
    protected boolean authenticated;

    /**
     * Recomputed from the screen width in onCreateView whenever grid is set.
     */
    private int columns = 1;

    /**
     * Fixed list from setItems, consulted only when mediaList is null.
     */
    private List<GeneralMediaInfo> items;
    private MediaSelectionListener selectionListener;
    /**
     * Optional external load-more handler given to the adapter; when null the fragment itself
     * handles load-more.
     */
    private LoadMoreListener listener;
    /**
     * Typed paginated source; when set, its subtype selects both the request in loadPage and the
     * title in resolveTitle.
     */
    private DefaultMediaList mediaList;
    /**
     * Most recent request issued or handed in, kept so onDestroyView can cancel it.
     */
    private Call call;
    private String categoryId;
    private String categoryName;
    private String customTitle;
    private UserGroupInfo userGroup;
    /**
     * 0 builds a GeneralMediaAdapter with a header, 1 a SimpleMediaAdapter; any other value leaves
     * the adapter null.
     */
    private int mode = 0;

    private LinearLayout additionalLayout;
    private AppCompatImageView additionalIcon;
    private AppCompatTextView additionalHeader;
    private RecyclerView additionalRecyclerView;
    private boolean grid = false;
    /**
     * Accumulated home feed in grid mode; null means the next Home response is treated as the
     * first page.
     */
    private Home home;

    private void loadHomePage(int page) {
        call = HttpRequester.requestHome(this,page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.general_media_list_layout, container, false);
        noDataText = rootView.findViewById(R.id.general_media_list_no_data_txt);
        progressBar = rootView.findViewById(R.id.general_list_progress_bar);
        loadMoreButton = rootView.findViewById(R.id.general_media_list_load_more_btn);
        loadMoreButton.setVisibility(View.GONE);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a typed list the next page is requested unconditionally and the button
                // hides until loadMore shows it again; in grid mode without a typed list the home
                // feed advances only while the current page is not the last.
                if (mediaList != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadPage(pagination.current + 1);
                    loadMoreButton.setVisibility(View.GONE);
                } else {
                    if (grid) {
                        if (!pagination.last) {
                            progressBar.setVisibility(View.VISIBLE);
                            loadHomePage(pagination.current + 1);
                        }
                    }
                }
            }
        });

        // onDestroyView nulls the adapter, so a recreated view builds a fresh one from the current
        // settings.
        if (adapter == null) {
            if (mode == 0) {
                GeneralMediaAdapter genericAdapter = new GeneralMediaAdapter(getInstance(), getUser(), authenticated, premium, userGroup);
                // A non-empty custom title wins over the title derived from the list type.
                if (customTitle != null && !customTitle.isEmpty())
                    genericAdapter.setHeaderText(customTitle);
                else
                    genericAdapter.setHeaderText(resolveTitle());

                genericAdapter.setHeader(categoryId, categoryName);
                adapter = genericAdapter;
            } else if (mode == 1)
                adapter = new SimpleMediaAdapter(getInstance(), getUser(), authenticated, premium, userGroup);
        }
        if (adapter != null) {
            adapter.setClickListener(selectionListener);
            // Without an external listener the fragment's own loadMore decides the button's
            // visibility.
            if (listener == null) {
                adapter.setSelectionListener(this);
            } else {
                adapter.setSelectionListener(listener);
            }
        }
        recyclerView = rootView.findViewById(R.id.general_media_list_recyclerview);
        if (grid) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Width in dp: for example 1080 px at density 3 gives 360 dp, under 600, so one
            // column, while 1200 px at density 1.5 gives 800 dp and two columns.
            float width = displayMetrics.widthPixels / displayMetrics.density;
            if(width <600.0f)
                columns = 1;
            else
                columns = 2;
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        }else{
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        additionalLayout = rootView.findViewById(R.id.general_media_list_aditional_layout);
        additionalIcon = rootView.findViewById(R.id.general_media_list_aditional_header_icon);
        additionalHeader = rootView.findViewById(R.id.general_media_list_aditional_header_name);
        additionalRecyclerView = rootView.findViewById(R.id.general_media_list_aditional_recyclerview);

        additionalLayout.setVisibility(View.GONE);

        // The list handed in already holds its first page, so its items and pagination are shown
        // directly; next events display even when that page is empty.
        if(mediaList != null) {
            if (mediaList.getMediaList().size() > 0) {
                addItems(mediaList.getMediaList());
                pagination = mediaList.getPagination();
                noDataText.setVisibility(View.GONE);
            }
            showNextEvents(mediaList);
        }else{
            if (items != null) {
                if (items.size() > 0)
                {
                    // In grid mode the given items only gate the request: they are discarded and
                    // the home feed is fetched from page 1, with home reset so the response counts
                    // as the first page.
                    if(grid) {
                        clearItems();
                        home=null;
                        pagination = new Pagination();
                        pagination.last=false;
                        pagination.current=1;
                        call = HttpRequester.requestHome(this, 1);
                    }else {
                        // A fixed list is complete, so its pagination is marked last and loadMore
                        // keeps the button hidden.
                        addItems(items);
                        pagination = new Pagination();
                        pagination.last = true;
                        pagination.current = 1;
                    }
                    noDataText.setVisibility(View.GONE);
                }
            }
        }
        progressBar.setVisibility(View.GONE);
        applyStyle(getInstance());
        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Retrofit reports a cancelled call through onFailure, which is why onFailure checks
        // progressBar for null after the views below are released.
        if (call != null)
            call.cancel();
        call = null;
        pagination = null;
        recyclerView = null;
        progressBar = null;
        noDataText = null;
        adapter = null;
    }

    @Override
    public void reload() {
        // Only a typed list can be refetched; in other modes reload does nothing. Clearing both
        // lists first keeps old items from mixing with the fresh page 1.
        if (mediaList != null) {
            progressBar.setVisibility(View.VISIBLE);
            adapter.clear();
            adapter.notifyDataSetChanged();
            loadMoreButton.setVisibility(View.GONE);
            additionalLayout.setVisibility(View.GONE);
            additionalRecyclerView.setAdapter(null);
            if (pagination == null)
                pagination = new Pagination();
            pagination.last = false;
            pagination.current = 1;
            loadPage(1);
        }
    }

    public void setUserVisible(boolean userVisible) {
    }

    @Override
    public void loadMore() {
        // Runs when the adapter was given this fragment as its listener; pagination must be
        // non-null here.
        if (pagination.last)
            loadMoreButton.setVisibility(View.GONE);
        else
            loadMoreButton.setVisibility(View.VISIBLE);
    }

    public void addItems(List<?> items) {
        boolean hasItems = false;
        // An empty batch into an empty adapter adds just a header slot, so the header still shows
        // with no items.
        if (items.size() == 0 && adapter.size() == 0) {
            adapter.addHeaderSlot();
        } else {
            // Only GeneralMediaInfo elements are added; for example a batch of three holding one
            // other object adds two and hides the no-data text.
            for (Object o : items) {
                if (o instanceof GeneralMediaInfo) {
                    hasItems = true;
                    adapter.addItem(o);
                }
            }
            if (hasItems) {
                AppCompatTextView text = rootView.findViewById(R.id.general_media_list_no_data_txt);
                text.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void applyStyle(Instance i) {
        if (i != null) {
            ThemeUtils.setBodyBackground(rootView, i);
            ThemeUtils.setBodyTextColor(noDataText, i);
            ThemeUtils.tintProgressBar(progressBar, i);
            ThemeUtils.tintBodyIcon(additionalIcon, i);
            ThemeUtils.setBodyTextColor(additionalHeader, i);
            if (i.instanceInfo != null) {
                // Color.parseColor throws IllegalArgumentException for an unparseable string. The
                // button's icon takes the body background colour and its fill the body font
                // colour, inverting the body palette.
                int bg = Color.parseColor(i.instanceInfo.color_body_bg);
                int font = Color.parseColor(i.instanceInfo.color_body_font);
                loadMoreButton.setColorFilter(bg, PorterDuff.Mode.SRC_ATOP);
                loadMoreButton.setBackgroundColor(font);
            }
        }
    }




    /**
     * Picks the instance's TypeInfo matching the list's subtype; returns an empty string without
     * an instance, without a typed list or when the matching TypeInfo is null.
     */
    public String resolveTitle() {
        if (getInstance() == null)
            return "";

        if (mediaList != null) {
            TypeInfo typeInfo = null;
            if (mediaList instanceof AudioMediaInfoList) {
                typeInfo = getInstance().instanceInfo.audioInfo;
            }
            if (mediaList instanceof EmbedMediaList) {
                typeInfo = getInstance().instanceInfo.embedInfo;
            }
            if (mediaList instanceof VideoMediaInfoList) {
                typeInfo = getInstance().instanceInfo.videoInfo;
            }
            if (mediaList instanceof PlaylistInfoList) {
                typeInfo = getInstance().instanceInfo.playlistInfo;
            }
            if (mediaList instanceof EventMediaInfoList) {
                typeInfo = getInstance().instanceInfo.eventInfo;
            }
            if (typeInfo != null)
                return typeInfo.title;
        }
        return "";
    }

    public void clearItems() {
        RecyclerView recyclerView = rootView.findViewById(R.id.general_media_list_recyclerview);
        // RecyclerView rejects adapter notifications while it is computing a layout, so the clear
        // is skipped in that state.
        if(recyclerView.isComputingLayout())
            return;
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void loadPage(int page) {
        // Each request names this fragment as callback, so the page arrives in onResponse and is
        // appended; the subtype of mediaList, not of the response, picks the endpoint.
        if (mediaList == null)
            return;
        if (mediaList instanceof AudioMediaInfoList) {
            call = HttpRequester.requestAudioList(this, page);
        }
        if (mediaList instanceof EmbedMediaList) {
            call = HttpRequester.requestEmbedMediaList(this, page);
        }
        if (mediaList instanceof VideoMediaInfoList) {
            call = HttpRequester.requestVideoList(this, page);
        }
        if (mediaList instanceof PlaylistInfoList) {
            call = HttpRequester.requestPlaylistList(this, page);
        }
        if (mediaList instanceof EventMediaInfoList) {
            call = HttpRequester.requestEventList(this, page);
        }
    }

    public void scrollToNext() {
        // Handler() binds to the calling thread's looper; after 300 ms the list is looked up again
        // and skipped if it is absent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerView = rootView.findViewById(R.id.general_media_list_recyclerview);
                if(recyclerView != null)
                    recyclerView.smoothScrollBy(recyclerView.getScrollX(), recyclerView.getScrollY() + 50);

            }
        },(long)300);

    }

    public void setListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Like userGroup, authenticated and category, premium reaches the adapter only if set before
     * onCreateView builds it.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }



    /**
     * Lets a caller hand in a request started elsewhere so onDestroyView cancels it.
     */
    public void setCall(Call call) {
        this.call = call;
    }

    public void setMediaList(DefaultMediaList mediaList) {
        this.mediaList = mediaList;
    }



    private void showNextEvents(DefaultMediaList mediaList){
        // Only event lists carry a next-events section; it gets its own adapter in the secondary
        // RecyclerView, and a non-empty set hides the no-data text.
        if(mediaList instanceof EventMediaInfoList){
            EventMediaInfoList eventMediaInfoList = (EventMediaInfoList) mediaList;
            LinkedList<GeneralMediaInfo> eventItems = eventMediaInfoList.getNextEvents();
            if(eventItems != null && !eventItems.isEmpty()){
                additionalHeader.setText(getString(R.string.next_events));
                MediaListAdapter mediaListAdapter = new MediaListAdapter(getInstance(),getUser());
                additionalLayout.setVisibility(View.VISIBLE);
                additionalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                additionalRecyclerView.setAdapter(mediaListAdapter);
                additionalRecyclerView.setNestedScrollingEnabled(false);
                mediaListAdapter.addAll(eventItems);
                mediaListAdapter.notifyDataSetChanged();
                noDataText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must be set before onCreateView; it chooses the layout manager, the column count and the
     * home-feed path.
     */
    public void setGrid(boolean grid){
        this.grid = grid;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A failed HTTP status adds nothing and only hides the progress bar below.
        if (response.isSuccessful()) {
            if (response.body() instanceof AudioMediaInfoList
                    || response.body() instanceof EmbedMediaList
                    || response.body() instanceof VideoMediaInfoList
                    || response.body() instanceof PlaylistInfoList
                    || response.body() instanceof EventMediaInfoList) {
                // Typed pages are appended and their pagination adopted; next events are rendered
                // again from this response.
                DefaultMediaList responseMediaList = (DefaultMediaList) response.body();
                addItems(responseMediaList.getMediaList());
                updatePagination(responseMediaList.getPagination());
                showNextEvents((DefaultMediaList)response.body());
            }
            if(response.body() instanceof Home){
                Home h = (Home)response.body();
                // First Home response since onCreateView reset home, or since construction.
                if(home == null) {
                    home = h;
                    // drop up to the first 4 items of the first page
                    for(int i=0;i<4;i++){
                        if(home.medias.size()!=0)
                            home.medias.remove(0);
                    }
                    addItems(home.medias);
                }
                else{
                    // Later pages extend the kept feed and replace its pagination with the one
                    // just received.
                    home.medias.addAll(h.medias);
                    home.pagination = h.pagination;
                    addItems(h.medias);
                }
                // Only the items of the page just received are passed to addItems.
                updatePagination(home.pagination);
            }

        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Failures are swallowed apart from hiding the progress bar.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public void setItems(List<GeneralMediaInfo> items) {
        // Copied into a new LinkedList, so later changes to the caller's list are not seen.
        this.items = new LinkedList<>(items);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setCategory(String id, String name) {
        this.categoryId = id;
        this.categoryName = name;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setUserGroup(UserGroupInfo userGroup) {
        this.userGroup = userGroup;
    }

    public void updatePagination(Pagination pagination){
        // Requires this.pagination to be non-null. A change of page number, say 1 to 2 after a
        // load-more, schedules scrollToNext; an equal page number only replaces the object.
        if(pagination.current != this.pagination.current)
            scrollToNext();
        this.pagination = pagination;
    }

    public boolean isGrid() {
        return grid;
    }

    public void setSelectionListener(MediaSelectionListener mediaSelectionListener){
        this.selectionListener = mediaSelectionListener;
    }
}
