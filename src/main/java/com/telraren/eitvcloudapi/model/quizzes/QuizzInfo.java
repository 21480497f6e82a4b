/*
 * Extends GeneralMediaInfo, so duration is the inherited string field read as a flag. max_attempts
 * here is an int limit, unlike the boolean of the same name in QuizResult.
 */
package com.telraren.eitvcloudapi.model.quizzes;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

import java.util.List;

/**
 * A quiz or poll. duration ("true"/"false") tells whether answers lock once sent.
 */
public class QuizzInfo extends GeneralMediaInfo {
    public int max_attempts;
    public boolean valid_interval;
    public boolean show_result;
    public String quiz_type;
    public String message;
    public List<Question> questions;
}
