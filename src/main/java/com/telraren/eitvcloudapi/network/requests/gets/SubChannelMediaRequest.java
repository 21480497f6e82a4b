/*
 * Retrofit endpoint that fetches a media item inside a subchannel as GeneralMedia. The four
 * arguments fill the channel, subchannel, collection and media segments of the path, in that
 * order.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.GeneralMedia;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SubChannelMediaRequest {

    @GET("channels/{channel_id}/subchannels/{subchannel_id}/{collection}/{media_id}.json")
    Call<GeneralMedia> get(@Path("channel_id") String channelId, @Path("subchannel_id") String subchannelId, @Path("collection") String collection, @Path("media_id") String mediaId);
}
