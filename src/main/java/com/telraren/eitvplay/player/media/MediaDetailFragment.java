/*
 * Sends like ratings for a media item or one of its comments, then refreshes the like display from
 * the server. A rating reply triggers a new fetch of the media or the comment. The fetched object
 * replaces the stored one, and refreshLikes redraws. setMedia must run before either rating call,
 * and updateRating also needs commentInfo to be set.
 */
package com.telraren.eitvplay.player.media;

import android.widget.Toast;

import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.RatingCommentResponse;
import com.telraren.eitvcloudapi.network.responses.RatingContentResponse;

import retrofit2.Call;
import retrofit2.Response;

public class MediaDetailFragment extends MediaLikesFragment {

    private GeneralMedia media;

    @Override
    public void updateRating(String rating) {
        GeneralMediaInfo info = media.info;
        // The rating targets the current comment by its id, so commentInfo must not be null.
        HttpRequester.ratingCommentMedia(this, info.collection, info.id, commentInfo.id, rating);
    }

    @Override
    public void createRating(String rating) {
        GeneralMediaInfo info = media.info;
        HttpRequester.ratingContentMedia(this, info.collection, info.id, rating);
    }

    public void setMedia(GeneralMedia media) {
        this.media = media;
        // Pushes the like and dislike counts and the user's rating into the parent's like state.
        setLikeState(media.info.likes, media.info.deslikes, media.rating);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The parent handler runs first for every reply, including unsuccessful ones.
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            if (response.body() instanceof RatingContentResponse) {
                // After a content rating, the media is fetched again; its reply arrives as a
                // GeneralMedia and updates the counts.
                HttpRequester.requestMedia(this, media.info.collection, media.info.id, 1, false, false);
            } else if (response.body() instanceof RatingCommentResponse) {
                HttpRequester.requestComment(this, media.info.collection, media.info.id, commentInfo.id);
            } else if (response.body() instanceof Comment) {
                commentInfo = ((Comment) response.body()).info;
                refreshLikes();
            } else if (response.body() instanceof GeneralMedia) {
                setMedia((GeneralMedia) response.body());
                refreshLikes();
            } else {
                // Any other successful body, like any unsuccessful response, shows the same short
                // toast.
                Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
