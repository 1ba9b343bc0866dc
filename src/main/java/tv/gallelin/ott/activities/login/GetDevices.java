/*
 * Downloads the device list for an account from the URL given to execute and returns the usable
 * entries, or null. The reply is first checked for result equal to success with org.json, then
 * parsed in full by a Gson instance that onPreExecute builds. AsyncTask runs onPreExecute before
 * doInBackground, so the task must be started through execute for gson to exist when parsing.
 */
package tv.gallelin.ott.activities.login;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import tv.gallelin.ott.models.Device;
import tv.gallelin.ott.models.DevicesResponse;

public class GetDevices extends AsyncTask<String, Void, List<Device>> {

    private String JSON;
    private Gson gson;
    private String device_id = "-1";
    AppCompatActivity context;

    public GetDevices(AppCompatActivity context) {
        this.context = context;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public GetDevices(AppCompatActivity context, String device_id) {
        this.context = context;
        this.device_id = device_id;
    }

    @Override
    protected void onPreExecute() {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    @Override
    protected List<Device> doInBackground(String... strings) {
        OkHttpClient httpClient = OkHttpUtills.createHttpClient(40);

        Request request = new Request.Builder().url(strings[0]).build();

        List<Device> devices = null;

        try {
            JSON = httpClient.newCall(request).execute().body().string();
            JSONObject jsonObj = new JSONObject(JSON);
            String result = jsonObj.getString("result");

            if (result.equals("success")) {
                DevicesResponse devicesResponse = gson.fromJson(JSON, DevicesResponse.class);
                if (devicesResponse != null) {
                    try {
                        // A list is only built when at least one device is returned; zero devices
                        // give null.
                        if (devicesResponse.devices != null && devicesResponse.devices.size() > 0) {
                            devices = new ArrayList<>(devicesResponse.devices.size());
                            for (Device de : devicesResponse.devices) {
                                // Entries that are null or have an empty device_id or model are
                                // dropped: of three devices where one has an empty model, two are
                                // returned, and if all are dropped the result is an empty list
                                // rather than null. A null device_id or model throws and makes the
                                // task return null.
                                if (de != null && !de.getDevice_id().isEmpty() && !de.getModel().isEmpty())
                                    devices.add(de);
                            }
                        }
                        return devices;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Network failures, bad JSON, a non-success result or a null parse all end here with null.
        return null;
    }

    @Override
    protected void onPostExecute(List<Device> devices) {
        super.onPostExecute(devices);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
