/*
 * Gson fills each shortcut from the menu JSON, or a second constructor copies one from an existing
 * ActionRequest for internal use. isAvailableFor decides whether the shortcut survives the
 * repository's filtering by matching its application list against the identifiers the client
 * supports.
 */
package com.brivitra.patientengagement.homepage.menu.data.model;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.ImageSourceFactory;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MenuShortcut implements ActionRequest {
    @SerializedName("Id") private String id;
    @SerializedName("Name") private String name;
    @SerializedName("ActivityDescriptor") private String activityDescriptor;
    /**
     * The colour is kept as an int, converted from the JSON value by the colour adapter, and stays
     * 0 when absent.
     */
    @JsonAdapter(GsonUtil.ColorJsonAdapter.class) @SerializedName("ColorHex") private int colorHex;
    @SerializedName("IconDescriptor") private String iconDescriptor;
    @SerializedName("Synonyms") private String[] synonyms;
    @SerializedName("Applications") private String[] applications;

    public MenuShortcut() { }

    /**
     * Create a MenuShortcut from an ActionRequest, to be used internally
     *
     * @param actionRequest The request whose values are copied
     */
    public MenuShortcut(ActionRequest actionRequest) {
        this.id = actionRequest.getId();
        // Converts the CharSequence title to a String, keeping null as null.
        this.name = actionRequest.getTitle() == null ? null : actionRequest.getTitle().toString();
        this.activityDescriptor = actionRequest.getDeepLink();
        this.synonyms = actionRequest.getKeywords();
        // A single default identifier, which getSupportedApplications always lists, so a copied
        // shortcut passes the filter.
        this.applications = new String[] {
                "MYCHART"
        };
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() { return name; }

    @Override
    public CharSequence getTitle() { return getName(); }

    @Override
    public IImageDataSource getImageDataSource(Context context) {
        return ImageSourceFactory.loadImageDataSource(context, getIconDescriptor());
    }

    @Override
    public String getDeepLink() { return activityDescriptor; }

    @Override
    public String[] getKeywords() { return synonyms; }

    public String getIconDescriptor() { return iconDescriptor; }

    /**
     * Returns true on the first case-insensitive match between any listed application and any
     * supported one. Example: ["abc"] against ["x", "ABC"] gives true. A null application list, or
     * an empty list on either side, gives false.
     */
    public boolean isAvailableFor(List<String> supportedApplications) {
        if (applications == null) {
            return false;
        }

        for (String applicationName : applications) {
            for (String supportedApp : supportedApplications) {
                if (supportedApp.equalsIgnoreCase(applicationName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
