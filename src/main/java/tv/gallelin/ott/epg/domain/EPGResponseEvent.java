/*
 * Carries the channels from the items key and the raw categories JSON array of a guide response,
 * and passes both through a Parcel. The channels travel as a list of Serializable values. The
 * JsonArray becomes its JSON text when written and is parsed back into an array when read.
 */
package tv.gallelin.ott.epg.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EPGResponseEvent implements Parcelable {

    @Expose
    @SerializedName("items")
    public ArrayList<EPGChannel> items;

    @Expose
    @SerializedName("categories")
    public JsonArray genres;

    /**
     * Both fields start empty, so a response without items or categories keeps an empty list and
     * an empty array when Gson leaves them untouched.
     */
    public EPGResponseEvent(){

        items = new ArrayList<>();
        genres = new JsonArray();
    }

    public ArrayList<EPGChannel> getItems() {
        return items;
    }

    public void setItems(ArrayList<EPGChannel> items) {
        this.items = items;
    }

    public JsonArray getGenres() {
        return genres;
    }

    public void setGenres(JsonArray genres) {
        this.genres = genres;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // items, then genres as its JSON text; the constructor below reads them back in that order.
        dest.writeList(items);
        dest.writeString(genres.toString());
    }

    protected EPGResponseEvent(Parcel in) {
        items = new ArrayList<>();
        in.readList(items, EPGChannel.class.getClassLoader());
        // Expects the string written by writeToParcel. If that text is not a JSON array,
        // getAsJsonArray throws.
        genres = JsonParser.parseString(in.readString()).getAsJsonArray();
    }

    public static final Creator<EPGResponseEvent> CREATOR = new Creator<EPGResponseEvent>() {
        @Override
        public EPGResponseEvent createFromParcel(Parcel source) {
            return new EPGResponseEvent(source);
        }

        @Override
        public EPGResponseEvent[] newArray(int size) {
            return new EPGResponseEvent[size];
        }
    };

    @Override
    public String toString() {
        return "EPGResponseEvent{" +
                "items=" + items + "categories=" + genres + '}';
    }
}
