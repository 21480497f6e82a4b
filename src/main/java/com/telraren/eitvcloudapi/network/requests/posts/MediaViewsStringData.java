/*
 * Media-view request body with the keys event, time and treatment. It shares event and time with
 * MediaViewsBooleanData and is the variant whose third value is a string.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaViewsStringData {

    @SerializedName("event") @Expose
    public String event;

    @SerializedName("time") @Expose
    public long time;

    @SerializedName("treatment") @Expose
    public String treatment;

    public MediaViewsStringData(String event, long time, String treatment) {
        this.event = event;
        this.time = time;
        this.treatment = treatment;
    }
}
