/*
 * Turns a Gson-parsed EPG response into a channel-to-events map and keeps the static guide state
 * on MainActivity (epgDataToday, epg, genres) in step with it. getEPGDataAll parses the response
 * and hands it to getEpgDataAllObject. For each channel, that method resolves the logo drawable,
 * the lock flag and the stream link. It then pads missing program days through fullPrograms and
 * flattens the days oldest-first into one event list, recording today's events in epgDataToday.
 * sortData, updateChannelPosition and updateChannel later reorder or patch those same channel
 * objects, and the prev/next/current lookups delegate to MainActivity.epg. The constructor must
 * run first because it builds the day keys and the placeholder template that fullPrograms reuses.
 */
package tv.gallelin.ott.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.gallelin.ott.R;
import tv.gallelin.ott.activities.MainExoPlayerActivity;
import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.EPGData;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.epg.domain.EPGResponseEvent;
import tv.gallelin.ott.epg.misc.EPGDataImpl;
import tv.gallelin.ott.models.Genres;
import tv.gallelin.ott.models.Util;

public class EpgController {

    public Context context;
    private SharedPreferences prefs;

    /**
     * Channel title baked into stringJsonData's placeholder events; fullPrograms swaps this quoted
     * title for the real channel name on a copy, so the template itself keeps this name.
     */
    private String stringJsonDataChannelName = "no_data";
    /**
     * JSON text of one 24-slot placeholder day per entry in days, in the same order; it serves as
     * the template for channels with missing days.
     */
    private String stringJsonData;
    /**
     * Scratch array shared by the constructor and fullPrograms, which replaces it on every padding
     * call.
     */
    private JSONArray newItems;

    /**
     * Eight yyyyMMdd keys, computed once here and not refreshed, so they reflect the date at
     * construction.
     */
    private String[] days;

    /**
     * Builds the day keys and then the placeholder template; a day whose template build throws is
     * logged and skipped, leaving a gap in newItems.
     */
    public EpgController(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.stringJsonData = new String();
        days = getProgramDays();
        newItems = new JSONArray();
        for (int i = 0; i < days.length; i++) {
            String key = days[i];
            try {
                JSONObject tempItem = getProgramEmptyByChannelNameObject(key, stringJsonDataChannelName);
                newItems.put(i, tempItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.stringJsonData = newItems.toString();

    }

    /**
     * Returns null when Gson yields no object; otherwise genres are refreshed first, then the
     * channel map is built.
     */
    public Map<EPGChannel, List<EPGEvent>> getEPGDataAll(String response) throws JsonSyntaxException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The progress bar is advanced around the parse step, so MainActivity.pgsBar1 must already
        // exist when this is called.
        MainActivity.pgsBar1.setProgress(60);
        EPGResponseEvent epgResponseEvent = gson.fromJson(response, EPGResponseEvent.class);
        MainActivity.pgsBar1.setProgress(80);
        if (epgResponseEvent != null) {
            try {
                // Any failure in createGenres (for example a non-numeric id) is swallowed here,
                // leaving the previous MainActivity.genres in place.
                MainActivity.genres = createGenres(epgResponseEvent.genres);
            } catch (Exception e) {
            }
            return getEpgDataAllObject(epgResponseEvent);
        } else {
            return null;
        }
    }

    /**
     * Scans the channel's events in stored order and returns the first one whose isCurrent is
     * true; it returns null when there is no guide data, no list, or no current event.
     */
    public EPGEvent getCurrentEventToday(EPGChannel channel) {
        EPGEvent eventCurrent = null;
        if (channel != null && MainActivity.epg != null) {
            if (MainActivity.epg.hasEPGData()) {
                List<EPGEvent> eventList = MainActivity.epg.getEpgData().getEvents(channel.getId());
                if (eventList != null) {
                    for (EPGEvent epgEventItem : eventList) {
                        if (epgEventItem != null) {
                            if (epgEventItem.isCurrent()) {
                                eventCurrent = epgEventItem;
                                return epgEventItem;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return eventCurrent;
    }

    /**
     * Maps a thumbnail path to a bundled drawable: "…/abc-thumb.png" gives "abc-thumb", then
     * "andr_tvlogo_abc-thumb", and the regex strips "-thumb" to "andr_tvlogo_abc".
     */
    public int getImageId(String thumb) {
        String uri = "";
        try {
            // A null thumb, a thumb with no '.', or a '.' before the last '/' throws here, and the
            // name becomes empty.
            String fileName = thumb.substring(thumb.lastIndexOf('/') + 1, thumb.lastIndexOf("."));
            uri = "andr_tvlogo_" + fileName;
        } catch (Exception e) {
            uri = "";
        }
        // Case-insensitively removes "_thumb", "-thumb", "thumb", "%20" and every "-", each
        // optionally followed by "s" and preceded by whitespace; "my-channel" becomes "mychannel".
        String imageName = uri.replaceAll("(?i)\\s*(?:_thumb|-thumb|thumb|%20|-)s?", "");

        int imageResource = context.getResources().getIdentifier(imageName, "drawable",
                context.getPackageName());
        // getIdentifier returns 0 when no drawable matches, including for the empty name, so
        // unmatched logos fall back to the stop drawable.
        if (imageResource == 0) {
            imageResource = R.drawable.stop;
        }
        return imageResource;
    }

    /**
     * Only forwards to MainActivity.epg when the channel, the event and loaded guide data are all
     * present; otherwise it returns null.
     */
    public EPGEvent searchEventByTitle(EPGChannel channel, EPGEvent event) {
        if (channel != null && event != null && MainActivity.epg != null
                && MainActivity.epg.hasEPGData()) {
            return MainActivity.epg.searchEventByTitle(channel, event);
        } else {
            return null;
        }
    }

    /**
     * Looks up the event before this one's start time and returns the input event unchanged when
     * there is none, so callers never get null back for a non-null event.
     */
    public EPGEvent getPrevEvent(EPGChannel channel, EPGEvent epgEvent) {
        if (channel != null && epgEvent != null) {
            EPGEvent res = getPrevEvent(channel.getId(), epgEvent.getStart());
            if (res != null) {
                epgEvent = res;
            }
        }
        return epgEvent;
    }

    /**
     * Returns null for a non-positive id or time without touching MainActivity.epg; for positive
     * values MainActivity.epg must be non-null.
     */
    public EPGEvent getPrevEvent(long channelId, long time) {
        if (channelId > 0 && time > 0) {
            return MainActivity.epg.prevEvent(channelId, time);
        } else {
            return null;
        }
    }

    /**
     * Unlike the prev/next lookups, a time of zero or below is passed through; only the channel id
     * is checked.
     */
    public EPGEvent getEvent(long channelId, long time) {
        if (channelId > 0) {
            return MainActivity.epg.getEvent(channelId, time);
        } else {
            return null;
        }
    }

    /**
     * Same guard as getPrevEvent: a non-positive id or time gives null, and otherwise
     * MainActivity.epg must be set.
     */
    public EPGEvent getNextEvent(long channelId, long time) {
        if (channelId > 0 && time > 0) {
            return MainActivity.epg.nextEvent(channelId, time);
        } else {
            return null;
        }
    }

    /**
     * Searches from the event's end time rather than its start; with no successor it returns the
     * input event itself.
     */
    public EPGEvent getNextEvent(EPGChannel channel, EPGEvent epgEvent) {
        if (channel != null && epgEvent != null) {
            EPGEvent res = getNextEvent(channel.getId(), epgEvent.getEnd());
            if (res != null) {
                epgEvent = res;
            }
        }
        return epgEvent;
    }

    /**
     * Index 0 is tomorrow, index 1 is today, and indices 2 to 7 step back one day each; the loop
     * runs s from -1 to 6, subtracting s days from now.
     */
    public String[] getProgramDays() {
        String[] _programDays = new String[8];
        // s * 86,400,000 stays within int range because |s| is at most 6, which gives 518,400,000
        // ms.
        for (int s = -1, d = 0; s < _programDays.length - 1; s++, d++) {
            String date = MainActivity.getDateFormat(
                    new Date(new Date().getTime() - s * 24 * 60 * 60 * 1000), "yyyyMMdd");
            _programDays[d] = date;
        }
        return _programDays;
    }

    /**
     * Any exception in the loop discards the whole result and returns null; an exception inside
     * the per-channel padding block only skips that padding.
     */
    private Map<EPGChannel, List<EPGEvent>> getEpgDataAllObject(EPGResponseEvent epgResponseEvent) {
        try {
            Map<EPGChannel, List<EPGEvent>> epgDataMap = new LinkedHashMap<>();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            if (epgResponseEvent != null) {
                // epgDataToday is rebuilt from scratch on every full parse, in the response's
                // channel order.
                MainActivity.epgDataToday = new LinkedHashMap<>();
                int channelPostion = 0;
                for (EPGChannel epgChannel : epgResponseEvent.items) {
                    if (epgChannel != null) {
                        long channelId = epgChannel.getId();
                        String channelName = epgChannel.getName();
                        epgChannel.setImageId(getImageId(epgChannel.getThumb()));
                        int pin = epgChannel.getPin();
                        // A pin of 0 defers to the locally stored lock for this id, a pin of 1
                        // forces locked, and any other value means unlocked.
                        boolean isLocked = pin == 0 ? Util.isLocked(context,
                                channelId) : pin == 1;
                        epgChannel.setLocked(isLocked);
                        // The stream link prefers the HD link, then SD, then the plain link,
                        // skipping null, empty or whitespace-only values; if none qualify it ends
                        // up empty.
                        String[] movieLink = new String[]{""};
                        if (epgChannel.getMovie_link_hd() != null
                                && !epgChannel.getMovie_link_hd().isEmpty()
                                && epgChannel.getMovie_link_hd().trim().length() > 0) {
                            movieLink[0] = epgChannel.getMovie_link_hd();
                        } else if (epgChannel.getMovie_link_sd() != null
                                && !epgChannel.getMovie_link_sd().isEmpty()
                                && epgChannel.getMovie_link_sd().trim().length() > 0) {
                            movieLink[0] = epgChannel.getMovie_link_sd();
                        } else if (epgChannel.getMovieLink() != null
                                && !epgChannel.getMovieLink().isEmpty()
                                && epgChannel.getMovieLink().trim().length() > 0) {
                            movieLink[0] = epgChannel.getMovieLink();
                        }
                        epgChannel.setMovieLink(movieLink[0]);
                        // fullPrograms returns exactly eight day maps when padding succeeds, or
                        // the original list when it cannot pad.
                        ArrayList<Map<String, List<EPGEvent>>> programs = fullPrograms(
                                epgChannel.getProgram(), channelName, gson);
                        // Only channels with all eight days get a position and an entry in the
                        // returned map, so positions stay contiguous across accepted channels.
                        if (programs != null && programs.size() == 8) {
                            epgChannel.setPosition(channelPostion++);
                            List<EPGEvent> epgEvents = new ArrayList<>();
                            // Walks the days from the last index down to 0, so the events run from
                            // six days ago up to tomorrow.
                            for (int i = programs.size() - 1; i >= 0; i--) {
                                Map<String, List<EPGEvent>> map = programs.get(i);
                                if (map != null) {
                                    if (map.size() > 0) {
                                        for (String key : map.keySet()) {
                                            List<EPGEvent> dayEvents = map.get(key);
                                            if (dayEvents != null && dayEvents.size() > 0) {
                                                epgEvents.addAll(dayEvents);
                                            }
                                            // The day map whose key equals today's formatted date
                                            // is stored as the channel's today list; its events
                                            // are still included in the full list above.
                                            if (key != null && !key.isEmpty() && key != ""
                                                    && epgChannel != null && key
                                                    .equals(MainActivity.keyFormatter.format(new Date()))) {
                                                MainActivity.epgDataToday.put(epgChannel,
                                                        dayEvents);
                                            }
                                        }
                                    }
                                }

                            }

                            // Pads the schedule start: if the earliest event does not begin at
                            // midnight of MainActivity.lastDate, a filler event from "00:00" to
                            // that event's start is inserted, using the channel name as its title.
                            try {
                                Date date = MainActivity.getDateStringPatternFormat(
                                        MainActivity.keyFormatter.format(MainActivity.lastDate) + " " +
                                                "00:00", "yyyyMMdd HH:mm");
                                EPGEvent earliestEvent = epgEvents.get(0);
                                if (earliestEvent != null) {
                                    // An empty epgEvents throws at get(0) above; the catch below
                                    // then skips padding, and the list is still stored.
                                    if (earliestEvent.getStart() != date.getTime()) {
                                        EPGEvent firstEvent = new EPGEvent("00:00", earliestEvent.getStartAsString(),
                                                channelName, "", "", earliestEvent.getDate());
                                        epgEvents.add(0, firstEvent);
                                    }
                                }
                                // The head event, real or filler, is flagged as first.
                                epgEvents.get(0).setFirst(true);

                                // convertTime gives epoch seconds, so the last event is stretched
                                // to end at 23:59 on MainActivity.dateTomorrow in seconds.
                                long timeUnix = convertTime(" 23:59",
                                        MainActivity.keyFormatter.format(MainActivity.dateTomorrow),
                                        null);
                                epgEvents.get(epgEvents.size() - 1).setEnd(timeUnix);
                            } catch (Exception e) {
                            }
                            epgDataMap.put(epgChannel, epgEvents);
                        }

                        // Every non-null channel ends up as a key in epgDataToday, including
                        // channels rejected above, which get a null value; this keeps the full
                        // channel order for later sorting.
                        if (MainActivity.epgDataToday == null || (MainActivity.epgDataToday != null
                                && MainActivity.epgDataToday.get(epgChannel) == null)) {
                            MainActivity.epgDataToday.put(epgChannel, null);
                        }
                    }
                }
            }
            return epgDataMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds guide data in epgDataToday's key order, pulling each channel's events from the
     * current MainActivity.epg data and dropping channels with no events.
     */
    public EPGData updateChannelPosition(EPGData epgData) {
        if (epgData != null && MainActivity.epgDataToday != null) {
            final List<EPGChannel> epgChannels = Lists
                    .newArrayList(MainActivity.epgDataToday.keySet());
            Map<EPGChannel, List<EPGEvent>> map = new LinkedHashMap<>();
            // An empty epgDataToday falls through and returns the input data unchanged.
            if (epgChannels != null && epgChannels.size() > 0) {
                for (EPGChannel epgChannel : epgChannels) {
                    if (epgChannel != null) {
                        if (MainActivity.epg.hasEPGData()
                                && MainActivity.epg.getEpgData() != null) {
                            List<EPGEvent> list = MainActivity.epg.getEpgData()
                                    .getEvents(epgChannel.id);
                            if (list != null && list.size() > 0) {
                                map.put(epgChannel,
                                        MainActivity.epg.getEpgData()
                                                .getEvents(epgChannel.id));
                            }
                        }
                    }
                }
                return new EPGDataImpl(map);
            }
        } else {
            // When no data was passed in, MainActivity.epg is reset to today's map, and the method
            // still returns the null input.
            if (MainActivity.epgDataToday != null) {
                MainActivity.epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday));
            }
        }
        return epgData;
    }

    /**
     * Parses day ("yyyyMMdd") plus time ("HH:mm") and returns epoch seconds, not
     * milliseconds; it returns 0 on any parse failure.
     */
    private long convertTime(String time, final String day, Long start) {
        long result;
        try {
            result = 0;
            Date date = MainActivity.getDateStringPatternFormat(day + " " + time,
                    "yyyyMMdd HH:mm");
            // The next-day rollover only applies when start is given; every call shown here passes
            // null, so they take the plain day-plus-time path.
            if (start != null && start >= 0) {
                if ((date.getTime() < start) || (date.equals("00:00"))) {
                    Date dateBase = new Date();
                    try {
                        dateBase = MainActivity.getDateStringPatternFormat(day, "yyyyMMdd");
                    } catch (Exception e) {
                    }
                    // Moves the base day forward by 24 hours so a time earlier than start is read
                    // as belonging to the following day.
                    dateBase = new Date(dateBase.getTime() + 24 * 60 * 60 * 1000);
                    String nextDay = MainActivity.keyFormatter.format(dateBase);
                    date = MainActivity.getDateStringPatternFormat(nextDay + " " + time,
                            "yyyyMMdd HH:mm");
                }
            }

            result = date.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Builds {day: [24 slots]} for one day, each slot lasting one hour and titled with the given
     * channel name.
     */
    private JSONObject getProgramEmptyByChannelNameObject(String dateTime, String nameChannel)
            throws JSONException {
        if (nameChannel == "") {
            nameChannel = "Няма програма";
        }
        long unixNow = 0;
        String hour = "";
        String nextHour = "";
        String hourEnd = "";
        String data = "[";

        // Slot i runs from hour i to hour i+1: for example, i = 5 gives hour "05:00" and hour_end
        // "06:00", because DecimalFormat("00") pads to two digits.
        for (int i = 0; i < 24; i++) {
            long unixstart = unixNow;
            hour = new DecimalFormat("00").format(i).concat(":00");
            nextHour = new DecimalFormat("00").format(i + 1);
            hourEnd = nextHour.concat(":00");
            // The last slot's end label wraps to "00:00", while its numeric end is still start
            // plus 3600 seconds.
            if (nextHour.equals("24")) {
                hourEnd = "00:00";
            }
            // Only the first slot parses a time; every later slot starts at the previous slot's
            // end, so slot k starts at midnight plus k*3600 seconds.
            if (i == 0) {
                unixNow = convertTime(hour, dateTime, null);
                unixstart = unixNow;
            }
            long endUnix = unixNow + 60 * 60;
            // Builds JSON text by concatenation, with a comma after every slot except slot 23, so
            // the closing bracket gives a valid array.
            data = data.concat("{\n" +
                    "              \"catalogtype\": \"\",\n" +
                    "              \"episode\": \"\",\n" +
                    "              \"hour\": \"" + hour + "\",\n" +
                    "              \"title\": \"" + nameChannel + "\",\n" +
                    "              \"sub-title\": \"\",\n" +
                    "              \"desc\": \"\",\n" +
                    "              \"end\": " + endUnix + ",\n" +
                    "              \"date\": \"" + dateTime + "\",\n" +
                    "              \"chunk\": \"\",\n" +
                    "              \"category\": \"\",\n" +
                    "              \"start\": " + unixstart + ",\n" +
                    "              \"hour_end\": \"" + hourEnd + "\"\n" +
                    "            }"
                    + ((i < 23) ? "," : ""));

            unixNow = endUnix;
        }
        data = data.concat("]");
        JSONArray hours = new JSONArray(data);
        JSONObject dayItem = new JSONObject();
        dayItem.put(dateTime, hours);


        return dayItem;
    }

    /**
     * Patches one channel by id: it derives logo, lock and link and writes them back into the
     * caller's JSON object. When guide data is idle, it copies the fields onto the matching
     * EPGChannel objects.
     */
    public void updateChannel(long id, JSONArray jsonChannelArray) {
        if (id > 0) {
            if (jsonChannelArray != null) {
                try {
                    if (jsonChannelArray.length() > 0) {

                        for (int i = 0; i < jsonChannelArray.length(); i++) {
                            JSONObject jsonChannel = jsonChannelArray.getJSONObject(i);
                            // A missing "id", "thumb" or "pin" throws JSONException; the outer
                            // catch then silently abandons the whole update.
                            long channelId = jsonChannel.getLong("id");
                            if (id == channelId) {
                                String channelName = "";
                                if (jsonChannel.has("name")) {
                                    channelName = jsonChannel.getString("name");
                                }
                                String cod_program = "";
                                if (jsonChannel.has("cod_program")) {
                                    cod_program = jsonChannel.getString("cod_program");
                                }
                                String res = jsonChannel.getString("thumb");

                                int _imageId = getImageId(res);

                                // Uses the same pin rule as the full parse: 0 reads the stored
                                // lock, 1 forces locked, and anything else means unlocked.
                                int pin = jsonChannel.getInt("pin");
                                boolean isLocked = pin == 0 ? Util
                                        .isLocked(context, channelId) : pin == 1 ? true
                                        : false;

                                jsonChannel.put("imageId", _imageId);
                                jsonChannel.put("isLocked", isLocked);

                                // Uses the same HD, then SD, then plain link priority as the full
                                // parse; the chosen link overwrites "movie_link" in the JSON
                                // object.
                                String[] movieLink = new String[]{""};
                                if (jsonChannel.has("movie_link_hd")
                                        && !jsonChannel.getString("movie_link_hd").isEmpty()
                                        && jsonChannel.getString("movie_link_hd").trim().length() > 0) {
                                    movieLink[0] = jsonChannel.getString("movie_link_hd");
                                } else if (jsonChannel.has("movie_link_sd")
                                        && !jsonChannel.getString("movie_link_sd").isEmpty()
                                        && jsonChannel.getString("movie_link_sd").trim().length() > 0) {
                                    movieLink[0] = jsonChannel.getString("movie_link_sd");
                                } else if (jsonChannel.has("movie_link")
                                        && !jsonChannel.getString("movie_link").isEmpty()
                                        && jsonChannel.getString("movie_link").trim().length() > 0) {
                                    movieLink[0] = jsonChannel.getString("movie_link");
                                }
                                jsonChannel.put("movie_link", movieLink[0]);
                                // Update the matching channel in epgDataToday
                                if (MainActivity.epgDataToday != null) {
                                    if (MainActivity.epgController != null) {
                                        if (MainActivity.epg != null) {
                                            // Channel objects are only patched when today's map is
                                            // non-empty and no update is in progress; otherwise
                                            // only the JSON object changes.
                                            if (MainActivity.epgDataToday.size() > 0
                                                    && !MainActivity.isUpdatingNow) {
                                                if (MainActivity.epg.getEpgData() != null) {
                                                    final List<EPGChannel> epgChannels = Lists
                                                            .newArrayList(MainActivity.epgDataToday
                                                                    .keySet());
                                                    if (epgChannels != null
                                                            && epgChannels.size() > 0) {
                                                        for (int j = 0; j < epgChannels.size(); j++) {
                                                            EPGChannel epgChannel = epgChannels.get(j);
                                                            if (epgChannel.getId() == id) {
                                                                // These setters mutate the EPGChannel that is also a
                                                                // key in epgDataToday. Optional fields missing from
                                                                // the JSON reset to 0 or empty rather than keeping
                                                                // old values.
                                                                epgChannel
                                                                        .setMovieLink(movieLink[0]);
                                                                epgChannel.setName(channelName);
                                                                epgChannel.setImageId(_imageId);
                                                                epgChannel.setThumb(res);
                                                                epgChannel.setLocked(isLocked);
                                                                epgChannel
                                                                        .setFavorite(jsonChannel
                                                                                .has("favorite") ? jsonChannel
                                                                                .getInt("favorite")
                                                                                : 0);
                                                                epgChannel.setPin(pin);
                                                                epgChannel
                                                                        .setCodProgram(
                                                                                cod_program);
                                                                epgChannel
                                                                        .setSerial(
                                                                                jsonChannel
                                                                                        .has("serial")
                                                                                        ? jsonChannel
                                                                                        .getInt("serial")
                                                                                        : 0);
                                                                epgChannel.setDescription(jsonChannel
                                                                        .has("description")
                                                                        ? jsonChannel.getString(
                                                                        "description")
                                                                        : "");
                                                                epgChannel.setTypes(
                                                                        jsonChannel.has("types")
                                                                                ? jsonChannel.getString("types")
                                                                                : "");
                                                                epgChannel.setCountry(
                                                                        jsonChannel.has("country")
                                                                                ? jsonChannel.getString("country")
                                                                                : "");


                                                                // Pushes the patched channel into the loaded guide
                                                                // data so the guide view sees the new fields.
                                                                MainActivity.epg.getEpgData().setChannel(
                                                                        epgChannel);
                                                                // epgChannels is a copy of the key set, so this set
                                                                // does not change epgDataToday itself. The player's
                                                                // list gets the channel in its own entry.
                                                                epgChannels.set(j, epgChannel);
                                                                // Replaces every player list entry with this id, so
                                                                // the player holds the same patched object.
                                                                for (int k = 0; k < MainExoPlayerActivity.list.size(); k++) {
                                                                    if (MainExoPlayerActivity.list.get(k).getId() == id) {
                                                                        MainExoPlayerActivity.list.set(k, epgChannel);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Only the first JSON entry with a matching id is applied.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reorders epgDataToday with SortChannelsByPrefIds and keeps the old order when sorting gives
     * null or an empty map.
     */
    public void sortData() {
        if (MainActivity.epgDataToday != null) {
            SortChannelsByPrefIds sortChannelsByPrefIds = new SortChannelsByPrefIds(context,
                    MainActivity.epgDataToday);

            Map<EPGChannel, List<EPGEvent>> map = sortChannelsByPrefIds.sort();
            MainActivity.epgDataToday = map != null && map.size() > 0 ? map
                    : MainActivity.epgDataToday;
            // When the guide is loaded and idle after a real sort, the existing events are
            // reordered. Otherwise MainActivity.epg is reset to today-only data, which also
            // happens when sorting returned nothing.
            if (MainActivity.epgController != null && map != null && map.size() > 0
                    && MainActivity.epg != null & !MainActivity.isUpdatingNow
                    && MainActivity.epg.getEpgData() != null) {
                final EPGData _epgData = MainActivity.epgController.updateChannelPosition(
                        MainActivity.epg.getEpgData());
                if (MainActivity.epg != null) {
                    MainActivity.epg.setEPGData(_epgData);
                }
            } else {
                if (MainActivity.epgDataToday != null && MainActivity.epg != null) {
                    MainActivity.epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday));
                }
            }
        }
    }

    /**
     * Pads a channel's program days to match days. It returns the input as is when it already has
     * at least eight days. It returns all placeholder days when the input is null or empty, and
     * merges real and placeholder days when only some are present.
     */
    public ArrayList<Map<String, List<EPGEvent>>> fullPrograms(
            ArrayList<Map<String, List<EPGEvent>>> programs, String channelName, Gson gson) {
        try {

            // Any exception during padding returns the original list; a short list then fails the
            // eight-day check in the caller, and the channel is left out of the map.
            if (programs == null || programs.size() < days.length) {
                newItems = new JSONArray();
                // For a channel with no program at all, all eight placeholder days are titled with
                // this channel's name.
                if (programs == null || programs.size() <= 0) {
                    // Rebuilds the template only if it is missing. In that case the name stored
                    // for it becomes this channel's name, so later replacements match the new
                    // title.
                    if (stringJsonData == null || stringJsonData.isEmpty()
                            || stringJsonData.length() == 0) {
                        for (int i = 0; i < days.length; i++) {
                            String key = days[i];
                            try {
                                JSONObject tempItem =
                                        getProgramEmptyByChannelNameObject(key, channelName);
                                newItems.put(i, tempItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        stringJsonData = newItems.toString();
                        stringJsonDataChannelName = channelName;
                    } else {
                        // JSONObject.quote adds surrounding quotes, so only whole string values
                        // equal to the template name are swapped; the template string itself is
                        // left unchanged.
                        String changedStringJsonData =
                                stringJsonData.replace(JSONObject.quote(stringJsonDataChannelName), JSONObject.quote(channelName));
                        newItems = new JSONArray(changedStringJsonData);
                    }
                    return gson.fromJson(newItems.toString(),
                            new TypeToken<ArrayList<Map<String, List<EPGEvent>>>>() {
                            }.getType());
                } else {
                    // The partial case: all day maps are merged into one map, where a repeated day
                    // key keeps the later list. The result is then rebuilt in days order.
                    if (programs.size() > 0 && programs.size() < days.length) {
                        Map<String, List<EPGEvent>> originList = new HashMap<>();
                        ArrayList<Map<String, List<EPGEvent>>> newList = new ArrayList<>();
                        for (int i = 0; i < programs.size(); i++) {
                            if (programs.get(i) != null) {
                                originList.putAll(programs.get(i));
                            }
                        }
                        List<String> listDays = Lists.newArrayList(originList.keySet());

                        // For example, with only today and yesterday present, indices 1 and 2 hold
                        // the real lists and the other six indices get placeholder days.
                        for (int _i = 0; _i < days.length; _i++) {
                            String day = days[_i];
                            Map<String, List<EPGEvent>> tempItem;
                            if (listDays != null && listDays.contains(day)) {
                                tempItem = new LinkedHashMap<>();
                                tempItem.put(day, originList.get(day));
                                newList.add(_i, tempItem);
                            } else {
                                JSONObject jsonItem = new JSONObject();
                                // Index _i of the template matches index _i of days, because both
                                // were built from days in the same order.
                                if (stringJsonData == null || stringJsonData.isEmpty() ||
                                        stringJsonData.length() == 0) {
                                    jsonItem = getProgramEmptyByChannelNameObject(day, channelName);
                                } else {
                                    JSONArray jArray = new JSONArray(stringJsonData);
                                    if (jArray.get(_i) != null) {
                                        if (((JSONObject) jArray.get(_i)).get(day) != null) {
                                            String changedItem =
                                                    ((JSONObject) jArray.get(_i)).toString()
                                                            .replace(JSONObject.quote(stringJsonDataChannelName),
                                                                    JSONObject.quote(channelName));
                                            jsonItem = new JSONObject(changedItem);
                                        }
                                    }
                                }
                                tempItem = gson.fromJson(jsonItem.toString(),
                                        new TypeToken<Map<String, List<EPGEvent>>>() {
                                        }.getType());
                                newList.add(_i, tempItem);
                            }
                        }
                        // newList always holds one entry per day at this point, so the fallback to
                        // programs is reached only if days is empty.
                        if (newList.size() > 0) {
                            return newList;
                        } else {
                            return programs;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Also reached for lists with at least eight days, which are returned untouched.
        return programs;
    }

    /**
     * Returns an empty list for a null or empty genre array or a missing context. Otherwise the
     * first entry is an "all" genre with id -1, followed by one entry per element.
     */
    private ArrayList<Genres> createGenres(JsonArray genres) {
        ArrayList<Genres> genresApi = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        if (genres != null && genres.size() > 0) {
            if (context != null) {
                genresApi.add(
                        new Genres(-1, context.getResources().getString(R.string.all)));
                for (int i = 0; i < genres.size(); i++) {
                    JsonElement element = genres.get(i);
                    try {
                        // Each element is expected to look like [id,"name"]: the brackets are
                        // stripped, the text is split on the comma, the id is parsed as an
                        // integer, and the surrounding quotes are trimmed from the name.
                        String elem = element.toString()
                                .replaceAll("[\\[\\]]", "");
                        String[] array = elem.split(",");
                        // A short array or a non-numeric id throws an exception that this catch
                        // does not handle; it propagates to getEPGDataAll, which keeps the
                        // previous genres.
                        map.put(array[0], array[1]);
                        genresApi.add(new Genres(Integer.valueOf(array[0])
                                , array[1].replaceAll("^\"|\"$", "")
                        ));
                    } catch (JsonParseException ex) {
                    }
                }
            }
        }
        return genresApi;
    }
}
