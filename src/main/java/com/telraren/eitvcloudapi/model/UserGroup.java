/*
 * Gson model; userGroupInfo binds user_group, channelsInfo binds channels, and pagination pages
 * channelsInfo.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a user group reply: the group and a page of its channels.
 */
public class UserGroup {
    @SerializedName("user_group")
    public UserGroupInfo userGroupInfo;
    @SerializedName("channels")
    public List<ChannelInfo> channelsInfo;
    public Pagination pagination;
}
