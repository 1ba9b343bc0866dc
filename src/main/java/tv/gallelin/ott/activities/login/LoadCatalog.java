/*
 * Builds the catalog lists shown per CatalogType from the guide already loaded into
 * MainActivity.epg, and stores them in MainActivity.catalogData keyed by each type's code.
 * onPreExecute replaces catalogData with an empty SparseArray and raises isUpdateCatalog;
 * onPostExecute lowers the flag again. doInBackground first gives every type a list, filling
 * LastWatched from the saved history via getLastWatchedList. It then adds events from channels
 * with a program code. Repeated titles are linked to the first entry with that title, and
 * isExistSubEvent drops series or show airings already listed by episode or date.
 */
package tv.gallelin.ott.activities.login;

import android.os.AsyncTask;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.gallelin.ott.adapters.CatalogAdapter;
import tv.gallelin.ott.adapters.EpgController;
import tv.gallelin.ott.adapters.SortObjectByLastDate;
import tv.gallelin.ott.epg.EPG;
import tv.gallelin.ott.epg.EPGData;
import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;
import tv.gallelin.ott.models.CatalogData;
import tv.gallelin.ott.models.CatalogType;
import tv.gallelin.ott.models.Constants;

public class LoadCatalog extends AsyncTask<Void, Void, Void> {
    public AppCompatActivity context;
    CatalogAdapter catalogAdapter;

    public LoadCatalog(AppCompatActivity context) {
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
        // Readers see an empty catalog from here until doInBackground fills it.
        MainActivity.catalogData = new SparseArray<>();
        if (MainActivity.epg == null) MainActivity.epg = new EPG(context);
        MainActivity.isUpdateCatalog = true;
        catalogAdapter = new CatalogAdapter(context);
    }

    @Override
    protected Void doInBackground(Void... args) {
        // With no guide data every list stays absent, and onPostExecute still clears
        // isUpdateCatalog.
        if (MainActivity.epg == null || !MainActivity.epg.hasEPGData()) return null;

        // Running id for each examined event; it advances even when an airing is not added, so ids
        // follow scan order, not list positions.
        long count_list = 0;
        // title -> catalog id of the first entry with that title
        Map<String, Long> temp_event = new LinkedHashMap<>();
        // Every type gets a list up front, so the lookup before each add finds a list for any
        // valid type name.
        for (CatalogType inList : CatalogType.values()) {
            if (inList.equals(CatalogType.LastWatched)) {
                MainActivity.catalogData.put(inList.code, getLastWatchedList());
            } else {
                MainActivity.catalogData.put(inList.code, new ArrayList<CatalogData>());
            }
        }
        EPGData epgData = MainActivity.epg.getEpgData();
        if (epgData != null) {
            List<tv.gallelin.ott.epg.domain.EPGChannel> chs = epgData.getChannels();
            for (EPGChannel ch : chs) {
                if (ch.hasCodProgram()) {
                    List<EPGEvent> events = epgData.getEvents(ch.getId());
                    for (EPGEvent event : events) {
                        if (event != null) {
                            try {
                                String cat_type = event.getCatalogType();
                                // Events without a catalog type are skipped without advancing
                                // count_list.
                                if (cat_type == "" || cat_type.isEmpty() || cat_type == null)
                                    continue;
                                boolean isExist = false;
                                long idEvent = -1;
                                if (temp_event.size() > 0 && Lists.newArrayList(temp_event.keySet()).contains(event.getTitle())) {
                                    idEvent = temp_event.get(event.getTitle());
                                    // Film and Sport airings are never checked as duplicates, so
                                    // each repeat is added linked to the first entry's id.
                                    if (idEvent != -1 && !CatalogType.Film.name().equals(cat_type)&& !CatalogType.Sport.name().equals(cat_type)) {
                                        isExist = isExistSubEvent(idEvent, event.getDate(), event.getEpisode(), CatalogType.valueOf(cat_type));
                                    }
                                }
                                // Example: the first "News" airing finds no title, so it is added
                                // with idEvent -1 and its count_list is remembered; a later "News"
                                // airing gets that id and is added unless isExistSubEvent matched.
                                if (idEvent == -1 || (idEvent != -1 && !isExist)) {
                                    CatalogData catalogData = new CatalogData(count_list, idEvent, event.getTitle(), event, ch);
                                    List<CatalogData> tmpList = MainActivity.catalogData.get(CatalogType.valueOf(cat_type).code);
                                    tmpList.add(catalogData);
                                    if (idEvent == -1) {
                                        temp_event.put(event.getTitle(), count_list);
                                    }
                                }
                                count_list++;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        MainActivity.isUpdateCatalog = false;
    }

    /**
     * Scans the list for cat_type for entries whose catalog id equals idEvent. Serial matches on
     * the same non-empty episode, or on the same date when the episode is empty; TvShow matches on
     * the same date. Any other type, or an empty or missing list, gives false.
     */
    public boolean isExistSubEvent(long idEvent, String date, String episode, CatalogType cat_type) {
        if (MainActivity.catalogData == null || MainActivity.catalogData.size() <= 0)
            return false;
        boolean isExist = false;
        List<CatalogData> list = MainActivity.catalogData.get(cat_type.code);
        if (list == null || list.size() <= 0) return false;
        for (CatalogData c_data : list) {
            if (c_data.getCatalogId() == idEvent) {
                if (CatalogType.Serial.name().equals(cat_type.name()) && !episode.isEmpty() && episode != "" && c_data.getEvent() != null && !c_data.getEvent().getEpisode().isEmpty() && c_data.getEvent().getEpisode().equals(episode)) {
                    isExist = true;
                    break;
                } else if (CatalogType.Serial.name().equals(cat_type.name()) && (episode.isEmpty() || episode == "") && c_data.getEvent() != null && !date.isEmpty() && !c_data.getEvent().getDate().isEmpty() && c_data.getEvent() != null && c_data.getEvent().getDate().equals(date)) {
                    isExist = true;
                    break;
                } else if (CatalogType.TvShow.name().equals(cat_type.name()) && !date.isEmpty() && !c_data.getEvent().getDate().isEmpty() && c_data.getEvent() != null && c_data.getEvent().getDate().equals(date)) {
                    isExist = true;
                    break;
                }

            }
        }
        return isExist;
    }

    /**
     * Reads the saved viewing history through catalogAdapter, keeps up to COUNT_LAST_WATCHED
     * records whose event still resolves in the guide, sorts them with SortObjectByLastDate and
     * hands them to refreshLastWatched. Any exception returns whatever was collected so far.
     */
    public  List<CatalogData> getLastWatchedList() {
        List<CatalogData> lastWatchedList = new ArrayList<>();
        try {
            if (MainActivity.epg == null)
                MainActivity.epg = new EPG(context);
            if (MainActivity.epgController == null)
                MainActivity.epgController = new EpgController(context);
            JSONArray arrayFile = catalogAdapter.readFile();
            if (arrayFile != null && arrayFile.length() > 0) {
                // Cutoff is midnight seven days ago; run on a Wednesday afternoon, it is the
                // previous Wednesday at 00:00.
                long lastDate = new DateTime().withTimeAtStartOfDay().minusDays(7).withTimeAtStartOfDay().getMillis();
                EPGEvent event;
                int count = 0;
                JSONObject obj_json;
                long startEvent, date_last_watched, progress_last_watched_ms;
                // Walks the array from its last element backwards; count only grows for added
                // records, so skipped ones do not use up the limit.
                for (int pos = (arrayFile.length() - 1); pos >= 0; --pos) {
                    obj_json = arrayFile.getJSONObject(pos);
                    if (count >= Constants.COUNT_LAST_WATCHED)
                        break;
                    if (obj_json != null && obj_json.length() > 0) {
                        long channel_id = obj_json.getLong("channel_id");
                        EPGChannel epgChannel = MainActivity.epg.getChannel(channel_id);
                        startEvent = obj_json.getLong("start_event");
                        event = MainActivity.epgController.getEvent(channel_id, startEvent);
                        if (event != null) {
                            String title = event.getTitle();
                            date_last_watched = obj_json.getLong("date_last_watched");
                            progress_last_watched_ms = obj_json.getLong("progress_last_watched_ms");

                            // Events that started before the cutoff are left out even when the
                            // record exists.
                            if (startEvent >= lastDate) {
                                // The array position serves as the entry id, and -1 marks it as
                                // not linked to another catalog entry.
                                lastWatchedList.add(new CatalogData(pos, -1, title, event, epgChannel, date_last_watched, progress_last_watched_ms));
                                count++;
                            }
                        }
                    }
                    if (lastWatchedList.size() > 1)
                        Collections.sort(lastWatchedList, new SortObjectByLastDate());
                }
                // The flag is true only when more than one entry was collected.
                catalogAdapter.refreshLastWatched(lastWatchedList,lastWatchedList.size() <= 1 ? false : true);
                return lastWatchedList;
            }

        } catch (Exception e) {
        }
        return lastWatchedList;
    }

}
