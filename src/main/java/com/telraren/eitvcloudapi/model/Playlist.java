/*
 * Gson model of a playlist reply. playlistInfo (key playlist) describes the list, media is a page
 * of its items paged by media_pagination, and initial_media is a separate item. view_percent
 * appears both here and in PlaylistInfo under the same key.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

/**
 * Gson model of a playlist reply. With force_list, only the media in unblocked_media may be
 * played, and the next one opens once view_percent of the current one is watched.
 */
public class Playlist {
    @SerializedName("playlist")
    public PlaylistInfo playlistInfo;
    public LinkedList<GeneralMediaInfo> media;
    public Pagination media_pagination;
    public GeneralMediaInfo initial_media;
    public int view_percent;
    public List<String> unblocked_media;

    /**
     * Extends GeneralMediaInfo, so the playlist itself carries every media field plus force_list.
     */
    public static class PlaylistInfo extends GeneralMediaInfo {
        public boolean force_list;
        public int view_percent;
    }
}
