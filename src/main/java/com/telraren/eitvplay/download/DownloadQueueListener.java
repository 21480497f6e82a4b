/*
 * Callbacks that report the end of a queue and each item passed over or refreshed.
 */
package com.telraren.eitvplay.download;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

public interface DownloadQueueListener {
    void onQueueEmpty();
    void onQueueFinished();
    void onItemSkipped(DownloadInfo downloadInfo);
}
