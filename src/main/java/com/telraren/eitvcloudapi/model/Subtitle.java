/*
 * Gson model; id and name identify the track in a SubtitleList reply.
 */
package com.telraren.eitvcloudapi.model;

/**
 * A subtitle track; localPath is set once it is saved on the device.
 */
public class Subtitle {
    public String id;
    public String name;
    public String localPath;
}
