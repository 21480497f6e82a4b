/*
 * Gson model; pagination pages medias and channel_pagination pages channels.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

/**
 * Search results: media and channels, each paged on its own.
 */
public class Search {
    public List<GeneralMediaInfo> medias;
    public List<ChannelInfo> channels;
    public Pagination pagination;
    public Pagination channel_pagination;
}
