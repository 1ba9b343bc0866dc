/*
 * Read-only description of a radio station, with its names, images, text and stream link. Every
 * value is fixed by the constructor, and the class has getters only.
 */
package tv.gallelin.ott.models;

public class Radio {
    private long id;
    private long serial;
    private String name;
    private String image;
    private String thumb;
    private String description;
    private String country;
    private String sound;
    private String movieLink;

    /**
     * Seven of the nine parameters are Strings, so arguments passed in a swapped order still
     * compile but land in the wrong fields. Callers must follow this exact order.
     */
    public Radio(long id, long serial, String name, String image, String thumb, String description, String country, String sound, String movieLink) {
        this.id = id;
        this.serial = serial;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.description = description;
        this.country = country;
        this.sound = sound;
        this.movieLink = movieLink;
    }

    public long getId() { return id; }

    public long getSerial() { return serial; }

    public String getName() { return name; }

    public String getImage() { return image; }

    public String getThumb() { return thumb; }

    public String getDescription() {
        return description;
    }

    public String getCountry() { return country; }

    public String getSound() { return sound; }

    public String getMovieLink() {
        return movieLink;
    }
}
