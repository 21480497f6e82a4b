/*
 * Lists a channel's quizzes through the shared media list and loads further quiz pages on demand.
 * setChannel copies the quizzes into a new list, so the parent clearing that list on destroy
 * leaves the channel's list untouched. Each reply replaces the quiz pagination and appends its
 * quizzes. instance must be set before onCreateView, which reads it without a null check.
 */
package com.telraren.eitvplay.player.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.quizzes.QuizzInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;

import retrofit2.Call;
import retrofit2.Response;

import java.util.LinkedList;

public class QuizListFragment extends MediaListFragment {

    /**
     * Passed as the last argument of every page request. Nothing in this class assigns it, so it
     * stays false.
     */
    private boolean reload;
    private Channel channel;

    @Override
    public void prepareExtraViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is set only when the instance has quiz info; otherwise the parent hides the
        // header.
        if (instance.instanceInfo.quizInfo != null) {
            setHeaderText(instance.instanceInfo.quizInfo.title);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadMore() {
        if (channel.quiz_pagination.last || loading) {
            return;
        }
        setLoadingVisible(true);
        // Asks for the quiz page after the current one, with the media page fixed at 1; a current
        // quiz page of 1 requests page 2.
        HttpRequester.requestChannel(this, channel.channelInfo.id, 1, channel.quiz_pagination.current + 1, reload);
        loading = true;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        LinkedList<GeneralMediaInfo> list = new LinkedList<>();
        list.addAll(this.channel.quizzes);
        setMediaList(list);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Loading state is cleared whatever the body is, so a failed page does not block later
        // loads. A page that arrives after the views are gone is dropped.
        if (response.body() instanceof Channel && mediaContainer != null) {
            // Only the quiz pagination is replaced; the media pagination in the stored channel is
            // left as it was.
            channel.quiz_pagination = ((Channel) response.body()).quiz_pagination;
            for (QuizzInfo info : ((Channel) response.body()).quizzes) {
                addMediaItem(info, true);
            }
            scrollAfterLoad();
        }
        loading = false;
        setLoadingVisible(false);
        synchronized (lock) {
            lock.notify();
        }
    }

}
