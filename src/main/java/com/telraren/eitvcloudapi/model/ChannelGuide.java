/*
 * Gson model whose programs list holds the guide entries, with no pagination.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

/**
 * The programme guide of one channel.
 */
public class ChannelGuide {
    public List<ProgramInfo> programs;
}
