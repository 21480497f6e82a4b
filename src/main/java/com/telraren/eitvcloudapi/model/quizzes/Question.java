/*
 * Serializable Gson model. answers_values lists the options offered, while answers holds Answer
 * objects whose question_id points back here. question_score is a double, like the score of each
 * Answer.
 */
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A quiz question; question_type is radio_button, check_box, text_box or file_upload.
 */
public class Question implements Serializable {
    public String id;
    public String question_type;
    public String question_text;
    public String question_html_text;
    public String answers_type;
    public boolean answers_comment;
    public String answers_comment_type;
    public double question_score;
    public LinkedList<Answer> answers;
    public List<AnswerValue> answers_values;
}
