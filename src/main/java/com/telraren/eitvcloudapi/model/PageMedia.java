package com.telraren.eitvcloudapi.model;

/**
 * A media item of type page.
 */
public class PageMedia extends GeneralMediaInfo {
}
