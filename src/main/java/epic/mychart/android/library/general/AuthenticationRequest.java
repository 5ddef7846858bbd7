package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/** Base class for authentication requests that send a user name together with a credential. */
public abstract class AuthenticationRequest {

    final String username, credential, websiteName;

    AuthenticationRequest(String username, String credential, String websiteName) {
        this.username = username;
        this.credential = credential;
        this.websiteName = websiteName;
    }

    /** Builds the XML string for the specified authentication method. */
    public String buildRequest(ServiceTask.ServiceVersion version) throws IOException {
        // The writer is built for the given service version, so the same fields may serialize
        // differently across versions.
        XmlWriter writer = new XmlWriter(version);
        writer.startUtf8Document();
        writer.startElement(getRequestName());
        writer.writeElement("Username", username);
        // The element name comes from the subclass, so one layout serves every credential type;
        // the credential is written as given, even when null.
        writer.writeElement(getCredentialKey(), credential);
        // Called on each build, so the first request may create the device ID that later requests
        // reuse.
        writer.writeElement("DeviceID", DeviceManager.getOrCreateDeviceId());
        // Branded apps send their own app ID; all other builds send the fixed value "2".
        writer.writeElement("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2");
        // WebsiteName is optional: it is omitted entirely for a null or empty name rather than
        // sent as an empty element.
        if(!StringUtils.isNullOrEmpty(websiteName)){
            writer.writeElement("WebsiteName", websiteName);
        }
        // The closing tag must match the start tag, so getRequestName must return the same value
        // both times.
        writer.endElement(getRequestName());
        writer.endDocument();

        return writer.toString();
    }

    /** Return the name of the request as specified by the web service. */
    abstract String getRequestName();

    /** Return the element name of the credential as specified by the web service. */
    abstract String getCredentialKey();
}
