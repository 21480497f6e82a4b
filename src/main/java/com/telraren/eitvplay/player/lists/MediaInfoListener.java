/*
 * Callback interface with separate notifications for media info being loaded and being updated.
 */
package com.telraren.eitvplay.player.lists;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

public interface MediaInfoListener {

    void onMediaInfoLoaded(GeneralMediaInfo mediaInfo);

    void onMediaInfoUpdated(GeneralMediaInfo mediaInfo);
}
