/*
 * Free-text question that adds one input field under the shared title, prefilled from the saved
 * answer. The field is disabled in graded results and when locked without allowChange. buildAnswer
 * requires non-empty text and stores it unchanged as the answer value.
 */
package com.telraren.eitvplay.quiz.question;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import java.util.LinkedList;

public class TextQuestion extends BaseQuizQuestion {


    private AppCompatTextView requiredField;
    private CustomInputField textField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        View valueView = inflater.inflate(R.layout.quiz_question_text, container, false);

        textField = valueView.findViewById(R.id.text_field);
        // The input grows to at most 20 lines.
        textField.getTextInputField().setMaxLines(20);
        requiredField = valueView.findViewById(R.id.required_radio_field_text);

        ThemeUtils.styleInputField(textField, getInstance());

        if (answer != null){
            if (answer.value != null){
                textField.setText(answer.value);
            }
        }

        // Graded non-poll results freeze the text, while polls stay editable here unless the lock
        // below applies.
        if (showResults) {
            if (!quizType.equals("poll")) {
                textField.setEnabled(false);
            }
        }

        if (lockedState.equals("true")&& !allowChange){
            textField.setEnabled(false);
        }

        answersContainer.addView(valueView);

        return view;
    }

    @Override
    public Question buildAnswer() {

        String result = textField.getText();

        // Null or empty text sets the field error and hint, shows the red marker and returns null.
        // Whitespace-only text passes, because isEmpty does not trim.
        if (result == null || result.isEmpty()) {
            textField.setError(getString(R.string.quiz_must_answer_field));
            textField.setHint(getString(R.string.quiz_must_answer_field));
            requiredField.setBackgroundResource(R.color.red);
            requiredField.setTextColor(Color.WHITE);
            requiredField.setVisibility(View.VISIBLE);
            return null;
        }

        // Hides any marker left from an earlier failed attempt.
        requiredField.setVisibility(View.GONE);

        Answer answer = new Answer();
        // Carries over the loaded answer's id, or null when none was loaded.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "text_box";
        answer.value = result;
        answer.question_id = question.id;

        // Replaces the question's answers with this one text answer.
        question.answers = new LinkedList<>();
        question.answers.add(answer);

        return question;
    }
}
