package epic.mychart.android.library.telemedicine;

import android.app.Activity;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to provide an interface for the telemedicine calls to MyChart
 */
public final class TelemedicineUtil {

    /**
     * Returns an Initialize object for the given appointment through a service call.
     *
     * @param appointment Appointment object to use for the Initialize call.
     * @param listener Listener for the responses
     * @return ServiceTask the task created for initializing
     */
    public static ServiceTask<String> initVideo(Appointment appointment, final InitVideoListener listener){
        // A null org info is tolerated here and simply leaves the external fields out of the
        // request.
        OrganizationInfo orgInfo = appointment.getOrgInfo();
        String orgId = orgInfo == null ? null : orgInfo.getOrganizationId();
        // External routing needs both this flag and a non-null org ID; either one alone sends a
        // local request.
        boolean isExternal = appointment.isExternalOrg();

        // Create the service call
        ServiceCallback<String> callback =  new ServiceCallback<String>() {
            @Override
            public void onSuccess(final String responseXml) {
                // The raw reply is parsed here, so a body without an InitializeResponse element
                // reaches the listener as an error with a null result.
                InitVideoResponse response = XmlUtils.parseObject(responseXml, "InitializeResponse", InitVideoResponse.class);
                if (response == null) {
                    listener.onError(null);
                    return;
                }

                listener.onSuccess(response);
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                listener.onError(serviceResult);
            }
        };

        // Loading is hidden because the caller drives its own UI; the task must use the same 2013
        // service version as the XML writer below.
        final ServiceTask<String> task = new ServiceTask<String>(callback);
        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);

        try {
            XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2013_Service);
            xml.startUtf8Document();

            xml.startElement("TelemedicineInitialize");
            xml.writeElement("Dat", appointment.getAppointmentDate());
            // IsExternal and OrgID are written together or not at all, so the server never sees
            // one without the other.
            if (isExternal && orgId != null) {
                xml.writeElement("IsExternal", Boolean.toString(true));
                xml.writeElement("OrgID", orgId);
            }
            xml.endElement("TelemedicineInitialize");

            xml.endDocument();

            // Post
            task.post("Telemedicine/Initialize", xml.toString(), Session.getLocalUserIndex());
            return task;
        } catch (Exception e) {
            // Any failure while building or posting is reported through the listener, and the
            // method then returns null, so callers must null-check the task.
            listener.onError(new ServiceResult(e));
        }
        return null;
    }

    /**
     * Launches the springboard feature for the given appointment
     * @param appointment Appointment to launch springboard with
     * @param activity activity used to launch the feature
     */
    public static void openFeature(Appointment appointment, Activity activity) {
        // The context items carry CSN and DAT so the launched contextual feature can identify this
        // appointment.
        List<ContextItem> contextItems = buildFeatureList(appointment);
        CustomFeature feature = new CustomFeature();
        // The numeric FDI ID is passed as a string because setFdi takes text.
        feature.setFdi(Integer.toString(appointment.getFdiId()), false);
        feature.setType(CustomFeature.FeatureType.CONTEXTUAL_FDI);
        feature.launch(activity,
                contextItems,
                appointment.getOrgInfo());
    }

    /**
     * Returns the list of ContextItems for the given appointment
     * @param appointment Appointment to retrieve the list of ContextItems for
     * @return Returns the list of ContextItems
     */
    public static List<ContextItem> buildFeatureList(Appointment appointment) {
        // The order is always CSN first, then DAT; both items use the same "1" as their first
        // argument.
        List<ContextItem> items = new ArrayList<>(2);
        ContextItem csnItem = new ContextItem(
                "1",
                "CSN",
                appointment.getCsn());
        ContextItem datItem = new ContextItem(
                "1",
                "DAT",
                appointment.getAppointmentDate());

        items.add(csnItem);
        items.add(datItem);
        return items;
    }

    /**
     * Service call for NotifyHangup, handles errors implicitly and results are shown through the
     * callback method
     * @param appointment Appointment to set the connection status for
     * @param vidConfId Identifier of the vidConfId specific to the appointment to end the connection for
     * @param listener Listener for the responses
     */
    public static void notifyHangup(Appointment appointment,
                                    String vidConfId,
                                    final HangupListener listener) {

        // A null listener is allowed here; results are then dropped silently.
        TelemedicineUtil.setConnectionStatus(appointment, vidConfId, ConnectionStatus.Hangup, new StatusListener() {
            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onSuccess(message);
                }
            }

            @Override
            public void onError(ServiceResult serviceResult) {
                if (listener != null) {
                    listener.onError(serviceResult);
                }
            }
        });
    }


    /**
     * Service call for NotifyJoined, handles errors implicitly and results are shown through the
     * callback method
     * @param appointment Appointment to set the connection status for
     * @param vidConfId Identifier of the vidConfId specific to the appointment to join the connection for
     * @param listener Listener for the responses
     */
    public static void notifyJoined(Appointment appointment,
                                    String vidConfId,
                                    final JoinedListener listener) {

        // A null listener is allowed, as in notifyHangup.
        TelemedicineUtil.setConnectionStatus(appointment, vidConfId, ConnectionStatus.Joined, new StatusListener() {
            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onSuccess(message);
                }
            }

            @Override
            public void onError(ServiceResult serviceResult) {
                if (listener != null) {
                    listener.onError(serviceResult);
                }
            }
        });
    }

    /**
     * Service call for NotifyWaitRoom, handles errors implicitly and results are shown through the
     * callback method
     * @param appointment Appointment to set the connection status for
     * @param vidConfId Identifier of the vidConfId specific to the appointment to put into a waitroom
     * @param listener Listener for the responses
     */
    public static void notifyWaitRoom(Appointment appointment,
                                      String vidConfId,
                                      final WaitRoomListener listener) {

        // A null listener is allowed, as in notifyHangup.
        TelemedicineUtil.setConnectionStatus(appointment, vidConfId, ConnectionStatus.WaitRoom, new StatusListener() {
            @Override
            public void onSuccess(String message) {
                if (listener != null) {
                    listener.onSuccess(message);
                }
            }

            @Override
            public void onError(ServiceResult serviceResult) {
                if (listener != null) {
                    listener.onError(serviceResult);
                }
            }
        });
    }

    /**
     * Performs a service call for the given appointment
     * @param appointment Appointment to set the connection status for
     * @param vidConfId Identifier of the vidConfId specific to the appointment
     * @param connStatus The ConnectionStatus for the current call (Hangup/Joined/Wait Room)
     * @param listener Listener for the responses
     */
    private static void setConnectionStatus(Appointment appointment,
                                            String vidConfId,
                                            ConnectionStatus connStatus,
                                            final StatusListener listener) {
        ServiceCallback<String> callback = new ServiceCallback<String>() {
            @Override
            public void onSuccess(String message) {
                // Unlike the other calls, success is not parsed, and any non-null body counts as
                // success; only a null body becomes an error with a null result.
                if (message == null) {
                    listener.onError(null);
                    return;
                }
                listener.onSuccess(message);
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                listener.onError(serviceResult);
            }
        };


        final ServiceTask<String> task = new ServiceTask<String>(callback);
        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);

        try {
            XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2013_Service);
            xml.startUtf8Document();

            xml.startElement("TelemedicineSetConnectionStatus");
            xml.writeElement("Dat", appointment.getAppointmentDate());

            xml.writeElement("VideoVisitKey", vidConfId);
            // The numeric code is sent, for example Joined as "1" and WaitRoom as "3"; Unknown
            // would send "-1".
            xml.writeElement("ConnectionStatus", connStatus.getValue()+"");
            // This is a fixed OperatingSystem code sent with every status update from this client.
            xml.writeElement("OperatingSystem", "4");

            //Domain/ORG ID
            OrganizationInfo orgInfo = appointment.getOrgInfo();
            String orgId = orgInfo == null ? null : orgInfo.getOrganizationId();
            // The external fields are only added when isExternalOrg() is true and an org ID
            // exists, matching initVideo.
            if (appointment.isExternalOrg()  && orgId != null) {
                xml.writeElement("IsExternal", Boolean.toString(true));
                xml.writeElement("OrgID", orgId);
            }

            xml.endElement("TelemedicineSetConnectionStatus");

            xml.endDocument();

            // Post
            task.post("Telemedicine/SetConnectionStatus", xml.toString(), Session.getLocalUserIndex());
        } catch (Exception e) {
            // Build or post failures go to the listener; nothing is returned, so the caller cannot
            // cancel the task.
            listener.onError(new ServiceResult(e));
        }
    }

    /**
     * Builds the SetStreamingStatus request XML for the given streamingStatus
     * @param dat DAT String of the appointment to set the streaming status for
     * @param vidConfId VidConfId String of the video visit
     * @param streamingStatus String number of the new status
     * @param isExternal Whether or not the streaming is external or not
     * @param orgID OrgID String
     * @return the request XML, or an empty string if it could not be built
     */
    public static String buildStreamingStatusRequest(String dat, String vidConfId, String streamingStatus, boolean isExternal, String orgID) {
        // This passes no activity, so build errors are swallowed and show up only as an empty
        // string.
        return buildStreamingStatusRequestAndReport(dat, vidConfId, streamingStatus, null, isExternal, orgID);
    }


    /**
     * Builds the SetStreamingStatus request XML for the given streamingStatus
     * @param dat DAT String of the appointment to set the streaming status for
     * @param vidConfId VidConfId String of the video visit
     * @param streamingStatus String number of the new status
     * @param activity Optional MyChartActivity instance so that errors can be handled and reported
     * @param isExternal Whether or not the streaming is external or not
     * @param orgID OrgID String
     * @return the request XML, or an empty string if it could not be built
     */
    public static String buildStreamingStatusRequestAndReport(String dat, String vidConfId, String streamingStatus, MyChartActivity activity, boolean isExternal, String orgID) {
        // Starts empty so that any failure returns "", never null; callers must treat "" as a
        // failed build.
        String xml = "";
        try {
            XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2013_Service);
            xmlWriter.startUtf8Document();

            xmlWriter.startElement("SetStreamingStatus");
            xmlWriter.writeElement("Dat", dat);
            xmlWriter.writeElement("VideoVisitKey", vidConfId);
            // The status is passed through as given, for example "0" for Play or "7" for Privacy,
            // with no check against StreamingStatus.
            xmlWriter.writeElement("StreamingStatus", streamingStatus);

            // DomainName / OrgId
            if (isExternal && orgID != null) {
                xmlWriter.writeElement("IsExternal", Boolean.toString(true));
                xmlWriter.writeElement("OrgID", orgID);
            }

            xmlWriter.endElement("SetStreamingStatus");
            xmlWriter.endDocument();
            xml = xmlWriter.toString();
        }
        catch (Exception e) {
            // The error is reported to the activity only when one is supplied; the result flag
            // passed is false.
            if (activity != null) {
                ServiceResult result = new ServiceResult();
                result.setError(e);
                activity.handleResult(result, false);
            }
        }
        return xml;
    }

    /**
     * Retrieves the status of the provider for the given appointment
     * @param appt Appointment to retrieve the provider status of
     * @param listener Listener for the responses
     * @return ServiceTask used to retrieve the status of the provider
     */
    public static ServiceTask<String> getProviderStatus(final Appointment appt, final ProviderStatusListener listener) {
        // Create a callback for the service task
        ServiceCallback<String> callback = new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                GetProviderStatusResponse response = XmlUtils.parseObject(result, "GetProviderStatusResponse", GetProviderStatusResponse.class);
                if (response == null) {
                    listener.onError(null);
                    return;
                }

                listener.onSuccess(response);
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                // Pass to the listener
                listener.onError(serviceResult);
            }
        };

        // Create the service task
        final ServiceTask<String> task = new ServiceTask<String>(callback);
        task.setShowLoading(false);
        // This call uses the 2019 service version, unlike the other requests, and the writer below
        // must match it.
        task.setService(ServiceTask.ServiceVersion.MyChart_2019_Service);

        try {
            // Create the xml to post
            XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2019_Service);
            // orgInfo and isExternal() are used without null checks; a null throws inside the try
            // and reaches the listener as an error.
            OrganizationInfo orgInfo = appt.getOrgInfo();

            xml.startUtf8Document();
            xml.startElement("GetProviderStatus");
            xml.writeElement("CSN", appt.getCsn());
            // Unlike the other requests, IsExternal and OrgID are always written, including a
            // false value.
            xml.writeElement("IsExternal", orgInfo.isExternal().toString());
            xml.writeElement("OrgID", orgInfo.getOrganizationId());
            xml.endElement("GetProviderStatus");
            xml.endDocument();

            // Post
            task.post("Telemedicine/GetProviderStatus", xml.toString(), Session.getLocalUserIndex());
            return task;
        } catch (Exception e) {
            listener.onError(new ServiceResult(e));
        }
        // Reached only after an error has been reported, so callers must handle a null task.
        return null;
    }

    /**
     * Returns whether this device can take part in a video visit.
     * @return true if the video library is loaded and supports this device
     */
    public static boolean isTelemedicineSupported() {
        return MyChartManager.isVideoSupported();
    }

    /**
     * Returns whether the feature is enabled for the current user
     * @return true if telehealth is enabled, false otherwise
     */
    public static boolean isTelehealthEnabled() {
        // Availability depends only on the session's cross-organization telehealth feature flag.
        return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.XORG_TELEHEALTH);
    }

    /**
     * Handles the responses for #initVideo(Appointment, InitVideoListener)
     */
    public interface InitVideoListener {
        void onSuccess(InitVideoResponse response);
        void onError(ServiceResult result);
    }

    /**
     * Handles the responses for #notifyHangup(Appointment, String, HangupListener)
     */
    public interface HangupListener {
        void onSuccess(String message);
        void onError(ServiceResult result);
    }

    /**
     * Handles the responses for #notifyJoined(Appointment, String, JoinedListener)
     */
    public interface JoinedListener {
        void onSuccess(String message);
        void onError(ServiceResult result);
    }

    /**
     * Handles the responses for #notifyWaitRoom(Appointment, String, WaitRoomListener)
     */
    public interface WaitRoomListener {
        void onSuccess(String message);
        void onError(ServiceResult result);
    }

    /**
     * Handles the responses for #setConnectionStatus(Appointment, String, ConnectionStatus, StatusListener)
     */
    private interface StatusListener {
        void onSuccess(String message);
        void onError(ServiceResult result);
    }

    /**
     * Handles the responses for #getProviderStatus(Appointment, ProviderStatusListener)
     */
    public interface ProviderStatusListener {
        void onSuccess(GetProviderStatusResponse providerStatusResponse);
        void onError(ServiceResult result);
    }

    /**
     * The possible connection statuses for a call
     */
    public enum ConnectionStatus {
        /**
         * Unknown is the fallback for unmatched codes and should not be sent as a real status.
         */
        Unknown(-1),
        Joined(1),
        Hangup(2),
        WaitRoom(3);

        private final int value;

        /**
         * Constructs an enum with a number value
         * @param number The associated value for each enum object
         */
        ConnectionStatus(final int number) {
            this.value = number;
        }

        /**
         * Get an enum based on the string value
         * @param value the string form of the enum's value
         * @return the enum for the string value or ConnectionStatus.Unknown if no enum was found
         */
        public static ConnectionStatus getEnum(String value) {
            try {
                // Non-numeric input maps to Unknown, but Integer.valueOf(null) throws
                // NumberFormatException, so null maps to Unknown as well.
                return getEnum(Integer.valueOf(value).intValue());
            }  catch (NumberFormatException e) {
                return Unknown;
            }
        }

        /**
         * Get an enum based on the int value
         * @param value The int value associated with a certain enum object
         * @return the enum for the given value or ConnectionStatus.Unknown if no enum was found
         */
        public static ConnectionStatus getEnum(int value) {
            // The switch must be kept in step with the constructor values when a status is added.
            switch (value) {
                case 1:
                    return Joined;
                case 2:
                    return Hangup;
                case 3:
                    return WaitRoom;
                default:
                    return Unknown;
            }
        }

        /**
         * Returns the value for the enum item
         * @return value for the enum item
         */
        public int getValue() {
            return value;
        }
    }
}
