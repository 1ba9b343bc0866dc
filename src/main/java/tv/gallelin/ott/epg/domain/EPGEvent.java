/*
 * Holds one programme entry of the guide: its clock times as text, its start and end as epoch
 * seconds, its titles, description, date key and catalog type. Gson fills it from JSON. The
 * six-argument constructor builds one from a date key and two clock times, works out the epoch
 * values and moves an end that comes before the start onto the next day. getStart and getEnd turn
 * the stored seconds into milliseconds, and the status checks compare these with the current time
 * floored to the whole minute. Dates default to today, using the static formatter and today's date
 * held by MainActivity.
 */
package tv.gallelin.ott.epg.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.models.CatalogType;

public class EPGEvent implements Serializable {


    @Expose
    @SerializedName("hour")
    private String startAsString;
    @Expose
    @SerializedName("hour_end")
    private String endAsString;
    /**
     * Epoch seconds, not milliseconds: the constructor divides the parsed times by 1000, and
     * getStart multiplies by 1000.
     */
    @Expose
    @SerializedName("start")
    public long start;
    @Expose
    @SerializedName("end")
    public long end;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("fullTitle")
    private String fullTitle;
    @Expose
    @SerializedName("sub-title")
    private String subTitle;
    @Expose
    @SerializedName("chunk")
    private String chunk;
    @Expose
    @SerializedName("desc")
    private String description;
    /**
     * Gson reads this from JSON, but the six-argument constructor takes it from generateID
     * instead.
     */
    @Expose
    @SerializedName("id")
    public long id;
    /**
     * Date key in the yyyyMMdd layout that the constructor parses. getDate falls back to today's
     * key when it is null or empty.
     */
    @Expose
    @SerializedName("date")
    private String date;
    @Expose
    @SerializedName("first")
    private boolean first = false;

    @Expose
    @SerializedName("episode")
    private String episode;

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    @Expose
    @SerializedName("catalogtype")
    private String catalogType;

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartAsString() {
        return startAsString;
    }

    public void setStartAsString(String startAsString) {
        this.startAsString = startAsString;
    }

    public String getEndAsString() {
        return endAsString;
    }

    public void setEndAsString(String endAsString) {
        this.endAsString = endAsString;
    }

    public String getEpisode() {
        return episode;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public void setCatalogType(String catalogType) {
        this.catalogType = catalogType;
    }

    public void setFullTitle(String fullTitle) {
        this.fullTitle = fullTitle;
    }

    /**
     * Starts the date at today's key, so getDate and isCurrentDate give a result before Gson or a
     * setter replaces it.
     */
    public EPGEvent(){
        this.date = MainActivity.keyFormatter.format(MainActivity.dateToday);
    }
    public EPGEvent(long id){
        this.date = MainActivity.keyFormatter.format(MainActivity.dateToday);
        this.id = id;
    }
    /**
     * Parses date with hour and with hour_end in the pattern yyyyMMdd HH:mm and stores start and
     * end as epoch seconds. It builds fullTitle as "start - end title", blanks the optional texts
     * and takes a fresh id. title_channel becomes subTitle and desc becomes chunk.
     */
    public EPGEvent(String hour, String hour_end, String title_event, String title_channel, String desc, String date){

        String dateToday = MainActivity.keyFormatter.format(MainActivity.dateToday);
        this.endAsString = hour_end;
        this.startAsString = hour;
        this.date = date;

        // Both stay 0 if parsing fails. An exception inside the try keeps whatever was assigned
        // before it, so start can be set while end stays 0.
        long start = 0;
        long end = 0;
        try{
            Date startTime = MainActivity.getDateStringPatternFormat(date + " " + hour, "yyyyMMdd HH:mm");
            Date endTime = MainActivity.getDateStringPatternFormat(date + " " + hour_end, "yyyyMMdd HH:mm");
            if(startTime != null){
                start = startTime.getTime() / 1000l;
            }
            // An end before the start (or at midnight) belongs to the next day
            if(startTime != null && endTime != null && endTime.getTime() < startTime.getTime() || hour_end != null && hour_end.equals("00:00"))
            {
                // The && terms bind before ||, so an end of "00:00" always moves to the next day,
                // even if either time failed to parse. For 23:30 to 01:00, the end is parsed on
                // the following day at 01:00.
                Date date_real = new Date();
                // If parsing the date throws, date_real keeps the current time, and the end then
                // lands on the day after now.
                try {
                    date_real = MainActivity.getDateStringPatternFormat(date, "yyyyMMdd");
                }catch (Exception e){
                }
                // Adds a fixed 24 hours in milliseconds, formats that day back into a key and
                // parses it again together with the end time.
                date_real = new Date(date_real.getTime() + (86400l * 1000l));
                endTime = MainActivity.getDateStringPatternFormat(MainActivity.keyFormatter.format(date_real) + " " + this.endAsString, "yyyyMMdd HH:mm");
            }
            if(endTime != null){
                end = endTime.getTime() / 1000l;
            }
        }
        catch (Exception e){e.printStackTrace();}

        this.start = start;
        this.end = end;
        this.title = title_event;
        this.fullTitle = this.startAsString + " - " + this.endAsString + " " + title_event;
        this.subTitle = title_channel;
        this.chunk = desc;
        this.description = "";
        this.episode = "";
        this.catalogType = "";
        this.first = false;
        // Taken from the shared counter, so each event built this way gets a new id within the
        // process, whatever ids other events got from JSON.
        this.id = generateID.getID();
    }

    /**
     * The counter is static and atomic, so concurrent constructors never get the same value. It
     * starts at 1 and increments before returning, so the first id handed out is 2.
     */
    public static class generateID {
        private static final AtomicInteger counter = new AtomicInteger(1);
        public static int getID() {
            return counter.incrementAndGet();
        }
    }

    /**
     * An empty argument falls back to the event's own date. For today's key it returns the parsed
     * start of today. For any other day it returns that day's start plus the time elapsed since
     * the start of today, floored to the minute.
     */
    public Date getDate1 (String date) {
        if(date.isEmpty()){
            date = getDate();
        }
        if (date != null && !date.isEmpty()){
            Date dateE = MainActivity.getDateStringPatternFormat(date, "yyyyMMdd");
            if (date.equals(MainActivity.keyFormatter.format(new Date()))) {
                return dateE;
            }else {
                Date dateNow = MainActivity.getDateStringPatternFormat(MainActivity.keyFormatter.format(new Date()), "yyyyMMdd");
                // For example, at 14:37:50 this offset is 14 h 37 min, so the result is 14:37 on
                // the given day.
                DateTime timeNow = DateTime.now().minuteOfDay().roundFloorCopy();
                return new Date(dateE.getTime() + timeNow.getMillis() - dateNow.getTime());
            }
        }else {
            return null;
        }
    }

    /**
     * A null argument uses the event's own date. For today it tests the current minute; for
     * another day it tests the same clock time on that day, via getDate1. It is true when start <=
     * t < end, all in milliseconds.
     */
    public boolean isCurrentDate(String date) {
        if (date == null) {
            date = getDate();
        }
        long date2;

        if (date != null && date.equals(MainActivity.keyFormatter.format(new Date()))) {
            DateTime dateTime = DateTime.now().minuteOfDay().roundFloorCopy();
            date2 = dateTime.getMillis();
        }else{
            date2 = getDate1(date).getTime();
        }

        return date2 >= getStart() && date2 < getEnd();
    }

    public boolean isCurrent() {
        DateTime dateTime = DateTime.now().minuteOfDay().roundFloorCopy();
        long date2 = dateTime.getMillis();
        return date2 >= getStart() && date2 < getEnd();
    }

    /**
     * Past once the current minute reaches the end. For 10:00 to 11:00, at 11:00 isPast is true
     * and isCurrent is false.
     */
    public boolean isPast() {
        DateTime dateTime = DateTime.now().minuteOfDay().roundFloorCopy();
        long date2 = dateTime.getMillis();
        return date2 > getStart() && date2 >= getEnd();
    }

    /**
     * True for events that have not started yet: not past and not running now.
     */
    public boolean isReminder() {
        return !isPast() && !isCurrent() ;
    }

    public String getDate() {
        if (date == null || date.isEmpty()) {
            return MainActivity.keyFormatter.format(MainActivity.dateToday);
        }else {
            return date;
        }
    }

    public String getTimeEvent(){
        return (startAsString + " - " + endAsString);
    }

    /**
     * Builds the text once from the clock times and title and keeps it, so a later setTitle does
     * not change a text that is already cached.
     */
    public String getFullTitle(){
        if (fullTitle == null || fullTitle.isEmpty()) {
            fullTitle = (startAsString + " - " + endAsString + " " + title);
        }
        return fullTitle;
    }

    /**
     * The difference in milliseconds is converted to whole minutes, truncated. For example, 10:00
     * to 11:30 is 5,400,000 ms, which gives 90. An end left at 0 by a failed parse gives a
     * negative value.
     */
    public long getDuration(){
        try {
            long millisDifference = this.getEnd() - this.getStart();
            return TimeUnit.MINUTES.convert(millisDifference, TimeUnit.MILLISECONDS);

        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ",hour=" + startAsString +
                 ",hour_end=" + endAsString +
                ",title=" + title +
                ",sub-title=" + subTitle +
                ",desc=" + description +
                ",chunk=" + chunk +
                ",date=" + date +
                ",start=" + start +
                ",end=" + end +
                ",episode=" + episode +
                ",fullTitle=" + fullTitle +
                ",catalogtype=" + catalogType +
                ",first=" + first +
                '}';
    }

    /**
     * Two events are equal when their titles match, including when both titles are null, whatever
     * their times, ids or dates.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof EPGEvent)) {return false;}

        EPGEvent c = (EPGEvent) obj;

        return Objects.equals(c.getTitle(), this.title);
    }

    // Hashes what equals compares, so equal events land in the same hash bucket.
    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }

    /**
     * Returns the name of the CatalogType whose label matches the number stored in catalogType, or
     * an empty string when that is null or empty. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public String getCatalogType() {
        return catalogType != null && catalogType != "" && !catalogType.isEmpty()
                ? catalogType != null
                    ? CatalogType.valueOfLabel(Integer.parseInt(catalogType)).name()
                    : ""
                : "";
    }
    /**
     * Stored seconds times 1000; an unset start gives 0.
     */
    public long getStart() {
        return start * 1000;
    }
    public long getEnd() {
        return end * 1000;
    }
}
