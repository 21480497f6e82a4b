/*
 * Shows two cards, previous and next, around the current media of a subchannel, and turns taps on
 * them into listener events. The host supplies the media, subchannel and listener through the
 * setters before the view is created. onCreateView then finds the media's position in the loaded
 * list, asks for the media's neighbours to fill the cards, and requests the root channel so the
 * subchannels on either side can be fetched ahead of time. Taps move mediaIndex through the list,
 * fetch further pages when it runs past the loaded ones, and hand over to an adjacent subchannel
 * at the edges.
 */
package com.telraren.eitvplay.player.navigation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.image.ImageLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * show small cards with previous and next text, name and image
 * listen to clicks and calls listener events
 */
public class MediaNavigationFragment extends BaseFragment implements Callback {

    /**
     * Set by the host; receives the media and subchannel changes that the taps choose.
     */
    private SubChannelNavigationListener listener;

    private RelativeLayout previousLayout;
    private AppCompatTextView previousTxt;
    private AppCompatImageView previousThumb;
    private RelativeLayout nextLayout;
    private AppCompatTextView nextTxt;
    private AppCompatImageView nextThumb;
    private AppCompatTextView nextName;
    private AppCompatTextView previousName;
    /**
     * Position of the current media within subChannel.medias. It starts at 0, is set in
     * onCreateView by matching ids, and is then stepped by the move methods. It can go one past
     * either end before they choose a page load or a subchannel hand-over.
     */
    private int mediaIndex;

    private SubChannel subChannel;
    private Channel channel;
    private GeneralMedia media;
    /**
     * Set on a tap and cleared only by the neighbour request's callbacks, so further taps are
     * ignored until such a response arrives.
     */
    private boolean busy;
    /**
     * Adjacent subchannels fetched after the channel response. Each stays null until its request
     * succeeds, and also when the current subchannel is first or last in the channel's list.
     */
    private SubChannel previousSubChannel;
    private SubChannel nextSubChannel;

    /**
     * Colours apply only when theming is enabled and an instance exists. Color.parseColor throws
     * IllegalArgumentException on a colour string it cannot parse.
     */
    private void applyColors(Instance instance) {
        if(instance != null && ThemeUtils.isThemeEnabled()) {
            int background = Color.parseColor(instance.instanceInfo.color_body_bg);
            int textColor = Color.parseColor(instance.instanceInfo.color_body_font);
            rootView.setBackgroundColor(background);
            previousTxt.setTextColor(textColor);
            previousName.setTextColor(textColor);
            nextTxt.setTextColor(textColor);
            nextName.setTextColor(textColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_navigation_fragment,container,false);
        previousLayout = rootView.findViewById(R.id.previous_media_layout);
        previousTxt = rootView.findViewById(R.id.previous_media_txt);
        previousThumb = rootView.findViewById(R.id.previous_media_thumb);
        previousName = rootView.findViewById(R.id.previous_media_name);
        nextLayout = rootView.findViewById(R.id.next_media_layout);
        nextTxt = rootView.findViewById(R.id.next_media_txt);
        nextThumb = rootView.findViewById(R.id.next_media_thumb);
        nextName = rootView.findViewById(R.id.next_media_name);
        // Both cards start hidden and are shown only once the neighbour response names a previous
        // or next media.
        previousLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before moving, so a quick second tap cannot step mediaIndex
                // twice.
                if(!busy) {
                    busy = true;
                    movePrevious();
                }
            }
        });
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!busy) {
                    busy = true;
                    moveNext();
                }
            }
        });
        // Without a media and its info there is nothing to navigate from, so the whole fragment is
        // hidden.
        if(media!=null && media.info!=null) {
            try {
                // Linear search by id: with medias [A, B, C] and the current media B, mediaIndex
                // becomes 1. Null entries are skipped, and if no id matches, mediaIndex keeps its
                // earlier value (0 on a fresh fragment).
                for(int i=0; i< subChannel.medias.size(); i++) {
                    GeneralMediaInfo mediaInfo = subChannel.medias.get(i);
                    if(mediaInfo!=null && mediaInfo.id.equals(media.info.id)) {
                        mediaIndex = i;
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                mediaIndex = 0;
            }
            if(mediaIndex>=0) {
                loadNeighbours(media);
                // The channel lookup is what lets onResponse find the sibling subchannels; its
                // result arrives in this fragment's own onResponse.
                pendingTask = HttpRequester.requestChannel(this, subChannel.rootChannelInfo.id, 1, 1, false);
            } else {
                rootView.setVisibility(View.GONE);
            }
            applyColors(getInstance());
        } else {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * get next and previous media if the list isn't first or last
     */
    private void loadNeighbours(GeneralMedia media) {
        // A failure or an unexpected body hides both cards, and every outcome clears busy so taps
        // work again.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                previousLayout.setVisibility(View.GONE);
                nextLayout.setVisibility(View.GONE);
                busy = false;
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful() && response.body() instanceof GeneralMedia) {
                    GeneralMedia media = (GeneralMedia) response.body();
                    // The fetched media replaces the one passed in, so the field now holds the
                    // server copy with its previous_media and next_media links.
                    MediaNavigationFragment.this.media = media;
                    if(media.previous_media!=null) {
                        ImageLoader.loadImage(MediaNavigationFragment.this.getContext(), media.previous_media.thumb_url, previousThumb);
                        previousName.setText(media.previous_media.name);
                        previousLayout.setVisibility(View.VISIBLE);
                    } else {
                        previousLayout.setVisibility(View.GONE);
                    }
                    if(media.next_media!=null) {
                        ImageLoader.loadImage(MediaNavigationFragment.this.getContext(), media.next_media.thumb_url, nextThumb);
                        nextName.setText(media.next_media.name);
                        nextLayout.setVisibility(View.VISIBLE);
                    } else {
                        nextLayout.setVisibility(View.GONE);
                    }
                } else {
                    previousLayout.setVisibility(View.GONE);
                    nextLayout.setVisibility(View.GONE);
                }
                busy = false;
            }
        };
        // Asks for the media by root channel, subchannel, collection and media id; the response
        // carries the neighbour links read above.
        HttpRequester.requestSubChannelMedia(callback,subChannel.rootChannelInfo.id,subChannel.subChannelInfo.id,media.info.collection,media.info.id);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Finds the current subchannel in the channel's list by id and prefetches the entries just
        // before and after it. With [S0, S1, S2] and the current S0, get(-1) throws and is caught,
        // so previousSubChannel stays null and only S1 is fetched.
        if(response.isSuccessful() && response.body() instanceof Channel ) {
            channel = (Channel) response.body();
            for(SubChannelInfo subChannelInfo : channel.subchannels) {
                if(subChannelInfo.id.equals(subChannel.subChannelInfo.id)) {
                    int index = channel.subchannels.indexOf(subChannelInfo);
                    try {
                        loadPreviousSubChannel(channel.subchannels.get(index - 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        loadNextSubChannel(channel.subchannels.get(index + 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * go to previous media, possibly on a different subchannel
     */
    public void movePrevious() {
        // Stepping back from index 0 gives -1; if no previous subchannel is loaded, the index
        // returns to the first item.
        mediaIndex--;
        if(mediaIndex<0) {
            if(previousSubChannel != null) {
                if(listener != null) {
                    // mediaIndex is left at -1 here; from this point the listener works with the
                    // previous subchannel.
                    listener.onPreviousSubChannel(previousSubChannel);
                }
            } else {
                mediaIndex = 0;
                if(listener != null) {
                    // At the very start with no previous subchannel, the first media is reported
                    // again.
                    listener.onMediaInfoUpdated(subChannel.medias.get(mediaIndex));
                }
            }
        } else {
            if(listener != null) {
                listener.onMediaInfoUpdated(subChannel.medias.get(mediaIndex));
            }
        }
    }

    /**
     * Steps forward one item. Past the loaded end, it either hands over to the next subchannel,
     * when the current one is on its last page, or it fetches the next page and reports the item
     * once that page is appended. Example: with 20 items loaded, mediaIndex goes from 19 to 20,
     * page current+1 is requested, and medias.get(20) is reported from the callback.
     */
    private void moveNext() {
        mediaIndex++;
        if(mediaIndex>subChannel.medias.size()-1) {
            // If the last page is loaded and no next subchannel was found, nothing is reported and
            // mediaIndex stays one past the end.
            if(subChannel.pagination.last) {
                if(nextSubChannel != null) {
                    listener.onNextSubChannel(nextSubChannel);
                }
            } else {
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable t) {}

                    @Override
                    public void onResponse(Call call, Response response) {
                        if(response.isSuccessful() && response.body() instanceof SubChannel) {
                            SubChannel sub = (SubChannel) response.body();
                            // The new page is appended in place to the subchannel object the host
                            // supplied, and its pagination replaces the old one. Later page
                            // requests and the last-page check therefore use the latest page
                            // number.
                            subChannel.medias.addAll(sub.medias);
                            subChannel.pagination = sub.pagination;
                            if(listener != null) {
                                listener.onMediaInfoLoaded(subChannel.medias.get(mediaIndex));
                            }
                        }
                    }
                };
                // Uses the subchannel's root channel, the same id the channel request is made with.
                HttpRequester.requestSubChannel(callback, subChannel.rootChannelInfo.id, subChannel.subChannelInfo.id , subChannel.pagination.current+1 , false);
            }
        } else {
            if(listener != null) {
                listener.onMediaInfoLoaded(subChannel.medias.get(mediaIndex));
            }
        }
    }

    /**
     * go to the next media, possibly on a different subchannel
     */
    public void goNext() {
        // Public way to move forward without a tap; it neither checks nor sets busy.
        moveNext();
    }

    /**
     * Fetches page 1 of the given subchannel. The callback passes itself to each follow-up
     * request, so every later page runs through the same code and replaces previousSubChannel with
     * that page. Paging stops once a response is marked last.
     */
    private void loadPreviousSubChannel(SubChannelInfo subChannelInfo) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {}

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful() && response.body() instanceof SubChannel ) {
                    SubChannel previous = (SubChannel) response.body();
                    previousSubChannel = previous;
                    // The channel's info is attached as root because subchannel requests, such as
                    // the page load in moveNext, take their id from rootChannelInfo.
                    previousSubChannel.rootChannelInfo = channel.channelInfo;
                    // keep paging until the last page of the previous subchannel is loaded
                    if(!previousSubChannel.pagination.last) {
                        HttpRequester.requestSubChannel(this,channel.channelInfo.id,previousSubChannel.subChannelInfo.id,previousSubChannel.pagination.current+1,false);
                    }
                }
            }
        };
        HttpRequester.requestSubChannel(callback,channel.channelInfo.id,subChannelInfo.id,1,false);
    }

    /**
     * Only page 1 of the next subchannel is fetched, with no further paging; its root info is
     * attached the same way as for the previous one.
     */
    private void loadNextSubChannel(SubChannelInfo subChannelInfo) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {}

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful() && response.body() instanceof SubChannel ) {
                    SubChannel next = (SubChannel) response.body();
                    nextSubChannel = next;
                    nextSubChannel.rootChannelInfo = channel.channelInfo;
                }
            }
        };
        HttpRequester.requestSubChannel(callback,channel.channelInfo.id,subChannelInfo.id,1,false);
    }

    /**
     * The setters must run before onCreateView reads media and subChannel; a non-null media with a
     * null subChannel throws a NullPointerException there.
     */
    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
    }

    public void setListener(SubChannelNavigationListener listener) {
        this.listener = listener;
    }

    /**
     * If the channel request fails, neither neighbouring subchannel is loaded, so both edges lead
     * nowhere.
     */
    @Override
    public void onFailure(Call call, Throwable t) {}
}
