/*
 * Fetches the home page menus and shortcut rows, caches them in two LiveData holders whose maps
 * are keyed by string, and answers lookups against that cached data. getMenus, getShortcuts and
 * refreshShortcuts all go through loadMenus. On the first call it creates both holders and sends
 * the request; after that it resends only when a refresh is asked for. On success the callback
 * stores the titles, then passes menus and shortcuts through setMenus and setShortcuts, which drop
 * items matching none of getSupportedApplications before publishing. On failure both holders
 * receive empty maps.
 */
package com.brivitra.patientengagement.homepage.menu.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.LoadStateViewModel;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the loading and caching of menu data
 */

public class MenuRepository extends LoadStateViewModel {
    private MutableLiveData<Map<String, MenuSection[]>> menusData;
    private MutableLiveData<Map<String, MenuShortcut[]>> shortcutsData;
    /**
     * Plain field rather than LiveData: null until a successful response, and observers of the
     * holders are not told when it changes.
     */
    private Map<String, String> menuTitles;

    /**
     * Returns the same holder on every call; its value is filled in asynchronously when the
     * request completes, so right after the first call it may still hold no value.
     */
    public LiveData<Map<String, MenuSection[]>> getMenus(UserContext context) {
        loadMenus(context, new MenuRequestExecutor(), false);
        return menusData;
    }

    public LiveData<Map<String, MenuShortcut[]>> getShortcuts(UserContext context) {
        loadMenus(context, new MenuRequestExecutor(), false);
        return shortcutsData;
    }

    /**
     * With isRefresh false this behaves like getShortcuts; with true it refetches, and both menus
     * and shortcuts are republished into the existing holders.
     */
    public LiveData<Map<String, MenuShortcut[]>> refreshShortcuts(UserContext context, boolean isRefresh) {
        loadMenus(context, new MenuRequestExecutor(), isRefresh);
        return shortcutsData;
    }

    private void loadMenus(UserContext context, final MenuRequest request, boolean refresh) {
        // The null check on menusData alone decides whether a first request is needed, so both
        // holders are created together here before the request starts.
        if (menusData == null) {
            // Initialize Menus and Request data from the service
            menusData = new MutableLiveData<>();
            shortcutsData = new MutableLiveData<>();
            requestMenus(context, request);
        } else {
            if (refresh) {
                requestMenus(context, request);
            }
        }

    }

    /**
     * Mutates the given map in place: the internal section may be appended, and every section's
     * items are replaced by their filtered copy.
     */
    public void setMenus(Map<String, MenuSection[]> menus) {
        if (menusData == null) {
            menusData = new MutableLiveData<>();
        }
        // Appending before filtering sends the internal item through the same filter. It survives
        // because its application list holds the default identifier that getSupportedApplications
        // always includes.
        appendDefaultRow(menus);
        for (String key: menus.keySet()) {
            MenuSection[] rows = menus.get(key);
            for (MenuSection row: rows) {
                // Keep only the items supported by this application
                row.applyFilter(getSupportedApplications());
            }
        }
        // LiveData.setValue must be called on the main thread, so callers of this method must be
        // on it too.
        menusData.setValue(menus);
    }

    public void setShortcuts(Map<String,MenuShortcut[]> shortcuts) {
        if (shortcutsData == null) {
            shortcutsData = new MutableLiveData<>();
        }
        // A new map is published rather than the input, and keys whose value is null are dropped.
        Map<String, MenuShortcut[]> shortcutResponse = new HashMap<>();
        for (String key : shortcuts.keySet()) {
            if (shortcuts.get(key) != null) {
                shortcutResponse.put(key, MenuSection.filterShortcuts(getSupportedApplications(), shortcuts.get(key)));
            }
        }
        shortcutsData.setValue(shortcutResponse);
    }

    /**
     * Builds a list of strings which represent the application identifiers that this client can support.
     * @return A list of application identifiers.
     */
    public List<String> getSupportedApplications() {
        // For example, when an app version string is reported the list has three entries, the two
        // defaults followed by it; when it is null or empty, only the two defaults.
        List<String> applications = new ArrayList<>();
        applications.add("MYCHART"); // This is the default supported application string
        applications.add("MYCHART ANDROID");
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String appId = appAPI != null ? appAPI.getAppVersion() : null;
        if (!StringUtils.isNullOrEmpty(appId)) {
            applications.add(appId);
        }
        return applications;
    }

    private void requestMenus(UserContext context, MenuRequest request) {
        // Set before execute because the executor can call the error listener synchronously, which
        // then overwrites this with FAILURE.
        loadState = LoadState.LOADING;

        request.execute(context, new OnWebServiceCompleteListener<MenuResponse>() {
            @Override
            public void onWebServiceComplete(MenuResponse result) {
                handleResponse(result);
            }

            public void handleResponse(MenuResponse response) {
                loadState = LoadState.SUCCESS;
                // Titles are stored before publishing, so an observer reacting to the new values
                // can already read getMenuTitles.
                menuTitles = response.getMenuTitles();
                Map<String,MenuSection[]> menus = response.getMenus();
                setMenus(menus);
                Map<String, MenuShortcut[]> shortcuts = response.getShortcuts();
                setShortcuts(shortcuts);
            }

        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                if (error != null && error.getUnderlyingCause() != null) {
                    error.getUnderlyingCause().printStackTrace();
                }
                loadState = LoadState.FAILURE;
                // Publishing empty maps rather than nothing lets observers leave their loading
                // state, showing no sections and no shortcuts.
                setMenus(new HashMap<String, MenuSection[]>());
                setShortcuts(new HashMap<String, MenuShortcut[]>());
            }
        });
    }

    /**
     * If enabled, appends an internal tools section to every menu
     */
    public static void appendDefaultRow(Map<String,MenuSection[]> menus) {
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Application,
                IApplicationComponentAPI.class);
        // Otherwise the map is left untouched and no section is added.
        if (appAPI != null && appAPI.isInitialized()) {
            for (String key : menus.keySet()) {
                MenuSection[] rows = menus.get(key);
                if (rows == null) {
                    continue;
                }
                // Manually extend array to accommodate an additional section
                MenuSection[] extendedRows = new MenuSection[rows.length + 1];
                // Example: three sections become a four-slot array whose slots 0 to 2 are the
                // originals and slot 3 is the internal section. A null value is skipped and stays
                // null.
                for (int i = 0; i < rows.length; i++) {
                    extendedRows[i] = rows[i];
                }
                // Add the section to the end of the array
                extendedRows[extendedRows.length - 1] = MenuSection.createInternalSection();
                menus.put(key,extendedRows);
            }
        }
    }

    /**
     * Searches the menu sections, not the shortcut rows, under the person's id and returns the
     * first item whose id equals shortcutId. Returns null if nothing is loaded, an argument is
     * null, the person has no entry, or no id matches.
     */
    public ActionRequest findShortcut(String shortcutId, IPEPerson person) {
        if (menusData != null && menusData.getValue() != null && shortcutId != null && person != null) {
            if (menusData.getValue().containsKey(person.getPersonId())) {
                MenuSection[] rows = menusData.getValue().get(person.getPersonId());
                for (MenuSection row : rows) {
                    for (MenuShortcut shortcut : row.getItems()) {
                        if (shortcut.getId().equals(shortcutId)) {
                            return shortcut;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the filtered array published for personId, or null when nothing is loaded yet,
     * personId is null, or the person has no entry.
     */
    public MenuShortcut[] getShortcutsFor(String personId) {
        if (shortcutsData != null && shortcutsData.getValue() != null && personId != null) {
            if (shortcutsData.getValue().containsKey(personId)) {
                return shortcutsData.getValue().get(personId);
            }
        }
        return null;
    }

    public Map<String,String> getMenuTitles () { return menuTitles; }


    public interface MenuRequest {
        void execute(UserContext context, OnWebServiceCompleteListener<MenuResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener);
    }
    /**
     * An inner (non-static) class, so it can call the repository's getSupportedApplications for
     * the request parameters.
     */
    private class MenuRequestExecutor implements MenuRequest {
        @Override
        public void execute(UserContext context, OnWebServiceCompleteListener<MenuResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
            if (context.getOrganization() != null && context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                // Always request 4 shortcut buttons
                MenuServiceProvider.getInstance().fetchMenus(context, 4, getSupportedApplications())
                        .setOnCompleteListener(onWebServiceCompleteListener)
                        .setOnErrorListener(onWebServiceErrorListener)
                        .execute();
            } else {
                // No request is sent here; the null error drives the failure path, which tolerates
                // null and publishes empty maps.
                onWebServiceErrorListener.onWebServiceError(null);
            }
        }
    }
}
