/*
 * Shared fragment base for one quiz question. Callers inject the question, quiz type, saved
 * answer, result, lock state and display flags through the setters, and must do so before the view
 * is created, because onCreateView reads question and quizType (and result in results mode)
 * without null checks. onCreateView inflates the common layout, fills the plain or HTML title, and
 * in graded results shows the score and the answer's comment. It then exposes answersContainer,
 * which subclasses fill with their input rows after calling super. Subclasses implement
 * buildAnswer to turn the on-screen input back into the question with one attached answer, or null
 * when input is missing.
 */
package com.telraren.eitvplay.quiz.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.quizzes.QuizResult;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;

import java.util.Locale;

public abstract class BaseQuizQuestion extends BaseFragment {

    protected String section;
    protected Question question;
    protected Answer answer;
    protected String quizType;
    /**
     * Kept as a string: subclasses treat only the exact value "true" as locked and call equals on
     * it, so it must be set before the view is built.
     */
    protected String lockedState;
    protected boolean showResults;
    protected LinearLayout answersContainer;
    /**
     * When true, inputs stay editable even if lockedState is "true".
     */
    protected boolean allowChange;
    protected QuizResult result;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.quiz_question_layout, container, false);

        AppCompatTextView questionTitle = rootView.findViewById(R.id.question_title);
        WebView questionTitleHtml = rootView.findViewById(R.id.question_title_html);
        AppCompatTextView questionScore = rootView.findViewById(R.id.question_score);
        AppCompatTextView questionComment = rootView.findViewById(R.id.question_comment);

        ThemeUtils.setBodyTextColor(questionTitle, getInstance());
        ThemeUtils.setBodyTextColor(questionScore, getInstance());
        ThemeUtils.setBodyTextColor(questionComment, getInstance());

        // The plain and HTML titles are handled independently: each is hidden when empty, and both
        // show when both are present.
        if (question.question_text != null && !question.question_text.isEmpty()){
            questionTitle.setText(question.question_text);
        }else{
            questionTitle.setVisibility(View.GONE);
        }

        if (question.question_html_text != null && !question.question_html_text.isEmpty()){
            HtmlWebViewFragment.configureWebView(getActivity(), questionTitleHtml, null, null);
            HtmlWebViewFragment.loadHtml(getInstance(),questionTitleHtml, question.question_html_text);
        }else{
            questionTitleHtml.setVisibility(View.GONE);
        }

        // The score line appears only in results mode, for a non-poll quiz whose result status is
        // not "pending". For example, answer.score 1.5 and question_score 2 give "(label:
        // 1.50/2.00)" in an English locale, and a missing answer scores 0.
        if (showResults && !result.status.equals("pending") && !quizType.equals("poll")){
            String answerScore = String.format(Locale.getDefault(), "%.2f", answer != null ? answer.score : 0);
            String questionScoreT = String.format(Locale.getDefault(), "%.2f", question.question_score);
            questionScore.setText(String.format(Locale.getDefault(), "(%s: %s/%s)", getString(R.string.quiz_question_score), answerScore, questionScoreT));

            // With no answer or no comment, the comment view is left as the layout defines it.
            if (answer != null){
                if (answer.comment != null){
                    questionComment.setText(answer.comment);
                }
            }
        }else{
            questionScore.setVisibility(View.GONE);
        }

        // Subclasses append their rows here after super returns, and the row order becomes the
        // option numbering that buildAnswer writes.
        answersContainer = rootView.findViewById(R.id.question_layout);

        return rootView;
    }

    /**
     * Returns the question with its answers list replaced by one new answer, or null after
     * flagging the input as required; callers must handle null.
     */
    public abstract Question buildAnswer();

    public void setSection(String section) {
        this.section = section;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public void setQuizType(String quizType) {
        this.quizType = quizType;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public void setShowResults(boolean showResults) {
        this.showResults = showResults;
    }

    public void setLockedState(String lockedState) {
        this.lockedState = lockedState;
    }

    public void setAllowChange(boolean allowChange) {
        this.allowChange = allowChange;
    }

    public void setResult(QuizResult result) {
        this.result = result;
    }
}
