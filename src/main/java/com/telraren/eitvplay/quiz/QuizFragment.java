/*
 * Renders one quiz from a QuizMedia: the header texts, score, pass status and remaining attempts.
 * It then adds one child question fragment per supported question type and decides whether a
 * submit button is shown. On submit, each child question builds its answer, and the list goes to a
 * QuizSubmitListener with the quiz id. setQuizMedia must be called before the view is created
 * because onCreateView reads it directly, and a listener is needed for a submission to go through.
 */
package com.telraren.eitvplay.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.quiz.question.BaseQuizQuestion;
import com.telraren.eitvplay.quiz.question.CheckBoxQuestion;
import com.telraren.eitvplay.quiz.question.RadioQuestion;
import com.telraren.eitvplay.quiz.question.TextQuestion;
import com.telraren.eitvplay.quiz.question.UploadQuestionFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class QuizFragment extends BaseFragment {

    /**
     * Holds the quiz definition, the prior result and the saved answers. It must be set through
     * setQuizMedia before onCreateView, which dereferences it without a null check.
     */
    private QuizMedia quizMedia;
    /**
     * Receives the submitted answers; when it is null, submitQuiz shows the error dialog instead
     * of submitting.
     */
    private QuizSubmitListener listener;

    /**
     * True only when the result's max_attempts flag is false, the quiz is in its valid interval,
     * the score percent is not 100 and the status is anything but "passed" (null counts as not
     * passed). Together with show_result it gates building the questions and the submit button.
     */
    private boolean canRetake(){
        return !quizMedia.quiz_result.max_attempts && quizMedia.quiz.valid_interval
                && quizMedia.quiz_result.score_percent != 100
                && (quizMedia.quiz_result.status == null || !quizMedia.quiz_result.status.equals("passed"));
    }

    /**
     * Linear scan that returns the first saved answer whose question_id matches ignoring case, or
     * null when the question has no saved answer.
     */
    private Answer findAnswer(String questionId){
        for (Answer answer : quizMedia.answers){
            if(answer.question_id.equalsIgnoreCase(questionId)){
                return answer;
            }
        }
        return null;
    }

    /**
     * Detects question fragments already held by the child fragment manager, which keeps them when
     * only the view is recreated, so they are not added a second time.
     */
    private boolean hasQuestionFragments(){
        for (Fragment fragment : getChildFragmentManager().getFragments()){
            if(fragment instanceof BaseQuizQuestion){
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers one answer per child question fragment, and a null from buildAnswer marks that
     * question invalid. Answers go to the listener only when there are no errors, a listener is
     * set and there is at least one answer; for example, three questions with one null answer
     * yield the error dialog instead.
     */
    private void submitQuiz(){
        List<Question> answers = new LinkedList<>();
        boolean hasErrors = false;

        for (Fragment fragment : getChildFragmentManager().getFragments()){
            if(fragment instanceof BaseQuizQuestion){
                Question answer = ((BaseQuizQuestion) fragment).buildAnswer();
                if(answer != null){
                    answers.add(answer);
                }else{
                    hasErrors = true ;
                }
            }
        }

        if(!hasErrors && listener != null && answers.size() > 0){
            listener.submitAnswers(quizMedia.quiz.id, answers);
        }else {
            DialogHelper.showError(getContext(),getInstance(),getString(R.string.quiz_post_failed_answers));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quiz_fragment_layout,container,false);
        AppCompatTextView quizName = rootView.findViewById(R.id.quiz_name);
        AppCompatTextView quizDesc = rootView.findViewById(R.id.quiz_desc);
        WebView quizSubDesc = rootView.findViewById(R.id.quiz_html_desc);
        AppCompatTextView quizScore = rootView.findViewById(R.id.quiz_score);
        AppCompatTextView quizStatus = rootView.findViewById(R.id.quiz_status);
        AppCompatTextView quizAttemptRemaining = rootView.findViewById(R.id.quiz_attempts);
        LinearLayout questionContainer = rootView.findViewById(R.id.quiz_questions);
        AppCompatButton submitBtn = rootView.findViewById(R.id.quiz_submit_btn);
        AppCompatTextView messageView = rootView.findViewById(R.id.message_text_view);

        ThemeUtils.setBodyTextColor(quizName,getInstance());
        ThemeUtils.setBodyTextColor(quizDesc,getInstance());
        ThemeUtils.setBodyTextColor(quizScore,getInstance());
        ThemeUtils.setBodyTextColor(quizStatus,getInstance());
        ThemeUtils.setBodyTextColor(quizAttemptRemaining,getInstance());
        ThemeUtils.stylePrimaryButton(submitBtn,getInstance());

        quizName.setText(quizMedia.quiz.name);

        if(quizMedia.quiz.description != null && !quizMedia.quiz.description.isEmpty()){
            quizDesc.setText(quizMedia.quiz.description);
        }else{
            quizDesc.setVisibility(View.GONE);
        }

        if(quizMedia.quiz.html_description != null && !quizMedia.quiz.html_description.isEmpty()){
            HtmlWebViewFragment.configureWebView(getActivity(), quizSubDesc, null, null);
            HtmlWebViewFragment.loadHtml(getInstance(), quizSubDesc, quizMedia.quiz.html_description);
        }else{
            quizSubDesc.setVisibility(View.GONE);
        }

        // Polls hide the score, status and remaining attempts. quiz_type must be non-null here,
        // since equals is called on it.
        boolean isPoll = quizMedia.quiz.quiz_type.equals("poll");
        if(!isPoll){
            String scoreTxt = String.format(Locale.getDefault(),"%.2f", quizMedia.quiz_result.score);
            String percent = String.format(Locale.getDefault(),"%.2f",quizMedia.quiz_result.score_percent);

            // The maximum score is the sum of every question's question_score. For example, 2.5
            // and 1.5 give 4.00, so a score of 3 at 75 percent reads "<label> 3.00/4.00 (75.00%)"
            // in a locale that uses a dot.
            double quizScoreTotal = 0;
            for(int i=0;i<quizMedia.quiz.questions.size();i++){
                quizScoreTotal+= quizMedia.quiz.questions.get(i).question_score;
            }

            String scoreTotal = String.format(Locale.getDefault(),"%.2f",quizScoreTotal);
            quizScore.setText(String.format(Locale.getDefault(),"%s %s/%s (%s%%)",getString(R.string.quiz_your_score),scoreTxt,scoreTotal,percent));
        }else{
            quizScore.setVisibility(View.GONE);
        }

        // Set only for the "passed" status; it is used later to tell passed results apart when
        // deciding on the submit button.
        boolean statusPassed = false;

        if (quizMedia.quiz_result.status != null && !isPoll) {
            switch (quizMedia.quiz_result.status) {
                case "passed":
                    quizStatus.setText(getString(R.string.quiz_passed));
                    quizStatus.setBackgroundColor(getResources().getColor(R.color.status_paid_color));
                    statusPassed = true;
                    break;
                case "failed":
                    quizStatus.setText(getString(R.string.quiz_failed));
                    quizStatus.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                    break;
                case "pending":
                    quizStatus.setText(getString(R.string.quiz_pending));
                    quizStatus.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                    // A pending result replaces the score line with the bare label, dropping the
                    // numbers set above.
                    quizScore.setText(getString(R.string.quiz_your_score));
            }
        } else {
            quizStatus.setVisibility(View.GONE);
        }

        // Remaining attempts, for example max_attempts 3 with num_attempts 1 shows 2. The count is
        // shown only for non-polls whose result max_attempts flag is false and whose score percent
        // is not 100.
        int attempts = quizMedia.quiz.max_attempts - quizMedia.quiz_result.num_attempts;
        if (quizMedia.quiz.quiz_type.equals("poll")) {
            quizAttemptRemaining.setVisibility(View.GONE);
        } else {
            if (!quizMedia.quiz_result.max_attempts) {
                if (quizMedia.quiz_result.score_percent == 100){
                    quizAttemptRemaining.setVisibility(View.GONE);
                }else{
                    quizAttemptRemaining.setText(String.format(Locale.getDefault(),"%s %d",getString(R.string.quiz_attempts),attempts));
                    quizAttemptRemaining.setVisibility(View.VISIBLE);
                }
            } else {
                quizAttemptRemaining.setVisibility(View.GONE);
            }
        }

        FragmentTransaction f = getChildFragmentManager().beginTransaction();
        // Checked once before the loop, so that if question fragments already exist none are added
        // and the existing ones keep their state.
        boolean questionsAttached = hasQuestionFragments();

        // Questions, poll message and submit button are only set up when the quiz can be retaken or shows results
        if (canRetake() || quizMedia.quiz.show_result) {
            for (Question question : quizMedia.quiz.questions) {

                BaseQuizQuestion quizQuestion = null;
                // Unknown question types leave quizQuestion null and are skipped.
                switch (question.question_type) {
                    case "radio_button":
                        quizQuestion = new RadioQuestion();
                        break;
                    case "check_box":
                        quizQuestion = new CheckBoxQuestion();
                        break;
                    case "text_box":
                        quizQuestion = new TextQuestion();
                        break;
                    case "file_upload":
                        quizQuestion = new UploadQuestionFragment();
                        break;
                }

                if (quizQuestion != null && !questionsAttached) {
                    quizQuestion.onInstanceUpdated(getInstance());
                    quizQuestion.setQuestion(question);
                    quizQuestion.setAnswer(findAnswer(question.id));
                    quizQuestion.setSection(quizMedia.quiz.id);
                    quizQuestion.setResult(quizMedia.quiz_result);
                    quizQuestion.setQuizType(quizMedia.quiz.quiz_type);
                    // duration is a string that is compared later with "true" and "false"; the
                    // question receives it unchanged.
                    quizQuestion.setLockedState(quizMedia.quiz.duration);
                    quizQuestion.setAllowChange(quizMedia.quiz.valid_interval);

                    if (quizMedia.quiz.quiz_type != null) {
                        if (quizMedia.quiz.quiz_type.equals("poll")) {
                            // For polls, results are shown only when show_result is set and the
                            // status is "passed"; with a null status, setShowResults is not called
                            // at all.
                            if (quizMedia.quiz_result.status != null)
                            quizQuestion.setShowResults(quizMedia.quiz.show_result && quizMedia.quiz_result.status.equals("passed"));
                        } else {
                            // A full score shows results whenever show_result is set. Otherwise,
                            // results also need the result's max_attempts flag and a status other
                            // than "pending".
                            if (quizMedia.quiz_result.score_percent == 100){
                                quizQuestion.setShowResults(quizMedia.quiz.show_result);
                            }else{
                                quizQuestion.setShowResults(quizMedia.quiz.show_result && quizMedia.quiz_result.max_attempts && !quizMedia.quiz_result.status.equals("pending"));
                            }
                        }
                    }

                    f.add(questionContainer.getId(), quizQuestion);
                }
            }
            // Committed even when nothing was added, for example when the questions were already
            // attached.
            f.commit();


            // The poll message appears only once a result with a non-empty id exists and the quiz
            // has a non-empty message.
            if (quizMedia.quiz.quiz_type.equals("poll")) {
                // update the poll message
                if (quizMedia.quiz_result != null && quizMedia.quiz_result.id != null && !quizMedia.quiz_result.id.isEmpty())
                    if (quizMedia.quiz.message != null && !quizMedia.quiz.message.isEmpty()) {

                        messageView.setText(quizMedia.quiz.message);
                        ThemeUtils.setBodyTextColor(messageView, getInstance());
                        messageView.setVisibility(View.VISIBLE);

                    }
            }


            // For a "true" duration, the button is hidden outside the valid interval; otherwise it
            // follows the same rules as the "false" branch below.
            if (quizMedia.quiz.duration.equals("true"))
             {
            if (!quizMedia.quiz.valid_interval) {
                submitBtn.setVisibility(View.GONE);
            } else if (quizMedia.quiz.questions.size() > 0) {

                if (!quizMedia.quiz_result.max_attempts) {

                    // A passed result at 100 percent hides the button; every other case with the
                    // max_attempts flag false shows it and wires it to submitQuiz.
                    if (statusPassed && quizMedia.quiz_result.score_percent == 100) {
                        submitBtn.setVisibility(View.GONE);
                    } else {

                        if (statusPassed && quizMedia.quiz_result.score_percent != 100) {
                            submitBtn.setVisibility(View.VISIBLE);


                            submitBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    submitQuiz();

                                }
                            });

                        } else {

                            submitBtn.setVisibility(View.VISIBLE);

                            submitBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    submitQuiz();

                                }
                            });

                        }



                    }

                } else {
                    submitBtn.setVisibility(View.GONE);
                }
            } else {
                submitBtn.setVisibility(View.GONE);
            }
            }

            // Same button rules without the interval check: the button is hidden when there are no
            // questions, when the result's max_attempts flag is set, or for a passed result at 100
            // percent.
            if (quizMedia.quiz.duration.equals("false"))
            {

                if (quizMedia.quiz.questions.size() > 0) {

                    if (!quizMedia.quiz_result.max_attempts) {

                        if (statusPassed && quizMedia.quiz_result.score_percent == 100) {
                            submitBtn.setVisibility(View.GONE);
                        } else {

                            if (statusPassed && quizMedia.quiz_result.score_percent != 100) {
                                submitBtn.setVisibility(View.VISIBLE);


                                submitBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        submitQuiz();

                                    }
                                });

                            } else {

                                submitBtn.setVisibility(View.VISIBLE);

                                submitBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        submitQuiz();

                                    }
                                });

                            }

                        }

                    } else {
                        submitBtn.setVisibility(View.GONE);
                    }
                } else {
                    submitBtn.setVisibility(View.GONE);
                }

            }
        } else {
            // When the quiz neither allows a retake nor shows results, no questions are added and
            // no submit is possible.
            submitBtn.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Must be set for submitQuiz to pass answers on; without it, submitting shows the error
     * dialog.
     */
    public void setListener(QuizSubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before onCreateView, which reads the quiz, result and answers from this
     * object.
     */
    public void setQuizMedia(QuizMedia quizMedia) {
        this.quizMedia = quizMedia;
    }
}
