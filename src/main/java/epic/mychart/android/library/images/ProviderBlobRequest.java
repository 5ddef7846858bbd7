package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Class definition for the GetProviderPhotoBlob request
 */
public class ProviderBlobRequest {
    //Required parameters
    private String providerId;
    /**
     * Optional; when null the request carries only the provider id.
     */
    private OrganizationInfo organization;

    /**
     * @param providerId Provider id
     * @param organization OrganizationInfo Object
     */
    public ProviderBlobRequest(String providerId, OrganizationInfo organization) {
        this.providerId = providerId;
        this.organization = organization;
    }

    /**
     * @return a properly formatted request XML String
     */
    public String buildRequestXml() throws IOException {
        //Initialize an XmlWriter with the correct service.
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        // Elements are written in the order the service request expects: the provider id, then the
        // optional organization pair.
        writer.startUtf8Document();
        writer.startElement("GetProviderPhotoBlobRequest");

        //Add the required parameters.
        writer.writeElement("SerID", providerId);

        //Add the optional parameters, if appropriate.
        if (organization != null) {
            writer.writeElement("OrganizationID", organization.getOrganizationId());
            // Sent as "true" or "false" from String.valueOf.
            writer.writeElement("IsExternal", String.valueOf(organization.isExternal()));
        }

        //Close the document
        writer.endElement("GetProviderPhotoBlobRequest");
        writer.endDocument();
        return writer.toString();
    }
}
