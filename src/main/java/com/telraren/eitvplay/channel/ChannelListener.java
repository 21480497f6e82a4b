package com.telraren.eitvplay.channel;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;

/**
 * Interface to listen one item has been selected in channel list
 */
public interface ChannelListener {

    /**
     * Called when a channel has been selected
     * @param channelInfo selected channel
     * @param startVideo flag passed along with the selection
     */
    void onChannelSelected(ChannelInfo channelInfo, boolean startVideo);

    /**
     * Get called when a sub channel is selected
     * @param subChannel subchannel selected
     * @param fullScreen flag passed along with the selection
     */
    void onSubChannelSelected(SubChannel subChannel, boolean fullScreen);

    /**
     * Get called when a media of a sub channel is selected
     * @param subChannel sub channel containing the media
     * @param mediaInfo media selected
     * @param startVideo flag passed along with the selection
     */
    void onMediaSelected(SubChannel subChannel, GeneralMediaInfo mediaInfo, boolean startVideo);
}
