/*
 * Holds a patient's pending personalization edits (nickname, color index and photo) on top of an
 * IPEPerson, and leaves the person unchanged until saveChanges. The getters return the pending
 * value when there is one and otherwise the person's own value. hasChanges compares the pending
 * values against the person. The person is transient, so only the index and the pending values are
 * serialized, under their SerializedName keys.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.general.BrandingColors;

public class PersonalizedPatient {

    @SerializedName("PatientIndex")
    private int patientIndex;
    @SerializedName("DisplayName")
    private String displayName;
    @SerializedName("ColorIndex")
    private Integer colorIndex;
    @SerializedName("PhotoStatus")
    private PhotoStatus photoStatus;
    @SerializedName("Photo")
    private PhotoData photo;

    /**
     * patientIndex is -1 for a person that exposes no index. The starting photo status depends on
     * whether the person already has a photo.
     */
    public PersonalizedPatient(Context context, IPEPerson person) {
        if (person instanceof IPEPatientIndex) {
            patientIndex = ((IPEPatientIndex) person).getIndex();
        } else {
            patientIndex = -1;
        }

        this.person = person;

        if (this.person.getPhoto(context, false) != null) {
            photoStatus = PhotoStatus.PHOTO_SET;
        } else {
            photoStatus = PhotoStatus.NO_PHOTO;
        }
    }

    transient private IPEPerson person;

    public IPEPerson getPerson() {
        return person;
    }

    public PhotoStatus getPhotoStatus() {
        return photoStatus;
    }

    /**
     * A null displayName means no pending edit, so the person's own nickname is returned.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : person.getNickname();
    }

    public int getColor(Context context) {
        return colorIndex != null ? BrandingColors.getPersonColorAt(context, colorIndex):
                person.getColor(context);
    }

    /**
     * PHOTO_DELETED hides any photo; otherwise a pending photo takes the place of the person's
     * stored one.
     */
    public Bitmap getPhoto(Context context) {
        if (photoStatus == PhotoStatus.PHOTO_DELETED) {
            return null;
        } else {
            return photo != null ? photo.getBitmap(): person.getPhoto(context, false);
        }
    }

    public boolean hasChanges(Context context) {
        return nicknameChanged() || colorChanged(context) || photoChanged();
    }

    /**
     * Blank or whitespace-only input stores the sort key, so clearing the field still leaves a
     * pending value.
     */
    public void setDisplayName(String displayName) {
        String name = displayName.trim();
        if (StringUtils.isNullOrEmpty(name)) {
            this.displayName = person.getSortKey();
        } else {
            this.displayName = name;
        }
    }

    public void setColorIndex(Integer colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = new PhotoData(photo);
        this.photoStatus = PhotoStatus.PHOTO_SET;
    }

    public void deletePhoto() {
        this.photo = null;
        this.photoStatus = PhotoStatus.PHOTO_DELETED;
    }

    /**
     * Applies only the values that were set: null fields leave the person untouched, and a deleted
     * photo is written as null.
     */
    public void saveChanges() {
        //If there was a new display name sent, update the value on the person
        if (displayName != null) {
            person.setNickname(displayName);
        }

        if (colorIndex != null) {
            person.setColorIndex(colorIndex);
        }

        if (photo != null) {
            person.setPhoto(photo.getBitmap());
        } else if (photoStatus == PhotoStatus.PHOTO_DELETED) {
            person.setPhoto(null);
        }
    }

    private boolean nicknameChanged() {
        //If there is no new display name returned, then we haven't made any changes
        if (displayName == null) {
            return false;
        }
        return !displayName.equals(person.getNickname());
    }

    private boolean colorChanged(Context context) {
        //If there is no new color returned, then we haven't made any changes
        if (colorIndex == null) {
            return false;
        }
        // colorIndex is unboxed for this comparison, so values are compared: a pending 3 against a
        // person whose color maps to index 3 gives no change.
        return colorIndex != BrandingColors.findPersonColorIndex(context, person.getColor(context));
    }

    /**
     * Any pending photo counts as a change, even one that matches the current photo.
     */
    private boolean photoChanged() {
        boolean hasPhoto = photo != null;
        boolean deletedPhoto = photoStatus == PhotoStatus.PHOTO_DELETED;
        return hasPhoto || deletedPhoto;
    }
}
