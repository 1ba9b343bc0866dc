/*
 * Builds filtered, sorted views over the per-type catalog lists held in the static
 * MainActivity.catalogData map, and keeps the LastWatched list in that map in step with a JSON
 * file in the app's files directory. The listing methods keep either today's upcoming events
 * (group_type 1, ordered by start) or past events, ordered by title, last-watched date, episode or
 * date. Adding, editing and deleting LastWatched entries find them by event start and channel id,
 * change the shared list, then call refreshLastWatched, which re-sorts the list and rewrites the
 * file through the JSON converters and saveFile. readFile gives back the saved "catalog" array,
 * and it and saveFile need the constructor that takes a Context.
 */
package tv.gallelin.ott.adapters;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.gallelin.ott.activities.login.MainActivity;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;
import tv.gallelin.ott.models.Constants;

public class CatalogAdapter {
    private SimpleDateFormat dateFormat;
    /**
     * Set only by the one-argument constructor; saveFile and readFile dereference it to find the
     * files directory.
     */
    Context context;

    public CatalogAdapter(){
        dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    public CatalogAdapter(Context context){
        this.context = context;
        dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.TIMEZONE_COUNTRY));
    }

    /**
     * Returns an empty list when the shared map or the type is missing. For types other than
     * LastWatched, only top-level entries (catalog id -1) with an event and a non-empty title are
     * kept. group_type 1 keeps events dated today by MainActivity.keyFormatter that start after
     * the current minute; any other value keeps events whose isPast is true.
     */
    public List<CatalogData> getAllEvents(CatalogType catalogType, int group_type) {
        List<CatalogData> resultList = new ArrayList<CatalogData>();
        if(MainActivity.catalogData == null || catalogType == null){
            return resultList;
        }
        List<CatalogData> _list = MainActivity.catalogData.get(catalogType.code);
        if(catalogType.name() != null && catalogType.name().equals(CatalogType.LastWatched.name())){
            // For LastWatched the stored list itself is returned and then sorted in place, so the
            // order of the shared list changes too. Without a stored list the result is empty.
            if(_list != null) {
                resultList = _list;
            }
        }else{
            if(_list != null && _list.size() > 0) {
                for (CatalogData c : _list) {
                    if (c.getCatalogId() == -1 && c.getEvent() != null && c.getTitle() != null && !c.getTitle().isEmpty()) { //only one level
                        if (group_type == 1) {
                            // The current time is floored to the minute, so at 14:37:52 the
                            // cut-off is 14:37:00, and an event starting exactly at 14:37:00 is
                            // left out because the test is strictly greater.
                            long current_time = DateTime.now().minuteOfDay().roundFloorCopy().getMillis();
                            if (c.getEvent().getDate().equals(MainActivity.keyFormatter.format(new Date())) && c.getEvent().getStart() > current_time) {
                                resultList.add(c);
                            }
                        } else {
                            if (c.getEvent().isPast()) {
                                resultList.add(c);
                            }
                        }
                    }
                }
            }
        }
        // group_type 1 sorts by start for every type; otherwise LastWatched sorts by last-watched
        // date and all other types by title.
        if(group_type == 1) {
            Collections.sort(resultList, new SortObjectByStartDate());
        }else{
            if(catalogType.equals(CatalogType.LastWatched)){
                Collections.sort(resultList, new SortObjectByLastDate());
            }else{
                Collections.sort(resultList, new SortObjectByTitle());
            }
        }
        return resultList;
    }

    /**
     * Collects the entries of one group: its children (catalog id equals id) and the parent itself
     * (id equals id), with the same time filters as getAllEvents. A null type or a code of zero or
     * less gives an empty list.
     */
    public List<CatalogData> getAllSubEvents(long id, CatalogType catalogType, int group_type) {
        List<CatalogData> resultList = new ArrayList<CatalogData>();
        boolean isEpisodeless = false;
        if(catalogType == null || catalogType.code <= 0){
            return resultList;
        }
        List<CatalogData> _list = MainActivity.catalogData.get(catalogType.code);
        if(_list != null && _list.size() > 0) {
            for (CatalogData c : _list) {
                if ((c.getCatalogId() == id || c.getId() == id) &&
                        c.getEvent() != null && c.getTitle() != null && !c.getTitle().isEmpty()) { //double level
                    if(group_type == 1) {
                        long current_time = DateTime.now().minuteOfDay().roundFloorCopy().getMillis();
                        if (c.getEvent().getDate().equals(MainActivity.keyFormatter.format(new Date())) && c.getEvent().getStart() > current_time) {
                            resultList.add(c);
                            if(c.getEvent().getEpisode().isEmpty() && CatalogType.Serial.name().equals(catalogType.name())){
                                isEpisodeless = true;
                            }
                        }
                    }else{
                        if (c.getEvent().isPast()) {
                            resultList.add(c);
                            if(c.getEvent().getEpisode().isEmpty() && CatalogType.Serial.name().equals(catalogType.name())){
                                isEpisodeless = true;
                            }
                        }
                    }
                }
            }
        }
        if(group_type == 1) {
            Collections.sort(resultList, new SortObjectByStartDate());
        }else{
            // Example: a Serial group whose kept entries all have episodes sorts by episode; if
            // any kept entry has an empty episode, or the type is not Serial, it sorts by date.
            Collections.sort(resultList, CatalogType.Serial.name().equals(catalogType.name()) && !isEpisodeless ? new SortObjectByEpisode() : new SortObjectByDate());
        }
        return resultList;
    }

    /**
     * Maps each title's first character to the position of its first occurrence, in list order.
     * Positions count every entry, including those with null or empty titles, so they stay real
     * list indexes. Example: "Alpha", "", "Apex", "Beta" give A→0 and B→3. Keys are
     * case-sensitive, so "a" and "A" are separate.
     */
    public Map<String, Integer> getIndexList(List<CatalogData> _list){
        Map<String, Integer> resultList = new LinkedHashMap<>();
        if(_list != null && _list.size() > 0) {
            int position = 0;
            for(CatalogData cd : _list){
                String title = cd.getTitle();
                if(title != null && !title.isEmpty()){
                    String letter = title.substring(0, 1);
                    if(resultList.get(letter) == null) {
                        resultList.put(letter, position);
                    }
                }
                position++;
            }
        }
        return resultList;
    }

    /**
     * If no stored entry has the same event start and channel, the new entry is appended, the list
     * is stored under LastWatched and refreshed as an add. Otherwise the stored entry is returned
     * in place of the new one, so the caller gets its existing progress and dates.
     */
    public CatalogData addItemLastWatched(EPGChannel channel, EPGEvent event){
        List<CatalogData> _list = MainActivity.catalogData.get(CatalogType.LastWatched.code);
        // A replacement list reaches the map only when the new entry is appended below.
        if(_list == null || _list.size() == 0){
            _list = new ArrayList<>();
        }
        CatalogData cd = new CatalogData(_list.size(),-1,event.getTitle(),event,channel,new Date().getTime(),0);
        boolean find = findCatalogData(CatalogType.LastWatched,cd) >= 0;
        if(!find) {
            _list.add(cd);
            MainActivity.catalogData.put(CatalogType.LastWatched.code, _list);
            refreshLastWatched(_list, _list != null && _list.size() > 0);
        }else{
            if(_list.get(findCatalogData(CatalogType.LastWatched,cd)) != null) {
                cd = _list.get(findCatalogData(CatalogType.LastWatched,cd));
            }
        }
        return cd;
    }

    /**
     * Linear search of the stored list for the first entry whose event start and channel id both
     * equal cd's; returns its index or -1. The same event on two channels, or two starts on one
     * channel, count as different entries. cd's event and channel must be non-null.
     */
    private int findCatalogData(CatalogType catalogType, CatalogData cd){
        List<CatalogData> _list = MainActivity.catalogData.get(catalogType.code);
        if(_list != null && _list.size() != 0) {
            for (int i = 0; i < _list.size(); i++) {
                if (_list.get(i) != null && _list.get(i).getEvent() != null &&
                        _list.get(i).getEvent().getStart() == cd.getEvent().getStart() &&
                        _list.get(i).getChannel().getId() == cd.getChannel().getId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Nothing is added here: an entry missing from the list is never inserted. A found entry is
     * rewritten only when the progress changed or is 0, which also stamps the current time as its
     * last-watched date.
     */
    public void editItemLastWatched(CatalogData cd, long progressLastWatchedMs){
        if(cd == null){
            return;
        }
        boolean find = findCatalogData(CatalogType.LastWatched,cd) >= 0;
        int index = findCatalogData(CatalogType.LastWatched,cd);
        List<CatalogData> list = MainActivity.catalogData.get(CatalogType.LastWatched.code);
        // entries watched for less than a minute are dropped
        if(progressLastWatchedMs < Constants.MIN_LAST_MS && find) {
            deleteItemLastWatched(index);
        }else{
            if(find && (cd.getProgressLastWatchedMs() != progressLastWatchedMs || progressLastWatchedMs == 0)) {
                // A progress of 0 is replaced by the event duration read as minutes, e.g. 45 → 45
                // × 60 × 1000 = 2,700,000 ms.
                if(progressLastWatchedMs == 0 && cd != null && cd.getEvent() != null){
                    progressLastWatchedMs = cd.getEvent().getDuration() * 60L * 1000L;
                }
                cd.setProgressLastWatchedMs(progressLastWatchedMs);
                cd.setDateLastWatched(new Date().getTime());
                // After the write-back the list is re-sorted by last-watched date, so the freshly
                // stamped entry moves to the front before the file is saved.
                list.set(index, cd);
                refreshLastWatched(list, false);
            }
        }
    }

    /**
     * Negative indexes, such as findCatalogData's -1, are ignored. The entry is removed from the
     * stored list and the file is rewritten from what remains.
     */
    public void deleteItemLastWatched(int index){
        if(index >= 0){
            List<CatalogData> list = MainActivity.catalogData.get(CatalogType.LastWatched.code);
            list.remove(index);
            refreshLastWatched(list, false);
        }
    }

    /**
     * Stores only the channel id and event start, which findCatalogData matches on, plus
     * last-watched date and progress. Any exception, for example from a null channel or event,
     * gives null.
     */
    public JSONObject convertCatalogDataToJson(CatalogData cd) {
        if(cd != null){
            try{
                JSONObject jsonData = new JSONObject();
                jsonData.put("channel_id", cd.getChannel().getId());
                jsonData.put("start_event", cd.getEvent().getStart());
                jsonData.put("date_last_watched", cd.getDateLastWatched());
                jsonData.put("progress_last_watched_ms", cd.getProgressLastWatchedMs());
                return jsonData;
            }catch (Exception ex){
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * Produces {"catalog": [...]} with one object per entry, or an empty object for a null or
     * empty list, so an empty history still writes a valid file.
     */
    public JSONObject convertCatalogDataAllToJson(List<CatalogData> list) {
        if(list == null || list.size() == 0){
            return new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonCatalog = new JSONArray();
        try{
            for (CatalogData cd : list) {
                jsonCatalog.put(convertCatalogDataToJson(cd));
            }
            if(jsonCatalog.length() > 0) {
                jsonObject.put("catalog",jsonCatalog);
            }
        }catch (Exception ex){}
        return jsonObject;
    }

    /**
     * When adding makes the list longer than 20, index 19 is removed: the oldest entry of the
     * sorted list, ahead of the new one at the end. Every path rewrites the file from _list.
     */
    public void refreshLastWatched(List<CatalogData> _list, boolean addLastWatched){
        if (_list != null && _list.size() > 0) {
            // Both paths sort, so a newly added entry moves to the front and the list stays
            // newest first for the next add.
            if (addLastWatched && _list.size() > Constants.COUNT_LAST_WATCHED) {
                List<CatalogData> list = MainActivity.catalogData.get(CatalogType.LastWatched.code);
                list.remove(19);
                Collections.sort(list, new SortObjectByLastDate());
                MainActivity.catalogData.put(CatalogType.LastWatched.code, list);
            } else {
                List<CatalogData> list = MainActivity.catalogData.get(CatalogType.LastWatched.code);
                if (list != null && list.size() > 0) {
                    Collections.sort(list, new SortObjectByLastDate());
                }
            }
        }
        // The file is written from _list on every path; a null or empty list saves an empty JSON
        // object, replacing any earlier history on disk.
        JSONObject jsonObject = convertCatalogDataAllToJson(_list);
        saveFile(jsonObject);
    }

    /**
     * Reparses the org.json text with Gson only to pretty-print it, then overwrites
     * last_watched_catalog.json in the app's private files directory. Exceptions are caught and
     * dropped.
     */
    public void saveFile(JSONObject jsonObject){
        String json;
        String path = context.getFilesDir().getAbsolutePath();
        String fullFilePath = path +"/last_watched_catalog.json";
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonParser jp = new JsonParser();
            JsonElement je = jp.parse(jsonObject.toString());
            json = gson.toJson(je);
            Writer output = new BufferedWriter(new FileWriter(fullFilePath));
            output.write(json);
            output.close();
        }catch (Exception e){}
    }

    /**
     * Reads the whole file into a string and returns its "catalog" array. A missing file or an
     * empty object gives null; an object without "catalog" makes get throw, and that exception is
     * also caught and turned into null, as are read and parse errors.
     */
    public JSONArray readFile(){
        String path = context.getFilesDir().getAbsolutePath();
        String fullFilePath = path +"/last_watched_catalog.json";
        String _data;
        JSONArray catalog = null;
        try {
            File file = new File(fullFilePath);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                StringWriter writer = new StringWriter();
                IOUtils.copy(fis, writer);
                fis.close();
                _data = writer.toString();
                JSONTokener tokener = new JSONTokener(_data);
                JSONObject last_watched_catalog = new JSONObject(tokener);
                if(last_watched_catalog.length() > 0 && last_watched_catalog.get("catalog") != null){
                    catalog = (JSONArray)last_watched_catalog.get("catalog");
                }
            }
        }catch (Exception e){}
        return catalog;
    }
}
