/*
 * Wraps the campaign server calls in static methods built on ServiceTask. loadCampaigns fetches
 * the card list and parses it through CampaignsParser. getCampaignDetail posts an XML request and
 * parses the reply with CampaignDetailParser. auditCampaign and dismissCampaign post requests with
 * no callback. Every request body is one XmlWriter root element holding the campaign ID, plus the
 * numeric action code for audits. Every call uses the 2017 service version, and the three posting
 * calls use the session's local user index.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * Class which fetches Campaigns.
 */
public final class CampaignService {
    /**
     * Each constant's integer is sent as text in CampaignAction; for example, ACTIONLINKCLICK
     * writes "6".
     */
    public enum AuditAction {
        CARDSEEN(4),
        INFOLINKCLICK(5),
        ACTIONLINKCLICK(6);

        private int value;

        AuditAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Campaigns are available only when the session has the CAMPAIGNS feature flag.
     */
    public static boolean isAvailable() {
        return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.CAMPAIGNS);
    }
    
    /**
     * The response root GetCampaignsResponse is parsed into CampaignsParser, and its list goes to
     * the callback. A null callback is ignored on both success and failure. localUserIndex chooses
     * which signed-in user the request is for.
     */
    public static void loadCampaigns(int localUserIndex, final CampaignsCallback callback) {
        ServiceCallback<CampaignsParser> serviceCallback = new ServiceCallback<CampaignsParser>() {
            @Override
            public void onSuccess(CampaignsParser parsedObject) {
                if (callback != null) {
                    List<CampaignCard> campaigns = parsedObject.getCampaigns();
                    callback.onLoadCampaignsCompleted(campaigns);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                // A failure whose result has isH2gEnabled set is not passed to the callback.
                if (callback != null && !serviceResult.isH2gEnabled()) {
                    callback.onLoadCampaignsFailed();
                }
            }
        };

        ServiceTask<CampaignsParser> serviceTask = new ServiceTask<>(serviceCallback);
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        // Marked background-only.
        serviceTask.setBackgroundOnly(true);
        serviceTask.getObject("Campaigns/GetCampaigns", null, CampaignsParser.class, "GetCampaignsResponse", localUserIndex);
    }

    public static void getCampaignDetail(String campaignId, final CampaignDetailCallback callback) {
        ServiceCallback<String> serviceCallback = new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw String response is parsed here, against the root
                // GetCampaignDetailResponse.
                CampaignDetailParser detailParser = XmlUtils.parseObject(response, "GetCampaignDetailResponse", CampaignDetailParser.class);
                if (callback != null) {
                    callback.onLoadCampaignDetailCompleted(detailParser.getCampaignDetail());
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                callback.onLoadCampaignDetailFailed();
            }
        };

        ServiceTask<String> task = new ServiceTask<>(null, serviceCallback);
        task.setShowLoading(false);
        try {
            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            task.post("Campaigns/GetCampaignDetail", buildCampaignDetailRequest(campaignId), Session.getLocalUserIndex());
        } catch (IOException e) {
            callback.onLoadCampaignDetailFailed();
        }
    }

    /**
     * Builds a UTF-8 document whose root, GetCampaignDetailRequest, holds one CampaignID element.
     */
    private static String buildCampaignDetailRequest(String campaignId) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetCampaignDetailRequest");
        writer.writeElement("CampaignID", campaignId);
        writer.endElement("GetCampaignDetailRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * No callback is attached. An IOException while building or posting is swallowed, so a failed
     * audit produces no visible sign.
     */
    public static void auditCampaign(String campaignId, AuditAction auditAction) {
        ServiceTask<String> task = new ServiceTask<>(null, null);
        task.setShowLoading(false);
        try {
            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            task.post("Campaigns/AuditCampaigns", buildAuditRequest(campaignId, auditAction), Session.getLocalUserIndex());
        } catch (IOException e) {
        }
    }

    /**
     * Builds the AuditCampaignsRequest root with CampaignID and CampaignAction; for example,
     * CARDSEEN writes "4".
     */
    private static String buildAuditRequest(String campaignId, AuditAction auditAction) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("AuditCampaignsRequest");
        writer.writeElement("CampaignID", campaignId);
        writer.writeElement("CampaignAction", Integer.toString(auditAction.getValue()));
        writer.endElement("AuditCampaignsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Like auditCampaign, this has no callback, and an IOException is swallowed.
     */
    public static void dismissCampaign(String campaignId) {
        ServiceTask<String> task = new ServiceTask<>(null, null);
        task.setShowLoading(false);
        try {
            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            task.post("Campaigns/DismissCampaign", buildDismissRequest(campaignId), Session.getLocalUserIndex());
        } catch (IOException e) {
        }
    }

    /**
     * Builds the DismissCampaignRequest root, holding only the CampaignID.
     */
    private static String buildDismissRequest(String campaignId) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("DismissCampaignRequest");
        writer.writeElement("CampaignID", campaignId);
        writer.endElement("DismissCampaignRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Generic public callback interface to handle the results from the campaigns service
     */
    public interface CampaignsCallback {
        void onLoadCampaignsCompleted(List<CampaignCard> campaigns);
        void onLoadCampaignsFailed();
    }

    /**
     * Generic public callback interface to handle the results from the campaign detail service
     */
    public interface CampaignDetailCallback {
        void onLoadCampaignDetailFailed();
        void onLoadCampaignDetailCompleted(String campaignDetail);
    }
}
