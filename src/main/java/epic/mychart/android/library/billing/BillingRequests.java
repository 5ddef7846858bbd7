package epic.mychart.android.library.billing;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Handles the request for each individual billing-related call to the server.
 * This is used by various billing activities to make requests to the server
 * and get the information needed for the activities to draw on the screen.
 * Each request is passed a callback from the calling activity to handle the
 * response or any errors.
 *
 */
public class BillingRequests {

    /**
     * Returns the response to a request for bill details to the given callback.
     * @param billDetailCallback Called upon a success or failure in getting the bill details.
     * @param loadingScreen If true, the loading screen is shown.
     */
    static void fetchBillDetails( final BillDetailCallback billDetailCallback, boolean loadingScreen, final String billingAccountId, int billingAccountType){
        // Empty encrypted id and type are sent when only plain identifiers are known.
        fetchBillDetails(billDetailCallback, loadingScreen, billingAccountId, billingAccountType, "", "");
    }

    static void fetchBillDetails( final BillDetailCallback billDetailCallback, boolean loadingScreen, final String billingAccountId, int billingAccountType, String encryptedBillingAccountId, String encryptedBillingAccountType){

        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {

            @Override
            public void onSuccess(String result) {
                final BillDetail billDetail = XmlUtils.parseObject(result, "BillingAccountDetailsResponse", BillDetail.class);

                // A response that does not parse into a BillDetail calls neither callback method,
                // so the caller gets no reply at all.
                if(billDetailCallback != null && billDetail != null){
                    billDetailCallback.onSuccess(billDetail);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                if(billDetailCallback != null){
                    billDetailCallback.onError(serviceResult);
                }
            }
        });

        task.setShowLoading(loadingScreen);
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);

        String requestBody = "";
        try {
            XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2012_Service);
            xmlWriter.startUtf8Document();
            xmlWriter.startElement("BillingAccountDetailsRequest");
            xmlWriter.writeElement("BillingAccountId", billingAccountId);
            xmlWriter.writeElement("BillingAccountType", Integer.toString(billingAccountType));
            // Proxy users send an empty patient index; otherwise the local user index is sent.
            xmlWriter.writeElement("BillingPatientIndex", Session.isUserProxy() ? "" : Integer.toString(Session.getLocalUserIndex()));
            xmlWriter.writeElement("EncryptedBillingAccountId", encryptedBillingAccountId);
            xmlWriter.writeElement("EncryptedBillingAccountType", encryptedBillingAccountType);
            xmlWriter.endElement("BillingAccountDetailsRequest");
            xmlWriter.endDocument();
            requestBody = xmlWriter.toString();
        } catch (IOException ignored) {

        }
        task.post("billing/accountdetails", requestBody);
    }

    /**
     * Returns the response to a request for paperless settings to the given callback.
     * @param paperlessSettingsCallback Called upon a success or failure in getting the paperless settings.
     */
    static void fetchPaperlessSettings(final PaperlessSettingsCallback paperlessSettingsCallback){
        // No loading screen
        final ServiceTask<PaperlessBillingSignupSettings> task = new ServiceTask<>(new ServiceCallback<PaperlessBillingSignupSettings>() {
            @Override
            public void onSuccess(PaperlessBillingSignupSettings paperlessBillingSignupSettings) {
                // The callback is not null-checked here, so callers must pass one.
                paperlessSettingsCallback.onSuccess(paperlessBillingSignupSettings);
            }

            @Override
            public void onFailure(ServiceResult error) {
                paperlessSettingsCallback.onError(error);
            }
        });

        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        task.getObject("billing/paperless/signupsettings", null, PaperlessBillingSignupSettings.class, "PaperlessBillingSignupSettings", -1);
    }

    /**
     * Interface for callbacks when a request for paperless settings is successful or a failure
     */
    public interface PaperlessSettingsCallback {
        void onSuccess(PaperlessBillingSignupSettings paperlessBillingSignupSettings);
        void onError(ServiceResult error);
    }

    /**
     * Returns the response to a request to update paperless to the given callback.
     * @param paperlessStatusCallback Called upon a success or failure in updating the paperless status.
     */
    static void updatePaperlessStatus(final String body, final PaperlessStatusCallback paperlessStatusCallback){
        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                UpdatePaperlessStatusResponse paperlessStatusResponse = XmlUtils.parseObject(result, "UpdatePaperlessStatusResponse", UpdatePaperlessStatusResponse.class);
                if(paperlessStatusResponse != null){
                    paperlessStatusCallback.onSuccess(paperlessStatusResponse);
                } else {
                    // A response that cannot be parsed is reported as an error with a null
                    // ServiceResult, so onError must handle null.
                    paperlessStatusCallback.onError(null);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                paperlessStatusCallback.onError(error);
            }
        });
        task.setShowLoading(true);
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);

        task.post("billing/paperless/updatestatus", body, -1);
    }

    /**
     * Interface for callbacks when a request to update the paperless status is successful or a failure
     */
    public interface PaperlessStatusCallback {
        void onSuccess(UpdatePaperlessStatusResponse updatePaperlessStatusResponse);

        void onError(ServiceResult error);
    }

    /**
     * Mark a statement as viewed.
     */
    static void markStatementViewed(final Statement statement, final StatementViewedCallback statementViewedCallback) {
        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                final StatementViewedStatusResponse statementViewedStatusResponse = XmlUtils.parseObject(result, "UpdateStatementViewedStatusResponse", StatementViewedStatusResponse.class);

                // Only status 1 counts as viewed; a parse failure or any other status calls
                // onFailed.
                if (statementViewedStatusResponse != null && statementViewedStatusResponse.getStatus() == 1) {
                    statementViewedCallback.onViewed();
                } else {
                    statementViewedCallback.onFailed();
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                statementViewedCallback.onFailed();
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);

        String requestBody = "";
        try {
            XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2012_Service);
            xmlWriter.startUtf8Document();
            xmlWriter.startElement("UpdateStatementViewedStatusRequest");
            xmlWriter.writeElement("BillingAccountId", statement.getAccountId());
            xmlWriter.writeElement("StatementRecordId", statement.getBillNumber());
            xmlWriter.writeElement("BillingAccountType", Integer.toString(statement.getAccountType().ordinal()));
            xmlWriter.writeElement("BillingPatientIndex", Session.isUserProxy() ? "" : Integer.toString(Session.getLocalUserIndex()));
            xmlWriter.endElement("UpdateStatementViewedStatusRequest");
            xmlWriter.endDocument();
            requestBody = xmlWriter.toString();
        } catch (IOException exception) {
            // Fail silently
        }

        // If building the XML failed, no request is sent and neither callback method is called.
        if (!TextHelper.isNullOrEmpty(requestBody)) {
            task.post("billing/statement/updateviewedstatus", requestBody, -1);
        }
    }

    /**
     * Interface for callbacks when a request to mark a statement as viewed is successful or a failure
     */
    public interface StatementViewedCallback {
        void onViewed();
        void onFailed();
    }

    /**
     * Interface for callbacks when a request for bill details is successful or a failure
     */
    public interface BillDetailCallback{
        void onSuccess( BillDetail billDetail );
        void onError(ServiceResult error);
    }
}
