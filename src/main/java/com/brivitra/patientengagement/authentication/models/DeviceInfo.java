/*
 * Gathers the device ID, device name, model and app name that two-factor web requests carry. Gson
 * writes each value under the key given in its SerializedName annotation.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Contains mobile device info that is required for Two-factor web requests.
 */
public class DeviceInfo {

    @SerializedName("ID")
    private String deviceId;
    @SerializedName("Name")
    private String deviceName;
    @SerializedName("Model")
    private String deviceModel;
    @SerializedName("App")
    private String appName;

    public DeviceInfo(UserContext user){
        // A null user leaves all four fields null, so the object still gets built.
        if(user == null){
            return;
        }
        this.deviceId = DeviceUtil.getDeviceId(user);
        this.deviceName = DeviceUtil.getDeviceName();
        this.deviceModel = DeviceUtil.getDeviceModel();
        this.appName = user.getUser().getAppName();
    }
}
