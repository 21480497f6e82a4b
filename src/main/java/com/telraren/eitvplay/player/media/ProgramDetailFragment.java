/*
 * Sends like ratings for a channel program or one of its comments, then refreshes the like display
 * from the server. Ratings go through the channel endpoints using the program's channel_id. A
 * rating reply triggers a new fetch of the program or the comment, which replaces the stored one
 * before refreshLikes redraws. setProgram must run before either rating call, and updateRating
 * also needs commentInfo.
 */
package com.telraren.eitvplay.player.media;

import android.widget.Toast;

import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.RatingCommentResponse;
import com.telraren.eitvcloudapi.network.responses.RatingContentResponse;

import retrofit2.Call;
import retrofit2.Response;

public class ProgramDetailFragment extends MediaLikesFragment {

    private Program program;

    @Override
    public void updateRating(String rating) {
        ProgramInfo info = program.info;
        // The rating targets the current comment's id, so commentInfo must not be null.
        HttpRequester.ratingCommentChannels(this, info.channel_id, info.id, commentInfo.id, rating);
    }

    @Override
    public void createRating(String rating) {
        ProgramInfo info = program.info;
        HttpRequester.ratingContentChannels(this, info.channel_id, info.id, rating);
    }

    public void setProgram(Program program) {
        this.program = program;
        // Pushes the program's like and dislike counts and the user's rating into the parent's
        // like state.
        setLikeState(program.info.likes, program.info.deslikes, program.rating);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // As in MediaDetailFragment, the parent handler runs first and clears busy and the
        // spinners.
        super.onResponse(call, response);
        if (response.isSuccessful()) {
            if (response.body() instanceof RatingContentResponse) {
                // After a content rating, the program is fetched again; it arrives as a Program
                // reply and updates the counts.
                HttpRequester.requestProgram(this, program.info.channel_id, program.info.id, 1);
            } else if (response.body() instanceof RatingCommentResponse) {
                // The comment is fetched by the program's collection and id, not by channel_id.
                HttpRequester.requestComment(this, program.info.collection, program.info.id, commentInfo.id);
            } else if (response.body() instanceof Comment) {
                commentInfo = ((Comment) response.body()).info;
                refreshLikes();
            } else if (response.body() instanceof Program) {
                setProgram((Program) response.body());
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
