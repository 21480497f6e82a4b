/*
 * Serializable Gson model of a channel. Media and quizzes page separately: pagination belongs to
 * medias and quiz_pagination to quizzes.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;
import com.telraren.eitvcloudapi.model.quizzes.QuizzInfo;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Gson model of a channel reply: the channel, a page of its media and quizzes, and its subchannels.
 */
public class Channel implements Serializable {
    @SerializedName("channel")
    public ChannelInfo channelInfo;
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
    public LinkedList<QuizzInfo> quizzes;
    public Pagination quiz_pagination;
    public LinkedList<SubChannelInfo> subchannels;
    public boolean restricted;
    public boolean user_parental_permission;
}
