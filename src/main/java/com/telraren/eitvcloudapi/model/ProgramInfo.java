/*
 * Serializable Gson model. channel_id ties the programme to its channel, and properties holds
 * custom field values that CustomField.buildCustomFields can display.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * One programme of a channel's guide; start and end are ISO date-times.
 */
public class ProgramInfo implements Serializable {
    public String id;
    public String channel_id;
    public String thumb_url;
    public String name;
    public String description;
    public String collection;
    public String start;
    public String end;
    public boolean rating_perm;
    public int views;
    public int likes;
    /**
     * deslikes is the server's spelling and must stay as written for Gson to bind it.
     */
    public int deslikes;
    public LinkedList<Property> properties;
}
