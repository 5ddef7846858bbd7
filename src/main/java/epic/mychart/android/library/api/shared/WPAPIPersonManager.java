package epic.mychart.android.library.api.shared;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.personalize.PersonalizeWebService;
import epic.mychart.android.library.personalize.PersonalizedPatient;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides features for changing patient settings
 */
public class WPAPIPersonManager {
    /**
     * Private constructor to prevent instantiating this static class.
     */
    private WPAPIPersonManager() {

    }

    /**
     * An interface to handle callbacks from async call in PersonManager APIs.
     */
    public interface IWPAPIPersonManagerListener {
        void onColorSetForPerson(IWPPerson person, WPError error);

        void onNicknameSetForPerson(IWPPerson person, WPError error);

        void onPhotoSetForPerson(IWPPerson person, WPError error);
    }


    /**
     * Returns a list of the persons for the current authenticated account.
     *
     * @return A list of IWPPerson
     */
    public static List<IWPPerson> getPersonList() {
        // All person APIs require Homepage access; without it this returns null, not an empty
        // list.
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        List<IWPPerson> result = new ArrayList<>();
        //noinspection ConstantConditions
        for (IPEPerson person : Session.getUserContext().getSelectablePersons()) {
            // Each selectable person is cast to IWPPerson, so every entry must implement that
            // interface or the cast throws ClassCastException.
            result.add((IWPPerson) person);
        }

        return result;
    }

    /**
     * Gets the currently selected person's object.
     * A patient or proxy.
     *
     * @return The currently selected person's object.
     */
    public static IWPPerson getCurrentPerson() {
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return Session.getCurrentPerson();
    }

    /**
     * Sets the current person by the given person.
     *
     * @param context The context to which the change is saved with inside the shared preference file.
     * @param person  The person being selected.
     */
    public static void setCurrentPerson(Context context, IWPPerson person) {
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return;
        }

        // A person that is not an IWPPatient, such as a proxy, is stored as index -1.
        Session.setLocalUserIndex(context, person instanceof IWPPatient ? Session.indexOfPatient((IWPPatient) person) : -1);
    }

    /**
     * Returns the colors available for persons.
     *
     * @param context The Application Context.
     */
    public static int[] getAvailableColors(Context context) {
        return BrandingColors.getPersonColors(context);
    }


    /**
     * Determines if the current selected Patient and Proxy has access to set the colors for the patients.
     */
    public static boolean canSetColors() {
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return false;
        }

        // Color, nickname and photo rights all key off the PERSONALIZE flag of the current session
        // patient, not the person being edited.
        return Session.hasPatientFlag("PERSONALIZE", Session.getPatient());
    }

    /**
     * Sets the color the proxy chose for the specific patient
     *
     * @param context       The context to which the change is saved with inside the shared preference file.
     * @param color         The color to be used in conjunction with the patient throughout the ui
     * @param person        The person the color is being set for
     * @param finishHandler The callback to be called on success and failure
     */
    public static void setColor(Context context, int color, IWPPerson person, final IWPAPIPersonManagerListener finishHandler) {
        // Every failure path still reports through the listener, so callers always get exactly one
        // callback per call.
        if (!canSetColors()) {
            notifyColorSet(finishHandler, person, new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            return;
        }

        //find the color's index in the color array
        int colorIndex = BrandingColors.findPersonColorIndex(context, color);
        // An index of 0 is treated as invalid and rejected before anything is changed or sent to
        // the server.
        if (colorIndex == 0) {
            notifyColorSet(finishHandler, person, new WPError("Invalid color", WPError.WPErrorType.GENERIC_FAILURE));
            return;
        }

        //Set the color index, need to save not only the cached data but also save the patient
        final PersonalizedPatient patient =  new PersonalizedPatient(context, (IPEPerson) person);
        // The index is applied only to this local object; nothing persists until the server save
        // succeeds.
        patient.setColorIndex(colorIndex);

        PersonalizeWebService.PersonalizeSaver.savePreferences(Collections.singletonList(patient), new PersonalizeWebService.SaveCallback() {
            @Override
            public void onSuccess() {
                // Local changes are committed only after the server accepts them, so a failed
                // request leaves cached data untouched.
                patient.saveChanges();
                //let the app know we successfully updated the color
                notifyColorSet(finishHandler, person, null);
            }

            @Override
            public void onFailure() {
                //some error occurred
                WPError error = new WPError("Request server error", WPError.WPErrorType.GENERIC_FAILURE);

                // Any server failure maps to GENERIC_FAILURE with no further detail for the
                // caller.
                notifyColorSet(finishHandler, person, error);
            }
        });
    }


    /**
     * Determines if the current selected Patient and Proxy has access to set the nicknames for the patients.
     */
    public static boolean canSetNicknames() {
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return false;
        }

        return Session.hasPatientFlag("PERSONALIZE", Session.getPatient());
    }

    /**
     * Sets the nickname the proxy chose for the specific patient
     *
     * @param context       The context to which the change is saved with inside the shared preference file.
     * @param nickname      The nickname for the person to be saved with
     * @param person        The person the nickname is being set for
     * @param finishHandler The callback to be called on success and failure
     */
    public static void setNickname(Context context, String nickname, IWPPerson person, final IWPAPIPersonManagerListener finishHandler) {
        if (!canSetNicknames()) {
            notifyNicknameSet(finishHandler, person, new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            return;
        }

        // A null nickname skips the length limit and is sent as is; any non-null name over 20
        // characters, e.g. 21, is rejected.
        if (nickname!= null && nickname.length() > 20) {
            notifyNicknameSet(finishHandler, person, new WPError("Nickname too long", WPError.WPErrorType.GENERIC_FAILURE));
            return;
        }

        //set the patient's nickname, need to save not only the cached data but also save the patient
        final PersonalizedPatient patient =  new PersonalizedPatient(context, (IPEPerson)person);
        patient.setDisplayName(nickname);

        PersonalizeWebService.PersonalizeSaver.savePreferences(Collections.singletonList(patient), new PersonalizeWebService.SaveCallback() {
            @Override
            public void onSuccess() {
                // Cached display name is updated only after the server save succeeds.
                patient.saveChanges();
                notifyNicknameSet(finishHandler, person, null);
            }

            @Override
            public void onFailure() {
                WPError error = new WPError("Request server error", WPError.WPErrorType.GENERIC_FAILURE);
                notifyNicknameSet(finishHandler, person, error);
            }
        });
    }


    /**
     * Determines if the current selected Patient and Proxy has access to set the photos for the patients.
     */
    public static boolean canSetPhotos() {
        if (WPAPIHomepage.accessResultForHomepage() != WPAccessResult.ACCESS_ALLOWED) {
            return false;
        }

        boolean canPersonalize = Session.hasPatientFlag("PERSONALIZE", Session.getPatient());
        // Photos need both PERSONALIZE and PHOTOUPLOAD, unlike colors and nicknames, which need
        // only PERSONALIZE.
        boolean canUploadPhoto = Session.hasPatientFlag("PHOTOUPLOAD", Session.getPatient());
        return canPersonalize && canUploadPhoto;
    }

    /**
     * Sets the photo the proxy chose for the specific patient
     *
     * @param context    The context to which the change is saved with inside the shared preference file.
     * @param photoBitmap The photo bitmap to use with the person
     * @param person     The person the photo is being set for
     */
    public static void setPhoto(Context context, Bitmap photoBitmap, IWPPerson person, final IWPAPIPersonManagerListener finishHandler) {
        if (!canSetPhotos()) {
            notifyPhotoSet(finishHandler, person, new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            return;
        }

        //cache data the patient's photo, need to save not only the cached data but also save the patient
        final PersonalizedPatient patient =  new PersonalizedPatient(context, (IPEPerson)person);
        //photo bitmap null should just delete the photo
        if (photoBitmap != null) {
            // A null bitmap deletes the existing photo instead of setting one.
            patient.setPhoto(photoBitmap);
        }else {
            patient.deletePhoto();
        }

        PersonalizeWebService.PersonalizeSaver.savePreferences(Collections.singletonList(patient), new PersonalizeWebService.SaveCallback() {
            @Override
            public void onSuccess() {
                // The photo change is committed locally only once the server save succeeds.
                patient.saveChanges();
                notifyPhotoSet(finishHandler, person, null);
            }

            @Override
            public void onFailure() {
                WPError error = new WPError("Request server error", WPError.WPErrorType.GENERIC_FAILURE);
                notifyPhotoSet(finishHandler, person, error);
            }
        });
    }


    /*
    * The purpose of this set of notify functions is so the calling functions don't need to check if the handler is null,
    * and being able to create and pass back a generic WP Error
    * */
    private static void notifyColorSet(IWPAPIPersonManagerListener handler, IWPPerson person, WPError error) {
        // A null listener is allowed; the result is then dropped silently.
        if (handler!=null) {
            handler.onColorSetForPerson(person, error);
        }
    }

    private static void notifyNicknameSet(IWPAPIPersonManagerListener handler, IWPPerson person, WPError error) {
        if (handler!=null) {
            handler.onNicknameSetForPerson(person, error);
        }
    }
    private static void notifyPhotoSet(IWPAPIPersonManagerListener handler, IWPPerson person, WPError error) {
        if (handler!=null) {
            handler.onPhotoSetForPerson(person, error);
        }
    }

}
