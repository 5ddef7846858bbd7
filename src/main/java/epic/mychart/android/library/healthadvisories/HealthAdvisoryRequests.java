/*
 * Starts the service requests for loading health advisories and for marking a topic complete, and
 * sends each outcome to the caller's callback. fetchAdvisories picks one of two calls based on the
 * patient's mark-complete feature. Either call ends in AdvisoriesCallback.onAdvisoriesLoaded or
 * onError. markComplete turns the topic and date into an XML body and posts it to the 2017
 * service. Its listener then parses the XML reply into a MarkCompleteResponse. Each listener keeps
 * the caller's callback and treats a null result as a failure.
 */
package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is for any requests related to health advisories.
 */

public final class HealthAdvisoryRequests
{
    /**
     * Receives the result of fetchAdvisories, whichever service version handled the request.
     */
    interface AdvisoriesCallback
    {
        void onAdvisoriesLoaded(List<HealthAdvisory> advisories);

        void onError(ServiceResult result);
    }

    /**
     * Receives the result of markComplete; onError is also used when building or posting the
     * request throws an IOException.
     */
    interface MarkCompleteCallback
    {
        void onMarkCompleted(MarkCompleteResponse markCompleteResponse);

        void onError(ServiceResult result);
    }

    /**
     * @param callback The callback which we need to invoke after error/success
     * @return the service task
     */
    static ServiceTask<?> fetchAdvisories(AdvisoriesCallback callback)
    {
        ServiceTask<DataContainer<HealthAdvisory>> task = new ServiceTask<>(new HealthAdvisoryFetchListener(callback));
        ServiceTask<GetHealthAdvisoriesResponse> getHealthMaintenanceTask = new ServiceTask(new AdvisoriesFetchListener((callback)));
        // The patient feature picks both the service version and the shape of the reply. With it,
        // the 2017 call returns a GetHealthAdvisoriesResponse wrapper that holds the list. Without
        // it, the 2013 call returns HealthAdvisory elements that arrive as a list container.
        if (HealthAdvisoryActions.isMarkCompleteTopicEnabled())
        {
            getHealthMaintenanceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            getHealthMaintenanceTask.getObject("healthAdvisory",
                    null,
                    GetHealthAdvisoriesResponse.class,
                    "GetHealthAdvisoriesResponse");
            // The task returned is the one actually started on this path, so the caller gets the
            // request that is running.
            return getHealthMaintenanceTask;

        }
        else
        {
            task.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);
            task.getList("healthAdvisory", null, HealthAdvisory.class, "HealthAdvisory");
            return task;
        }

    }

    /**
     * dateCompleted is written into the request body exactly as given; no date formatting or
     * checking happens here.
     */
    static ServiceTask<String> markComplete(String topicId,
            String dateCompleted,
            MarkCompleteCallback callback)
    {
        ServiceTask<String> markCompleteTask = new ServiceTask<>(new MarkCompleteResponseListener(callback));
        markCompleteTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        try
        {
            // An IOException from building the body or from posting is caught below and passed to
            // the callback as a ServiceResult, not thrown to the caller.
            markCompleteTask.post("healthAdvisory/MarkComplete", buildMarkCompleteRequest(topicId, dateCompleted), Session.getLocalUserIndex());
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onError(new ServiceResult(e));
            }
        }
        // The task is returned even when the IOException path was taken.
        return markCompleteTask;
    }

    /**
     * Writes a UTF-8 document whose MarkCompleteRequest root holds a TopicID and a DateCompleted
     * element, in that order.
     */
    private static String buildMarkCompleteRequest(String topicId,
            String dateCompleted) throws IOException
    {
        XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        xmlWriter.startUtf8Document();
        xmlWriter.startElement("MarkCompleteRequest");
        xmlWriter.writeElement("TopicID", topicId);
        xmlWriter.writeElement("DateCompleted", dateCompleted);
        xmlWriter.endElement("MarkCompleteRequest");
        xmlWriter.endDocument();

        return xmlWriter.toString();
    }

    private static class HealthAdvisoryFetchListener implements ServiceCallback<DataContainer<HealthAdvisory>>
    {
        private AdvisoriesCallback callback;

        private HealthAdvisoryFetchListener(AdvisoriesCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(DataContainer<HealthAdvisory> result) throws Throwable
        {
            // A null payload is sent down the failure path with no ServiceResult, so onError
            // receives null.
            if (result == null)
            {
                onFailure(null);
            }
            else
            {
                callback.onAdvisoriesLoaded(result.getObjects());
            }
        }

        @Override
        public void onFailure(ServiceResult errorResult) throws Throwable
        {
            if (callback != null)
            {
                callback.onError(errorResult);
            }
        }
    }

    /**
     * Handles the 2017 reply by passing on the list from getAdvisories().
     */
    private static class AdvisoriesFetchListener implements ServiceCallback<GetHealthAdvisoriesResponse>
    {
        private AdvisoriesCallback callback;

        private AdvisoriesFetchListener(AdvisoriesCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(GetHealthAdvisoriesResponse result) throws Throwable
        {
            if (result == null)
            {
                onFailure(null);
            }
            else
            {
                callback.onAdvisoriesLoaded(result.getAdvisories());
            }
        }

        @Override
        public void onFailure(ServiceResult errorResult) throws Throwable
        {
            if (callback != null)
            {
                callback.onError(errorResult);
            }
        }
    }

    private static class MarkCompleteResponseListener implements ServiceCallback<String>
    {
        private MarkCompleteCallback callback;

        private MarkCompleteResponseListener(MarkCompleteCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String result) throws Throwable
        {
            // Parses the raw XML reply string, expecting a MarkCompleteResponse root element.
            MarkCompleteResponse markCompleteResponse = new MarkCompleteResponse();
            try
            {
                markCompleteResponse.parseXml(XmlUtils.createParser(result), "MarkCompleteResponse");
            }
            catch (XmlPullParserException | IOException e)
            {
                onFailure(null);
            }
            callback.onMarkCompleted(markCompleteResponse);
        }

        @Override
        public void onFailure(ServiceResult errorResult) throws Throwable
        {
            if(callback != null)
            {
                callback.onError(errorResult);
            }
        }
    }
}
