/*
 * Reorders a channel-to-events map so the channels listed in the saved PREF_CHANNELS_LIST
 * preference come first, in the preference's order, followed by the other channels in the map's
 * original iteration order. The constructor reads and splits the preference once. sort() then
 * looks up each preferred id with searchById, writes a running position onto each placed channel,
 * and appends the rest. Positions are written onto the EPGChannel keys themselves, so the caller's
 * channel objects are changed, and the result's iteration order is the sort order.
 */
package tv.gallelin.ott.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

public class SortChannelsByPrefIds {

    /**
     * Preferred channel ids in priority order, or null when the preference is unset or empty.
     */
    String[] pref_channels_arr;
    Map<EPGChannel, List<EPGEvent>> array_for_sort;

    public SortChannelsByPrefIds(Context context, Map<EPGChannel, List<EPGEvent>> arr) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sharedPref.getString("PREF_CHANNELS_LIST", "");

        // Stored ids are separated by ';', so "5;2" becomes {"5","2"}.
        this.pref_channels_arr = s == "" ? null : splitStringArray(s);
        this.array_for_sort = arr;
    }

    /**
     * Returns null for a null or empty input map. Example: preference "5;2" and keys with ids 1,
     * 2, 3, 5 give 5 (position 0), 2 (1), 1 (2), 3 (3). With no preference, positions are left
     * alone and the input map itself is returned.
     */
    public Map<EPGChannel, List<EPGEvent>> sort() {
        if(this.array_for_sort==null || this.array_for_sort.size()<=0)
            return null;

        // LinkedHashMap keeps insertion order, which becomes the returned order.
        Map<EPGChannel, List<EPGEvent>> array_sorted = new LinkedHashMap();
        Map<EPGChannel, List<EPGEvent>> array_remaining = new LinkedHashMap();
        int index = 0;
        //sort by pref ids
        if(this.pref_channels_arr!=null && this.pref_channels_arr.length>0)
            for(int i=0; i<this.pref_channels_arr.length; i++) {
                ArrayList cItem = searchById(this.pref_channels_arr[i]);
                if(cItem!=null && cItem.size()>0) {
                    EPGChannel itemC = (EPGChannel) cItem.get(0);
                    itemC.setPosition(index);
                    // A preferred id that matches no channel is skipped without using up a
                    // position.
                    array_sorted.put(itemC, (List<EPGEvent>) cItem.get(1));
                    index++;
                }
        }

        //append the rest of them in their original order
        if(this.array_for_sort!=null && this.pref_channels_arr!=null && this.array_for_sort.size()!=array_sorted.size()) {
            // This step runs only when some channel was not placed by a preferred id. Ids are
            // compared as strings against String.valueOf(getId()).
            ArrayList<EPGChannel> all_keys = Lists.newArrayList(this.array_for_sort.keySet());
            // Remaining channels are numbered right after the last preferred one.
            int countArray = array_sorted.size();
            for(EPGChannel key:all_keys) {
                // Null keys are left out of the result.
                if(key!=null && !ArrayUtils.contains(this.pref_channels_arr, String.valueOf(key.getId()))) {
                    key.setPosition(countArray);
                    array_remaining.put(key, this.array_for_sort.get(key));
                    countArray++;
                }
            }

        }

        if(array_remaining.size()>0) {
            array_sorted.putAll(array_remaining);
        }

        // If nothing was placed, the input map is returned unchanged.
        if(array_sorted.size()>0)
            return array_sorted;
        else
            return this.array_for_sort;
    }

    /**
     * Returns [channel, its events] for the first key, in map order, whose id as a string equals
     * in_id, or null if none matches; each call scans every key, so sort() costs one full scan per
     * preferred id.
     */
    private ArrayList searchById(String in_id) {
        ArrayList itemC = null;
        if(in_id==null || this.array_for_sort==null || this.array_for_sort.size()<=0)
            return itemC;

        ArrayList<EPGChannel> arr = Lists.newArrayList(this.array_for_sort.keySet());
        for(EPGChannel c:arr) {
            if(c!=null && String.valueOf(c.getId()).equals(in_id)) {
                ArrayList newA = new ArrayList(2);
                newA.add(0, c);
                newA.add(1, this.array_for_sort.get(c));
                return newA;
            }
        }

        return itemC;
    }

    /**
     * StringUtils.split drops empty tokens, so "5;;2" and ";5;2;" both give {"5","2"}; null or
     * empty input yields null.
     */
    private String[] splitStringArray(String in) {
        String[] arr = null;
        if(in!=null && !in.isEmpty() && in.length()>0) {
            arr = StringUtils.split(in, ';');
        }

        return arr;
    }
}
