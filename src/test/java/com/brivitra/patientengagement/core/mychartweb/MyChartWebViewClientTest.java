package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewClient.Destination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyChartWebViewClientTest {

    @Test
    public void linksAreSentWhereTheyBelong() {
        // Until an allowed host is set, even portal links are treated as foreign.
        MyChartWebViewClient client = new MyChartWebViewClient(null);
        assertEquals("no host is the portal's before one is set",
                Destination.DisallowedWebsite, destination(client, "https://portal.example.org/MyChart/inside.asp?mode=messages"));

        client.setAllowedHost("portal.example.org");
        client.setAllowedHosts(Collections.singletonList("partner.example.com"));

        // The scheme is matched regardless of case.
        assertEquals(Destination.EpicHttp, destination(client, "EPICHTTP://open/messages"));
        assertEquals(Destination.ExternalApp, destination(client, "tel:5551234"));
        // A disallowed file type is refused even on the portal host, and the extension check
        // ignores case.
        assertEquals(Destination.DisallowedWebsite, destination(client, "https://portal.example.org/MyChart/notes.TXT"));
        // The host comparison ignores case.
        assertEquals(Destination.MyChartWebsite, destination(client, "https://PORTAL.example.org/MyChart/inside.asp?mode=messages"));
        assertEquals(Destination.Error, destination(client, "https://portal.example.org/MyChart/err.asp"));
        // An error mode in the query counts as an error page, not only a dedicated error page.
        assertEquals(Destination.Error, destination(client, "https://portal.example.org/MyChart/inside.asp?mode=Error,5"));
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/bye.asp"));
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/inside.asp?action=logout"));
        // The default page without a token sends the user back to login. The same page with a
        // token stays inside the site.
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/default.asp"));
        assertEquals(Destination.MyChartWebsite, destination(client, "https://portal.example.org/MyChart/default.asp?token=T1"));
        assertEquals(Destination.AllowedPdf, destination(client, "https://portal.example.org/MyChart/letter.pdf"));
        assertEquals(Destination.OtherAllowedWebsite, destination(client, "https://www.partner.example.com/forms"));
        assertEquals(Destination.AllowedPdf, destination(client, "https://partner.example.com/forms/consent.pdf"));
        assertEquals(Destination.DisallowedWebsite, destination(client, "https://elsewhere.example.net/page"));
    }

    private static Destination destination(MyChartWebViewClient client, String url) {
        return client.getDestination(Uri.parse(url));
    }
}
