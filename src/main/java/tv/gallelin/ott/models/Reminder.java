/*
 * Mutable reminder pairing an EPG channel and event with a reminder id and a start time. The start
 * time is kept as its own field, apart from the event, and each field has its own setter.
 */
package tv.gallelin.ott.models;

import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class Reminder {

    private long id; //id reminder
    private long start; //start time event
    private EPGChannel channel;
    private EPGEvent event;


    public void setId(long id) {
        this.id = id;
    }


    public long getId() {
        return id;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStart() {
        return start;
    }

    public void setChannel(EPGChannel channel) {
        this.channel = channel;
    }

    public EPGChannel getChannel() {
        return channel;
    }

    public void setEvent(EPGEvent event) {
        this.event = event;
    }

    public EPGEvent getEvent() {
        return event;
    }


    /**
     * Stores the given channel and event references directly, so later changes to those objects
     * show through this reminder.
     */
    public Reminder(long id, long start, EPGChannel channel, EPGEvent event) {
        this.id = id;
        this.start = start;
        this.channel = channel;
        this.event = event;
    }
}
