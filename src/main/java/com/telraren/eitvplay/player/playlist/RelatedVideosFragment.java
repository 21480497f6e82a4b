/*
 * Lists a playlist's media as related videos on top of MediaListFragment and applies the
 * playlist's lock rules and paging. With force_list set, prepareExtraViews marks media whose id is
 * not in unblocked_media as blocked. unlockNextItem then rebuilds the item after the selected one
 * as unlocked once progress reaches the playlist's view percent. loadMore requests the next page,
 * and onResponse appends its items, passes the page to the playlist listener and wakes a thread
 * waiting on the inherited lock.
 */
package com.telraren.eitvplay.player.playlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.player.lists.MediaListFragment;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Responsible to show related videos.
 */
public class RelatedVideosFragment extends MediaListFragment {
    /**
     * Set through setProgressPercent, which immediately rechecks whether the next item can be
     * unlocked.
     */
    private int progressPercent;
    private Playlist playlist;
    private PlaylistListener playlistListener;

    private void unlockNextItem() {
        if (playlist == null)
            return;

        if (!playlist.playlistInfo.force_list)
            return;

        if (progressPercent >= playlist.playlistInfo.view_percent) {
            if (this.selectedView == null) {
                return;
            }

            try {
                // Example: with the selected view at index 2, child 3 is removed and a newly built
                // item for the same media is inserted back at index 3.
                int childIndex = mediaContainer
                        .indexOfChild(this.selectedView);
                View nextChild = mediaContainer.getChildAt(childIndex + 1);
                if (nextChild != null) {
                    GeneralMediaInfo media = (GeneralMediaInfo) nextChild
                            .getTag();
                    // The media comes from the view's tag. A wrong or null tag throws here, and
                    // the exception is only printed below.
                    media.playlist_blocked = false;

                    mediaContainer.removeView(nextChild);

                    View newItem = addMediaItem(media, false);
                    mediaContainer.addView(newItem, childIndex + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHeaderText(getString(R.string.related_videos));

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the superclass has built the list, so the container and the selected view
        // exist.
        unlockNextItem();

        return rootView;
    }

    @Override
    public void loadMore() {
        // The loading flag prevents duplicate requests, and the last page stops paging.
        if (playlist != null && !this.playlist.media_pagination.last && !loading) {
            setLoadingVisible(true);

            // Asks for the page after the current one of the stored playlist.
            HttpRequester.requestPlaylist(this, this.playlist.playlistInfo.id, 1,
                    this.playlist.media_pagination.current + 1);
            loading = true;
        }
    }

    @Override
    public void prepareExtraViews() {
        if (this.playlist != null && this.playlist.playlistInfo.force_list) {
            for (GeneralMediaInfo media : this.playlist.media) {
                if (!this.playlist.unblocked_media.contains(media.id)) {
                    media.playlist_blocked = true;
                }
            }
        }
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;

        unlockNextItem();
    }

    public void setPlaylist(Playlist response) {
        this.playlist = response;
        setMediaList(this.playlist.media);
        // initial_media must be non-null here.
        setSelectedId(this.playlist.initial_media.id);
    }

    public void setPlaylistListener(PlaylistListener listener) {
        this.playlistListener = listener;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.body() instanceof Playlist && mediaContainer != null) {
            // The newly loaded page replaces the stored playlist, so the next loadMore uses this
            // page's pagination.
            this.playlist = (Playlist) response.body();

            prepareExtraViews();

            // Add media items
            for (GeneralMediaInfo media : this.playlist.media) {
                addMediaItem(media, true);
            }

            if (playlistListener != null) {
                playlistListener.onPlaylistLoaded(this.playlist);
            }

            scrollAfterLoad();
        }

        // Cleared even when the body is not a Playlist or the view is gone, so loadMore can try
        // again.
        loading = false;
        setLoadingVisible(false);
        synchronized (lock) {
            lock.notify();
        }
    }
}
