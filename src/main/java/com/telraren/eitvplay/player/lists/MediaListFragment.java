/*
 * Base for horizontal lists of media items that grow by pages. On first inflation, onCreateView
 * builds the header, registers itself with the scroll view, and adds one item per entry of the
 * list given through setMediaList. Clicking an item highlights it, passes its info to the item
 * click listener and, on the last item, calls the subclass's loadMore. Subclasses set loading
 * while a page is pending. They clear it and notify lock when the reply arrives, and whenReady
 * waits on that lock, so next and previous moves act on the appended items.
 */
package com.telraren.eitvplay.player.lists;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.callbacks.LoadMoreListener;
import com.telraren.eitvplay.callbacks.SelectionListener;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.userinterface.widgets.EiTVHorizontalScrollView;

import retrofit2.Call;
import retrofit2.Callback;

import java.util.LinkedList;

public abstract class MediaListFragment extends BaseFragment implements Callback, LoadMoreListener, SelectionListener {

    /**
     * Source of theme colors; when it is null or theming is off, the accent color resource is used
     * instead.
     */
    protected Instance instance;
    /**
     * The highlighted item layout; it stays null until a click or until the selectedId match in
     * addMediaItem.
     */
    protected View selectedView;
    /**
     * True while a page request is pending. Subclasses set it in loadMore, and their response
     * handlers and onFailure clear it.
     */
    protected boolean loading;
    /**
     * Monitor shared by the waiting thread in whenReady and by the response and failure handlers
     * that notify it.
     */
    protected final Object lock = new Object();
    protected LinearLayout mediaContainer;
    /**
     * The list is read only by the first onCreateView, so it must be set before then.
     */
    private LinkedList<GeneralMediaInfo> mediaList;
    private String headerText;
    /**
     * Id of the item to highlight and focus when it is added.
     */
    private String selectedId;
    private EiTVHorizontalScrollView scrollView;
    private SelectionListener itemClickListener;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * Limits the selectedId match to one item; the first match clears this flag.
     */
    private boolean autoFocus = true;

    @Override
    public abstract void loadMore();

    public abstract void prepareExtraViews();

    private void selectNext() {
        try {
            // Finds the next clickable item and wraps to the start. For example, with 4 children
            // and the selection at index 3, step 1 checks (3 + 1) % 4 = 0. With no children the
            // loop never runs.
            int index = mediaContainer.indexOfChild(selectedView);
            int count = mediaContainer.getChildCount();
            // Blocked items have no click listener, so they are stepped over.
            for (int i = 1; i <= count; i++) {
                View next = mediaContainer.getChildAt((index + i) % count);
                if (next.hasOnClickListeners()) {
                    next.callOnClick();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectPrevious() {
        try {
            int index = mediaContainer.indexOfChild(selectedView);
            // The child before the selection is clicked, with no wrap and no skipping of blocked
            // items. At index 0, getChildAt(-1) returns null, so the first item is clicked again.
            View prev = mediaContainer.getChildAt(index - 1);
            if (prev == null) prev = mediaContainer.getChildAt(0);
            prev.callOnClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToView(View view) {
        // The position is read now, and the scroll runs 300 ms later on the looper of the calling
        // thread.
        final int scrollX = (int) view.getX();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollX, 0);
            }
        }, 300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built once and cached. A later call returns the same views without adding
        // the items again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.media_list_layout, container, false);
            View headerLayout = rootView.findViewById(R.id.header_layout);
            AppCompatTextView text = headerLayout.findViewById(R.id.default_line_header_text);
            AppCompatImageView line = headerLayout.findViewById(R.id.default_line_header_line);
            progressBar = rootView.findViewById(R.id.list_progress_bar);
            progressBar.setVisibility(View.GONE);

            if (instance != null && ThemeUtils.isThemeEnabled()) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                int color = Color.parseColor(instance.instanceInfo.color_primary_bg);
                text.setTextColor(color);
                line.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                progressBar.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            if (headerText != null && !headerText.isEmpty()) {
                text.setText(headerText);
                headerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setVisibility(View.GONE);
            }

            scrollView = rootView.findViewById(R.id.media_scrollview_layout);
            scrollView.setBottomReachedListener(this);

            // The subclass hook runs after the header and scroll view are set up, but before
            // mediaContainer is looked up and filled.
            prepareExtraViews();

            mediaContainer = rootView.findViewById(R.id.media_list);
            for (GeneralMediaInfo info : mediaList) {
                addMediaItem(info, true);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearViews(rootView);
        if (mediaList != null) {
            // This is the list object given to setMediaList, not a copy, so emptying it also
            // empties the caller's list; ChannelListFragment passes in the channel's own medias
            // list.
            mediaList.clear();
        }
        mediaList = null;
        selectedId = null;
        rootView = null;
        progressBar = null;
        headerText = null;
        scrollView = null;
        itemClickListener = null;
        instance = null;
        mediaContainer = null;
        selectedView = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    /**
     * Builds one item view: it applies theme colors, binds the name and thumbnail, and tags the
     * main layout with the info so that onSelected can pass it out. Blocked items show the lock
     * icon and get no click listener. When append is false, the view is returned without being
     * added. mediaContainer must already be set.
     */
    protected View addMediaItem(GeneralMediaInfo info, boolean append) {
        View detailView = LayoutInflater.from(getContext()).inflate(R.layout.eitv_player_list_item_layout, mediaContainer, false);
        detailView.setPadding(5, 5, 5, 5);
        AppCompatTextView nameText = detailView.findViewById(R.id.simple_media_name);
        AppCompatImageView thumbImage = detailView.findViewById(R.id.simple_media_thumb);
        AppCompatImageView lockedIcon = detailView.findViewById(R.id.simple_media_locked_icon);
        View playListIcon = detailView.findViewById(R.id.simple_media_playlist_icon);

        int color;
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            color = Color.parseColor(instance.instanceInfo.color_primary_bg);
            int fontColor = Color.parseColor(instance.instanceInfo.color_primary_font);
            // An alpha of 127 out of 255 makes the name background about half transparent.
            int bGColor = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 127);
            lockedIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            nameText.setTextColor(fontColor);
            nameText.setBackgroundColor(bGColor);
        } else {
            if (getActivity() != null)
                color = getActivity().getResources().getColor(R.color.colorAccent);
            else
                color = 0;
        }
        playListIcon.setVisibility(View.GONE);

        nameText.setText(info.name);
        ImageLoader.loadFragmentImage(this, HttpRequester.getThumbnailUrl(info.thumb_url), thumbImage);

        LinearLayout mainLayout = detailView.findViewById(R.id.simple_media_main_layout);
        mainLayout.setTag(info);

        if (info.playlist_blocked) {
            lockedIcon.setVisibility(View.VISIBLE);
        } else {
            lockedIcon.setVisibility(View.GONE);
            // Clears the old highlight, highlights this item, reports it, and asks for the next
            // page when the item is the container's last child.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedView != null) {
                        selectedView.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                    }

                    selectedView = v;
                    int color;

                    if (instance != null && ThemeUtils.isThemeEnabled()) {
                        color = Color.parseColor(instance.instanceInfo.color_primary_bg);
                    } else {
                        if (getActivity() != null)
                            color = getActivity().getResources().getColor(R.color.colorAccent);
                        else
                            color = 0;
                    }
                    selectedView.setBackgroundColor(color);
                    onSelected(selectedView);

                    if (mediaContainer.indexOfChild(selectedView) == mediaContainer.getChildCount() - 1) {
                        loadMore();
                    }
                }
            });
        }
        if (append)
            mediaContainer.addView(detailView);
        // info.id must be non-null here; a null selectedId never matches. This path highlights the
        // item but does not call onSelected.
        if (autoFocus && info.id.equals(selectedId)) {
            selectedView = mainLayout;
            selectedView.setBackgroundColor(color);
            // Focus waits for the next layout pass, and the listener removes itself so that it
            // fires only once.
            selectedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    selectedView.requestFocusFromTouch();
                    selectedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            autoFocus = false;
        }
        return detailView;
    }

    /**
     * Moves at once when no page is pending; otherwise the move runs after the pending page has
     * been handled.
     */
    public void selectNextWhenReady() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                selectNext();
            }
        });
    }

    public void selectPreviousWhenReady() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                selectPrevious();
            }
        });
    }

    private void whenReady(final Runnable move) {
        if (loading) {
            // wait until the pending page has been added before moving the selection
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            // This wait runs on a worker thread; the move is posted back to the
                            // handler's thread once notify comes, or at once if the page has
                            // already arrived.
                            if (loading) {
                                lock.wait();
                            }
                            handler.post(move);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            move.run();
        }
    }

    protected void scrollAfterLoad() {
        // After 300 ms, nudges the scroll 50 px to the right and hides the spinner. The null check
        // covers a fragment destroyed in the meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView == null) return;
                scrollView.scrollTo(scrollView.getScrollX() + 50, scrollView.getScrollY());
                setLoadingVisible(false);
            }
        }, 300);
    }

    public void setItemClickListener(SelectionListener listener) {
        itemClickListener = listener;
    }

    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    public void setMediaList(LinkedList<GeneralMediaInfo> list) {
        this.mediaList = list;
    }

    public void setHeaderText(String text) {
        this.headerText = text;
    }

    @Override
    public void onSelected(Object object) {
        // Only views are handled: the list scrolls to the item and the listener receives its tag.
        // With no listener set, neither step happens.
        if (itemClickListener != null && object instanceof View) {
            View v = (View) object;
            scrollToView(v);
            itemClickListener.onSelected(v.getTag());
        }
    }

    /**
     * Does nothing before onCreateView or after onDestroy, since progressBar is null then.
     */
    protected void setLoadingVisible(boolean visibility) {
        if (progressBar != null) progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        loading = false;
        setLoadingVisible(false);
        synchronized (lock) {
            // notifyAll wakes every waiting thread, while the subclasses' onResponse uses notify,
            // which wakes only one.
            lock.notifyAll();
        }
    }
}
