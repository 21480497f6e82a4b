/*
 * Receives the quiz id and the built answers when a quiz is submitted.
 */
package com.telraren.eitvplay.quiz;

import com.telraren.eitvcloudapi.model.quizzes.Question;

import java.util.List;

public interface QuizSubmitListener {
    public void submitAnswers(String sectionId, List<Question> answers);
}
