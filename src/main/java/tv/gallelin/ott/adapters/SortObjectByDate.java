/*
 * Orders catalog items by their event's date string, newest first, by comparing the strings
 * case-insensitively with the arguments swapped.
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.models.CatalogData;

public class SortObjectByDate implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData obj1, CatalogData obj2) {
        try {
            if(obj1.getEvent()!=null && obj2.getEvent()!=null) {
                return obj2.getEvent().getDate().compareToIgnoreCase(obj1.getEvent().getDate());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Pairs where either event is missing, or where reading a date throws, compare as equal.
        return 0;
    }

}
