/*
 * Callback for a chosen programme, used by both guide fragments.
 */
package com.telraren.eitvplay.player.epg;

import com.telraren.eitvcloudapi.model.ProgramInfo;

public interface ProgramSelectListener {

    void onProgramSelected(ProgramInfo programInfo);
}
