/*
 * Checks the quick links strip as an accessibility user meets it. With the home page features on
 * and one shortcut served for account WPR1, the item tagged as the last accessibility item must
 * belong to the button labelled with the home menu string. The shortcuts are loaded through
 * MenuRepository first. The user, repository and first selectable person are then handed to the
 * view, so the view is built from data that is already loaded.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.data.MenuRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class QuickLinksViewTest {

    /** The 2019 feature bits that turn the home page on: HomePage and UseHomePage. */
    private static final long HOME_PAGE_FEATURES = 0x2L | 0x400000L;

    @Test
    public void withOneShortcutTheLastAccessibilityItemIsTheMoreButton() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2019Features>" + HOME_PAGE_FEATURES + "</Available2019Features>");
            portal.publish("rest_2019/homepage/getmenus", "application/json", "{\"Menus\":[],"
                    + "\"Shortcuts\":[{\"Key\":\"WPR1\",\"Value\":[{\"Id\":\"msg\",\"Name\":\"Messages\",\"Applications\":[\"MYCHART\"]}]}]}");
            Context context = RuntimeEnvironment.getApplication();
            // Accessibility is switched on before the view is built, so the view is created the
            // way it is when accessibility services are running.
            shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
            UserContext user = Session.getUserContext();
            MenuRepository repository = new MenuRepository();
            // The empty observer keeps the shortcuts LiveData active so its load runs. The wait
            // that follows blocks until WPR1's shortcuts are available from the repository.
            repository.getShortcuts(user).observeForever(value -> { });
            CorePortal.idleUntil(() -> repository.getShortcutsFor("WPR1") != null);

            QuickLinksView view = new QuickLinksView(context);
            view.setMenuData(user, repository);
            view.setSelectedPerson(user.getSelectablePersons().get(0));

            View last = view.findViewWithTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
            // The tag may sit on a view inside the button, so the loop climbs the parents until it
            // reaches the QuickLinkButton itself, whose label is then compared.
            while (!(last instanceof QuickLinkButton)) {
                last = (View) last.getParent();
            }
            assertEquals(context.getString(R.string.wp_home_menu), ((QuickLinkButton) last).labelView.getText().toString());
        }
    }
}
