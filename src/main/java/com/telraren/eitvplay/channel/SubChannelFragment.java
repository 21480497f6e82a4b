/*
 * Pages through the medias of one subchannel or of a whole channel and fetches more when the pager
 * reports that it ran out. notifyEmpty asks for the next subchannel page if a subchannel is set
 * and not on its last page, otherwise for the next channel page, and otherwise just hides the
 * progress. onResponse hands the new medias to the pager and stores the returned pagination, so
 * the next notifyEmpty asks for the page after. A live linear channel with no medias is shown as
 * one media built from the channel itself.
 */
package com.telraren.eitvplay.channel;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaPagerFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class SubChannelFragment extends MediaPagerFragment implements Callback {

    private SubChannel subChannel;
    private Channel channel;

    @Override
    public void onDestroy() {
        this.channel = null;
        this.subChannel = null;
        super.onDestroy();
    }

    @Override
    public void notifyEmpty() {
        if (subChannel != null) {
            Pagination pagination = subChannel.pagination;
            if (!pagination.last) {
                // rootChannelInfo must already be set, as ChannelDetailFragment.addSubChannel
                // does; isAutoPlay() fills the restricted argument, which addSubChannel sets from
                // its own restricted flag.
                HttpRequester.requestSubChannel(this, subChannel.rootChannelInfo.id,
                        subChannel.subChannelInfo.id, pagination.current + 1, isAutoPlay());
                return;
            }
        }

        if (channel != null) {
            Pagination pagination = channel.pagination;
            if (!pagination.last) {
                HttpRequester.requestChannel(this, channel.channelInfo.id, pagination.current + 1, 1, false);
                return;
            }
        }
        hideProgress();
    }

    @Override
    public void appendItems(List<?> list) {
        if (channel != null) {
            if (channel.channelInfo.live_linear) {
                // Applies only when the channel has no medias, and the list passed in is then
                // ignored.
                if (channel.medias.size() == 0) {
                    // this is a live linear channel without video, generate a general media info for it
                    List<GeneralMediaInfo> mediaInfoList = new ArrayList<>();
                    GeneralMediaInfo mediaInfo = new GeneralMediaInfo();
                    ChannelInfo channelInfo = channel.channelInfo;
                    mediaInfo.id = channelInfo.id;
                    mediaInfo.collection = channelInfo.collection;
                    mediaInfo.name = channelInfo.name;
                    // Thumbnail and playback URL are derived from the channel id on the server's
                    // channel endpoints.
                    mediaInfo.thumb_url = HttpRequester.getThumbnailUrl("channels/" + mediaInfo.id + "/retrieve?format=linearthumb");
                    mediaInfo.type = channelInfo.type;
                    mediaInfo.url = HttpRequester.SERVER_ADDR_HTTPS + "channels/" + mediaInfo.id;
                    mediaInfo.security = channel.channelInfo.security;
                    mediaInfoList.add(mediaInfo);
                    super.appendItems(mediaInfoList);
                    return;
                }
            }
        }
        super.appendItems(list);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        // The fragment tag is the model object itself, overwritten by whichever setter ran last.
        this.setTag(this.channel);
    }

    public void setSubChannel(SubChannel subChannel) {
        this.subChannel = subChannel;
        this.setTag(this.subChannel);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof SubChannel) {
                SubChannel loadedSubChannel = (SubChannel) response.body();
                setMediaItems(loadedSubChannel.medias);
                // Subchannel medias are also appended to the model, so its media list grows with
                // each page.
                subChannel.medias.addAll(loadedSubChannel.medias);
                subChannel.pagination = loadedSubChannel.pagination;
            }
            if (response.body() instanceof Channel) {
                Channel loadedChannel = (Channel) response.body();
                setMediaItems(loadedChannel.medias);
                channel.pagination = loadedChannel.pagination;
            }
        }
        hideProgress();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A failure only hides the progress and leaves pagination unchanged, so a later
        // notifyEmpty asks for the same page again.
        hideProgress();
    }
}
