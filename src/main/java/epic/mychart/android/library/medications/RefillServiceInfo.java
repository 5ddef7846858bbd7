package epic.mychart.android.library.medications;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A helper class that builds request information needed for refill-related service calls depending on version.
 */
public class RefillServiceInfo {
    /**
     * Stored as given. The list is read only when building the 2018 request body.
     */
    private ArrayList<String> orderIds;

    /**
     * A constructor for the RefillService info builder.
     *
     * @param orderIds Medication order IDs to request preferred pharmacies for
     */
    public RefillServiceInfo(ArrayList<String> orderIds) {
        this.orderIds = orderIds;
    }

    /**
     * Gets the service version to be used for refills, which is dependent on the pharmacy filtering feature flag
     *
     * @return The service version to be used for a refill request
     */
    public ServiceTask.ServiceVersion getServiceVersion() {
        // The flag is read on every call, so the version, the endpoint and the request body all
        // follow the current session.
        boolean pharmacyFilteringFlag = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.PHARMACY_FILTERING);
        return pharmacyFilteringFlag ?
                ServiceTask.ServiceVersion.MyChart_2018_Service : ServiceTask.ServiceVersion.MyChart_2012_Service;
    }

    /**
     * Gets the endpoint to grab preferred pharmacies, which is dependent on the pharmacy filtering feature flag
     *
     * @return the endpoint to grab preferred pharmacies
     */
    public String getPreferredPharmaciesEndpoint() {
        boolean pharmacyFilteringFlag = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.PHARMACY_FILTERING);
        // Each endpoint is paired with the service version chosen above for the same flag value.
        return pharmacyFilteringFlag ? "Medications/GetPreferredPharmacies" : "preferredPharmacies";
    }

    /**
     * Builds the preferred pharmacies request to be used for service requests
     *
     * @return An xml string containing the preferred pharmacies request, or null if the service version needs no request body
     */
    public String buildPreferredPharmaciesRequest() {
        // The 2012 service takes no body, so null means "send no request body".
        if (!getServiceVersion().equals(ServiceTask.ServiceVersion.MyChart_2018_Service)) {
            return null;
        }

        try {
            XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2018_Service);
            xmlWriter.startUtf8Document();
            xmlWriter.startElement("PreferredPharmaciesRequest");
            xmlWriter.startElement("MedicationOrders");

            for (String orderId : orderIds) {
                // Each order ID is written as a MedicationForRefill element using the 2011
                // version. An empty list gives an empty MedicationOrders element.
                xmlWriter.startElementObject("MedicationForRefill", ServiceTask.ServiceVersion.MyChart_2011_Service);
                xmlWriter.writeElementObject("OrderID", orderId, ServiceTask.ServiceVersion.MyChart_2011_Service);
                xmlWriter.endElementObject("MedicationForRefill", ServiceTask.ServiceVersion.MyChart_2011_Service);
            }

            xmlWriter.endElement("MedicationOrders");
            xmlWriter.endElement("PreferredPharmaciesRequest");
            xmlWriter.endDocument();
            return xmlWriter.toString();
        } catch (IOException e) {
            // A write failure also returns null, the same value as the no-body case above.
            return null;
        }
    }
}
