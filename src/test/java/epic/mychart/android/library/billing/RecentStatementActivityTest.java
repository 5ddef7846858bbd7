/*
 * Opens one statement from the recent-statements list and follows it to the PDF screen. The list
 * is filled from two parsed Statement objects, a click starts the PDF screen, and building that
 * screen fetches the statement blob and reports it viewed. The list then receives the PDF screen's
 * result and, on finishing, returns the IDs of the statements read, which must hold only the one
 * opened.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class RecentStatementActivityTest {

    @Test
    public void openingAStatementFetchesItsPdfMarksItViewedAndReportsItRead() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY", "PBSTMTDTL");
            // The blob is a minimal PDF, Base64-encoded without line breaks so it sits as one text
            // node in the XML response.
            String pdf = Base64.encodeToString("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
            portal.publish("rest_2012/billing/statement", "text/xml",
                    "<BillingStatementResponse><StatementBlob>" + pdf + "</StatementBlob></BillingStatementResponse>");
            portal.publish("rest_2012/billing/statement/updateviewedstatus", "text/xml",
                    "<UpdateStatementViewedStatusResponse><Status>1</Status></UpdateStatementViewedStatusResponse>");

            ArrayList<Statement> statements = new ArrayList<>(XmlUtils.parseListFromString("<Statements>"
                    + "<Statement><Balance>99.99</Balance><Date>2026-02-10</Date><BillNumber>S1</BillNumber><AccountType>0</AccountType><AccountID>100200</AccountID></Statement>"
                    + "<Statement><Balance>50.00</Balance><Date>2026-01-10</Date><BillNumber>S2</BillNumber><AccountType>0</AccountType><AccountID>100200</AccountID></Statement>"
                    + "</Statements>", "Statement", Statement.class).getObjects());
            Intent listIntent = RecentStatementActivity.createIntent(RuntimeEnvironment.getApplication(), statements, false);
            ActivityController<RecentStatementActivity> list = Robolectric.buildActivity(RecentStatementActivity.class, listIntent).setup();
            // A ListView makes no row views until it is measured and laid out; the 1000 by 2000
            // area is large enough for both rows here, as the text check shows, so the child at
            // index 1 exists.
            ListView rows = list.get().findViewById(R.id.RecentStatments_HeaderList);
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 2000);
            String shown = CorePortal.texts(rows);
            assertTrue(shown, shown.contains("$99.99") && shown.contains("$50.00"));

            // Position 1 opens S2, the 50.00 statement, as the request bodies below confirm.
            rows.performItemClick(rows.getChildAt(1), 1, 1);
            Intent open = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(BillingStatementPdfActivity.class.getName(), open.getComponent().getClassName());

            ActivityController<BillingStatementPdfActivity> pdfScreen = Robolectric.buildActivity(BillingStatementPdfActivity.class, open).setup();
            CorePortal.idle(40);
            PortalServer.Request fetch = null;
            PortalServer.Request viewed = null;
            // Later matches overwrite earlier ones, so each variable holds the last request to its
            // path; the statement check uses the full suffix, so the viewed-status path, which
            // also contains billing/statement, can't match it.
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("/billing/statement")) {
                    fetch = request;
                } else if (request.path.endsWith("/updateviewedstatus")) {
                    viewed = request;
                }
            }
            assertNotNull(CorePortal.requests(portal), fetch);
            // The fetch names the bill number and passes the statement's AccountID as
            // BillingAccountID.
            assertTrue(fetch.body, fetch.body.contains("<BillNumber>S2</BillNumber>") && fetch.body.contains("<BillingAccountID>100200</BillingAccountID>"));
            assertNotNull(CorePortal.requests(portal), viewed);
            assertTrue(viewed.body, viewed.body.contains("<StatementRecordId>S2</StatementRecordId>"));
            assertEquals(1, shadowOf(pdfScreen.get()).getResultCode());

            // The result carries code 1 and no data, so the list must record S2 as read from its
            // own state; S1, never opened, stays out of readIDs.
            shadowOf(list.get()).receiveResult(open, 1, null);
            list.get().finish();
            assertArrayEquals(new String[]{"S2"}, shadowOf(list.get()).getResultIntent().getStringArrayExtra("readIDs"));
        }
    }
}
