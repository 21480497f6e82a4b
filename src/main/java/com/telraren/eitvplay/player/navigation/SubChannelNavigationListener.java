/*
 * Callbacks raised when navigation steps past either end of a subchannel, on top of the inherited
 * media events.
 */
package com.telraren.eitvplay.player.navigation;

import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvplay.player.lists.MediaInfoListener;

public interface SubChannelNavigationListener extends MediaInfoListener {
    void onPreviousSubChannel(SubChannel previousSubChannel);
    void onNextSubChannel(SubChannel nextSubChannel);
}
