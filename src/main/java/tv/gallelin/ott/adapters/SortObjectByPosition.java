/*
 * Orders channels by ascending position, such as the positions SortChannelsByPrefIds writes.
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.epg.domain.EPGChannel;

public class SortObjectByPosition implements Comparator<EPGChannel> {

    @Override
    public int compare(EPGChannel obj1, EPGChannel obj2) {
        try {
            if(obj1.getPosition()!=obj2.getPosition()) {
                return obj1.getPosition()<obj2.getPosition() ? -1 : 1;
            } else {
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reached only if reading a position throws, such as for a null channel; the pair then
        // counts as equal.
        return 0;
    }

}
