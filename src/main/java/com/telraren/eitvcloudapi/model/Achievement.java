/*
 * Serializable Gson model of one achievement, with its point value and a blocked flag.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Achievement implements Serializable {
    public String id;
    public String name;
    public String description;
    public String html_description;
    public int points;
    public boolean blocked;
}
