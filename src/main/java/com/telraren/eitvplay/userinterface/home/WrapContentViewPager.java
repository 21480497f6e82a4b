package com.telraren.eitvplay.userinterface.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager {
    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPageChangeListener();
    }

    // Re-measures the pager whenever the listener is notified
    private void addPageChangeListener() {
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int value) {
                WrapContentViewPager.this.requestLayout();
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed pager height is passed through untouched; only a free or capped height triggers
        // the search for the tallest page.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact height, use the tallest child as the pager's height.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // super has to be called in the beginning so the child views can be initialized.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each child is measured with an unbounded height so it reports its natural size
                // instead of being squeezed by the pager's spec.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) height = h;
            }
            // With no children the height stays 0, so an empty pager collapses.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
