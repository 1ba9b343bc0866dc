package tv.gallelin.ott.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A device registered on the account, read by Gson from the "devices" list of the user info reply.
 * Serializable so DevicesResponse can write it with Parcel.writeList.
 */
public class Device implements Serializable {
    /**
     * The names equal the JSON keys, so renaming a field does not change what Gson reads.
     */
    @SerializedName("device_id")
    private String device_id;
    @SerializedName("model")
    private String model;

    /**
     * For Gson, which creates the instance before filling the fields.
     */
    public Device() {
    }

    public Device(String deviceId, String model) {
        this.device_id = deviceId;
        this.model = model;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getModel() {
        return model;
    }
}
