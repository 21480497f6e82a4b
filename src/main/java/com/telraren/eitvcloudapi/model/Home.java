/*
 * Gson model of the home reply. Only medias is paged by pagination; channels, quizzes and
 * userGroups have no pagination of their own here. userGroups is renamed from the key user_groups.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;
import com.telraren.eitvcloudapi.model.quizzes.QuizzInfo;

import java.util.LinkedList;

/**
 * Gson model of the home page: a page of media plus the channels, quizzes and user groups shown.
 */
public class Home {
    public LinkedList<GeneralMediaInfo> medias;
    public LinkedList<ChannelInfo> channels;
    public LinkedList<QuizzInfo> quizzes;
    @SerializedName("user_groups")
    public LinkedList<UserGroupInfo> userGroups;
    public Pagination pagination;
}
