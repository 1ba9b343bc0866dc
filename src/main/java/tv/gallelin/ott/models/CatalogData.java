/*
 * Holds one catalog entry tied to an EPG channel and event, plus when it was last watched and the
 * playback position reached. Every field can be set through setters or a constructor, so instances
 * are mutable. getProgress derives a whole percentage from the stored position and the event's
 * duration, and returns 0 when there is no event or its duration is not positive.
 */
package tv.gallelin.ott.models;

import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class CatalogData {

    private long id;
    private long catalogId;
    private String title;
    private EPGChannel channel;
    private EPGEvent event;
    private long dateLastWatched;
    private long progressLastWatchedMs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public EPGChannel getChannel() {
        return channel;
    }

    public void setChannel(EPGChannel channel) {
        this.channel = channel;
    }

    public EPGEvent getEvent() {
        return event;
    }

    public void setEvent(EPGEvent event) {
        this.event = event;
    }

    public long getDateLastWatched() {
        return dateLastWatched;
    }

    public void setDateLastWatched(long dateLastWatched) {
        this.dateLastWatched = dateLastWatched;
    }

    public long getProgressLastWatchedMs() {
        return progressLastWatchedMs;
    }

    public void setProgressLastWatchedMs(long progressLastWatchedMs) {
        this.progressLastWatchedMs = progressLastWatchedMs;
    }

    public CatalogData() {
    }

    /**
     * Starts with no watch history: dateLastWatched and progressLastWatchedMs are both 0. Note
     * that the parameter order is event then channel, which is the reverse of the field order.
     */
    public CatalogData(long id, long catalogId, String title, EPGEvent event, EPGChannel channel) {
        this.id = id;
        this.catalogId = catalogId;
        this.title = title;
        this.channel = channel;
        this.event = event;
        this.dateLastWatched = 0;
        this.progressLastWatchedMs = 0;
    }

    public CatalogData(long id, long catalogId, String title, EPGEvent event, EPGChannel channel, long dateLastWatched, long progressLastWatchedMs) {
        this.id = id;
        this.catalogId = catalogId;
        this.title = title;
        this.channel = channel;
        this.event = event;
        this.dateLastWatched = dateLastWatched;
        this.progressLastWatchedMs = progressLastWatchedMs;
    }

    // Watched progress in percent; event duration is in minutes
    public int getProgress(){
        // Milliseconds are divided by duration minutes times 60000. For example, 1,800,000 ms of a
        // 60 minute event gives 1800000*100/3600000 = 50. The result is rounded and not clamped,
        // so a position past the end yields more than 100.
        return event!=null && event.getDuration()>0 ? (int)Math.round(progressLastWatchedMs*100.0/(event.getDuration()*60L*1000L)) : 0;
    }

}
