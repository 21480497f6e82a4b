/*
 * Serializable, so the whole record, media summary included, can be written to disk and read back.
 * status and downloadedPercentage track progress, and currentError holds the last failure text.
 */
package com.telraren.eitvcloudapi.model.downloads;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A media download. The server sends the HLS playlist, its key and the chunks still to fetch; the
 * rest is the app's own record, saved to disk. Times are epoch milliseconds.
 */
public class DownloadInfo implements Serializable {
    public LinkedList<String> chunks;
    public String key;
    public String playlist;
    public GeneralMediaInfo mediaInfo;
    public int status;
    public int downloadedPercentage;
    public long downloadTime;
    /**
     * Can be compared directly with System.currentTimeMillis(), since both are epoch milliseconds.
     */
    public long expirationDate;
    public String path;
    public String currentError;
}
