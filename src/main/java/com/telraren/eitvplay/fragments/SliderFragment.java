/*
 * Horizontal media carousel: a ViewPager whose pages come from the GeneralMediaInfo list passed to
 * setMediaItems, with four indicator dots and optional timed paging. While the list is null,
 * getCount returns 0 and the pager shows nothing. Tapping a page opens that item through
 * MainActivity. Each page change re-tints the dots through updateIndicators. Once
 * setAutoSlideEnabled(true) has been called, startAutoSlide runs a Timer that advances the pager
 * on the UI thread, and stopAutoSlide cancels it in onPause and onDestroy.
 */
package com.telraren.eitvplay.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.home.WrapContentViewPager;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SliderFragment extends BaseMediaFragment {

    /**
     * Shared by the adapter, the timer task and updateIndicators. setMediaItems stores the
     * caller's list by reference.
     */
    private LinkedList<GeneralMediaInfo> mediaItems;

    private WrapContentViewPager viewPager;

    /**
     * Exactly four dots. updateIndicators hides the extra ones when there are fewer than four
     * items and leaves all four when there are four or more.
     */
    private ImageButton indicator1, indicator2, indicator3, indicator4;

    private LinearLayout circleTabLayout;

    // auto slide content
    private Timer autoSlideTimer;
    /**
     * Only arms the timer: startAutoSlide does nothing while this is false.
     */
    private boolean autoSlideEnabled = false;
    /**
     * Holds the looked-up child views of one slide page, kept in the page view's tag.
     */
    public static class SliderItemHolder {
        AppCompatImageView thumbnail;
        ProgressBar progressBar;
        LinearLayout playlistBar;
        AppCompatTextView titleText;
        AppCompatTextView publishDateText;
        RelativeLayout bottomInfoLayout;

        public SliderItemHolder(View view) {
            thumbnail = view.findViewById(R.id.media_item_thumbnail);
            progressBar = view.findViewById(R.id.general_media_list_progress);
            playlistBar = view.findViewById(R.id.media_item_playlist_bar);
            titleText = view.findViewById(R.id.media_item_title);
            publishDateText = view.findViewById(R.id.media_item_publish_date);
            bottomInfoLayout = view.findViewById(R.id.media_item_bottom_info_layout);
        }
    }
    /**
     * Each page is a freshly inflated general_media_list_item view that also serves as the page
     * key. isViewFromObject therefore compares by identity, and destroyItem removes that same
     * view.
     */
    public class SliderPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            Log.i("SlidingTabs", "destroyItem() [position: " + position + "]");
        }

        @Override
        public int getCount() {
            if (mediaItems != null) {
                return mediaItems.size();
            }
            return  0;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Item " + (position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.general_media_list_item, container, false);
            // The click captures the page position and opens mediaItems.get(position) through
            // MainActivity, so the host activity has to be a MainActivity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).openMedia(mediaItems.get(position));
                }
            });
            SliderItemHolder holder = null;

            if (view.getTag() == null) {
                holder = new SliderItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (SliderItemHolder) view.getTag();
            }

            // do not show playlist bar, publish date in slide
            holder.playlistBar.setVisibility(View.GONE);
            holder.publishDateText.setVisibility(View.GONE);
            holder.bottomInfoLayout.setVisibility(View.GONE);
            // load image
            ImageLoader.loadImage( getContext(), mediaItems.get(position).thumb_url, holder.thumbnail );

            // The bar shows progress only for a started video or audio item. last_view_time
            // becomes a whole percent of the duration returned by CommonUtils.durationSeconds: 50
            // seconds watched of 200 gives 50*100/200 = 25, and 1 of 3 truncates to 33. A zero
            // duration gives 0 instead of dividing. A started playlist is set to 100, and any
            // other item hides the bar.
            GeneralMediaInfo info = mediaItems.get(position);
            // progress gone if not last view
            if (info.last_view_time > 0 && (info.type.equals("video") || info.type.equals("audio"))){
                holder.progressBar.setVisibility(View.VISIBLE);
                int durationSeconds = CommonUtils.durationSeconds(info.duration_in_seconds);
                int progressPercent = durationSeconds > 0 ? (info.last_view_time * 100) / durationSeconds : 0;
                holder.progressBar.setProgress(progressPercent);
            }else if (info.last_view_time > 0 && "playlist".equals(info.media_type)) {
                holder.progressBar.setProgress(100);

            }  else {
                holder.progressBar.setVisibility(View.GONE);
            }

            // The cast requires the title's parent to be a LinearLayout. setMargins takes pixels,
            // so this adds a 40-pixel bottom margin.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.titleText.getLayoutParams();
            lp.setMargins(0, 0, 0, 40);
            holder.titleText.setLayoutParams(lp);

            // set title
            holder.titleText.setText(mediaItems.get(position).name);

            container.addView(view);

            Log.i("SlidingTabs", "instantiateItem() [position: " + position + "]");
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    /**
     * Runs on the Timer's background thread, so the page change is posted to the UI thread. A tick
     * that finds no activity, because the fragment is detached, does nothing.
     */
    class AutoSlideTask extends TimerTask {
        @Override
        public void run() {
            final Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Advances only while the fragment is reported visible to the user, and wraps
                    // after the last item. With 3 items and current page 2, 2 + 1 == 3, so the
                    // pager goes to page 0.
                    if (getUserVisibleHint()) {
                        int totalItems = SliderFragment.this.viewPager.getCurrentItem() + 1 == mediaItems.size() ? 0 : SliderFragment.this.viewPager.getCurrentItem() + 1;
                        SliderFragment.this.viewPager.setCurrentItem( totalItems );
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slider, container, false);
    }


    @Override
    public void onDestroy() {
        stopAutoSlide();
        super.onDestroy();
    }

    /**
     * The timer is stopped here and in onDestroy. onResume doesn't restart it, so restarting needs
     * another startAutoSlide call.
     */
    @Override
    public void onPause() {
        stopAutoSlide();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.customized_view_pager);
        viewPager.setAdapter(new SliderPagerAdapter());

        // Indicators
        indicator1 = view.findViewById(R.id.ind_1);
        indicator2 = view.findViewById(R.id.ind_2);
        indicator3 = view.findViewById(R.id.ind_3);
        indicator4 = view.findViewById(R.id.ind_4);
        // Indicator indices are 1-based, hence 1 for the first page and position + 1 in
        // onPageSelected.
        updateIndicators(1);
        // Circle Tab Layout
        circleTabLayout = view.findViewById(R.id.circle_tab_layout);
        circleTabLayout.setVisibility(View.VISIBLE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicators(position + 1);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    @Override
    public void reload() {
    }

    public void startAutoSlide() {
        if (autoSlideEnabled && autoSlideTimer == null) {
            // scheduleAtFixedRate runs AutoSlideTask on the Timer's own thread. The null check
            // above means repeated calls keep a single timer.
            autoSlideTimer = new Timer();
            // auto slide every 5 seconds with an initial 7 seconds delay
            autoSlideTimer.scheduleAtFixedRate(new AutoSlideTask(), 7000, 5000);
        }
    }

    /**
     * Does nothing when no timer exists. Clearing the field lets startAutoSlide create a new Timer
     * later, since a cancelled Timer can't be rescheduled.
     */
    protected void stopAutoSlide() {
        if (autoSlideTimer != null) {
            autoSlideTimer.cancel();
            autoSlideTimer = null;
        }
    }

    /**
     * Tints the four dots for the 1-based index through ThemeUtils, then hides the extra dots.
     * With 2 items, 4 - 2 = 2 hides dots 3 and 4; with 1 item, dots 2 to 4 are hidden. A null or
     * empty list, or four or more items, leaves visibility as it is.
     */
    public void updateIndicators(int index) {
        LinkedList<ImageButton> list = new LinkedList<ImageButton>();
        list.add(indicator1);
        list.add(indicator2);
        list.add(indicator3);
        list.add(indicator4);
        ThemeUtils.tintTabButtons(getInstance(), list, index);
        if (mediaItems != null && mediaItems.size() > 0 && mediaItems.size() < 4) {
            switch (4 - mediaItems.size()) {
                case 1:
                    indicator4.setVisibility(View.GONE);
                    break;
                case 2:
                    indicator3.setVisibility(View.GONE);
                    indicator4.setVisibility(View.GONE);
                    break;
                case 3:
                    indicator2.setVisibility(View.GONE);
                    indicator3.setVisibility(View.GONE);
                    indicator4.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    public void setAutoSlideEnabled(boolean enabled) {
        this.autoSlideEnabled = enabled;
    }

    public void setMediaItems(LinkedList<GeneralMediaInfo> mediaItems) {
        this.mediaItems = mediaItems;
    }
}
