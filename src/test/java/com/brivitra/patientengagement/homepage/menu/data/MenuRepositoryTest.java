/*
 * Loads the home menus through MenuRepository from a local portal. A shortcut is kept only when
 * its Applications list names the app itself or its Android variant, in any letter case. Entries
 * for the iOS or web variant and entries with no list are dropped, in menus and in the shortcut
 * bar alike. The test also checks the menu titles, lookup by id, and the button count the
 * repository sends in its latest request.
 */
package com.brivitra.patientengagement.homepage.menu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.UserContext;
import epic.mychart.android.library.utilities.CorePortal;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MenuRepositoryTest {

    /** The 2019 feature bits that turn the home page on: HomePage and UseHomePage. */
    private static final long HOME_PAGE_FEATURES = 0x2L | 0x400000L;

    /**
     * Builds one shortcut as JSON, where applications is the raw inner list with its own quotes
     * already in place.
     */
    private static String shortcut(String id, String name, String applications) {
        return "{\"Id\":\"" + id + "\",\"Name\":\"" + name + "\",\"Applications\":[" + applications + "]}";
    }

    @Test
    public void homeMenuKeepsOnlyTheShortcutsThisAppCanOpen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2019Features>" + HOME_PAGE_FEATURES + "</Available2019Features>");
            // Menus, Shortcuts and titles are each keyed by account as Key/Value pairs. Four menu
            // entries and two bar shortcuts cover each filtering case.
            portal.publish("rest_2019/homepage/getmenus", "application/json", "{"
                    + "\"Menus\":[{\"Key\":\"WPR1\",\"Value\":[{\"Id\":\"S1\",\"Name\":\"Find Care\",\"Items\":["
                    + shortcut("visits", "Visits", "\"MYCHART\"") + ","
                    + shortcut("ios", "Apple Health", "\"MYCHART IOS\"") + ","
                    + shortcut("bills", "Billing", "\"mychart android\"") + ","
                    + "{\"Id\":\"none\",\"Name\":\"No Apps\"}]}]}],"
                    + "\"Shortcuts\":[{\"Key\":\"WPR1\",\"Value\":[" + shortcut("msg", "Messages", "\"MYCHART\"") + "," + shortcut("web", "Web Only", "\"MYCHART WEB\"") + "]}],"
                    + "\"MenuTitlesDisplayText\":[{\"Key\":\"WPR1\",\"Value\":\"Menu\"}]}");

            UserContext user = Session.getUserContext();
            MenuRepository repository = new MenuRepository();
            // A raw one-slot array holds the map set by the observer, since Java cannot create
            // generic arrays.
            final Map<String, MenuSection[]>[] menus = new Map[1];
            repository.getMenus(user).observeForever(value -> menus[0] = value);
            CorePortal.idleUntil(() -> menus[0] != null);

            MenuSection[] sections = menus[0].get("WPR1");
            // The request log and the loaded map form the failure message.
            assertTrue(CorePortal.requests(portal) + menus[0], sections != null && sections.length >= 1);
            List<String> names = new ArrayList<>();
            for (MenuShortcut item : sections[0].getItems()) {
                names.add(item.getName());
            }
            assertEquals(List.of("Visits", "Billing"), names);
            MenuShortcut[] shortcuts = repository.getShortcutsFor("WPR1");
            assertEquals(1, shortcuts.length);
            assertEquals("Messages", shortcuts[0].getName());
            assertEquals("Menu", repository.getMenuTitles().get("WPR1"));
            // Lookup by id returns null for a shortcut the filter removed, as the iOS-only entry
            // shows.
            assertEquals("Billing", repository.findShortcut("bills", user.getUser()).getTitle().toString());
            assertNull(repository.findShortcut("ios", user.getUser()));
            // The body of the repository's latest request must report four shortcut buttons.
            assertTrue(portal.getRequests().get(portal.getRequests().size() - 1).body.contains("\"TotalShortcutButtons\":4"));
        }
    }
}
