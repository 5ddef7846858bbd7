/*
 * Tracks whether a community update-status request is running and fetches the organizations that
 * have access to a feature. A single lazily created instance holds `loadState` (-1 idle, 1
 * running) and the `featureId` sent with update requests. `refreshIfIdle` only calls
 * `requestUpdateStatus` when no request is marked running, and results are broadcast through
 * `CommunityUtil.broadcastUpdating`. The static `fetchOrganizations` posts an XML request built by
 * `buildOrganizationsRequest` and parses the reply into `OrganizationInfo` objects for an
 * `OrganizationsCallback`.
 */
package epic.mychart.android.library.community;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommunityAccountManager
{
    /**
     * Value 1 marks an update-status request in progress, and `refreshIfIdle` skips work only for
     * that value; -1 is the idle value that `setLoadState` and the no-patient path use.
     */
    private AtomicInteger loadState = new AtomicInteger(-1);

    /**
     * Sent with each update-status request; "-1" is the reset value, restored when there is no
     * patient context or by callers through `setFeatureId`.
     */
    private String featureId = "-1";

    private CommunityAccountManager()
    {
    }

    /**
     * Stores the new state, and when it is -1 wipes the whole shared-preferences file of updating
     * entries that `requestUpdateStatus` reads its keys from.
     */
    public void setLoadState(Context context, int loadState)
    {
        this.loadState.set(loadState);
        if (this.loadState.get() == -1)
        {
            // Refreshing is complete, so clear the tracked updates.
            context.getSharedPreferences(CommunityUtil.getUpdatingPrefsName(), Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    /**
     * Creates the instance on first call and returns the same object afterwards, so `loadState`
     * and `featureId` are shared by every caller.
     */
    public static CommunityAccountManager getInstance()
    {
        if (instance == null)
        {
            instance = new CommunityAccountManager();
        }
        return instance;
    }

    private static CommunityAccountManager instance;

    public interface OrganizationsCallback
    {
        void onSuccess(List<OrganizationInfo> organizations);
        void onFailure();
    }

    /**
     * Builds and posts the request on the 2019 service for the local user. Every failure path
     * (unparseable reply, service failure, request-building `IOException`) ends in `onFailure`,
     * except a service failure whose result reports H2G enabled, which notifies nobody. A null
     * callback is allowed and simply receives nothing.
     */
    public static void fetchOrganizations(final OrganizationsCallback callback, String feature)
    {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>()
        {
            @Override
            public void onSuccess(@Nullable String result)
            {
                // A null parser means the reply could not be read as the expected response
                // element, which the check below turns into `onFailure`.
                OrganizationsXmlParser parser = XmlUtils.parseObject(result,
                        "GetOrganizationsWithAccessToFeatureResponse", OrganizationsXmlParser.class);
                if (callback != null)
                {
                    if (parser == null)
                    {
                        callback.onFailure();
                        return;
                    }
                    // Parsing succeeded at this point.
                    ArrayList<OrganizationInfo> orgs = new ArrayList<>(parser.getOrganizations());
                    // The callback gets a fresh `ArrayList` copy of the parsed organizations
                    // rather than the parser's own list.
                    callback.onSuccess(orgs);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult)
            {
                // When the result reports H2G enabled, the failure is not passed on at all.
                if (callback != null && !serviceResult.isH2gEnabled())
                {
                    callback.onFailure();
                }
            }
        });
        try
        {
            // The service version must be set before `post`, and it matches the version the
            // request writer uses in `buildOrganizationsRequest`.
            task.setService(ServiceTask.ServiceVersion.MyChart_2019_Service);
            task.post("getOrganizationsWithAccessToFeature", buildOrganizationsRequest(feature),
                    Session.getLocalUserIndex());
        }
        catch (IOException io)
        {
            // Only `buildOrganizationsRequest` throws here, so no request was sent and the caller
            // is told it failed.
            if (callback != null)
            {
                callback.onFailure();
            }
        }
    }

    /**
     * Requests the update status unless a request is already in progress.
     * @param context Needed for shared preferences and local broadcasts.
     */
    public static void refreshIfIdle(Context context)
    {
        CommunityAccountManager data = getInstance();

        // Any state other than 1, including values set through `setLoadState`, counts as idle and
        // starts a new request.
        if (data.loadState.get() != 1)
        {
            data.requestUpdateStatus(context);
        }
    }

    /**
     * Writes a UTF-8 XML document with one root request element holding a single Feature element,
     * for example a Feature element containing "X" for feature "X".
     */
    private static String buildOrganizationsRequest(String feature) throws IOException
    {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2019_Service);

        writer.startUtf8Document();
        writer.startElement("GetOrganizationsWithAccessToFeatureRequest");
        writer.writeElement("Feature", feature);
        writer.endElement("GetOrganizationsWithAccessToFeatureRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Marks the manager busy first, so a second `refreshIfIdle` during the request is ignored.
     * Without a patient context it broadcasts "not updating" and resets both fields. Otherwise it
     * sends the stored updating keys and current `featureId`, and broadcasts the outcome. The
     * listeners do not change `loadState`, so it stays 1 until something sets it again.
     */
    private void requestUpdateStatus(final Context context)
    {
        loadState.set(1);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(),
                Session.getUser(),
                Session.getCurrentPatientAccess()
        );

        // No patient context for the current server, user and patient access, so the busy mark is
        // undone immediately.
        if (patientContext == null)
        {
            // Nothing to refresh
            CommunityUtil.broadcastUpdating(context, null, false);
            loadState.set(-1);
            featureId = "-1";
            return;
        }

        // Keys of entries previously saved as updating; they travel with the request so the
        // service reports on those entries.
        final List<String> updatingKeys = CommunityUtil.getUpdatingKeys(context);
        CommunityUpdateStatusServiceProvider.getInstance()
                .createUpdateStatusRequest(patientContext, updatingKeys, featureId)
                .setOnCompleteListener(new OnWebServiceCompleteListener<CommunityUpdateStatusResponse>()
        {
            @Override
            public void onWebServiceComplete(CommunityUpdateStatusResponse poResponse)
            {
                handleUpdateResponse(poResponse);
            }

            // A non-null response is broadcast as updating with its data; a null response is
            // broadcast the same way as an error.
            public void handleUpdateResponse(CommunityUpdateStatusResponse response)
            {
                if (response != null)
                {
                    CommunityUtil.broadcastUpdating(context, response, true);
                }
                else
                {
                    // No response, clear updating
                    CommunityUtil.broadcastUpdating(context, null, false);
                }
            }
        }).setOnErrorListener(new OnWebServiceErrorListener()
        {
            // Errors and null responses produce the same broadcast, so receivers see updating end
            // either way.
            @Override
            public void onWebServiceError(WebServiceFailedException e)
            {
                // Error request update, clear updating
                CommunityUtil.broadcastUpdating(context, null, false);
            }
        }).execute();

    }

}
