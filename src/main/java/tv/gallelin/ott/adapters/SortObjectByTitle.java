/*
 * Orders catalog items by title, ignoring case, so "apple" precedes "Banana"; a null item or title
 * prints the exception and compares as equal.
 */
package tv.gallelin.ott.adapters;

import java.util.Comparator;

import tv.gallelin.ott.models.CatalogData;

public class SortObjectByTitle implements Comparator<CatalogData> {

    @Override
    public int compare(CatalogData obj1, CatalogData obj2) {
        try {
            return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

}
