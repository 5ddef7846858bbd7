/*
 * Robolectric tests that run AppointmentsViewModel against a local PortalServer. Each test
 * publishes canned XML replies for the endpoints the list calls, starts a refresh, waits with
 * CorePortal.idle, and then reads the section view models back as plain strings through describe.
 * Failure messages carry the recorded request log, so a wrong result shows which endpoints were
 * hit. The second test also counts the requests made after an offer is accepted, to prove the list
 * reloads exactly once.
 */
package epic.mychart.android.library.appointments.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsViewModelTest {

    /**
     * Builds one entry per item of the section's observable list, in list order, joined by ", ".
     * Details items give visit type/provider, past items give title/detail, and any other item
     * gives its simple class name so unexpected rows still show in a failed assertion. For the
     * first test the future section yields "Annual Physical/Dr. Smith".
     */
    private static String describe(SectionViewModel section, Context context) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < section.itemsObservable.size(); i++) {
            SectionItem item = section.itemsObservable.getItem(i);
            if (item instanceof AppointmentDetailsViewModel) {
                AppointmentDetailsViewModel details = (AppointmentDetailsViewModel) item;
                out.add(details.getVisitTypeText(context) + "/" + details.getProviderText(context));
            } else if (item instanceof PastAppointmentViewModel) {
                PastAppointmentViewModel past = (PastAppointmentViewModel) item;
                out.add(past.getTitle(context) + "/" + past.getDetailText(context));
            } else {
                out.add(item.getClass().getSimpleName());
            }
        }
        return String.join(", ", out);
    }

    /** The list sorts the server's visits into the future and past sections, and pages through past visits. */
    @Test
    public void refreshFillsFutureAndPastSectionsAndLoadMoreAddsTheNextPage() throws Exception {
        // The server is opened in try-with-resources, so it is closed even when an assertion
        // fails.
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS");
            portal.publish("rest_2012/0/futureAppointments", "text/xml", "<AppointmentListResult><Appointments>"
                    + "<Appointment><CSN>C1</CSN><DAT>D1</DAT><Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType>"
                    + "<Provider><Name>Dr. Smith</Name></Provider></Appointment>"
                    + "</Appointments></AppointmentListResult>");
            // The first page of past visits is published under the path ending in -1 and closes
            // with LoadMoreDAT D0; the next page is expected at the path ending in that marker,
            // D0, published just below.
            portal.publish("rest/0/appointments/past/-1", "text/xml", "<ArrayOfAppointment>"
                    + "<Appointment><CSN>C0</CSN><DAT>D0</DAT><Date>2001-02-03T09:00:00</Date><VisitType>Flu Shot</VisitType>"
                    + "<Provider><Name>Dr. Jones</Name></Provider></Appointment>"
                    + "<LoadMoreDAT>D0</LoadMoreDAT></ArrayOfAppointment>");
            portal.publish("rest/0/appointments/past/D0", "text/xml", "<ArrayOfAppointment>"
                    + "<Appointment><CSN>C9</CSN><DAT>D9</DAT><Date>2000-01-02T09:00:00</Date><VisitType>Checkup</VisitType>"
                    + "<Provider><Name>Dr. Lee</Name></Provider></Appointment>"
                    + "</ArrayOfAppointment>");
            Context context = RuntimeEnvironment.getApplication();

            AppointmentsViewModel model = new AppointmentsViewModel();
            // startRefresh only starts the work, so the sections are read only after idle has let
            // the replies arrive.
            model.startRefresh();
            CorePortal.idle(40);

            // Sections are looked up by each enum constant's index, so the order of
            // sectionViewModels has to match AppointmentListSection.
            SectionViewModel future = model.sectionViewModels.get(AppointmentListSection.FUTURE.index());
            SectionViewModel past = model.sectionViewModels.get(AppointmentListSection.PAST.index());
            String requests = CorePortal.requests(portal);
            assertEquals(requests, "Annual Physical/Dr. Smith", describe(future, context));
            // Only the start of the past section is checked, so any items after the visit do not
            // affect the result.
            assertTrue(requests + describe(past, context), describe(past, context).startsWith("Flu Shot/Dr. Jones"));

            ((PastSectionPresenter) past).requestNextPage();
            CorePortal.idle(40);
            String pages = describe(past, context);
            // The second page is appended after the first, so Flu Shot stays first and Checkup
            // follows it.
            assertTrue(pages, pages.startsWith("Flu Shot/Dr. Jones, Checkup/Dr. Lee"));
            // Confirms the page request used the LoadMoreDAT value from the first page as its path
            // segment.
            assertTrue(CorePortal.requests(portal), CorePortal.requests(portal).contains("/rest/0/appointments/past/D0"));
        }
    }

    /** An active wait-list offer is listed in the offers section; accepting it answers the server and reloads the list. */
    @Test
    public void activeOfferIsListedAndAcceptingItAnswersTheServer() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "AUTOWAITLIST", "APPTREVIEW");
            // The reply links wait-list entry W1 to visit C1 and carries one offer, OF1, with
            // Status 0 and an expiry well after now, which the test expects to be listed as an
            // active offer.
            portal.publish("rest_2012/0/futureAppointments", "text/xml", "<AppointmentListResult><Appointments>"
                    + "<Appointment><CSN>C1</CSN><DAT>D1</DAT><Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType></Appointment>"
                    + "</Appointments><WaitListEntries><WaitListEntry><CSN>W1</CSN>"
                    + "<LinkedAppointment><CSN>C1</CSN><VisitType>Annual Physical</VisitType></LinkedAppointment>"
                    + "<Offers><Offer><ID>OF1</ID><Status>0</Status><ExpirationInstantUTC>2099-03-01T10:00:00.000Z</ExpirationInstantUTC>"
                    + "<OfferedAppointment><CSN>C2</CSN><VisitType>Annual Physical</VisitType></OfferedAppointment></Offer></Offers>"
                    + "</WaitListEntry></WaitListEntries></AppointmentListResult>");
            portal.publish("rest_2014/0/Visits/RespondToOffer", "text/xml", "<RespondToOfferResponse><OfferStatus>1</OfferStatus></RespondToOfferResponse>");

            AppointmentsViewModel model = new AppointmentsViewModel();
            model.startRefresh();
            CorePortal.idle(40);

            SectionViewModel offers = model.sectionViewModels.get(AppointmentListSection.OFFERS.index());
            // The offers section must hold exactly one item, and it must be a
            // WaitListOfferViewModel.
            assertEquals(CorePortal.requests(portal), "WaitListOfferViewModel", describe(offers, RuntimeEnvironment.getApplication()));
            OffersSectionPresenter presenter = (OffersSectionPresenter) offers;
            // The request count is taken before accepting, so the reload loop below only counts
            // requests caused by the accept.
            int before = portal.getRequests().size();
            model.acceptOffer(findEntry(presenter));
            CorePortal.idle(40);

            String requests = CorePortal.requests(portal);
            assertTrue(requests, requests.contains("/rest_2014/0/Visits/RespondToOffer"));
            // Every RespondToOffer request body must carry the accept flag, the offer ID OF1 and
            // the wait-list CSN W1.
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.equals("/rest_2014/0/Visits/RespondToOffer")) {
                    assertTrue(request.body, request.body.contains("<IsAccept>true</IsAccept>") && request.body.contains("<ID>OF1</ID>")
                            && request.body.contains("<WaitListCSN>W1</WaitListCSN>"));
                }
            }
            int reloads = 0;
            for (int i = before; i < portal.getRequests().size(); i++) {
                if (portal.getRequests().get(i).path.equals("/rest_2012/0/futureAppointments")) {
                    reloads++;
                }
            }
            // Exactly one reload of the future list after the accept: zero reloads and two reloads
            // both fail this check.
            assertEquals(requests, 1, reloads);
        }
    }

    /**
     * Parses a one-item list to get an Appointment with only CSN C1, then asks the presenter for
     * the wait-list entry linked to that visit, which the published reply ties to W1.
     */
    private static epic.mychart.android.library.appointments.Models.WaitListEntry findEntry(OffersSectionPresenter presenter) {
        epic.mychart.android.library.appointments.Models.Appointment visit = XmlUtils.parseListFromString(
                "<Appointments><Appointment><CSN>C1</CSN></Appointment></Appointments>", "Appointment",
                epic.mychart.android.library.appointments.Models.Appointment.class).getObjects().get(0);
        return presenter.findWaitListEntry(visit);
    }
}
