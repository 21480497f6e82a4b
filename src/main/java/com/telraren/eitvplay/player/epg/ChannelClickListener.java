/*
 * Extends ProgramSelectListener, so an implementer handles channel and programme selections alike.
 */
package com.telraren.eitvplay.player.epg;

import com.telraren.eitvcloudapi.model.ChannelInfo;

public interface ChannelClickListener extends ProgramSelectListener {

    void onChannelSelected(ChannelInfo channelInfo, int position);
}
