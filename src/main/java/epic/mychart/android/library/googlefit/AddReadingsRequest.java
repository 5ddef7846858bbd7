package epic.mychart.android.library.googlefit;

import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.utilities.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request class for adding readings to Flowsheet
 */

public final class AddReadingsRequest {

    private final String deviceId;
    private final String externalLinkId;
    private final boolean usesReadingType;
    private final HealthDataType dataType;
    private final List<FlowsheetReading> readings = new ArrayList<>();
    private final HashMap<Integer, Integer> decimalsByType = new HashMap<>();
    private final boolean wifiOnly;
    private final String enabledRows;
    private final boolean manualSync;

    /**
     * Constructor used when all readings are for a single specific data type
     */
    public AddReadingsRequest(String deviceId, String externalLinkId, HealthDataType dataType, List<FlowsheetReading> readings,
            Map<Integer, Integer> decimals, boolean wifiOnly, String enabledRows, boolean manualSync) {
        // Single-type form: the row type goes once in RowDataType, and each reading's DataType
        // element is left empty.
        this.deviceId = deviceId;
        this.externalLinkId = externalLinkId;
        this.usesReadingType = false;
        this.dataType = dataType;
        this.readings.clear();
        this.readings.addAll(readings);
        this.decimalsByType.clear();
        this.decimalsByType.putAll(decimals);
        this.wifiOnly = wifiOnly;
        this.enabledRows = enabledRows;
        this.manualSync = manualSync;
    }

    /**
     * Constructor used when readings might be for any data type.
     */
    public AddReadingsRequest(String deviceId, String externalLinkId, List<FlowsheetReading> readings, Map<Integer, Integer> decimals,
            boolean wifiOnly, String enabledRows, boolean manualSync) {
        // Mixed-type form: RowDataType is left empty, and each reading carries its own DataType,
        // which is also the key used to look up its entry in the decimals map.
        this.deviceId = deviceId;
        this.externalLinkId = externalLinkId;
        this.usesReadingType = true;
        this.dataType = HealthDataType.UNKNOWN;
        this.readings.clear();
        this.readings.addAll(readings);
        this.decimalsByType.clear();
        this.decimalsByType.putAll(decimals);
        this.wifiOnly = wifiOnly;
        this.enabledRows = enabledRows;
        this.manualSync = manualSync;
    }

    /**
     * Default constructor that creates an empty request with no readings
     */
    public AddReadingsRequest() {
        // With an empty device id and link id, buildRequestXml returns "" for this instance, so no
        // request is sent.
        this("", "", HealthDataType.UNKNOWN, new ArrayList<FlowsheetReading>(), new HashMap<Integer, Integer>(), true, "", false);
    }

    /**
     * Builds the XML by string concatenation. Only OriginalSource is escaped, so the other
     * inserted values (link id, device id, enabledRows) must not contain XML markup characters.
     */
    String buildRequestXml() throws IOException {
        // Returns "" when the device id or link id is null or empty, or when there are no readings.
        // If every reading is invalid, a request is still built, but its Readings element is
        // empty.
        if (StringUtils.isNullOrEmpty(deviceId) || StringUtils.isNullOrEmpty(externalLinkId) || readings.isEmpty()) {
            return "";
        }

        StringBuilder requestContent = new StringBuilder();
        requestContent.append("<AddExternalReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=");
        requestContent.append("\"http://www.w3.org/2001/XMLSchema-instance\">");
        requestContent.append("<ExternalLinkID>").append(externalLinkId).append("</ExternalLinkID>");
        String typeId = usesReadingType ? "" : Integer.toString(dataType.getValue());
        requestContent.append("<RowDataType>").append(typeId).append("</RowDataType>");
        requestContent.append("<Readings>");
        for (FlowsheetReading reading :  readings) {
            // Invalid readings are skipped without a trace, so the number of NewFlowsheetReading
            // elements can be lower than the number of readings.
            if (!reading.isValid()) {
                continue;
            }
            requestContent.append("<NewFlowsheetReading>");
            requestContent.append("<RowID/>");
            requestContent.append("<StringValue/>");

            // When the type has no entry in the map, decimals stays 0 and is passed to
            // getFormattedValue as 0.
            int decimals = 0;
            if (usesReadingType) {
                // The map key follows the constructor: the per-reading type in mixed mode, and the
                // request's type otherwise.
                if (decimalsByType.containsKey(reading.getDataType())) {
                    decimals = decimalsByType.get(reading.getDataType());
                }
            } else {
                if (decimalsByType.containsKey(dataType.getValue())) {
                    decimals = decimalsByType.get(dataType.getValue());
                }
            }
            requestContent.append("<NumericValue>").append(reading.formatValue(false, decimals)).append("</NumericValue>");
            requestContent.append("<CustomListValue/>");
            // The instant is written in DateUtil's SERVER style, so the server has to parse that
            // format.
            requestContent.append("<InstantTaken>")
                    .append(DateUtil.formatStyled(null, reading.getInstantTaken(), DateUtil.DateStyle.SERVER))
                    .append("</InstantTaken>");
            requestContent.append("<OriginalInstantTaken/>");
            requestContent.append("<IsEdited>").append("false").append("</IsEdited>");
            requestContent.append("<Line i:nil=\"true\"></Line>");
            requestContent.append("<StrictMetadata>");
            requestContent.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            // StrictMetadata key "1" carries the device id, and every reading in the request repeats
            // it.
            requestContent.append("<Key>1</Key>");
            requestContent.append("<Value>").append(deviceId).append("</Value>");
            requestContent.append("</KeyValueOfstringstring>");
            requestContent.append("</StrictMetadata>");
            requestContent.append("<LooseMetadata>");

            requestContent.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            requestContent.append("<Key>SourceName</Key><Value>").append("Google Fit").append("</Value>");
            requestContent.append("</KeyValueOfstringstring>");

            requestContent.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            // The sync network preference is written as one of two fixed labels.
            requestContent.append("<Key>NetworkType</Key><Value>").append(wifiOnly ? "WiFi Only" : "WiFi and Cellular").append("</Value>");
            requestContent.append("</KeyValueOfstringstring>");

            requestContent.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
            requestContent.append("<Key>EnabledRows</Key><Value>").append(enabledRows).append("</Value>");
            requestContent.append("</KeyValueOfstringstring>");

            if (!StringUtils.isNullOrEmpty(reading.getOriginalSource())) {
                requestContent.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
                // The source comes from external data, so escape it before putting it into the XML
                requestContent.append("<Key>OriginalSource</Key><Value>").append(TextUtils.htmlEncode(reading.getOriginalSource())).append("</Value>");
                requestContent.append("</KeyValueOfstringstring>");
            }
            requestContent.append("</LooseMetadata>");
            requestContent.append("<ExternalSource>").append(ExternalSourceType.GOOGLE_FIT.getValue()).append("</ExternalSource>");
            String readingDataType = usesReadingType ? Integer.toString(reading.getDataType()) : "";
            requestContent.append("<DataType>").append(readingDataType).append("</DataType>");
            requestContent.append("</NewFlowsheetReading>");
        }
        requestContent.append("</Readings>");
        // The platform code and the manual-sync flag are written once per request, after all
        // readings.
        requestContent.append("<DevicePlatform>").append(GoogleFitHelper.DEVICE_PLATFORM).append("</DevicePlatform>");
        requestContent.append("<IsManualSync>").append(Boolean.toString(manualSync)).append("</IsManualSync>");
        requestContent.append("</AddExternalReadingsRequest>");

        return requestContent.toString();
    }
}
