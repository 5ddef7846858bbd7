/*
 * Sends one ticket update request and reports success to a ChartCache callback. The LOGOUT feature
 * flag chooses between the 2018 service, called with the local user index, and the 2010 service,
 * called with -1.
 */
package epic.mychart.android.library.idletimer;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

/**
 * Handles authentication ticket refreshes
 */
final class TicketRefresher {

    /**
     * Refreshes the authentication ticket
     * @param callback Invoked after the refresh succeeds
     */
    static void refreshTicket(final ChartCache.IdleCallback callback) {

        @SuppressWarnings("unchecked")
        ServiceTask<String> ticketTask = new ServiceTask<String>(new ServiceCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // The callback may be null. In that case a successful refresh has no further
                // effect.
                if(callback != null) {
                    callback.onTicketRefreshed();
                }
            }

            // Failures are ignored, so ChartCache never hears of them and does not restart its
            // timer.
            @Override
            public void onFailure(ServiceResult error) {
            }
        });

        // The two services differ in the method-name case and the argument they take, so each
        // pairing must stay together.
        if(Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.LOGOUT)) {
            ticketTask.setService(ServiceTask.ServiceVersion.MyChart_2018_Service);
            ticketTask.execute("UpdateTicket", Session.getLocalUserIndex());
        } else {
            ticketTask.setService(ServiceTask.ServiceVersion.MyChart_2010_Service);
            ticketTask.execute("updateTicket", -1);
        }
    }
}
