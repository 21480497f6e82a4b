/*
 * Posts a chat message to an event and parses the reply as DefaultPostResponse; the event id fills
 * the path.
 */
package com.telraren.eitvcloudapi.network.requests.posts.chat;

import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PostChatData {

    @POST("/events/{event_id}/chats")
    Call<DefaultPostResponse> postChatMessage(
            @Path("event_id") String eventId,
            @Body ChatData data
    );
}
