package tv.gallelin.ott.epg.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.gallelin.ott.epg.EPGData;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

/**
 * Guide rows in the order of the map they were built from. Row i holds getChannel(i) and its
 * events, and that channel's position is i (EPG finds the row of a channel by its position).
 */
public class EPGDataImpl implements EPGData {

    /**
     * channels and events are parallel: index i of one belongs to index i of the other, so both
     * must change together.
     */
    private List<EPGChannel> channels = new ArrayList<>();
    private List<List<EPGEvent>> events = new ArrayList<>();

    public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> data) {
        // The map's iteration order becomes the row order, so an unordered map gives unordered
        // rows.
        for (Map.Entry<EPGChannel, List<EPGEvent>> entry : data.entrySet()) {
            // Set before the add, so the position equals the row index: 0 for the first entry.
            entry.getKey().setPosition(channels.size());
            channels.add(entry.getKey());
            events.add(entry.getValue());
        }
    }

    @Override
    public List<EPGChannel> getChannels() {
        // The list itself, not a copy: changes to it alter the rows but neither events nor
        // positions.
        return channels;
    }

    @Override
    public EPGChannel getChannel(int channelIndex) {
        return channels.get(channelIndex);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    // May be null or empty; EPG then fills the row with placeholder events
    @Override
    public List<EPGEvent> getEvents(int channelIndex) {
        return events.get(channelIndex);
    }

    // Callers use the result without a null check, so a channel without events gives an empty list
    @Override
    public List<EPGEvent> getEvents(long id) {
        int index = indexOf(id);
        List<EPGEvent> list = index >= 0 ? events.get(index) : null;
        return list != null ? list : new ArrayList<EPGEvent>();
    }

    @Override
    public EPGEvent getEvent(int channelIndex, int eventIndex) {
        // Throws when the row's events list is null or eventIndex is out of range.
        return events.get(channelIndex).get(eventIndex);
    }

    @Override
    public void setEvents(EPGChannel channel, List<EPGEvent> events) {
        // A channel not in the data is ignored.
        int index = indexOf(channel.getId());
        if (index >= 0) {
            this.events.set(index, events);
        }
    }

    @Override
    public boolean hasData() {
        return !channels.isEmpty();
    }

    // Replaces the channel with the same id; its events stay
    @Override
    public void setChannel(EPGChannel epgChannel) {
        int index = indexOf(epgChannel.getId());
        if (index >= 0) {
            // Keeps position equal to the row index for the replacement channel.
            epgChannel.setPosition(index);
            channels.set(index, epgChannel);
        }
    }

    @Override
    public EPGChannel getChannel(long id) {
        int index = indexOf(id);
        return index >= 0 ? channels.get(index) : null;
    }

    /**
     * Linear scan. The first channel with the id wins, so duplicate ids only ever reach the first
     * of them.
     */
    private int indexOf(long id) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
