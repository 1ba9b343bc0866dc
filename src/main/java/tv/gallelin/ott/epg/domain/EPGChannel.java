/*
 * Holds one TV channel as Gson reads it from JSON: its display data, stream links, favorite and
 * lock flags, PIN and its programme. Each field marked @Expose maps to the JSON key named in
 * @SerializedName. The programme is a list of maps, each from a string key to a list of EPGEvent.
 * The class and EPGEvent are both Serializable, and the response classes rely on this when they
 * write channels into a Parcel.
 */
package tv.gallelin.ott.epg.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EPGChannel implements Serializable {

    @Expose
    @SerializedName("id")
    public long id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("imageId")
    private int imageId;
    @Expose
    @SerializedName("serial")
    private long serial;
    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("types")
    private String types;

    @Expose
    @SerializedName("thumb")
    private String thumb;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("sound")
    private String sound;

    @Expose
    @SerializedName("cod_program")
    private String codProgram;

    @Expose
    @SerializedName("movie_link")
    private String movieLink;

    @Expose
    @SerializedName("movie_link_hd")
    private String movie_link_hd;

    @Expose
    @SerializedName("movie_link_sd")
    private String movie_link_sd;

    private int position;

    @Expose
    @SerializedName("favorite")
    private int favorite;

    @SerializedName("isLocked")
    private boolean isLocked;

    @Expose
    @SerializedName("pin")
    private int pin;

    /**
     * Each map ties a string key to the events listed under it. When the JSON has no program key,
     * Gson leaves this field null.
     */
    @Expose
    @SerializedName("program")
    public ArrayList<Map<String, List<EPGEvent>>> program;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public long getSerial() {
        return serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public String getImage() {
        return image;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getCodProgram() {
        return codProgram;
    }

    public void setCodProgram(String codProgram) {
        this.codProgram = codProgram;
    }

    public String getMovieLink() {
        return movieLink;
    }

    public void setMovieLink(String movieLink) {
        this.movieLink = movieLink;
    }


    public String getMovie_link_hd() {
        return movie_link_hd;
    }

    public void setMovie_link_hd(String movie_link_hd) {
        this.movie_link_hd = movie_link_hd;
    }

    public String getMovie_link_sd() {
        return movie_link_sd;
    }

    public void setMovie_link_sd(String movie_link_sd) {
        this.movie_link_sd = movie_link_sd;
    }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = position; }

    public int getFavorite() { return favorite; }

    public void setFavorite(int favorite) { this.favorite = favorite; }

    public boolean isLocked() { return isLocked; }

    public void setLocked(boolean locked) { isLocked = locked; }

    public int getPin() { return pin; }

    public void setPin(int pin) { this.pin = pin; }

    public ArrayList<Map<String, List<EPGEvent>>> getProgram() { return program; }

    public void setProgram(ArrayList<Map<String, List<EPGEvent>>> program) { this.program = program; }

    /**
     * Gson builds instances through this constructor and then fills the fields. Code that builds a
     * channel by hand starts from all-default values.
     */
    public EPGChannel(){
    }

    public EPGChannel(String name, int imageId){
        this.name = name;
        this.imageId = imageId;
    }

    /**
     * Splits the comma-separated text without trimming, so "news, sport" gives "news" and "
     * sport". It returns null, not an empty array, when types is unset.
     */
    public String[] getType() {
        if (types != null) {
            return types.split(",");
        }
        return null;
    }

    /**
     * True only for a non-null, non-empty code; a code made only of spaces still counts as
     * present.
     */
    public boolean hasCodProgram(){
        if (codProgram != null && !codProgram.equals("")){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gives only the genre text after a fixed label. An unset types prints as "null", because
     * string concatenation turns null into that text.
     */
    @Override
    public String toString() {
        try {
            return " Жанр:" + types;
        }catch (Exception e){
            return name + " " + types;
        }
    }
}
