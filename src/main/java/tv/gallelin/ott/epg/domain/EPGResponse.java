/*
 * Wraps the channel list that Gson reads from the items key of a guide response and passes it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must stay
 * in step. The list is written with writeList, and EPGChannel is Serializable rather than
 * Parcelable, so each channel travels as a serialized value and is read back with EPGChannel's
 * class loader.
 */
package tv.gallelin.ott.epg.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EPGResponse implements Parcelable {

    @Expose
    @SerializedName("items")
    private ArrayList<EPGChannel> channels;

    public ArrayList<EPGChannel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<EPGChannel> channels) {
        this.channels = channels;
    }

    /**
     * Starts with an empty list, so getChannels returns non-null when the JSON lacks items or
     * before setChannels is called.
     */
    public EPGResponse(){
        this.channels = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(channels);
    }

    protected EPGResponse(Parcel in) {
        channels = new ArrayList<>();
        in.readList(channels, EPGChannel.class.getClassLoader());
    }

    public static final Parcelable.Creator<EPGResponse> CREATOR = new Parcelable.Creator<EPGResponse>() {
        @Override
        public EPGResponse createFromParcel(Parcel source) {
            return new EPGResponse(source);
        }

        @Override
        public EPGResponse[] newArray(int size) {
            return new EPGResponse[size];
        }
    };

    @Override
    public String toString() {
        return "EPGResponse{" +
                "items=" + channels + '}';
    }
}
