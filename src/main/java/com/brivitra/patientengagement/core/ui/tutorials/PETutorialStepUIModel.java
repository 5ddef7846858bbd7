package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PETutorialStepUIModel implements Parcelable {
    @SerializedName("icon")
    private String iconName;

    //a xml resource string containing the tutorial description
    @SerializedName("descriptionString")
    private String descriptionKey;
    //a xml resource string containing the tutorial description proxy string
    @SerializedName("descriptionStringProxy")
    private String descriptionProxyKey;

    //the name of the view for the tutorial
    @SerializedName("viewId")
    private String viewIdName;

    // A map of replacement strings for the content. Do not serialize.
    private HashMap<String, CharSequence> replacements;
    /**
     * Parceling keeps only icon, view ID and description key; the proxy key and replacements are
     * lost, so a parceled step always uses descriptionKey.
     */
    public static final Creator<PETutorialStepUIModel> CREATOR = new Creator() {
        @Override
        public PETutorialStepUIModel createFromParcel(Parcel source) {
            return new PETutorialStepUIModel(source);
        }

        @Override
        public PETutorialStepUIModel[] newArray(int size) {
            return new PETutorialStepUIModel[size];
        }
    };

    private PETutorialStepUIModel(Parcel in) {
        iconName = in.readString();
        viewIdName = in.readString();
        descriptionKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor.
        dest.writeString(iconName);
        dest.writeString(viewIdName);
        dest.writeString(descriptionKey);
    }

    int getIconResId(Context context) {
        if (context == null || StringUtils.isNullOrEmpty(iconName)) {
            return 0;
        }
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Gets the title for the tutorial
     *
     * @param context A context to retrieve the resource string from
     * @param patientContext A PatientContext for determining if patient proxy strings should be used
     * @return TutorialStep description
     */
    CharSequence getDescription(Context context, PatientContext patientContext) {
        if (context == null) {
            return "";
        }

        String key = descriptionKey;
        // A proxy string replaces the normal one only when the patient is switched and a proxy key
        // exists.
        if (patientContext != null && patientContext.isPatientSwitched() && descriptionProxyKey != null) {
            key = descriptionProxyKey;
        }

        String tutorialDescription;
        try {
            // An unknown key resolves to 0, and getString(0) throws NotFoundException, which
            // yields an empty description.
            int descriptionKeyResId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            tutorialDescription = context.getResources().getString(descriptionKeyResId);
        } catch (Resources.NotFoundException e) {
            return "";
        }

        if (patientContext != null && patientContext.getPatient() != null) {
            // The patient nickname is substituted before the other replacement maps.
            tutorialDescription = tutorialDescription.replace("%%PATNAME", patientContext.getPatient().getNickname());
        }

        return applyReplacements(tutorialDescription);
    }

    private CharSequence applyReplacements(CharSequence tutorialDescription) {
        CharSequence result = tutorialDescription;

        // Replaces first with the replacements declared inside the UI step, then from the tutorial controller host
        result = replaceAllKeys(result, replacements);
        // Host values apply second, so they only fill keys still left after the step's own map.
        result = replaceAllKeys(result, PETutorialController.getReplacementValues());
        return result;
    }

    private static CharSequence replaceAllKeys(CharSequence sequence, HashMap<String, CharSequence> replacements) {
        if (replacements == null || replacements.size() <= 0 || StringUtils.isNullOrEmpty(sequence)) {
            return sequence;
        }

        CharSequence result = sequence;
        Iterator<Map.Entry<String, CharSequence>> iterator = replacements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CharSequence> entry = iterator.next();
            String key = entry.getKey();
            CharSequence replacement = entry.getValue();
            // Null keys or values are skipped rather than removing text.
            if (key == null || replacement == null) {
                continue;
            }

            result = replaceOccurrences(result, key, replacement);
        }

        return result;
    }

    private static CharSequence replaceOccurrences(CharSequence sequence, String key, CharSequence replacement) {
        String currentString = sequence.toString();
        SpannableStringBuilder result = new SpannableStringBuilder(sequence);

        int index = currentString.indexOf(key);
        // Searches from the start after every replace, so a replacement containing its own key
        // never terminates.
        while (index > -1) {

            // Get a deep copy of the replacement. If we use the same reference and call replace multiple times,
            // replace will not work properly (it could use the spans found on the char sequence ref).
            replacement = copyCharSequence(replacement);

            result.replace(index, index + key.length(), replacement);
            currentString = result.toString();
            index = currentString.indexOf(key);
        }
        return result;
    }

    private static CharSequence copyCharSequence(CharSequence charSequence) {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();

        // Round-trips through a Parcel to copy text together with its spans.
        TextUtils.writeToParcel(charSequence, in, 0);
        byte[] bytes = in.marshall();
        out.unmarshall(bytes, 0, bytes.length);
        out.setDataPosition(0);
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(out);
    }

    int getViewResId(Context context) {
        if (context == null || StringUtils.isNullOrEmpty(viewIdName)) {
            return 0;
        }
        return context.getResources().getIdentifier(viewIdName, "id", context.getPackageName());
    }

    boolean hasViewId(Context context) {
        // Unlike getViewResId, this does not guard a null context.
        if (viewIdName != null && !viewIdName.isEmpty()) {
            int id = context.getResources().getIdentifier(viewIdName, "id", context.getPackageName());
            return id != 0;
        }
        return false;
    }

    void setReplacements(HashMap<String, CharSequence> replacements) {
        this.replacements = replacements;
    }
}
