/*
 * Gson wrapper that pairs a quiz, with its questions, with a QuizResult and the stored answers.
 */
package com.telraren.eitvcloudapi.model.quizzes;

import java.util.List;

/**
 * A quiz with the user's last result and answers.
 */
public class QuizMedia {
    public QuizzInfo quiz;
    public QuizResult quiz_result;
    public List<Answer> answers;
}
