/*
 * Reads the ro.hdmi.device_type system property as an int, returning -1 when it is absent or the
 * read throws.
 */
package tv.gallelin.ott.services;

import android.os.SystemProperties;

public class HdmiConnectedProperties {

    public static int getHdmiDeviceType() {
        int result = -1;

        try {
            result = SystemProperties.getInt("ro.hdmi.device_type", -1);
        }   catch (Exception e){
        }

        return result;
    }

}
