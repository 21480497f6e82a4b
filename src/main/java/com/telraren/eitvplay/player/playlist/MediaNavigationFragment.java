/*
 * Shows the previous and next neighbours of the current media within a playlist, each with its
 * thumbnail and name, and forwards taps to the player listener. setPlaylistData and
 * setCurrentMedia must be called before the view is created. onCreateView uses them to find the
 * current media's index by id and fill in the neighbours. Next is gated by the playlist's
 * force_list flag: it is requested only once the view percent reaches the playlist threshold or
 * the media is an archive. Later pages arrive through onPlaylistLoaded, which appends them and
 * refreshes the neighbours.
 */
package com.telraren.eitvplay.player.playlist;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.lists.MediaInfoListener;

public class MediaNavigationFragment extends BaseFragment implements PlaylistListener {
    private RelativeLayout previousLayout;
    private AppCompatTextView previousText;
    private AppCompatTextView previousName;
    private AppCompatImageView previousThumb;
    private RelativeLayout nextLayout;
    private AppCompatTextView nextText;
    private AppCompatTextView nextName;
    private AppCompatImageView nextThumb;

    private Playlist playlistData;
    /**
     * If the current id is not found, this keeps its previous value, which is 0 on a new fragment.
     */
    private int currentIndex;
    /**
     * Set through setPlayerPosition and compared with the playlist's view_percent.
     */
    private int viewPercent;
    private GeneralMediaInfo currentMedia;
    private MediaInfoListener playerListener;
    /**
     * Blocks repeated taps while a navigation call runs. requestNextMedia clears it at its end,
     * and the previous-button handler clears it right after its call.
     */
    private boolean navigationBusy;

    private void applyInstanceColors(Instance instance) {
        if (instance != null) {
            if (ThemeUtils.isThemeEnabled()) {
                // Color.parseColor throws on a string it cannot parse. Colors are applied only
                // when the theme is enabled.
                int bodyBackgroundColor = Color.parseColor(instance.instanceInfo.color_body_bg);
                int textColor = Color.parseColor(instance.instanceInfo.color_body_font);

                rootView.setBackgroundColor(bodyBackgroundColor);
                previousText.setTextColor(textColor);
                previousName.setTextColor(textColor);
                nextText.setTextColor(textColor);
                nextName.setTextColor(textColor);
            }
        }
    }

    private void updateNeighbors(GeneralMediaInfo currentMedia) {
        // Load previous content
        if (currentIndex > 0) {
            // Example: with 3 items and index 2, item 1 is shown as previous, and next is hidden
            // because 2 is not less than 2.
            GeneralMediaInfo previous = playlistData.media.get(currentIndex - 1);

            ImageLoader.loadImage(getContext(), previous.thumb_url,
                    previousThumb);
            previousName.setText(previous.name);

            previousLayout.setVisibility(View.VISIBLE);
        } else {
            previousLayout.setVisibility(View.GONE);
        }

        // Load next content
        if (currentIndex < playlistData.media.size() - 1) {
            GeneralMediaInfo next = playlistData.media.get(currentIndex + 1);

            ImageLoader.loadImage(getContext(), next.thumb_url,
                    nextThumb);
            nextName.setText(next.name);

            nextLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.GONE);
        }
    }

    private void requestNextMedia() {
        // Request next media if it's unlocked
        if (playlistData.playlistInfo.force_list) {
            // Example: view_percent 80 and viewPercent 75 on a non-archive item send nothing, yet
            // the busy flag is still cleared below.
            if (viewPercent >= playlistData.playlistInfo.view_percent || this.currentMedia.type.equals("archive")) {
                if (playerListener != null) {
                    playerListener.onMediaInfoLoaded(null);
                }
            }
        } else if (playerListener != null) {
            playerListener.onMediaInfoLoaded(null);
        }

        // Cleared whether or not a request was sent, so the button keeps responding to later taps.
        navigationBusy = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_navigation_fragment, container, false);

        previousLayout = rootView.findViewById(R.id.previous_media_layout);
        previousText = rootView.findViewById(R.id.previous_media_txt);
        previousThumb = rootView.findViewById(R.id.previous_media_thumb);
        previousName = rootView.findViewById(R.id.previous_media_name);

        nextLayout = rootView.findViewById(R.id.next_media_layout);
        nextText = rootView.findViewById(R.id.next_media_txt);
        nextThumb = rootView.findViewById(R.id.next_media_thumb);
        nextName = rootView.findViewById(R.id.next_media_name);

        previousLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);

        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigationBusy) {
                    navigationBusy = true;
                    requestPreviousMedia();
                    navigationBusy = false;
                }
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigationBusy) {
                    navigationBusy = true;
                    requestNextMedia();
                }
            }
        });

        try {
            // Items that are null or have an empty id are skipped. The first id match sets
            // currentIndex and ends the search.
            for (int i = 0; i < playlistData.media.size(); i++) {
                GeneralMediaInfo media = playlistData.media.get(i);
                if (media != null) {
                    String mediaId = media.id;
                    if (mediaId != null && !mediaId.isEmpty()) {
                        if (mediaId.equals(currentMedia.id)) {
                            currentIndex = i;
                            break;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            currentIndex = 0;
        }

        // Runs after the views are looked up, because applyInstanceColors writes to the text
        // views.
        applyInstanceColors(getInstance());

        updateNeighbors(currentMedia);

        return rootView;
    }

    public void requestPreviousMedia() {
        if (playerListener != null)
            playerListener.onMediaInfoUpdated(null);
    }

    public void setPlayerPosition(int position) {
        this.viewPercent = position;
    }

    public void setCurrentMedia(GeneralMediaInfo currentMedia) {
        this.currentMedia = currentMedia;
    }

    public void setPlayerListener(MediaInfoListener playerListener) {
        this.playerListener = playerListener;
    }

    public void setPlaylistData(Playlist playlistData) {
        this.playlistData = playlistData;
    }

    @Override
    public void onPlaylistLoaded(Playlist playlist) {
        // Appends to the existing list, so playlistData must already be set. The neighbours are
        // then recomputed, for example to show a next item that had been missing at the end of the
        // list.
        this.playlistData.media.addAll(playlist.media);
        updateNeighbors(this.currentMedia);
    }
}
