/*
 * Gson model of a plain subtitle list, with no pagination.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class SubtitleList {
    public List<Subtitle> subtitles;
}
