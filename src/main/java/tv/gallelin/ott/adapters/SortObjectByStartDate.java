/*
 * Orders catalog items by their event's start value, earliest first: when obj2 starts earlier, 1
 * places obj1 after it.
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.models.CatalogData;

public class SortObjectByStartDate implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData obj1, CatalogData obj2) {
        try {
            if(obj1.getEvent()!=null && obj2.getEvent()!=null) {
                if(obj2.getEvent().getStart()<obj1.getEvent().getStart()) {
                    return 1;
                } else if(obj2.getEvent().getStart()>obj1.getEvent().getStart()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Pairs with a missing event, or whose comparison throws, compare as equal.
        return 0;
    }

}
