package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a method for getting a list of patients with access to the user's MyChart account.
 */
@Deprecated
public final class WPAPIPatientManager {

    private WPAPIPatientManager() {}

    /**
     * Get the list of patients that the user can switch to including themself.
     * @return The list of patients
     */
    public static List<IWPPatient> getPatients() {
        // Returns an empty list rather than null when the session has no patients. A non-empty
        // list is copied, so callers can change it without touching session state.
        List<? extends IWPPatient> patientAccess = Session.getPatientAccessList();
        if (patientAccess == null || patientAccess.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(patientAccess);
    }

    /**
     * Get the current patient for use
     * @return The current patient
     */
    public static IWPPatient getCurrentPatient() {
        return Session.getCurrentPatientAccess();
    }

    /**
     * Set the current patient
     * @param context The context for getting resources
     * @param patient The patient to be the current patient
     */
    public static void setCurrentPatient(Context context, IWPPatient patient) {
        // The position in the list from getPatients is used as the session's local user index, so
        // that order must match the session's own ordering. A patient not found by equals leaves
        // the current patient unchanged, without any error.
        int index = getPatients().indexOf(patient);
        if (index >= 0) {
            Session.setLocalUserIndex(context, index);
        }
    }

    /**
     * Whether the patient manager can set a color.
     *
     * @return {@code true} if a different color can be set, else {@code false}
     */
    public static boolean canSetColor() {
        // Colour uses PersonalizeHelper.isSupported, while nickname and photo use narrower checks,
        // so colour may be allowed when the other two are not.
        return PersonalizeHelper.isSupported();
    }

    /**
     * Whether the patient manager can set a nickname.
     *
     * @return {@code true} if a nick can be set, else {@code false}
     */
    public static boolean canSetNickname() {
        return PersonalizeHelper.canPersonalize();
    }
    /**
     * Whether the patient manager can set a photo.
     *
     * @return {@code true} if a different photo can be set, else {@code false}
     */
    public static boolean canSetPhoto() {
        return PersonalizeHelper.canUploadPhoto();
    }

    /**
     * Set the patient color. If {@link #canSetColor()} returns false color will not be set.
     *
     * @param patient the patient for which a different color will be set
     * @param colorNumber the newly selected color number
     * @param listener the listener to receive the callbacks
     */
    public static void setColor(IWPPatient patient, int colorNumber, @Nullable final IWPOnChangeColorListener listener) {
        // When denied, the listener, if given, hears MISSING_SECURITY and nothing is sent. The
        // listener may be null in every path.
        if (!canSetColor()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return;
        }

        // The colour number is passed through unchecked. Any range rules are left to
        // PersonalizeHelper.
        PersonalizeHelper.setColor(patient, colorNumber, new PersonalizeHelper.VisibilityCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set color", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * Set the patient nick-name. If {@link #canSetNickname()} returns false name will not be set.
     *
     * @param patient the patient for which a different nickname will be set
     * @param nickname the newly entered nickname up to 20 characters or blank if use legal name
     * @param listener the listener to receive the callbacks
     */
    public static AsyncTask setNickname(IWPPatient patient, String nickname, @Nullable final IWPOnChangeNicknameListener listener) {
        if (!canSetNickname()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        }
        // The 20-character limit is checked on the raw input before trimming, so leading or
        // trailing spaces count toward it. For example, "  " plus 19 letters (21 characters) is
        // rejected even though it trims to 19.
        if (nickname.length() > 20) {
            if (listener != null) {
                listener.onFailed(new WPError("Nickname more than 20 characters", WPError.WPErrorType.GENERIC_FAILURE));
            }
            return null;
        }
        String displayName = nickname.trim();
        // An empty nickname falls back to the patient's legal name, trimmed, cut to 20 characters,
        // then trimmed again. For example, a 25-character name keeps its first 20 characters,
        // minus any trailing space left by the cut.
        if (TextHelper.isNullOrEmpty(nickname)) {
            displayName = patient.getName().trim();
            if (displayName.length() > 20) {
                displayName = displayName.substring(0, 20).trim();
            }
                   }
        // Returns the task from PersonalizeHelper so the caller can track or cancel it. A null
        // return means validation failed and the listener was already told.
        return PersonalizeHelper.setDisplayName(patient, displayName, new PersonalizeHelper.NameCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set nickname", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * Set the patient photo. If {@link #canSetPhoto()} returns false photo will not be set.
     *
     * @param context the activity context
     * @param patient the patient for which a different photo will be set
     * @param photoPath the newly selected photo path
     * @param listener the listener to receive the callbacks
     */
    public static AsyncTask setPhoto(Context context, IWPPatient patient, Uri photoPath, @Nullable final IWPOnChangePhotoListener listener) {
        // When denied, null is returned and the listener hears MISSING_SECURITY. Otherwise the
        // upload task from PersonalizeHelper is returned.
        if (!canSetPhoto()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        }

        return PersonalizeHelper.setPhoto(context, patient, photoPath, new PersonalizeHelper.PhotoCallback() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set photo", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * The Change Color Listener is an interface for callbacks to be invoked when someone calls
     * {@link #setColor(IWPPatient, int, IWPOnChangeColorListener)}.
     */
    public interface IWPOnChangeColorListener {
        /**
         * Called when the color has successfully been selected
         */
        void onSucceeded();

        /**
         * Called when the color has not been selected
         * @param error the error indicating the reason for failure
         */
        void onFailed(WPError error);
    }

    /**
     * The Change Nickname Listener is an interface for callbacks to be invoked when someone calls
     * {@link #setNickname(IWPPatient, String, IWPOnChangeNicknameListener)}.
     */
    public interface IWPOnChangeNicknameListener {
        /**
         * Called when the nick-name has successfully been selected
         */
        void onSucceeded();

        /**
         * Called when the nick-name has not been selected
         * @param error the error indicating the reason for failure
         */
        void onFailed(WPError error);
    }

    /**
     * The Change Photo Listener is an interface for callbacks to be invoked when someone calls
     * {@link #setPhoto(Context, IWPPatient, Uri, IWPOnChangePhotoListener)}.
     */
    public interface IWPOnChangePhotoListener {
        /**
         * Called when the photo has successfully been selected
         */
        void onSucceeded();

        /**
         * Called when the photo has not been selected
         * @param error the error indicating the reason for failure
         */
        void onFailed(WPError error);
    }
}
