/*
 * Callbacks through which a download task reports each state change with its current DownloadInfo.
 */
package com.telraren.eitvplay.download;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

public interface DownloadStatusListener {

    void onDownloadProgress(final DownloadInfo info);

    void onDownloadQueued(final DownloadInfo info);

    void onDownloadPaused(final DownloadInfo info);

    void onDownloadCompleted(final DownloadInfo info);

    void onDownloadFailed(DownloadInfo downloadInfo);
}
