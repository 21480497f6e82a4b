/*
 * Gson model; score and score_percent are doubles, and num_attempts is a count.
 */
package com.telraren.eitvcloudapi.model.quizzes;

/**
 * The user's outcome of a quiz; max_attempts is true once no attempt is left.
 */
public class QuizResult {
    public String id;
    public String status;
    public boolean max_attempts;
    public int num_attempts;
    public double score;
    public double score_percent;
}
