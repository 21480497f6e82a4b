/*
 * Adds no fields to DefaultMediaList; the separate type lets a reply bind to its own class.
 */
package com.telraren.eitvcloudapi.model;

public class VideoMediaInfoList extends DefaultMediaList {
}
