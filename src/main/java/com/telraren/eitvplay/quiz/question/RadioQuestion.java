/*
 * Single-choice question that builds one radio row per answer option, restores the saved choice,
 * and in results mode marks correct options with icons and optional comments. Each row is inflated
 * separately rather than placed in one radio group, so this fragment listens to every selection
 * button and unchecks the others when one is checked. buildAnswer reads the rows in order and
 * stores the 1-based number of the checked option, which the parse in onCreateView turns back into
 * a row index.
 */
package com.telraren.eitvplay.quiz.question;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.AnswerValue;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RadioQuestion extends BaseQuizQuestion implements CompoundButton.OnCheckedChangeListener {

    /**
     * Reassigned for every row, so it ends up pointing at the last row's required marker, and
     * buildAnswer toggles only that one.
     */
    private AppCompatTextView requiredField;
    /**
     * The selection buttons that the listener keeps mutually exclusive; this stays null until the
     * first row is built.
     */
    private List<AppCompatRadioButton> radioButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The saved value is the 1-based number of the selected option
        int selectedValue = -1;
        // A saved "2" selects index 1; a non-numeric value leaves -1, so no row is restored.
        if (answer != null){
            if (answer.value != null){
                try {
                    selectedValue = Integer.parseInt(answer.value) -1;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }

        // One row per option, with the 0-based index i mapping to the stored number i+1.
        for (int i = 0 ; i < question.answers_values.size() ; i++){

            AnswerValue value = question.answers_values.get(i);

            View valueView = inflater.inflate(R.layout.quiz_question_radio, container, false);

            LinearLayout resultLayout = valueView.findViewById(R.id.result_radio_layout);
            RadioButton resultRadio = (AppCompatRadioButton) valueView.findViewById(R.id.result_radio);
            RadioButton selectionRadio = (AppCompatRadioButton) valueView.findViewById(R.id.selection_radio);
            WebView questionValue = valueView.findViewById(R.id.value_text);
            AppCompatImageView resultIcon = valueView.findViewById(R.id.result_icon);
            requiredField = valueView.findViewById(R.id.required_radio_field);

            //Background***
            if (getInstance() != null && ThemeUtils.isThemeEnabled()){
                // When themed, the row background is the body font colour at 15% alpha.
                resultLayout.setBackgroundColor(ThemeUtils.withAlpha(Color.parseColor(getInstance().instanceInfo.color_body_font), 0.15f));
            }

            //Colors***************************
            if (Build.VERSION.SDK_INT >= 21) {
                // The tint is set through the platform API on level 21 and above, and again
                // through the compat helper for all levels.
                resultRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
                selectionRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
            }
            CompoundButtonCompat.setButtonTintList(resultRadio,
                    ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
            CompoundButtonCompat.setButtonTintList(selectionRadio,
                    ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));

            ThemeUtils.setBodyBackground(questionValue, getInstance());

            // The restore happens before the listener is attached further down, so it does not
            // fire onCheckedChanged.
            if (selectedValue >= 0){
                if (selectedValue == i){
                    selectionRadio.setChecked(true);
                }
            }

            // This first render has no comment; the results branch may reload the view with a
            // comment or percentage.
            if (quizType.equals("poll")){

                CommonUtils.loadHtml(questionValue, value.text, "", true, "",
                        question.answers_type, getInstance());
            }else{

                CommonUtils.loadHtml(questionValue, value.text, "", false, "",
                        question.answers_type, getInstance());
            }

            resultIcon.setVisibility(View.GONE);
            resultRadio.setVisibility(View.GONE);

            if (showResults){
                // Direct mode covers the "correct_answers" and "all_answers" types. A correct
                // option's comment shows under either type and a wrong option's only under
                // "all_answers", whether or not it was selected.
                boolean directComment = question.answers_comment_type.equals("correct_answers")|| question.answers_comment_type.equals("all_answers");

                if (!quizType.equals("poll")){
                    // Graded results make the choice read-only.
                    selectionRadio.setClickable(false);

                    // Only the selected row gets an icon: ok in the paid colour if correct, cancel
                    // in the expired colour otherwise.
                    if (selectionRadio.isChecked()){
                        if (value.correct){
                            resultRadio.setChecked(true);
                            resultIcon.setImageResource(R.drawable.ok_icon);
                            if (getContext() != null) {
                                resultIcon.setColorFilter(
                                        ContextCompat.getColor(getContext(), R.color.status_paid_color),
                                        PorterDuff.Mode.SRC_IN);
                            }
                            if (directComment){
                                if (question.answers_comment && (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers"))) {
                                    CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                            "", question.answers_type, getInstance());
                                }
                            }

                        }else{
                            resultIcon.setImageResource(R.drawable.cancel_icon);
                            if (getContext() != null) {
                                resultIcon.setColorFilter(
                                        ContextCompat.getColor(getContext(), R.color.status_expired_color),
                                        PorterDuff.Mode.SRC_IN);
                            }

                            if (directComment){
                                if (question.answers_comment && question.answers_comment_type.equals("all_answers")) {
                                    CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                            "", question.answers_type, getInstance());
                                }
                            }

                        }
                        resultIcon.setVisibility(View.VISIBLE);
                        // Outside direct mode, the selected option shows its comment whenever
                        // answers_comment is on.
                        if (!directComment){
                            if (question.answers_comment) {
                                CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                        "", question.answers_type, getInstance());
                            }
                        }
                    }else {
                        // Unselected rows get no icon, but the correct option is still marked in
                        // the result column.
                        if (directComment){
                            if (value.correct){
                                resultRadio.setChecked(true);
                                if (question.answers_comment && (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers"))) {
                                    CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                            "", question.answers_type, getInstance());
                                }
                            }else{
                                if (question.answers_comment && (question.answers_comment_type.equals("all_answers"))) {
                                    CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                            "", question.answers_type, getInstance());
                                }
                            }
                        }else{
                            if (value.correct){
                                resultRadio.setChecked(true);
                            }
                        }
                    }
                    // In graded mode the result column is visible on every row.
                    resultRadio.setVisibility(View.VISIBLE);
                }else{
                    // Poll results add the option's share, so percent 42 gives " (42,00%)", and
                    // the selection stays clickable unless locked.
                    if (!directComment){
                        if (question.answers_comment){
                            CommonUtils.loadHtml(questionValue, value.text, value.comment, true,
                                    " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        }else {
                            CommonUtils.loadHtml(questionValue, value.text, "", true,
                                    " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        }
                    }else{
                        if (question.answers_comment && (question.answers_comment_type.equals("correct_answers") || question.answers_comment_type.equals("all_answers"))) {
                            CommonUtils.loadHtml(questionValue, value.text, value.comment, true,
                                    " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        }else {
                            CommonUtils.loadHtml(questionValue, value.text, "", true,
                                    " (" + Integer.toString(value.percent) + ",00%)", question.answers_type, getInstance());
                        }
                    }
                }
            }

            // Locks the row in any mode unless allowChange is set.
            if (lockedState.equals("true")&& !allowChange){
                selectionRadio.setClickable(false);
            }

            // Created lazily, so with no options the list stays null.
            if (radioButtons == null){
                radioButtons = new LinkedList<>();
            }

            // Attached after the saved choice is restored and after the list exists, so the
            // listener never sees a null list.
            selectionRadio.setOnCheckedChangeListener(this);
            radioButtons.add((AppCompatRadioButton) selectionRadio);

            answersContainer.addView(valueView);
        }

        return view;
    }

    @Override
    public Question buildAnswer() {

        StringBuilder builder = new StringBuilder();

        // Collects checked rows in order, and a checked third option yields "3". Commas appear
        // only if several rows are checked, which the listener normally prevents.
        for (int i = 0 ; i < answersContainer.getChildCount() ; i++){

            RadioButton selectionRadio = (AppCompatRadioButton)answersContainer.getChildAt(i).findViewById(R.id.selection_radio);

            if (selectionRadio != null){
                if (selectionRadio.isChecked()){
                    requiredField.setVisibility(View.GONE);
                    if (builder.length() > 0){
                        builder.append(",");
                    }
                    builder.append(i+1);
                }
            }
        }

        // When the question has no options at all, the required check is skipped and an answer
        // with an empty value is returned.
        if (builder.length() == 0 && radioButtons != null && radioButtons.size() > 0) {
            requiredField.setBackgroundResource(R.color.red);
            requiredField.setTextColor(Color.WHITE);
            requiredField.setVisibility(View.VISIBLE);
            return null;
        }

        Answer answer = new Answer();
        // Carries over the loaded answer's id, or null when there was none.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "radio_button";
        answer.value = builder.toString();
        answer.question_id = question.id;

        // Replaces any earlier answers on the shared Question object with this one answer.
        question.answers = new LinkedList<>();
        question.answers.add(answer);

        return question;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When a button becomes checked, every other button is unchecked. Each of those uncheck
        // calls fires this method again with isChecked false, which only clears errors, so there
        // is no cascade. Every change clears the error on all buttons.
        Iterator<AppCompatRadioButton> checkBoxIterator = radioButtons.iterator();
        while (checkBoxIterator.hasNext()){
            RadioButton radioButton = checkBoxIterator.next();
            if (buttonView != radioButton){
                if (isChecked){
                    radioButton.setChecked(false);
                }
            }
            radioButton.setError(null);
        }
    }
}
