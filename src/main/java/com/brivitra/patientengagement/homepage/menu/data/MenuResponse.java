/*
 * Gson fills this object from the menu request's JSON, and MenuRepository reads its three maps on
 * success. Each field uses a list-to-map adapter to turn a JSON list into a map. A field absent
 * from the JSON stays null.
 */
package com.brivitra.patientengagement.homepage.menu.data;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Contains the data returned by the menu request
 */

public class MenuResponse {
    @JsonAdapter(GsonUtil.ListToMapAdapter.class) @SerializedName("Menus")
    private Map<String, MenuSection[]> menus;

    @JsonAdapter(GsonUtil.ListToMapAdapter.class) @SerializedName("Shortcuts")
    private Map<String, MenuShortcut[]> shortcuts;

    @JsonAdapter(GsonUtil.ListToMapAdapter.class) @SerializedName("MenuTitlesDisplayText")
    private Map<String, String> menuTitles;

    public Map<String, MenuSection[]> getMenus() {
        return menus;
    }

    public Map<String, MenuShortcut[]> getShortcuts() { return shortcuts; }

    public Map<String, String> getMenuTitles() { return menuTitles; }
}
