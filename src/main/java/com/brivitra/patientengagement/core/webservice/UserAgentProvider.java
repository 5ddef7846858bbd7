/*
 * Builds one process-wide user agent from a fixed app version, the device model and the Android
 * release, creating the instance on the first getInstance call. Whitespace in the model and
 * release becomes underscores so each stays one token: model "AB 12" on release "14" gives the
 * product name followed by "/9.3.8 model/AB_12 OS/14". setProductName changes the shared instance,
 * so it affects every later string.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

public class UserAgentProvider {

    private static UserAgentProvider instance;

    private final String version;
    private final String model;
    private final String osVersion;
    private String productName;

    private UserAgentProvider(String peVersion, String model, String osVersion) {
        this.version = peVersion;
        this.model = model;
        this.osVersion = osVersion;
        this.productName = "Epic";
    }

    public static UserAgentProvider getInstance() {
        if (instance == null) {
            String sanitizedModel = (Build.MODEL != null) ? Build.MODEL.replaceAll("\\s", "_") : "";
            String sanitizedVersion = (Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE.replaceAll("\\s", "_") : "";

            instance = new UserAgentProvider("9.3.8", sanitizedModel, sanitizedVersion);
        }

        return instance;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String buildUserAgentString() {
        return productName + "/" + version + " model/" + model + " OS/" + osVersion;
    }

}
