/*
 * Pages a channel's quizzes into the media pager. When the pager reports it is empty, the next
 * page is requested with the stored channel id and pagination, and the Retrofit callback hands the
 * returned quizzes to setMediaItems and stores the new pagination.
 */
package com.telraren.eitvplay.quiz;

import androidx.annotation.NonNull;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.Pagination;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.MediaPagerFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PagedChannelFragment extends MediaPagerFragment implements Callback {

    private String channelId;

    private Pagination pagination;

    @Override
    public void onDestroyView() {
        channelId = null;
        pagination = null;

        super.onDestroyView();
    }

    @Override
    public void notifyEmpty() {
        // Requests page current+1 (for example page 3 after page 2) only when pagination exists,
        // it is not the last page and a non-empty channel id is set; otherwise the progress
        // indicator is hidden.
        if(pagination != null && !pagination.last && channelId != null && !channelId.isEmpty()){
            HttpRequester.requestChannel(this,channelId,1, pagination.current+1, isAutoPlay());
        }else {
            hideProgress();
        }
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if(response.isSuccessful() && response.body() instanceof Channel){
            Channel channel = (Channel) response.body();
            setMediaItems(channel.quizzes);
            pagination = channel.quiz_pagination;
        }

        hideProgress();
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull Throwable t) {

    }
}
