package tv.gallelin.ott.models;

/**
 * A channel genre from the EPG reply's "categories"; id -1 is the synthetic "all" genre.
 */
public class Genres {
    private int id;
    private String name;

    /**
     * Both fields are fixed here; there are no setters.
     */
    public Genres(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
