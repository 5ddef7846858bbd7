package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model class for escalation providers
 */
public class EscalationProvider implements Parcelable {

    // region API Keys
    @SerializedName("CanDirectSchedule")
    private boolean canDirectSchedule;

    @SerializedName("CanRequestAppointment")
    private boolean canRequestAppointment;

    @SerializedName("CanMessage")
    private boolean canMessage;

    @SerializedName("Name")
    private String name;

    @SerializedName("ProviderRoles")
    private List<RoleInfo> roles = new ArrayList<>();

    @SerializedName("orgInfo")
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    @SerializedName("Specialties")
    private ArrayList<Specialty> specialties = new ArrayList<>(1);

    @SerializedName("Departments")
    private List<Department> departments = new ArrayList<>();

    @SerializedName("ObjectID")
    private String objectId;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("OOCEndDate")
    private String oocEndDate;

    @SerializedName("HasPhotoOnBlob")
    private boolean hasPhotoOnBlob;

    @SerializedName("IsPCP")
    private boolean isPcp;

    @SerializedName("PcpType")
    private String pcpType;

    // endregion

    // region other properties
    private String extraText;
    // endregion

    //region Parcelable

    /**
     * Used for reflection
     */
    public static final Parcelable.Creator<EscalationProvider> CREATOR = new Parcelable.Creator<EscalationProvider>() {
        @Override
        public EscalationProvider createFromParcel(Parcel parcelToRead) {
            return new EscalationProvider(parcelToRead);
        }

        @Override
        public EscalationProvider[] newArray(int size) {
            return new EscalationProvider[size];
        }
    };


    public EscalationProvider(Parcel src) {
        // bools
        boolean[] boolArray = new boolean[3];
        src.readBooleanArray(boolArray);
        canDirectSchedule = boolArray[0];
        canRequestAppointment = boolArray[1];
        canMessage = boolArray[2];

        name = src.readString();

        // Lists are read into the already-initialised collections in the same order they are
        // written: roles, organizations, specialties, departments.
        src.readList(roles, RoleInfo.class.getClassLoader());
        src.readList(organizations, OrganizationInfo.class.getClassLoader());
        src.readList(specialties, Category.class.getClassLoader());
        src.readList(departments, Department.class.getClassLoader());

        objectId = src.readString();
        photoUrl = src.readString();
        oocEndDate = src.readString();
        pcpType = src.readString();
        extraText = src.readString();
        hasPhotoOnBlob = src.readByte() != 0;
        isPcp = src.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // bools
        boolean[] boolArray = new boolean[3];
        boolArray[0] = canDirectSchedule;
        boolArray[1] = canRequestAppointment;
        boolArray[2] = canMessage;
        dest.writeBooleanArray(boolArray);

        dest.writeString(name);

        // The three flags, the name and these four lists go into the parcel first, followed by
        // the remaining fields.
        dest.writeList(roles);
        dest.writeList(organizations);
        dest.writeList(specialties);
        dest.writeList(departments);

        dest.writeString(objectId);
        dest.writeString(photoUrl);
        dest.writeString(oocEndDate);
        dest.writeString(pcpType);
        dest.writeString(extraText);
        dest.writeByte((byte) (hasPhotoOnBlob ? 1 : 0));
        dest.writeByte((byte) (isPcp ? 1 : 0));
    }

    // endregion

    /**
     * @return The name of the provider
     */
    public String getName() {
        return name;
    }

    /**
     * @return Whether the org of choice is an external one based on organization flag of choice
     */
    public boolean hasPrimaryOrgFlag() {
        // With no organizations, the primary organization is null and the flag is false.
        if (getPrimaryOrganization() != null) {
            return getPrimaryOrganization().isExternal();
        }
        return false;
    }

    /**
     * Gets the primary provider organization for this provider.
     */
    public OrganizationInfo getPrimaryOrganization() {
        // The first organization in the list is treated as the primary one.
        if (getOrganizations().size() > 0) {
            return getOrganizations().get(0);
        }
        return null;
    }

    /**
     * Gets the list of provider organizations.
     *
     * @return The collection of organizations for this provider
     */
    public List<OrganizationInfo> getOrganizations () {
        return organizations;
    }

    /**
     * Gets the list of roles for this provider
     *
     * @return The collection of roles for this provider
     */
    private List<RoleInfo> getRoles() {
        return roles;
    }


    /**
     * Gets the list of specialties
     *
     * @return The collection of specialties for this provider
     */
    private ArrayList<Specialty> getSpecialtyList() {
        return specialties;
    }


    /**
     * Gets the list of departments
     *
     * @return The collection of departments for this provider
     */
    private List<Department> getDepartmentList() {
        return departments;
    }

    /**
     * Gets the object id of the provider
     *
     * @return A string id for the provider
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Gets the photo url of the provider
     *
     * @return A string url for the provider
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Gets the extra text for the provider
     *
     * @return A string extra text for the provider
     */
    public String getExtraText() {
        return extraText;
    }

    /**
     * Gets whether the provider can be messaged
     *
     * @return A value indicating whether the provider can be messaged
     */
    public boolean canMessage() {
        return canMessage;
    }


    /**
     * Gets escalation provider role text or relationship
     */
    public CharSequence getRoleText(Context context) {
        List<RoleInfo> roles = getRoles();
        if (roles != null && roles.size() > 0) {
            // The first role that yields text wins. A relationship name takes priority over the
            // PCP type within each role.
            for (RoleInfo role : roles) {
                if (role.getRelationship() != null && !StringUtils.isNullOrEmpty(role.getRelationship().getName())) {
                    return role.getRelationship().getName();
                } else if (role.getPcpType() != null) {
                    // A PCP type value of "1" is shown with the localized PCP label instead of the
                    // type's own name.
                    if ("1".equals(role.getPcpType().getValue())) {
                        return context.getString(R.string.wp_todo_change_provider_pcp);
                    } else if (!StringUtils.isNullOrEmpty(role.getPcpType().getName())) {
                        return role.getPcpType().getName();
                    }
                }
            }
        }
        // An empty string means no role supplied usable text, and it is never null.
        return "";
    }

    /**
     * Get specialty name from role, specialty or department information, if any exist
     */
    public CharSequence getSpecialtyName() {
        // Sources are tried in order: role specialties, then the provider's specialty list, then
        // department specialties. The first non-empty name is returned, or "" if there is none.
        List<RoleInfo> roles = getRoles();
        if (roles != null && roles.size() > 0) {
            for (RoleInfo role : roles) {
                Specialty specialty = role.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }
        List<Specialty> specialties = getSpecialtyList();
        if (specialties != null && specialties.size() > 0) {
            for (Specialty specialty : specialties) {
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }
        List<Department> departments = getDepartmentList();
        if (departments != null && departments.size() > 0) {
            for (Department department : departments) {
                Specialty specialty = department.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }
        return "";
    }


    /**
     * Gets the OOC end date of the provider
     *
     * @return the OOC end date as a string
     */
    public String getOocEndDate() {
        return oocEndDate;
    }

    public boolean hasPhotoOnBlob() {
        return hasPhotoOnBlob;
    }

    public boolean isPcp() {
        return isPcp;
    }

    public String getPcpType() {
        return pcpType;
    }
}
