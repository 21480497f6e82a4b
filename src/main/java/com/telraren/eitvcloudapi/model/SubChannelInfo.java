/*
 * Serializable summary of a subchannel, as listed in Channel.subchannels.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class SubChannelInfo implements Serializable {
    public String id;
    public String name;
}
