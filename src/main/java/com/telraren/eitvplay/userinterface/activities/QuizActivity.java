/*
 * Shows one quiz inside a fragment, posts the user's answers and reports the outcome to the caller
 * through the activity result. The quiz comes either from the static pendingMedia that is handed
 * over before launch, or from a requestQuiz call whose QuizMedia answer arrives in onResponse. The
 * activity is the Retrofit callback for both the quiz request and the answer post, so onResponse
 * tells the two apart by the type of the body. A failure on either request shows an error dialog
 * that closes the activity. After a successful post without closeAfterAnswer, the quiz is fetched
 * again and shown, and the result already set stays in place.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.quiz.QuizFragment;
import com.telraren.eitvplay.quiz.QuizSubmitListener;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one quiz and posts its answers. The caller gets 5100 with "userObj" once the answers are
 * accepted, 5200 when they could not be posted.
 */
public class QuizActivity extends BaseActivity implements QuizSubmitListener, Callback {

    /**
     * One-shot hand-off slot: a caller fills it before starting the activity, and onCreate reads
     * it and clears it, so a later launch never picks up a stale quiz.
     */
    public static QuizMedia pendingMedia;
    private Instance instance;
    private User user;
    private String quizId;
    private Serializable userObj;
    private boolean closeAfterAnswer;
    /**
     * Set only after answers were accepted while the activity stays open; onFailure then still
     * reports 5100, because the answers already reached the server.
     */
    private boolean answersPosted;
    private QuizMedia quizMedia;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        progressBar = findViewById(R.id.quiz_progress);
        Intent intent = getIntent();
        instance = (Instance) intent.getSerializableExtra("instance");
        user = (User) intent.getSerializableExtra("user");
        quizId = intent.getStringExtra("quiz_id");
        userObj = intent.getSerializableExtra("userObj");
        closeAfterAnswer = intent.getBooleanExtra("closeAfterAnswer", false);
        quizMedia = pendingMedia;
        pendingMedia = null;
        // With no handed-over quiz, it is fetched by id; the QuizMedia answer reaches onResponse,
        // which then calls showQuiz.
        if (quizMedia == null) {
            setLoading(true);
            HttpRequester.requestQuiz(this, quizId);
        } else {
            showQuiz();
        }
    }

    private void showQuiz() {
        QuizFragment fragment = new QuizFragment();
        fragment.onInstanceUpdated(instance);
        fragment.setUser(user);
        fragment.setQuizMedia(quizMedia);
        fragment.setListener(this);
        // commitAllowingStateLoss lets this run from a network callback that arrives after the
        // activity state was saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.quiz_fragments_layout, fragment).commitAllowingStateLoss();
        setLoading(false);
    }

    private void finishWith(int resultCode) {
        Intent data = new Intent();
        data.putExtra("userObj", userObj);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void submitAnswers(String quizId, List<Question> answers) {
        setLoading(true);
        // The id of an earlier result goes with the answers; when quiz_result is null, null is
        // sent instead.
        String quizResultId = quizMedia.quiz_result != null ? quizMedia.quiz_result.id : null;
        HttpRequester.postQuiz(this, quizResultId, quizId, answers);
    }

    @Override
    public void onResponse(Call call, Response response) {
        setLoading(false);
        // The body type tells the two requests apart: requestQuiz yields a QuizMedia and postQuiz
        // yields a DefaultStatusResponse.
        if (response.isSuccessful() && response.body() instanceof QuizMedia) {
            quizMedia = (QuizMedia) response.body();
            showQuiz();
        } else if (response.isSuccessful() && response.body() instanceof DefaultStatusResponse
                && ((DefaultStatusResponse) response.body()).isSuccessful()) {
            if (closeAfterAnswer) {
                finishWith(5100);
            } else {
                // The result is set now so the caller still receives 5100 with userObj when the
                // user later leaves the reloaded quiz with back.
                setResult(5100, new Intent().putExtra("userObj", userObj));
                answersPosted = true;
                // Reloads by the id inside the loaded quiz rather than the quiz_id extra, which is
                // null when the quiz was handed over through pendingMedia.
                HttpRequester.requestQuiz(this, quizMedia.quiz.id);
            }
        } else {
            // Any non-2xx answer, any unexpected body, or a DefaultStatusResponse that reports no
            // success takes the failure path with a null throwable.
            onFailure(call, null);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        setLoading(false);
        DialogHelper.showErrorWithCallback(this, instance, getString(R.string.general_fail_message), new Runnable() {
            @Override
            public void run() {
                // Runs only from the dialog's callback, so the activity closes after the error was
                // shown.
                finishWith(answersPosted ? 5100 : 5200);
            }
        });
    }

    @Override
    public void showFragment(Fragment f) {
        // Unlike showQuiz, fragments opened from the quiz go on the back stack, so back returns to
        // the previous step.
        getSupportFragmentManager().beginTransaction().replace(R.id.quiz_fragments_layout, f).addToBackStack(null).commit();
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCookiesCleanup() {
        // Once the session cookies are gone, the user is handed to the base class's sign-out
        // handling.
        handleUserChange(user, false, "signout");
    }
}
