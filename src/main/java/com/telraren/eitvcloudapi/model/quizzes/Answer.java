/*
 * Serializable Gson model linking an answer to its Question through question_id; score is a
 * double, so it can hold a fractional value.
 */
package com.telraren.eitvcloudapi.model.quizzes;

import com.telraren.eitvcloudapi.model.UploadData;

import java.io.Serializable;

/**
 * One answer to a question. upload is the file stored on the server; uploadData a file picked to
 * send.
 */
public class Answer implements Serializable {
    public String id;
    public String type;
    public String value;
    public String question_id;
    public String comment;
    public double score;
    public Upload upload;
    public UploadData uploadData;

    public static class Upload implements Serializable {
        public String id;
    }
}
