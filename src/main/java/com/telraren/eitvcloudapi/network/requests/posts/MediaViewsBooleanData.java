/*
 * Media-view request body that Gson writes with the keys event, time and finished. It differs from
 * MediaViewsStringData only in carrying a boolean finished instead of a treatment string.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaViewsBooleanData {

    @SerializedName("event") @Expose
    public String event;

    @SerializedName("time") @Expose
    public long time;

    @SerializedName("finished") @Expose
    public boolean finished;

    public MediaViewsBooleanData(String event, long time, boolean finished) {
        this.event = event;
        this.time = time;
        this.finished = finished;
    }
}
