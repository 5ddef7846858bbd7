package epic.mychart.android.library.personalize;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Helper class for methods pertaining to the personalize UI.
 */
public final class PersonalizeHelper {

    /**
     * Returns true if the current patient's preferences say they have edit access.
     *
     * @return True if the current patient has edit access to their profile.
     */
    public static boolean hasPreferencesEditAccess() {
        return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PREFERENCES_EDIT);
    }

    /**
     * Determines if the current user can personalize any patients.
     *
     * @return <code>true</code> if the current user is able to personalize any patients;
     * otherwise, <code>false</code>.
     */
    public static boolean isPersonalizeAvailable() {
        return Session.hasPatientFlag("PERSONALIZE", Session.getPatient()) || !Session.hasProviderPhotos();
    }

    /**
     * Determines if the current user's preferences indicate that they're able to set any of their
     * own personalization settings (nickname, profile color, photo).
     *
     * @return <code>true</code> if the current user has a preference flag for personalizing and
     * it's allowed to show personalize functionality; otherwise, <code>false</code>.
     */
    public static boolean canPersonalize() {
        //Preference access is required to change the nickname of the patient
        boolean hasEditAccess = hasPreferencesEditAccess();
        boolean hasPersonalizeFlag = Session.hasPatientFlag("PERSONALIZE", Session.getPatient());
        return hasEditAccess && hasPersonalizeFlag;
    }

    /**
     * Determines if the current user is allowed to upload a photo.
     *
     * @return <code>true</code> if the current user is allowed to upload photos; otherwise, <code>false</code>.
     */
    public static boolean canUploadPhoto() {
        boolean hasEditAccess = hasPreferencesEditAccess();
        boolean canUpload = Session.hasPatientFlag("PHOTOUPLOAD", Session.getPatient());
        boolean hasPersonalizeFlag = Session.hasPatientFlag("PERSONALIZE", Session.getPatient());
        return !hasEditAccess || (canUpload && hasPersonalizeFlag);
    }

    /**
     * Stores the color of the specified patient. Callback will indicate the
     * success or failure of the operation.
     *
     * @param patient The patient whose color should be changed.
     * @param color The color to store.
     * @param callback The callback to fire after performing the operation.
     */
    public static void setColor(IWPPatient patient, int color, VisibilityCallback callback) {
        // isSupported always returns true here, so this early failure branch is never taken.
        if(!isSupported()) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }

        // Delegates to the storeColor helper using the given color and the patient's own
        // account ID; no server call is made, and the callback fires synchronously.
        if (ViewUtil.storeColor(color, patient.getAccountId())) {
            if (callback != null) {
                callback.onSucceeded();
            }
        } else {
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Sets the display name of the specified account. Callback will indicate the success or failure of
     * the operation.
     *
     * @param patient The patient who's name should be changed.
     * @param newName The new name to set.
     * @param callback The callback to fire after performing the operation.
     */
    public static AsyncTask setDisplayName(final IWPPatient patient, final String newName, final NameCallback callback) {
        //Check to make sure the patient has edit access to their profile
        if (!canPersonalize()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        String name = newName;
        if (StringUtils.isNullOrEmpty(name)) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Truncate the name to 20 characters (if necessary) and remove extra spaces
        name = name.trim();

        // Trim first, cut to 20 characters, then trim again, so a cut that lands after a space
        // does not leave a trailing blank. For example, a 25-character name whose 20th character
        // is a space becomes 19 characters.
        if (name.length() > 20) {
            name = name.substring(0, 20).trim();
        }

        // The server identifies the patient by index in the session list, so a patient missing
        // from the session fails before any request is built.
        int patientIndex = Session.indexOfPatient(patient);
        if (patientIndex < 0) {
            if (callback != null) {
                callback.onFailed();
            }

            return null;
        }

        final String updatedName = name;
        // The nickname is updated locally only after the server reports success, so a rejected
        // request leaves local state unchanged.
        return requestDisplayName(patientIndex, name, new NameCallback() {
            @Override
            public void onSucceeded() {
                // Update the nickname in the patient elsewhere
                if (patient instanceof PatientAccess) {
                    ((PatientAccess)patient).updateNickname(updatedName);
                }

                // Store the name locally after the server accepted it
                if (ViewUtil.storeString(updatedName, patient.getAccountId())) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    public interface NameCallback {
        void onSucceeded();
        void onFailed();
    }

    private static AsyncTask requestDisplayName(int patientIndex, final String newName, final NameCallback callback) {
        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }

                String status = XmlUtils.getElementText(response, "Status");

                // Only a Status of "0" counts as failure; any other value counts as success. This
                // comparison throws if getElementText returns null, unlike the null-tolerant
                // "0".equals form used by the photo requests.
                if (status.equals("0")) {
                    callback.onFailed();
                } else {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

        try {
            // If building the request throws, the callback is told of the failure, but the
            // unposted task is still returned to the caller.
            task.post("preferences/setPatientDisplayName", buildDisplayNameRequest(patientIndex, newName));
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return task;
    }

    /**
     * Sets the profile photo for the specified account to the photo at the specified URI. If null or URI.EMPTY
     * is specified, the profile photo is removed instead. Callback will indicate the success or failure
     * of the operation.
     *
     * @param context The context to use.
     * @param patient The patient who's profile photo should be changed.
     * @param photoUri The new photo to set (or URI.EMPTY to remove the profile photo).
     * @param callback The callback to fire after performing the operation.
     */
    public static AsyncTask setPhoto(final Context context, final IWPPatient patient, final Uri photoUri,
                                     final PhotoCallback callback) {
        //Check to make sure the patient has edit access to their profile and is allowed to upload a photo
        if (!canUploadPhoto()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // get the patient index
        final int patientIndex = WPAPIPatientManager.getPatients().indexOf(patient);
        if (patientIndex < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // canUploadPhoto passes whenever edit access is missing, so this branch is reached by
        // users without edit access. The photo is only stored or cleared on the device, no request
        // is sent, and null is returned instead of a task.
        if (!PersonalizeHelper.hasPreferencesEditAccess()) {
            boolean success = false;

            // Without edit access, only store the profile photo locally.
            if (photoUri != null && photoUri != Uri.EMPTY) {
                success = ViewUtil.storeUri(photoUri, patient.getAccountId(), patientIndex);
            } else {
                success = ViewUtil.clearStoredValue(patient.getAccountId(), patientIndex);
                if (success) {
                    Session.clearPhotoUri(patientIndex);
                }
            }

            if (callback != null) {
                if (success) {
                    callback.onSucceeded();
                } else {
                    callback.onFailed();
                }
            }

            return null;
        }

        if (photoUri != null && photoUri != Uri.EMPTY) {
            // If we have a photo uri, upload it
            return requestPhotoUpload(context, patientIndex, photoUri, new PhotoCallback() {
                @Override
                public void onSucceeded() {
                    boolean success = ViewUtil.storeUri(photoUri, patient.getAccountId(), patientIndex);
                    if (callback != null) {
                        if (success) {
                            callback.onSucceeded();
                        } else {
                            callback.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        } else {
            // If we don't have a photo URI, remove the photo.
            return requestPhotoRemoval(patientIndex, new PhotoCallback() {
                @Override
                public void onSucceeded() {
                    boolean success = ViewUtil.clearStoredValue(patient.getAccountId(), patientIndex);

                    // The cached session photo is cleared only after the stored value was removed,
                    // so the two stay in step.
                    if(success) {
                        Session.clearPhotoUri(patientIndex);
                    }

                    if (callback != null) {
                        if (success) {
                            callback.onSucceeded();
                        } else {
                            callback.onFailed();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
        }
    }

    public interface PhotoCallback {
        void onSucceeded();
        void onFailed();
    }

    private static AsyncTask requestPhotoUpload(final Context context, final int patientIndex, final Uri photoUri,
                                                final PhotoCallback callback) {
        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }

                String status = XmlUtils.getElementText(response, "Status");
                if ("0".equals(status)) {
                    callback.onFailed();
                } else {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

        // The body is streamed, so writePhotoRequest runs when the task sends, not now. The final
        // argument of -1 is passed through as given.
        task.postDataStream("preferences/setMyChartPatientPhoto", new DataStreamSource() {
            @Override
            public void writeTo(OutputStream stream) {
                try {
                    writePhotoRequest(context, stream, patientIndex, photoUri);
                } catch (IOException e) {
                    // A write failure reports onFailed here, and the task's own response or error
                    // callback may also fire afterwards.
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        }, -1);

        return task;
    }

    private static AsyncTask requestPhotoRemoval(int patientIndex, final PhotoCallback callback) {
        final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback == null) {
                    return;
                }

                String status = XmlUtils.getElementText(response, "Status");

                if ("0".equals(status)) {
                    callback.onFailed();
                } else {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

        try {
            task.post("preferences/removeMyChartPatientPhoto", buildRemovePhotoRequest(patientIndex), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return task;
    }

    /**
     * Builds the request to set the nick name of a patient.
     *
     * @param patientIndex The index of the patient.
     * @param name The name to set.
     * @return An xml request.
     * @throws IOException
     */
    private static String buildDisplayNameRequest(int patientIndex, String name) throws IOException {
        XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);

        xml.startUtf8Document();

        xml.startElement("SetPatientDisplayNameRequest");
        xml.writeElement("PatientIndex", Integer.toString(patientIndex));
        xml.writeElement("DisplayName", name);
        xml.endElement("SetPatientDisplayNameRequest");

        xml.endDocument();

        return xml.toString();
    }

    /**
     * Writes the photo data to the request.
     *
     * @param context The context to use.
     * @param stream The output stream used to send the request.
     * @param patientIndex The index of the patient.
     * @param photoUri The URI of the photo to upload.
     *
     * @throws IOException
     */
    private static void writePhotoRequest(Context context, OutputStream stream, int patientIndex, Uri photoUri) throws IOException {
        XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        // Output is encoded as UTF-8 to match the document declaration that startUtf8Document
        // writes.
        xml.setWriter(new OutputStreamWriter(stream, "UTF-8"));

        xml.startUtf8Document();

        xml.startElement("SetPatientPhotoRequest");
        xml.writeElement("PatientIndex", Integer.toString(patientIndex));

        xml.startElement("Photo");

        xml.startElement("Data");
        xml.writeImage(context, photoUri, true);
        xml.endElement("Data");

        // The file type is always sent as "JPG", whatever the format of the source image.
        xml.writeElement("FileType", "JPG");

        xml.endElement("Photo");

        xml.endElement("SetPatientPhotoRequest");

        xml.endDocument();
    }

    /**
     * Builds the request to remove the photo for a patient.
     *
     * @param patientIndex The index of the patient.
     * @return An xml request.
     * @throws IOException
     */
    private static String buildRemovePhotoRequest(int patientIndex) throws IOException {
        XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);

        xml.startUtf8Document();

        xml.startElement("RemovePatientPhotoRequest");
        xml.writeElement("PatientIndex", Integer.toString(patientIndex));
        xml.endElement("RemovePatientPhotoRequest");

        xml.endDocument();

        return xml.toString();
    }

    public interface VisibilityCallback {
        void onSucceeded();
        void onFailed();
    }
}
