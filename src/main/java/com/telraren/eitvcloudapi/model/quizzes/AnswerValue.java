/*
 * Serializable Gson model; correct marks the right options, and percent is a whole-number share.
 */
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;

/**
 * One option of a question, with the share of users who chose it.
 */
public class AnswerValue implements Serializable {
    public String text;
    public String comment;
    public boolean correct;
    public int percent;
}
