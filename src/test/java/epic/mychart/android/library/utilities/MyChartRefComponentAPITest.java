/*
 * Checks, without signing in, the component APIs that the app's start registers under the
 * Application key: the application API reports initialized, not authenticated and no user context,
 * and the deep-link API builds an epichttp link and hands its parts to the handler set on
 * DeepLinkManager.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.general.DeepLinkManager;

@RunWith(RobolectricTestRunner.class)
public class MyChartRefComponentAPITest {

    @Test
    public void appStartServesTheApplicationAndHandlesItsLinks() {
        // The app's own start (TestPortalApplication -> MyChartManager.initialize) registered the APIs.
        IApplicationComponentAPI app = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        assertNotNull(app);
        assertTrue(app.isInitialized());
        assertFalse(app.isAuthenticated());
        assertNull(app.getUserContext());

        // The web pages pass epichttp links to the API found under the Application key.
        IDeepLinkComponentAPI links = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
        assertNotNull(links);
        String url = links.buildDeepLinkUrl("messages", Collections.singletonMap("id", "5"));
        assertEquals("epichttp://messages?id=5", url);

        List<Map<String, String>> invoked = new ArrayList<>();
        // The handler is set through a static call and cleared in finally, so a throw from
        // handleDeepLink does not leave it in place for later code.
        DeepLinkManager.setHandler(parameters -> invoked.add(parameters));
        try {
            links.handleDeepLink(RuntimeEnvironment.getApplication(), null, url, null);
        } finally {
            DeepLinkManager.clearHandler();
        }
        assertEquals(1, invoked.size());
        // The handler gets the host under the key mode, next to the query parameters.
        assertEquals("messages", invoked.get(0).get("mode"));
        assertEquals("5", invoked.get(0).get("id"));
    }
}
