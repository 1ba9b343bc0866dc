/*
 * Keeps the guide's channels and each channel's events, found either by position in the channel
 * list or by channel id, and lets callers replace a channel's events.
 */
package tv.gallelin.ott.epg;

import java.util.List;

import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public interface EPGData {

    List<EPGChannel> getChannels();

    EPGChannel getChannel(int channelIndex);

    int getChannelCount();

    List<EPGEvent> getEvents(int channelIndex);

    List<EPGEvent> getEvents(long id);

    EPGEvent getEvent(int channelIndex, int eventIndex);

    void setEvents(EPGChannel channel, List<EPGEvent> events);

    boolean hasData();

    void setChannel(EPGChannel epgChannel);
    EPGChannel getChannel(long id);
}
