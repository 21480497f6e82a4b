package com.telraren.eitvplay.edituser;

/**
 * Callback that starts a file download for a screen.
 */
public interface DownloadListener {

    /**
     * Parameter names show each one's two uses: message or extra info, file name or type, and code
     * or file id.
     */
    void startDownload(String message_extraInfo, String fileName_fileType, String code_fileId, String url);

}
