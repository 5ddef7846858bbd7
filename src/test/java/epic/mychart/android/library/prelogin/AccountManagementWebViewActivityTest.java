/*
 * Follows the forgot-password path from sign-in to the recovery web page. One organization is
 * parsed from directory XML with a recovery URL option and a formatter-locale option, and the
 * sign-in screen is opened on it. The test finds the recovery button by its label, clicks it, and
 * replays the started intent into the web-view activity. It then checks that the page loaded is
 * the recovery URL with the organization's formatter locale appended as lang.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementWebViewActivityTest {

    /**
     * Searches the view tree depth-first and returns the first WebView it meets, or null if the
     * tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void forgotPasswordOpensTheOrganizationsRecoveryPage() {
        // With the default locale set to US, the en-GB in the expected URL shows that lang comes
        // from the organization's FORMATTERLOCALE option.
        Locale.setDefault(Locale.US);
        WebServer server = XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><name>North Clinic</name>"
                + "<url>https://north.example/</url><ArrayOfOptions>"
                + "<Option><key>PASSWORDRECOVERYURL</key><value>https://north.example/recover</value></Option>"
                + "<Option><key>FORMATTERLOCALE</key><value>en-GB</value></Option>"
                + "</ArrayOfOptions></WebServer></ArrayOfWebServer>", "WebServer", WebServer.class).getObjects().get(0);
        ArrayList<WebServer> servers = new ArrayList<>();
        servers.add(server);
        // Index 0 selects the only server in the list.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 0, servers)).setup().get();

        // The label is built from the same string resource and the organization's password label,
        // so the button is found by its text rather than by an ID.
        String forgot = login.getString(R.string.wp_prelogin_recover_username_or_password, server.getPasswordLabel(login));
        View forgotButton = CorePortal.find(login.findViewById(R.id.wp_LoginItem_Root), forgot);
        assertNotNull("no " + forgot + " button", forgotButton);
        forgotButton.performClick();
        Intent recovery = shadowOf(login).getNextStartedActivity();
        assertEquals(AccountManagementWebViewActivity.class.getName(), recovery.getComponent().getClassName());

        AccountManagementWebViewActivity page = Robolectric.buildActivity(AccountManagementWebViewActivity.class, recovery).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        assertEquals("https://north.example/recover?lang=en-GB", shadowOf(web).getLastLoadedUrl());
    }
}
