/*
 * Orders catalog items by last-watched value, highest first: 1 is returned when obj2's value is
 * larger, so obj2 sorts ahead.
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.models.CatalogData;

public class SortObjectByLastDate implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData obj1, CatalogData obj2) {
        try {
            if(obj1!=null && obj2!=null) {
                if(obj2.getDateLastWatched()>obj1.getDateLastWatched())
                    return 1;
                else if(obj2.getDateLastWatched()<obj1.getDateLastWatched())
                    return -1;
                else
                    return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reached when either item is null or reading a value throws; the pair then compares as
        // equal.
        return 0;
    }

}
