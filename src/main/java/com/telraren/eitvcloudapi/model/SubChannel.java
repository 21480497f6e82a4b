/*
 * Gson model; subChannelInfo binds the key subchannel, rootChannelInfo binds the key channel, and
 * pagination belongs to medias.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Gson model of a subchannel reply: the subchannel, its root channel and a page of its media.
 */
public class SubChannel implements Serializable {
    @SerializedName("subchannel")
    public SubChannelInfo subChannelInfo;
    @SerializedName("channel")
    public ChannelInfo rootChannelInfo;
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
}
