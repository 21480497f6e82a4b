/*
 * Renders a file-upload quiz question and turns the file the user picks into the question's
 * answer. onCreateView stacks two child fragments inside a layout that it appends to the base
 * class's answers container: an optional web view of an already stored upload, and an
 * UploadFragment widget. Later, buildAnswer reads the widget's upload data. It either flags the
 * field as missing or packs that data into a Question holding a single answer.
 */
package com.telraren.eitvplay.quiz.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.upload.UploadFragment;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;

import java.util.LinkedList;

public class UploadQuestionFragment extends BaseQuizQuestion
{
    // Views.
    private AppCompatTextView requiredErrorView;

    // Child fragments.
    private UploadFragment uploadFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base view is what this method returns; the question's own layout is inflated
        // unattached and placed inside answersContainer at the end.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.quiz_question_upload, container, false);
        RelativeLayout uploadWebLayout = rootView.findViewById(R.id.upload_web_layout);
        LinearLayout uploadWidgetLayout = rootView.findViewById(R.id.upload_widget_layout);
        requiredErrorView = rootView.findViewById(R.id.required_radio_field);

        // The stored upload is shown only when the prior answer carries an upload id, a result id
        // exists to build the URL, and the id differs, ignoring case, from the literal compared
        // here.
        if (answer != null && answer.upload != null && answer.upload.id != null && result.id != null && !answer.upload.id.equalsIgnoreCase("-upload-0"))
        {
            uploadWebLayout.setVisibility(View.VISIBLE);

            HtmlWebViewFragment htmlWebViewFragment = new HtmlWebViewFragment();
            htmlWebViewFragment.setUrl(HttpRequester.getDefaultQuizUploadedUrl(section, result.id, answer.upload.id));

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(uploadWebLayout.getId(), htmlWebViewFragment);
            transaction.commit();
        }
        else
        {
            uploadWebLayout.setVisibility(View.GONE);
        }

        uploadFragment = new UploadFragment();
        // An empty or missing id leaves the widget's title untouched.
        if (answer != null && answer.upload != null && answer.upload.id != null && !answer.upload.id.isEmpty())
        {
            uploadFragment.setUploadTitle(answer.upload.id);
        }
        uploadFragment.onInstanceUpdated(getInstance());
        uploadFragment.setHintText("");
        uploadFragment.setWidgetType(quizType);
        uploadFragment.setRequired(showResults);
        uploadFragment.setEnabledRule(lockedState);
        uploadFragment.setReadOnly(allowChange);
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(uploadWidgetLayout.getId(), uploadFragment);
        transaction.commit();

        answersContainer.addView(rootView);

        return v;
    }

    @Override
    public Question buildAnswer()
    {
        // A null from the widget means nothing was chosen, so the field is marked as required and
        // null is returned in place of a question.
        UploadData uploadData = uploadFragment.getUploadData();
        if (uploadData == null)
        {
            uploadFragment.setError(getString(R.string.quiz_must_answer_field));
            requiredErrorView.setBackgroundResource(R.color.red);
            requiredErrorView.setTextColor(-1);
            requiredErrorView.setVisibility(View.VISIBLE);
            return null;
        }

        requiredErrorView.setVisibility(View.GONE);

        Answer answer = new Answer();
        // Reuses the id of the previously loaded answer when there is one; otherwise the id stays
        // null.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "file_upload";
        answer.question_id = question.id;
        answer.uploadData = uploadData;

        // Any earlier answers on the question are replaced by a new list holding only this one.
        question.answers = new LinkedList<Answer>();
        question.answers.add(answer);

        return question;
    }
}
