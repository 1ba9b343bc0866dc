/*
 * Orders catalog items by their event's episode string in descending, case-insensitive lexical
 * order, so "9" sorts ahead of "10".
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.models.CatalogData;

public class SortObjectByEpisode implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData obj1, CatalogData obj2) {
        try {
            if(obj1.getEvent()!=null && obj2.getEvent()!=null) {
                return obj2.getEvent().getEpisode().compareToIgnoreCase(obj1.getEvent().getEpisode());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A missing event or an exception during comparison gives 0.
        return 0;
    }

}
