/*
 * Reports a loaded GeneralMediaInfo together with an associated object, or an error for that
 * object.
 */
package com.telraren.eitvplay.callbacks;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;

public interface MediaResultListener {
    void onMediaResult(GeneralMediaInfo generalMediaInfo, Object object);

    void onMediaError(Object object);
}
