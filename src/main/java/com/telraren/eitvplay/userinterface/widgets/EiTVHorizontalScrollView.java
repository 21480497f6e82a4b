/*
 * Horizontal scroll view that calls a load-more listener when a rightward scroll runs into the
 * right edge.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

import com.telraren.eitvplay.callbacks.LoadMoreListener;

public class EiTVHorizontalScrollView extends HorizontalScrollView {

    private int lastScrollX = 0;
    private LoadMoreListener bottomReachedListener;

    public EiTVHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // A positive clamped scrollX means the right edge, not the left. Requiring the position to
        // have grown since the last callback keeps repeated clamped callbacks at the same spot
        // from calling loadMore again.
        if(clampedX && scrollX > 0 && lastScrollX < scrollX) {
            Log.d("EiTVHorizontalScroll", "REACH BOTTOM: scrollX: " + scrollX + " - scrollY: " + scrollY + " - clampedX: " + clampedX + " - clampedY: " + clampedY);
            if(bottomReachedListener != null)
                bottomReachedListener.loadMore();
        }
        // Updated on every callback so the next comparison uses the latest position.
        lastScrollX = scrollX;
    }

    public void setBottomReachedListener(LoadMoreListener listener) {
        this.bottomReachedListener = listener;
    }

}
