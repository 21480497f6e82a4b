/*
 * Besides the page of events, carries next_events, a separate list with no pagination of its own.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

public class EventMediaInfoList extends DefaultMediaList {
    public LinkedList<GeneralMediaInfo> next_events;

    public LinkedList<GeneralMediaInfo> getNextEvents() {
        return next_events;
    }
}
