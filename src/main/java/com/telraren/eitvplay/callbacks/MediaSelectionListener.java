/*
 * Single callback that receives a selected GeneralMediaInfo.
 */
package com.telraren.eitvplay.callbacks;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

public interface MediaSelectionListener {
    void onMediaSelected(GeneralMediaInfo generalMediaInfo);
}
