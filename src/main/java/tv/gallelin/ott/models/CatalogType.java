/*
 * Catalog kinds, each paired with a fixed integer code; valueOfLabel maps a code back to its
 * constant.
 */
package tv.gallelin.ott.models;

public enum CatalogType {
    Film(10),
    Serial(20),
    TvShow(30),
    LastWatched(40),
    Sport(50);

    private CatalogType(int c) {
        code = c;
    }

    public final int code;

    /**
     * Scans all constants linearly. A code of 40 returns LastWatched, and any unlisted code such
     * as 15 returns null, so callers must handle null.
     */
    public static CatalogType valueOfLabel(int label) {
        for (CatalogType e : values()) {
            if (e.code == label) {
                return e;
            }
        }
        return null;
    }

}
