/*
 * Plain data holder for the top info panel.
 */
package com.telraren.eitvplay.player.media;

import com.telraren.eitvcloudapi.model.Property;

import java.util.List;

/**
 * What the top info panel shows. id is the collection whose custom fields describe the properties.
 */
public class TopInfo {
    public String id;
    public String name;
    public int count;
    public String description;
    /**
     * Filled from TopInfoData's htmlDescription argument, kept beside the plain description.
     */
    public String html;
    public List<Property> properties;
}
