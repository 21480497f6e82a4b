/*
 * Shows media items as a horizontally paged carousel with an optional header, thumbnail and
 * clickable title. Setters store items and flags before onCreateView, which builds a
 * MediaPagerAdapter over the items list with this fragment as its result listener. Selections and
 * errors from the adapter are forwarded to an external MediaResultListener only while the progress
 * bar is hidden; reaching the last page shows the progress bar and calls notifyEmpty.
 * onDestroyView detaches the adapter and drops every view and data reference.
 */
package com.telraren.eitvplay.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.media.adapter.MediaPagerAdapter;
import com.telraren.eitvplay.callbacks.MediaResultListener;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.LinkedList;
import java.util.List;

public class MediaPagerFragment extends BaseMediaFragment implements
        MediaResultListener,
        ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ConstraintLayout container;
    private AppCompatTextView headerView;
    private ProgressBar progressBar;
    private View pagerRootView;

    /**
     * Backing list handed to the adapter in onCreateView; appendItems fills it before then.
     */
    private List<GeneralMediaInfo> items;
    private MediaResultListener listener;
    protected MediaPagerAdapter adapter;

    private String imageUrl;
    private String header;
    private String title;
    /**
     * Attached to the title view, and reported by title clicks and by onMediaResult.
     */
    private Object tag;

    /**
     * Applied to the root view in onCreateView; dark grey unless setBackgroundColor is called
     * first.
     */
    private int backgroundColor = Color.DKGRAY;
    private boolean autoPlay;
    private boolean circular;
    private boolean showThumb;
    private boolean hasHeader;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        // Without an attached context no view is created.
        if (context == null)
            return null;
        pagerRootView = inflater.inflate(R.layout.media_pager_fragment, container, false);
        this.container = pagerRootView.findViewById(R.id.media_pager_main_layout);
        headerView = pagerRootView.findViewById(R.id.media_pager_header);
        viewPager = pagerRootView.findViewById(R.id.media_pager_view);
        progressBar = pagerRootView.findViewById(R.id.media_pager_progress_bar);
        // applyStyle needs container, headerView and progressBar, so it follows their lookup.
        applyStyle(getInstance());
        progressBar.setVisibility(View.GONE);

        AppCompatImageView thumbView = pagerRootView.findViewById(R.id.media_pager_thumb);
        AppCompatTextView titleView = pagerRootView.findViewById(R.id.media_pager_title);

        if (hasHeader && header != null && !header.isEmpty()) {
            headerView.setText(header);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // A non-empty image URL loads into the thumbnail; otherwise showThumb alone decides
        // whether the thumb view shows.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageLoader.loadImage(getContext(), imageUrl, thumbView);
        } else if (showThumb) {
            thumbView.setVisibility(View.VISIBLE);
        } else {
            thumbView.setVisibility(View.GONE);
        }
        // The title shows upper-cased; clicking it reports the fragment's tag through
        // onMediaError, which passes it on only while the progress bar is hidden.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title.toUpperCase());
            titleView.setTag(tag);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMediaError(view.getTag());
                }
            });
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Gives the adapter a list even when no items were set.
        if (items == null) {
            items = new LinkedList<>();
        }

        adapter = new MediaPagerAdapter(context, getInstance(), getUser(), items, autoPlay, circular, this);
        viewPager.setCurrentItem(0);
        viewPager.setPageMargin(20);
        viewPager.setClipToPadding(false);
        // An offscreen limit of 2 keeps two pages on each side alive; right padding of 70 px with
        // clipToPadding off lets the next page show at the edge.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setHorizontalScrollBarEnabled(true);
        viewPager.setPadding(0, 0, 70, 0);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        pagerRootView.setBackgroundColor(backgroundColor);

        return pagerRootView;
    }

    @Override
    public void onDestroyView() {
        // Items are cleared and the adapter detached before the references are nulled;
        // super.onDestroyView runs last.
        clearViews(container);

        if (items != null) {
            items.clear();
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
        }

        title = null;
        imageUrl = null;
        items = null;
        container = null;
        viewPager = null;
        adapter = null;
        listener = null;
        progressBar = null;
        tag = null;
        header = null;
        pagerRootView = null;

        super.onDestroyView();
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Reaching the last page, for example position 4 of 5 items, shows the progress bar, which
        // blocks forwarding in onMediaResult and onMediaError until hideProgress is called.
        if (i == items.size() - 1) {
            progressBar.setVisibility(View.VISIBLE);
            notifyEmpty();
        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void setMediaItems(List<?> items) {
        if (this.items == null) {
            this.items = new LinkedList<>();
        }
        // Only GeneralMediaInfo elements pass, and they go to the adapter alone, so the call has
        // an effect only once onCreateView has built it.
        List<GeneralMediaInfo> mediaItems = new LinkedList<>();
        for (Object o : items) {
            if (o instanceof GeneralMediaInfo) {
                mediaItems.add((GeneralMediaInfo) o);
            }
        }
        if (adapter != null) {
            adapter.addItems(mediaItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyEmpty() {
        throw null;
    }

    public void applyStyle(Instance i) {
        // Expects the views from onCreateView; the Instance is handed to ThemeUtils without a null
        // check here.
        ThemeUtils.setBodyBackground(container, i);
        ThemeUtils.setBodyTextColor(headerView, i);
        ThemeUtils.tintProgressBar(progressBar, i);
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Hiding the bar re-enables forwarding of results and errors to the listener.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void reload() {
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public void setShowThumb(boolean showThumb) {
        this.showThumb = showThumb;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void appendItems(List<?> items) {
        if (this.items == null) {
            this.items = new LinkedList<>();
        }
        // Before onCreateView these become the adapter's initial items; only GeneralMediaInfo
        // elements are kept.
        for (Object o : items) {
            if (o instanceof GeneralMediaInfo) {
                this.items.add((GeneralMediaInfo) o);

            }
        }
    }

    public void setListener(MediaResultListener listener) {
        this.listener = listener;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;

    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setImageUrl(String imageUrl) {

        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onMediaResult(GeneralMediaInfo item, Object tag) {
        // Forwards this fragment's own tag rather than the one received, and only while the
        // progress bar is hidden, so results are dropped during loading.
        if (progressBar.getVisibility() == View.GONE) {
            if (listener != null)
                listener.onMediaResult(item, this.tag);
        }
    }

    @Override
    public void onMediaError(Object tag) {
        // Passes the received tag through unchanged, under the same progress-bar check.
        if (progressBar.getVisibility() == View.GONE) {
            if (listener != null)
                listener.onMediaError(tag);
        }
    }

}
