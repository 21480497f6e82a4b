/*
 * Plain data holder with public fields and no behaviour, for one live chat entry.
 */
package com.telraren.eitvplay.faye;

/**
 * One chat entry received on a media's live channel; action is "create" or a deletion.
 */
public class ChannelMessage {
    public String action;
    public String id;
    public String userName;
    public String profilePictureUrl;
    public String text;
}
