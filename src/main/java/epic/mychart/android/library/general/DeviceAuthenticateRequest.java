/*
 * Builds the device-token sign-in request as a UTF-8 XML document. The root name and credential
 * tag come from getRequestName and getCredentialKey. The result is an AuthenticateDeviceRequest
 * with Username, DeviceID, AuthenticationToken, AppID and, only when a website name is given,
 * WebsiteName. The values are those passed to the superclass constructor.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * @exclude
 */
public class DeviceAuthenticateRequest extends AuthenticationRequest {

    public DeviceAuthenticateRequest(String username, String authenticationToken, String websiteName) {
        super(username, authenticationToken, websiteName);
    }

    @Override
    public String buildRequest(ServiceTask.ServiceVersion version) throws IOException {
        XmlWriter xmlBuilder = new XmlWriter(version);
        xmlBuilder.startUtf8Document();

        xmlBuilder.startElement(getRequestName());
        xmlBuilder.writeElement("Username", username);
        xmlBuilder.writeElement("DeviceID", DeviceManager.getOrCreateDeviceId());
        xmlBuilder.writeElement( getCredentialKey(), credential);
        // When isBrandedApp is true the app's own ID is sent; otherwise the literal
        // APP_ID_PLACEHOLDER is written.
        xmlBuilder.writeElement("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "APP_ID_PLACEHOLDER");
        // A null or empty website name omits the element entirely rather than writing it empty.
        if (!StringUtils.isNullOrEmpty(websiteName)) {
            xmlBuilder.writeElement("WebsiteName", websiteName);
        }
        xmlBuilder.endElement(getRequestName());
        xmlBuilder.endDocument();

        return xmlBuilder.toString();
    }

    @Override
    String getCredentialKey() {
        return "AuthenticationToken";
    }

    @Override
    String getRequestName() {
        return "AuthenticateDeviceRequest";
    }
}
