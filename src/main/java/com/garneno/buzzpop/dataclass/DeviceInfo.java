/*
 * Holds the device uuid and model in one lazily created shared instance. releaseUserData sets both
 * to null rather than empty, so later readers must handle null.
 */
package com.garneno.buzzpop.dataclass;

public class DeviceInfo {
    public String uuid = "";                //Device uuid
    public String device_model = "";        //Device model

    public static DeviceInfo deviceInfo = null;
    public static DeviceInfo getInstance() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public void releaseUserData()
    {
        uuid = null;
        device_model = null;
    }
}
