/*
 * TopInfo filled in a single constructor call.
 */
package com.telraren.eitvplay.player.media;

import com.telraren.eitvcloudapi.model.Property;

import java.util.LinkedList;

public class TopInfoData extends TopInfo {

    public TopInfoData(String name, String collection, int count, String description, String htmlDescription, LinkedList<Property> properties) {
        this.name = name;
        // The collection argument is stored as id; properties is kept by reference, not copied.
        this.id = collection;
        this.count = count;
        this.description = description;
        this.html = htmlDescription;
        this.properties = properties;
    }
}
