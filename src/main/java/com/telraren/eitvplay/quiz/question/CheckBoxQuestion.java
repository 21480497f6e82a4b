/*
 * Multiple-choice question that renders one checkbox row per answer option, restores the saved
 * selection, and in results mode marks correct options with icons and optional per-option
 * comments. Each row has a selection box for the user and a result box that shows correctness. The
 * rows are appended to answersContainer in option order. buildAnswer relies on that order, reading
 * row i as option i+1, to serialise the checked boxes into a pipe-delimited value that the parsing
 * in onCreateView reads back.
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
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.AnswerValue;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class CheckBoxQuestion extends BaseQuizQuestion {

    /**
     * Reassigned for every row, so after the loop it refers to the last row's required marker, and
     * that is the only marker buildAnswer shows or hides.
     */
    private AppCompatTextView requiredField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Saved selections are 1-based option numbers separated by pipes
        LinkedList<Integer> selectedValues = new LinkedList<>();
        // Example: "|1||3|" yields the list [1, 3], since the tokenizer skips empty tokens between
        // pipes. A non-numeric token stops parsing, but any numbers added before it are kept.
        if (answer != null){
            if (answer.value != null){
                try {
                    StringTokenizer stringTokenizer = new StringTokenizer(answer.value, "|");
                    while (stringTokenizer.hasMoreTokens()){
                        selectedValues.add(Integer.valueOf(stringTokenizer.nextToken()));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Index i is 0-based, while saved and built values use i+1.
        for (int i = 0 ; i < question.answers_values.size() ; i++){

            AnswerValue value = question.answers_values.get(i);

            View valueView = inflater.inflate(R.layout.quiz_question_check, container, false);

            LinearLayout resultLayout = valueView.findViewById(R.id.result_check_layout);
            AppCompatCheckBox resultCheck = valueView.findViewById(R.id.result_check);
            AppCompatCheckBox selectionCheck = valueView.findViewById(R.id.selection_check);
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
                // through the compat helper, which covers older levels.
                resultCheck.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
                selectionCheck.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
            }
            CompoundButtonCompat.setButtonTintList(resultCheck,
                    ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));
            CompoundButtonCompat.setButtonTintList(selectionCheck,
                    ColorStateList.valueOf(Color.parseColor(getInstance().instanceInfo.color_body_font)));

            ThemeUtils.setBodyBackground(questionValue, getInstance());

            // Each row starts unchecked and is checked if any saved number minus one equals its
            // index, so a saved 3 checks the row at i = 2.
            selectionCheck.setChecked(false);

            for (Integer selectedValue : selectedValues){
                if (selectedValue-1 == i){
                    selectionCheck.setChecked(true);
                    break;
                }
            }

            // This first render carries no comment; the results branch below may reload the same
            // view with the option's comment or percentage.
            if (quizType.equals("poll")){

                CommonUtils.loadHtml(questionValue, value.text, "", true,
                        "", question.answers_type, getInstance());
            }else{

                CommonUtils.loadHtml(questionValue, value.text, "", false,
                            "", question.answers_type, getInstance());
            }

            // Result widgets stay hidden unless the results branch reveals them.
            resultIcon.setVisibility(View.GONE);
            resultCheck.setVisibility(View.GONE);

            if (showResults){
                // Direct mode covers the "correct_answers" and "all_answers" comment types. In it,
                // a selected correct option shows its comment under either type, a selected wrong
                // one only under "all_answers", and unselected options follow the same split.
                boolean directComment = question.answers_comment_type.equals("correct_answers")|| question.answers_comment_type.equals("all_answers");

                if (!quizType.equals("poll")){
                    // In graded results the user's choices become read-only.
                    selectionCheck.setClickable(false);

                    // Icons appear only on selected rows: an ok icon tinted with the paid colour
                    // when the option is correct, and a cancel icon tinted with the expired colour
                    // when it is not.
                    if (selectionCheck.isChecked()){
                        if (value.correct){
                            resultCheck.setChecked(true);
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
                        // Outside direct mode, every selected option shows its comment whenever
                        // answers_comment is on, correct or not.
                        if (!directComment){
                            if (question.answers_comment) {
                                CommonUtils.loadHtml(questionValue, value.text, value.comment, false,
                                        "", question.answers_type, getInstance());
                            }
                        }
                    }else {
                        // Unselected rows get no icon, but the result box is still checked for
                        // correct options, so correct answers the user missed remain visible.
                        if (directComment){
                            if (value.correct){
                                resultCheck.setChecked(true);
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
                            // Outside direct mode, unselected rows show no comment.
                            if (value.correct){
                                resultCheck.setChecked(true);
                            }
                        }
                    }
                    // In graded mode the result column is shown on every row.
                    resultCheck.setVisibility(View.VISIBLE);
                }else{
                    // Poll results append the option's share as a suffix; percent 42 gives "
                    // (42,00%)". Selection stays clickable here unless the lock below applies.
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

            // The lock applies in every mode unless allowChange is set.
            if (lockedState.equals("true")&& !allowChange){
                selectionCheck.setClickable(false);
            }

            answersContainer.addView(valueView);

        }
        return view;
    }

    @Override
    public Question buildAnswer() {

        StringBuilder builder = new StringBuilder();

        // Walks the rows in order, and each checked row adds "|n|", so choosing options 1 and 3
        // gives "|1||3|".
        for (int i = 0 ; i < answersContainer.getChildCount() ; i++){

            AppCompatCheckBox selectionCheck = answersContainer.getChildAt(i).findViewById(R.id.selection_check);

            if (selectionCheck != null){
                if (selectionCheck.isChecked()){
                    // Any checked box hides the required marker.
                    requiredField.setVisibility(View.GONE);
                    builder.append("|");
                    builder.append(i+1);
                    builder.append("|");
                }
            }
        }

        // With nothing checked, the marker turns red with white text and null is returned, so
        // nothing is submitted.
        if (builder.length() == 0) {
            requiredField.setBackgroundResource(R.color.red);
            requiredField.setTextColor(Color.WHITE);
            requiredField.setVisibility(View.VISIBLE);
            return null;
        }

        Answer answer = new Answer();
        // Carries over the id of the loaded answer, or null when none was loaded.
        answer.id = this.answer != null ? this.answer.id : null;
        answer.type = "check_box";
        answer.value = builder.toString();
        answer.question_id = question.id;

        // Mutates the Question object passed to setQuestion, replacing any earlier answers list
        // with this single answer.
        question.answers = new LinkedList<>();
        question.answers.add(answer);

        return question;
    }
}
