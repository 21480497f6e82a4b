/*
 * ExoPlayer source listener that tracks whether ad media periods are in use. It counts ad periods
 * created but not yet released. Each ad creation sets loading and calls onBusy, and the release
 * that brings the count back to zero clears loading and calls onIdle. Non-ad periods are ignored.
 * The load callbacks are empty, so subclasses only have to supply onBusy and onIdle.
 */
package com.telraren.eitvplay.player.loading;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public abstract class MediaLoadTracker implements MediaSourceEventListener {

    private boolean loading;
    /**
     * Ad periods created minus ad periods released.
     */
    private int activeLoads = 0;

    public boolean isLoading() {
        return loading;
    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        if (mediaPeriodId.isAd()) {
            activeLoads++;
            loading = true;
            onBusy();
        }
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        // The isAd check comes first, so non-ad releases never touch the count. For example, two
        // ads created bring the count to 2; the first release leaves 1 with no callback, and the
        // second reaches 0 and calls onIdle.
        if (mediaPeriodId.isAd() && --activeLoads == 0) {
            loading = false;
            onIdle();
        }
    }

    public abstract void onIdle();

    public abstract void onBusy();

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }
}
