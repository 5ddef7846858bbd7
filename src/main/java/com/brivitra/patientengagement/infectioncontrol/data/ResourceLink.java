/*
 * Gson model of one link: Name is the row text and URL is opened in a browser when the row is
 * tapped.
 */
package com.brivitra.patientengagement.infectioncontrol.data;

import com.google.gson.annotations.SerializedName;

public class ResourceLink {
    @SerializedName("Name")
    private String name;

    @SerializedName("URL")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
