/*
 * Wraps a list of Device objects that Gson fills from the "devices" JSON key. It implements
 * Parcelable so the list can travel in a Parcel. writeToParcel and the Parcel constructor must
 * handle the same single list in the same order, because CREATOR rebuilds instances only through
 * that constructor.
 */
package tv.gallelin.ott.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DevicesResponse  implements Parcelable{
    @SerializedName("devices")
    @Expose
    public ArrayList<Device> devices;

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }
    public static final Creator<DevicesResponse> CREATOR = new Creator<DevicesResponse>() {
        @Override
        public DevicesResponse createFromParcel(Parcel in) {
            return new DevicesResponse(in);
        }

        @Override
        public DevicesResponse[] newArray(int size) {
            return new DevicesResponse[size];
        }
    };
    /**
     * Starts with an empty list rather than null, so getDevices has a list to return before any
     * assignment.
     */
    public DevicesResponse() {
        devices = new ArrayList<Device>();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(this.devices);
    }

    protected DevicesResponse(Parcel in) {
        this.devices= new ArrayList<Device>();
        // Device's class loader is passed so that the list items can be rebuilt as Device objects.
        in.readList(this.devices, Device.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DevicesResponse{" +
                "devices=" + devices +
                '}';
    }
}
