package epic.mychart.android.library.springboard;

import android.os.AsyncTask;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CustomLinkService {
    interface CustomLinkCallback {
        void onLinkListLoaded(DataContainer<CustomFeature> result);

        void onLinkLoadFailed(ServiceResult result);
    }

    static void getCustomFeatures(final CustomLinkCallback callback) {
        final ServiceTask serviceCall = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                DataContainer<CustomFeature> dataContainer = XmlUtils.parseListFromString(result, "Feature", CustomFeature.class);
                // Remove any invalid values
                for (int i = dataContainer.getObjects().size() - 1; i >= 0; i--) {
                    if (!dataContainer.getObjects().get(i).isValid()) {
                        dataContainer.getObjects().remove(i);
                    }
                }
                if (callback != null) {
                    callback.onLinkListLoaded(dataContainer);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                if (callback != null) {
                    callback.onLinkLoadFailed(result);
                }
            }
        });

        // "default" is sent when no locale tag is available.
        String languageTag = LocaleUtil.getLocaleTag();
        if (TextHelper.isNullOrEmpty(languageTag)) {
            languageTag = "default";
        }
        serviceCall.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
        // Requested with patient index -1 for the Android platform and the language tag.
        serviceCall.get("customFeatures", -1, new String[] { "Android", languageTag });
    }

    static void requestExtensibleLink(CustomFeature feature, ExtensibleLinkCallback callback, List<ContextItem> contextItems, OrganizationInfo organizationInfo) {
        fetchExtensibleLink(Session.getCurrentPatientAccess(), feature, contextItems, callback, organizationInfo);
    }

    /**
     * fetchExtensibleLinkFromMap will fetch the custom feature for the given list of context variables in the map object.
     * As for every variable the same type will be used to set that variable to the list of Context items.
     * Use fetchExtensibleLink if context pairs for a custom feature need to have different type then default value provided in this method.
     *
     * @param patient {@link IWPPatient} object which used to extract user access detail like AccountId and org detail.
     * @param feature {@link CustomFeature} object to fetch the link detail
     * @param mapOfContextKeyValuePairs {@link Map} for dictionary of context list, the key value represents the variable and assign value to the variable.
     * @param callback {@link ExtensibleLinkCallback}
     * @param organizationInfo Organization info
     * @return the service task for the request
     */
    public static AsyncTask fetchExtensibleLinkFromMap(IWPPatient patient, CustomFeature feature, Map<String, String> mapOfContextKeyValuePairs, final ExtensibleLinkCallback callback, final OrganizationInfo organizationInfo) {
        List<ContextItem> contextItems = null;
        // A null or empty map leaves contextItems null, which produces an empty ContextDictionary.
        if (mapOfContextKeyValuePairs != null && !mapOfContextKeyValuePairs.isEmpty()) {
            contextItems = new ArrayList<>();
            Iterator<Map.Entry<String, String>> iterator = mapOfContextKeyValuePairs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                //every map entry uses context type "1"
                ContextItem contextItem = new ContextItem("1", item.getKey(), item.getValue());
                contextItems.add(contextItem);
            }
        }

        return fetchExtensibleLink(patient, feature, contextItems, callback, organizationInfo);
    }

    /**
     * Requests the extensible link of the given custom feature for the given context items.
     *
     * @param patient {@link IWPPatient} object which used to extract user access detail like AccountId and org detail.
     * @param feature {@link CustomFeature} object to fetch the link detail
     * @param contextItems {@link List} of context items, may be null
     * @param callback {@link ExtensibleLinkCallback}
     * @param organizationInfo Organization info
     * @return the service task for the request
     */
    public static AsyncTask fetchExtensibleLink(IWPPatient patient, CustomFeature feature, List<ContextItem> contextItems, final ExtensibleLinkCallback callback, final OrganizationInfo organizationInfo) {
        final ServiceTask serviceCall = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    GetExtensibleLinkResponse response = XmlUtils.parseObject(result, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
                    // A response with an empty url is reported as a failure with a blank
                    // ServiceResult.
                    if (!TextHelper.isNullOrEmpty(response.getUrl())) {
                        callback.onGetExtensibleLink(response);
                    } else {
                        callback.onFailGetExtensibleLink(new ServiceResult());
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                if (callback != null) {
                    callback.onFailGetExtensibleLink(result);
                }
            }

        });

        serviceCall.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

        try {
            int patientIndex = Session.indexOfPatient(patient);
            // Without a patient in the session the "-1/" path is used. Otherwise the call is
            // patient-scoped by index.
            String url = "-1/Extensibility/GetExtensibleLink";
            if (patientIndex != -1){
                url = "Extensibility/GetExtensibleLink";
            }
            serviceCall.post(url, buildExtensibleLinkRequest(feature, contextItems, organizationInfo), patientIndex);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailGetExtensibleLink(new ServiceResult(e));
            }
        }

        return serviceCall;
    }

    private static String buildExtensibleLinkRequest(CustomFeature feature, List<ContextItem> contextItems, OrganizationInfo organizationInfo) throws IOException {
        XmlWriter xr = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);

        xr.startUtf8Document();
        xr.startElement("GetExtensibleLinkRequest");
        xr.writeElement("fdiID", feature.getFdiId());
        // Empty elements are always written for these two fields.
        xr.writeElement("fdiIDType", "");
        xr.writeElement("serverUniqueID", "");

        xr.startElement("ContextDictionary");
            if (contextItems != null) {
                for (ContextItem item : contextItems) {
                    xr.startElement("ContextItem");
                    xr.writeElement("Type", item.getType());
                    xr.writeElement("Name", item.getName());
                    xr.writeElement("Value", item.getValue());
                    xr.endElement("ContextItem");
                }
            }
        xr.endElement("ContextDictionary");

        // External organization elements are written only when an organization id is present.
        if (organizationInfo != null && organizationInfo.isExternal() && organizationInfo.getOrganizationId() != null) {
            xr.writeElement("IsExternal", "true");
            xr.writeElement("OrgID", organizationInfo.getOrganizationId());
        }
        xr.writeElement("FDIIDEncrypted", Boolean.toString(feature.isFdiFlag()));
        if (!TextHelper.isNullOrEmpty(feature.getFdiNowEncounterCsn())) {
            xr.writeElement("NowEncounterCSN", feature.getFdiNowEncounterCsn());
        }
        if (!TextHelper.isNullOrEmpty(feature.getFdiNowEncounterUci())) {
            xr.writeElement("NowEncounterUCI", feature.getFdiNowEncounterUci());
        }
        if (!TextHelper.isNullOrEmpty(feature.getFdiDocumentId())) {
            xr.writeElement("DocumentID", feature.getFdiDocumentId());
        }
        xr.endElement("GetExtensibleLinkRequest");

        xr.endDocument();
        return xr.toString();
    }

    public interface ExtensibleLinkCallback {
        void onGetExtensibleLink(GetExtensibleLinkResponse response);
        void onFailGetExtensibleLink(ServiceResult serviceResult);
    }

    public interface CustomFeatureCallback {
        void onFeatureListLoaded(DataContainer<CustomFeature> result);

        void onFeatureLoadFailed(ServiceResult result);
    }
    /**
     * Fetches the custom links configuration from web api service call.
     *
     * @param callback {@link CustomFeatureCallback}
     */
    public static void getCustomLinks(CustomFeatureCallback callback) {
        final ServiceTask<String> newServiceCall = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Unlike getCustomFeatures, these entries are not filtered by isValid.
                DataContainer<CustomFeature> dataContainer = XmlUtils.parseListFromString(result, "Link", CustomFeature.class);
                if (callback != null) {
                    callback.onFeatureListLoaded(dataContainer);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                if (callback != null) {
                    callback.onFeatureLoadFailed(result);
                }
            }
        });

        String languageTag = LocaleUtil.getLocaleTag();
        if (TextHelper.isNullOrEmpty(languageTag)) {
            languageTag = "default";
        }
        newServiceCall.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        newServiceCall.get("customLinks", -1, new String[] { "Android", languageTag });
    }
}
