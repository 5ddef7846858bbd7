package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Model object for a single appointment; these can be rendered in the appointment list in the application
 */
public class Appointment implements TaskMatcher, Parcelable {

    // region API Properties

    @SerializedName("CSN")
    private String csn;

    @SerializedName("VisitType")
    private VisitType visitType = new VisitType();

    @SerializedName("SurgeryTimeOfDay")
    private String surgeryTimeOfDay;

    @SerializedName("IsSurgery")
    private boolean isSurgery;

    @SerializedName("IsTelemedicine")
    private boolean isTelemedicine;

    @SerializedName("IsTimeTBD")
    private boolean isTimeTbd;

    @SerializedName("IsOnDemand")
    private boolean isOnDemand;

    @SerializedName("AreAdditionalStepsRequired")
    private boolean areAdditionalStepsRequired;

    @SerializedName("ShowOnlyArrivalTime")
    private boolean showOnlyArrivalTime;

    @SerializedName("DateTime")
    private Date dateTime;

    @SerializedName("ArrivalDateTime")
    private String arrivalDateTime;

    @SerializedName("ECheckInStatus")
    private int eCheckInStatus;

    @SerializedName("BarcodeKey")
    private String barcodeKey;

    @SerializedName("EVisit")
    private EVisit eVisit;

    @SerializedName("Providers")
    private final ArrayList<Provider> providers = new ArrayList<>(1);

    @SerializedName("PrimaryProvider")
    private Provider primaryProvider;

    @SerializedName("orgInfo")
    private OrganizationInfo organizationInfo = new OrganizationInfo();

    @SerializedName("PrimaryDepartment")
    private AppointmentDepartment primaryDepartment = new AppointmentDepartment();

    @SerializedName("ComponentAppointments")
    private ArrayList<Appointment> componentAppointments = new ArrayList<>();

    // endregion

    // region other fields

    private TimeZoneInfo timeZoneSource = TodoHelper.getLocalTimeZoneInfo();
    private Date arrivalDate;

    // endregion

    // region constructors

    /**
     * Creates a default empty appointment
     */
    public Appointment() {
    }

    /**
     * Creates an appointment based on a Parcel
     *
     * @param src The Parcel to read from
     */
    public Appointment(@NonNull Parcel src) {
        // A parcel is read strictly in sequence, so each read below must line up with the write at
        // the same position in writeToParcel.
        csn = src.readString();

        surgeryTimeOfDay = src.readString();

        boolean[] boolArray = new boolean[6];
        src.readBooleanArray(boolArray);
        isSurgery = boolArray[0];
        isTelemedicine = boolArray[1];
        isTimeTbd = boolArray[2];
        isOnDemand = boolArray[3];
        areAdditionalStepsRequired = boolArray[4];
        showOnlyArrivalTime = boolArray[5];

        long[] dateArray = new long[2];
        src.readLongArray(dateArray);
        // Absent dates are written as -1, so only a positive value is turned back into a Date. A
        // time at or before the epoch therefore comes back as null.
        if (dateArray[0] > 0) {
            dateTime = new Date(dateArray[0]);
        }
        if (dateArray[1] > 0) {
            arrivalDate = new Date(dateArray[1]);
        }
        arrivalDateTime = src.readString();

        eCheckInStatus = src.readInt();
        barcodeKey = src.readString();

        eVisit = src.readParcelable(EVisit.class.getClassLoader());
        primaryProvider = src.readParcelable(Provider.class.getClassLoader());

        // visit type, department and component appointments
        visitType = src.readParcelable(VisitType.class.getClassLoader());
        primaryDepartment = src.readParcelable(AppointmentDepartment.class.getClassLoader());
        src.readTypedList(componentAppointments, CREATOR);
    }
    // endregion

    // region accessors
    @Override
    public boolean matches(TaskMatcher item) {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(csn);

        dest.writeString(surgeryTimeOfDay);

        boolean[] boolArray = new boolean[6];
        boolArray[0] = isSurgery;
        boolArray[1] = isTelemedicine;
        boolArray[2] = isTimeTbd;
        boolArray[3] = isOnDemand;
        boolArray[4] = areAdditionalStepsRequired;
        boolArray[5] = showOnlyArrivalTime;
        dest.writeBooleanArray(boolArray);

        long[] dateArray = new long[2];
        // Null dates are written as -1 so both slots of the long array are always present. The
        // constructor treats any value that is not positive as no date.
        dateArray[0] = dateTime == null ? -1 : dateTime.getTime();
        // Calling getArrivalDate() here means a pending arrivalDateTime string is parsed and the
        // result written. The raw arrivalDate field may not have been filled in yet.
        dateArray[1] = getArrivalDate() != null ? getArrivalDate().getTime() : -1;
        dest.writeLongArray(dateArray);

        dest.writeString(arrivalDateTime);

        dest.writeInt(eCheckInStatus);
        dest.writeString(barcodeKey);

        dest.writeParcelable(eVisit, flags);
        dest.writeParcelable(primaryProvider, flags);

        dest.writeParcelable(visitType, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(componentAppointments);
    }
    // endregion

    public static final Parcelable.Creator<Appointment> CREATOR =
            new Parcelable.Creator<Appointment>() {
                @Override
                public Appointment createFromParcel(Parcel parcelToRead) {
                    return new Appointment(parcelToRead);
                }

                @Override
                public Appointment[] newArray(int size) {
                    return new Appointment[size];
                }
            };

    /**
     * @return The date and time of the appointment
     */
    public Date getDateTime() {
        return dateTime;
    }

    /**
     * @param arrivalDate the arrival date of the appointment
     */

    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    /**
     * @return The arrival date and time of the appointment
     */
    public Date getArrivalDate() {
        // The parsed arrival date is cached in arrivalDate, so parsing runs at most once after it
        // succeeds. If the MyChartRef API is unavailable, or the string is null or empty, nothing
        // is cached and the check runs again on the next call.
        if (arrivalDate == null && !StringUtils.isNullOrEmpty(arrivalDateTime)) {
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefAPI != null) {
                setArrivalDate(myChartRefAPI.parseDate(arrivalDateTime));
            }
        }
        return arrivalDate;
    }

    /**
     * @return The CSN of the appointment
     */
    public String getCsn() {
        return csn;
    }

    /**
     * @return The CSN of an appointment that is currently active; if the appointment is composite, this will be the component appointment's CSN
     */
    public String getActiveCsn() {
        // A non-composite appointment reports its own CSN. A composite one reports the earliest
        // component, by date, that is in progress or not started.
        if (getComponentCount() == 0) {
            return getCsn(); // single, not composite
        }

        // composite: find the active component and return its CSN
        for (Appointment component : getSortedComponents()) {
            switch (component.getStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                    return component.getCsn();
            }
        }

        // Components with any other status, such as NOT_YET_AVAILABLE or UNKNOWN, are skipped. The
        // result is null when none are in progress or not started.
        return null; // all completed means there is no active component
    }

    /**
     * Gets the name of the visit type
     *
     * @return The name of the visit type as a String
     */
    public String getVisitTypeName() {
        // A null visit type, or one with a null name, is replaced by a fresh VisitType, so the
        // method never throws on missing visit type data.
        if (visitType == null || visitType.getName() == null) {
            visitType = new VisitType();
        }

        return visitType.getName();
    }

    /**
     * Gets the number of component appointments for this appointment (if not a composite appointment, will return zero)
     */
    public int getComponentCount() {
        return componentAppointments.size();
    }

    /**
     * Gets the component appointments for this appointment
     */
    public ArrayList<Appointment> getComponentAppointments() {
        return componentAppointments;
    }

    /**
     * Gets the schedule provider for this appointment
     */
    public Provider getProvider() {
        // With no schedule providers of its own, a composite appointment falls back to its first
        // component's provider. Otherwise the result is null.
        if (providers == null || providers.size() <= 0) {
            if (getComponentCount() > 0 && componentAppointments.get(0) != null && componentAppointments.get(0).getProvider() != null) {
                return componentAppointments.get(0).getProvider();
            }

            return null;
        }

        return providers.get(0);
    }

    /**
     * Gets the primary provider for this appointment
     */
    public Provider getPrimaryProvider() {
        return primaryProvider;
    }

    /**
     * Gets the name of the primary appointment department
     *
     * @return A String containing the name of the primary department
     */
    public String getPrimaryDepartmentName() {
        // A missing department or name is reported as an empty string, never null.
        if (primaryDepartment == null || primaryDepartment.getName() == null) {
            return "";
        }

        return primaryDepartment.getName();
    }

    /**
     * @return Whether this appointment is a surgery time
     */
    public boolean isSurgery() {
        return isSurgery;
    }

    /**
     * @return Whether this appointment is a telemedicine appointment
     */
    public boolean isTelemedicine() {
        return isTelemedicine;
    }

    /**
     * @return The appointment time zone
     */
    public TimeZone getTimeZone() {
        return timeZoneSource.getTimeZone();
    }

    /**
     * @param timeZoneSource The scheduling time zone
     */
    public void setTimeZoneSource(TimeZoneInfo timeZoneSource) {
        this.timeZoneSource = timeZoneSource;
    }

    /**
     * @return Whether this is an on-demand appointment
     */
    public boolean isOnDemand() {
        return isOnDemand;
    }

    /**
     * @return Whether the time is available for this appointment
     */
    public boolean isTimeTbd() {
        return isTimeTbd;
    }

    /**
     * Gets the org info for this appointment, if applicable
     *
     * @return An OrganizationInfo object representing info about the org (may contain empty fields)
     */
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Gets the status of the appointment or its component appointments
     *
     * @return The status as an AppointmentStatus, indicating whatever the current status of the
     * appointment is
     */
    public AppointmentStatus getStatus() {
        // A non-composite appointment maps its raw eCheckInStatus. Any unrecognised code becomes
        // UNKNOWN.
        if (getComponentCount() == 0) {
            return AppointmentStatus.valueOf(eCheckInStatus);
        }

        ArrayList<AppointmentStatus> statuses = getComponentStatuses();

        // All components were filtered out (UNKNOWN, NOT_OFFERED or NOT_NEEDED), so the composite
        // is treated as not yet available.
        if (statuses.size() == 0) {
            return AppointmentStatus.NOT_YET_AVAILABLE;
        }

        boolean allCompleted = true;
        boolean hasInProgressComponent = false;
        boolean hasNotStartedComponent = false;

        for (AppointmentStatus status : statuses) {
            switch (status) {
                case IN_PROGRESS:
                    allCompleted = false;
                    hasInProgressComponent = true;
                    break;
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                    allCompleted = false;
                    hasNotStartedComponent = true;
                    break;
                case COMPLETED:
                    break;
                default:
                    allCompleted = false;
            }
        }

        // At this point:
        // allCompleted = no components were in any other status.
        // hasInProgressComponent = at least one component was in progress (so long as allCompleted is false).
        // hasNotStartedComponent = at least one component had not yet started (so long as allCompleted is false
        //                          and hasInProgressComponent is false).

        if (allCompleted) {
            return AppointmentStatus.COMPLETED;
        } else if (hasInProgressComponent) {
            return AppointmentStatus.IN_PROGRESS;
        } else if (hasNotStartedComponent) {
            return AppointmentStatus.NOT_STARTED;
        }

        return AppointmentStatus.UNKNOWN;
    }

    /**
     * Gets the information about the eVisit connected with this appointment if it possesses it
     *
     * @return EVisit object holding eVisit information
     */
    public EVisit getEVisit() {
        return eVisit;
    }

    /**
     * Returns a value indicating if appointment possesses an eVisit
     */
    public boolean hasEVisit() {
        return eVisit != null;
    }

    /**
     * Returns a value indicating whether this appointment shows only arrival time
     *
     * @return true if the appointment shows only arrival time (and there is an arrival time), false otherwise
     */
    public boolean showsOnlyArrivalTime() {
        // The flag alone is not enough: there must also be an arrival date that can be resolved.
        return showOnlyArrivalTime && getArrivalDate() != null;
    }

    /**
     * A list of possible statuses that a single appointment may hold
     */
    public enum AppointmentStatus {
        /**
         * The numbers are the integer codes carried in eCheckInStatus and are matched by
         * valueOf(int). They are not the ordinal positions.
         */
        UNKNOWN(-1),
        NOT_OFFERED(1),
        NOT_YET_AVAILABLE(2),
        NOT_STARTED(3),
        IN_PROGRESS(4),
        COMPLETED(5),
        NOT_NEEDED(6);

        private int value;

        AppointmentStatus(int value) {
            this.value = value;
        }

        /**
         * Reverse-maps an integer value to the appropriate AppointmentStatus value
         *
         * @param value The value to get the status of
         * @return The AppointmentStatus corresponding with the given value, or UNKNOWN if no such value exists
         */
        public static AppointmentStatus valueOf(int value) {
            // This is a linear search over the seven values. Any code without a match, including
            // 0, maps to UNKNOWN.
            for (AppointmentStatus status : AppointmentStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }

        /**
         * The integer value associated with this status
         */
        public int getValue() {
            return value;
        }
    }

    // region private methods

    /**
     * Gets a list of the statuses of all the component appointments belonging to this appointment;
     * it is used for composite appointment statuses.
     *
     * @return A list of statuses, not including UNKNOWN, NOT_OFFERED or NOT_NEEDED
     */
    private ArrayList<AppointmentStatus> getComponentStatuses() {
        // Only the four statuses that drive the composite result are kept. A nested composite
        // component contributes its own derived status, since getStatus recurses.
        ArrayList<AppointmentStatus> statuses = new ArrayList<>();

        for (Appointment component : componentAppointments) {
            switch (component.getStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                case COMPLETED:
                    statuses.add(component.getStatus());
                    break;
            }
        }

        return statuses;
    }

    /**
     * Sorts the componentAppointments by appointment date and time.
     */
    private ArrayList<Appointment> getSortedComponents() {
        // The sort works on a copy, so the order of componentAppointments is left unchanged.
        ArrayList<Appointment> sortedAppointments = new ArrayList<>(componentAppointments);
        Collections.sort(sortedAppointments, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment appointment1, Appointment appointment2) {
                // Every component must have a dateTime, because comparing against a null Date
                // throws NullPointerException.
                return appointment1.getDateTime().compareTo(appointment2.getDateTime());
            }
        });
        return sortedAppointments;
    }
    // endregion private methods

}
