package com.telraren.eitvplay.community;

import com.telraren.eitvcloudapi.model.CommunityInfo;

/**
 * Notified with the community whose row or follow button was tapped.
 */
public interface CommunityListener {
    void onCommunityClick(CommunityInfo info);
}
