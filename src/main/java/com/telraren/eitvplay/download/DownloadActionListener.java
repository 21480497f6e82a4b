/*
 * Receives taps and long-presses on a download row, each with the DownloadInfo bound to that row.
 */
package com.telraren.eitvplay.download;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

public interface DownloadActionListener {

    void onItemClick(DownloadInfo downloadInfo);
    void onItemLongClick(DownloadInfo downloadInfo);
}
