/*
 * Models one outpatient care-team member parsed from JSON by Gson, for use by the list screen, the
 * appointment and messaging components, and Parcels. Display text comes from nested role,
 * specialty and department entries: getRolesText and getPrimaryLabel pick the first usable name by
 * a fixed priority, while isPcp and getPcpType read the roles' PCP types. getSortOptions builds
 * the four sort choices ProviderListManager offers, with relevance first so it becomes the
 * default. The private nested classes are Parcelable holders for the nested JSON objects, each
 * with a CREATOR so fields and typed arrays can be rebuilt from a Parcel.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.ProviderListManager.SortOption;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Provider of the provider response for the outpatient providers in the filtered and unfiltered
 * providers list.
 */
public class OutpatientProvider extends BaseParcelableProvider
        implements IListableProvider, IAppointmentComponentAPI.IAppointmentProvider,
        IMessageComponentAPI.IMessageProvider {

    /**
     * Each array may be null when the JSON omits it; every method here checks for null before
     * reading it.
     */
    @SerializedName("ProviderRoles")
    private final RoleInfo[] roles;
    @SerializedName("Specialties")
    private final Specialty[] specialties;
    @SerializedName("Departments")
    private final Department[] departments;
    /**
     * Permission flags copied from the response; canDirectSchedule is exposed as isEligible.
     */
    @SerializedName("CanMessage")
    private final boolean canMessage;
    @SerializedName("CanRequestAppointment")
    private final boolean canRequestAppointment;
    @SerializedName("IsNewSchedulingEnabled")
    private final boolean newSchedulingEnabled;
    @SerializedName("CanDirectSchedule")
    private final boolean canDirectSchedule;

    /**
     * Walks the roles until one has a non-empty relationship name, or else a non-empty PCP type
     * name, and keeps that text; within a role the relationship wins. If any role checked up to
     * that stop has PCP type value "1", the localized PCP string is returned instead. Example:
     * [{relationship "Cardiology"}, {pcpType value "1"}] stops at the first role and returns
     * "Cardiology", while [{pcpType value "1", name "Primary"}] returns the localized string. With
     * no qualifying role the result is "".
     */
    @Override
    public String getRolesText(Context context) {
        String interpretedPcpRoleText = null;
        String rolesText = "";
        if (roles != null) {
            for (RoleInfo role : roles) {
                if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                    interpretedPcpRoleText = context.getResources().getString(R.string.wp_care_team_roles_pcp);
                }
                if (role.relationship != null && !StringUtils.isNullOrEmpty(role.relationship.name)) {
                    rolesText = role.relationship.name;
                    break;
                } else if (role.pcpType != null && !StringUtils.isNullOrEmpty(role.pcpType.name)) {
                    rolesText = role.pcpType.name;
                    break;
                }
            }
        }

        return (interpretedPcpRoleText != null) ? interpretedPcpRoleText : rolesText;
    }

    /**
     * Only the first element of each array is examined: the first role's specialty, then the first
     * listed specialty, then the first department's specialty, then "". A first role without a
     * specialty falls through to the next source even if later roles have one.
     */
    public String getPrimaryLabel() {
        if (roles != null && roles.length > 0 && roles[0].specialty != null &&
                !StringUtils.isNullOrEmpty(roles[0].specialty.name)) {
            return roles[0].specialty.name;
        } else if (specialties != null && specialties.length > 0 && !StringUtils.isNullOrEmpty(specialties[0].name)) {
            return specialties[0].name;
        } else if (departments != null && departments.length > 0 && departments[0].specialty != null &&
                !StringUtils.isNullOrEmpty(departments[0].specialty.name)) {
            return departments[0].specialty.name;
        } else {
            return "";
        }
    }

    public boolean isExternalProvider() {
        return getPrimaryOrganization().isExternal();
    }

    /**
     * Builds a fresh list on each call, in the order relevance, name, role, specialty;
     * ProviderListManager takes the first entry as its default. The comparators take any
     * IListableProvider, so they use only interface methods, except where the specialty comparator
     * casts.
     */
    @Override
    public ArrayList<SortOption> getSortOptions(final Context context) {
        ArrayList<SortOption> sortOptions = new ArrayList<>();
        // Treats every pair as equal. Collections.sort is stable, so choosing relevance keeps
        // whatever order the list has when it is sorted.
        Comparator<IListableProvider> relevanceComparator = new Comparator<IListableProvider>() {
            @Override
            public int compare(IListableProvider l, IListableProvider r) {
                return 0;
            }
        };
        sortOptions.add(new SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_relevance_item,
                context.getResources().getString(R.string.wp_care_team_sorting_relevance_option),
                relevanceComparator));

        Comparator<IListableProvider> nameComparator = new Comparator<IListableProvider>() {
            @Override
            public int compare(IListableProvider l, IListableProvider r) {
                // String.compareTo is case-sensitive, so "Zhang" sorts before "adams".
                return l.getName().compareTo(r.getName());
            }
        };
        sortOptions.add(new SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                nameComparator));

        // comparing based on what we show, prioritizing given data in this order: relationship, pcpType, and then name
        Comparator<IListableProvider> roleComparator = new Comparator<IListableProvider>() {
            @Override
            public int compare(IListableProvider l, IListableProvider r) {
                String lRoleText = l.getRolesText(context);
                String rRoleText = r.getRolesText(context);
                // Providers with role text come before those without. Two with text compare by
                // that text, and a tie, including both empty, falls back to name. Example: "Nurse"
                // against "" gives -1, and "PCP" against "PCP" compares names.
                if (!StringUtils.isNullOrEmpty(lRoleText) && StringUtils.isNullOrEmpty(rRoleText)) {
                    return -1;
                } else if (StringUtils.isNullOrEmpty(lRoleText) && !StringUtils.isNullOrEmpty(rRoleText)) {
                    return 1;
                } else {
                    int roleCompare = lRoleText.compareTo(rRoleText);
                    if (roleCompare != 0) {
                        return roleCompare;
                    } else {
                        return l.getName().compareTo(r.getName());
                    }
                }
            }
        };
        sortOptions.add(new SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                roleComparator));

        Comparator<IListableProvider> specialtyComparator = new Comparator<IListableProvider>() {
            @Override
            public int compare(IListableProvider l, IListableProvider r) {
                // The primary label exists only on OutpatientProvider, so a pair involving any
                // other type is ordered by name alone. Otherwise labelled providers come first,
                // labels then compare alphabetically, and names break ties.
                if (l instanceof OutpatientProvider && r instanceof OutpatientProvider) {
                    OutpatientProvider left = (OutpatientProvider) l;
                    OutpatientProvider  right = (OutpatientProvider) r;
                    String lPrimaryLabel = left.getPrimaryLabel();
                    String rPrimaryLabel = right.getPrimaryLabel();
                    if (!StringUtils.isNullOrEmpty(lPrimaryLabel) && StringUtils.isNullOrEmpty(rPrimaryLabel)) {
                        return -1;
                    } else if (StringUtils.isNullOrEmpty(lPrimaryLabel) && !StringUtils.isNullOrEmpty(rPrimaryLabel)) {
                        return 1;
                    }
                    else {
                        int primaryLabelCompare = lPrimaryLabel.compareTo(rPrimaryLabel);
                        if (primaryLabelCompare != 0) {
                            return primaryLabelCompare;
                        } else {
                            return l.getName().compareTo(r.getName());
                        }
                    }
                }
                else {
                    return l.getName().compareTo(r.getName());
                }
            }
        };
        sortOptions.add(new SortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_specialty_item,
                context.getResources().getString(R.string.wp_care_team_sorting_specialty_option),
                specialtyComparator));

        return sortOptions;
    }

    @Override
    public String getId() {
        return getProviderID();
    }

    @Override
    public boolean isPcp() {
        // One role with PCP type value "1" is enough; a null roles array means not a PCP.
        if (roles == null) return false;

        for (RoleInfo role : roles) {
            if (role.pcpType != null && role.pcpType.value != null && role.pcpType.value.equals("1")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getPcpType() {
        // Returns the first non-null PCP type value across the roles, whatever it is, or "" when
        // roles are null or none has one; unlike isPcp it does not require "1".
        if (roles == null) return "";

        String pcpType = "";
        for (RoleInfo role : roles) {
            if (role.pcpType != null && role.pcpType.value != null) {
                pcpType = role.pcpType.value;
                break;
            }
        }
        return pcpType;
    }

    @Override
    public String getPhotoUrl() {
        return getImageURL();
    }

    public boolean canMessage() {
        return canMessage;
    }

    public boolean canRequestAppointment() {
        return canRequestAppointment;
    }

    public boolean isNewSchedulingEnabled() {
        return newSchedulingEnabled;
    }

    /**
     * Eligibility for the appointment component is exactly the direct-scheduling flag from the
     * response.
     */
    @Override
    public boolean isEligible() {
        return canDirectSchedule;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }

    /**
     * When the base class gives no primary organization, an empty OrganizationInfo supplies "" for
     * ID, name and logo, 0 link status and false for external, so the result is never built from
     * null.
     */
    @Override
    public PEOrganizationInfo getOrganizationInfo() {
        OrganizationInfo organizationInfo = getPrimaryOrganization();
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo();
        }
        return new PEOrganizationInfo(organizationInfo.getOrganizationID(),
                organizationInfo.getOrganizationName(), organizationInfo.getLogoUrl(),
                organizationInfo.getLinkStatus(), organizationInfo.isExternal());
    }

    @Override
    public Date getOutOfContactEndDate() {
        return null;
    }

    /**
     * Reads in the order writeToParcel writes: base fields first, then roles, specialties and
     * departments as typed arrays, then the four flags as bytes in declaration order. A change to
     * one side must be mirrored in the other.
     */
    private OutpatientProvider(Parcel inParcel){
        super(inParcel);
        roles = inParcel.createTypedArray(RoleInfo.CREATOR);
        specialties = inParcel.createTypedArray(Specialty.CREATOR);
        departments = inParcel.createTypedArray(Department.CREATOR);
        canMessage = inParcel.readByte() != 0;
        canRequestAppointment = inParcel.readByte() != 0;
        newSchedulingEnabled = inParcel.readByte() != 0;
        canDirectSchedule = inParcel.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeTypedArray(roles, i);
        parcel.writeTypedArray(specialties, i);
        parcel.writeTypedArray(departments, i);
        parcel.writeByte((byte) (canMessage ? 1 : 0));
        parcel.writeByte((byte) (canRequestAppointment ? 1 : 0));
        parcel.writeByte((byte) (newSchedulingEnabled ? 1 : 0));
        parcel.writeByte((byte) (canDirectSchedule ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OutpatientProvider> CREATOR = new Creator<OutpatientProvider>() {
        @Override
        public OutpatientProvider createFromParcel(Parcel in){
            return new OutpatientProvider(in);
        }

        @Override
        public OutpatientProvider[] newArray(int size){
            return new OutpatientProvider[size];
        }
    };

    /**
     * Represents a coded category with a value and a display name.
     */
    private abstract static class Category implements Parcelable {
        /**
         * Value holds the code that callers compare, such as PCP type "1", and Name holds display
         * text; either may be null.
         */
        @SerializedName("Value")
        final String value;
        @SerializedName("Name")
        final String name;

        /**
         * Parcel order is value then name. The subclasses only add a typed CREATOR, so typed
         * arrays and readParcelable rebuild the right class.
         */
        private Category(Parcel inParcel){
            value = inParcel.readString();
            name = inParcel.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(value);
            parcel.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    private static class PCPType extends Category{

        private PCPType(Parcel inParcel){
            super(inParcel);
        }

        public static final Creator<PCPType> CREATOR = new Creator<PCPType>() {
            @Override
            public PCPType createFromParcel(Parcel in){
                return new PCPType(in);
            }

            @Override
            public PCPType[] newArray(int size){
                return new PCPType[size];
            }
        };
    }

    private static class Specialty extends Category{

        private Specialty(Parcel inParcel){
            super(inParcel);
        }

        public static final Creator<Specialty> CREATOR = new Creator<Specialty>() {

            @Override
            public Specialty createFromParcel(Parcel in){
                return new Specialty(in);
            }

            @Override
            public Specialty[] newArray(int size){
                return new Specialty[size];
            }
        };
    }

    private static class Relationship extends Category{

        private Relationship(Parcel inParcel){
            super(inParcel);
        }

        public static final Creator<Relationship> CREATOR = new Creator<Relationship>() {
            @Override
            public Relationship createFromParcel(Parcel in){
                return new Relationship(in);
            }

            @Override
            public Relationship[] newArray(int size){
                return new Relationship[size];
            }
        };
    }

    private static class Department implements Parcelable {
        @SerializedName("ID")
        private final String id;
        @SerializedName("Name")
        private final String name;
        @SerializedName("Specialty")
        private final Specialty specialty;

        private Department(Parcel inParcel) {
            id = inParcel.readString();
            name = inParcel.readString();
            // The class loader passed here also loads the nested Specialty class. A null specialty
            // is written and read back as null.
            specialty = inParcel.readParcelable(Department.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(id);
            parcel.writeString(name);
            parcel.writeParcelable(specialty, i);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
            @Override
            public Department createFromParcel(Parcel in) {
                return new Department(in);
            }

            @Override
            public Department[] newArray(int size) {
                return new Department[size];
            }
        };
    }

    /**
     * Represents the role info of a provider.
     */
    private static class RoleInfo implements Parcelable {
        /**
         * A role may carry any of the three parts; getRolesText, isPcp, getPcpType and
         * getPrimaryLabel each null-check the part they read.
         */
        @SerializedName("PCPType")
        private final PCPType pcpType;
        @SerializedName("Relationship")
        private final Relationship relationship;
        @SerializedName("Specialty")
        private final Specialty specialty;

        private RoleInfo(Parcel inParcel) {
            // Follows writeToParcel's order (relationship, PCP type, specialty), not the field
            // declaration order; only the match with writeToParcel matters.
            relationship = inParcel.readParcelable(Relationship.class.getClassLoader());
            pcpType = inParcel.readParcelable(PCPType.class.getClassLoader());
            specialty = inParcel.readParcelable(Specialty.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(relationship, i);
            parcel.writeParcelable(pcpType, i);
            parcel.writeParcelable(specialty, i);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
            @Override
            public RoleInfo createFromParcel(Parcel in) {
                return new RoleInfo(in);
            }

            @Override
            public RoleInfo[] newArray(int size) {
                return new RoleInfo[size];
            }
        };
    }
}
