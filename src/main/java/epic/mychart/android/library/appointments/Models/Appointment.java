package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Appointment model filled from server XML by parseXml and carried between components as a
 * Parcelable. Getters marked below derive values or fall back to defaults instead of returning the
 * raw field.
 */
public class Appointment implements IParcelable {
    private final List<Appointment> componentAppointments = new ArrayList<>(0);//Provides more details about the individual visits
    private String appointmentDate;//the string value of the date
    private String csn;//id number of the appointment
    private final Category category;//Information about the type of appointment it is.
    private String departmentId;
    private Provider primaryProvider;
    private Department primaryDepartment;
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0); // history questionnaires of the appointment.
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0); // questionnaires of the appointment.
    private final ArrayList<ECheckInStep> eCheckInSteps = new ArrayList<>(0);//list of eCheckIn steps.
    private final ArrayList<String> additionalActions = new ArrayList<>();
    private ConfirmStatus confirmStatus;
    private String patientInstructions;
    private String htmlPatientInstructions;
    private String surgeryTimeOfDay;
    private boolean timeNull;
    private boolean cancelRequestAllowed;
    private boolean cancelDirectAllowed;
    private boolean cancelRequestSent;
    private boolean surgery;
    private boolean clinicalInformationAvailable;
    private boolean telemedicine;
    private boolean canJoinVideoVisit;
    private boolean isTimeTbd;
    private boolean canAddToWaitList;
    private boolean hasPdfSnapshot;//indicates whether we can access a snapshot of the appointment in PDF format.
    private boolean canDisplayDuration;//indicates whether or not the duration of the appointment should be shown to the user.
    private boolean onWaitList;//indicates if the appointment is on a wait list.
    private boolean areAdditionalStepsRequired;//indicates if additional steps are required for this appointment.
    private boolean canReschedule;// indicates if the appointment can be rescheduled.
    private boolean addressHidden; // indicates if the department's address is hidden
    private boolean hasPvg;
    private boolean inHomeVisit;//Indicates if the visit is an in home visit.
    private boolean onDemand;//Indicates if appointment is an on demand visit type.
    private boolean arrivalRecorded;
    private boolean directCancelPending;
    private boolean cancelPending;
    private boolean rescheduleRequested;
    private boolean dxrAppointment;//indicates if the appointment is a DXR appointment.
    private boolean userArrivalAllowed;//indicates if the user can send an arrival request for this appointment.
    private boolean clinicalNoteAvailable;
    private boolean eVisit;
    private boolean showOnlyArrivalTime;//Used to determine whether we show only the arrival time on the appointment, as opposed to appointment time and/or check in time.
    private TimeZone timeZone;//the cached time zone of the appointment.
    private Date dateTime;//The date value of the appointment.
    private Date dischargeDate;//The discharge date.
    private Copay copay;//The copay of the visit.
    private String departmentTimeZone;
    private String primaryProcedureName;
    private int procedureCount;
    private WaitListEntry waitListEntry;//information related to this appointment's wait list entry.
    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;//The e-check-in diagnostic status.
    private Date arrivalDateTime;//The date/time when the patient was arrived to check-in.
    private byte[] barcode = null;//decoded bytes of the barcode image.
    private int duration;//Duration in minutes.
    private String earlyArrivalReason;//The reason for early arrival, if applicable.
    private String barcodeKey;//The key used to generate the barcode image.
    private InitVideoResponse.CannotJoinReason cannotJoinReason= InitVideoResponse.CannotJoinReason.UNDEFINED;
    private int vendorId;//The ID of the vendor of the telemedicine visit.
    private int fdiId;//The FDI ID of the department's on-demand installation.
    private int waitingRoomFdiId;//The FDI ID of the department's waiting-room installation.
    private int earlyStartDuration;
    private final ArrayList<Provider> providers = new ArrayList<>(1); // The corresponding Provider information for this appointment.

    private OrganizationInfo orgInfo = new OrganizationInfo();
    private List<OrganizationInfo> orgInfoList = new ArrayList<>();
    private String referenceId;
    private AppointmentType appointmentType = AppointmentType.Unknown;//Appointment type used to distinguish category of appointment.
    private AppointmentLocation location =new AppointmentLocation(); //Location of the appointment
    private List<SurgicalCase> surgicalCases = new ArrayList<>();

    private boolean hasMoAvs = false; // indicates if future appointment has mobile optimized AVS
    private SummaryFormat avsType = SummaryFormat.Unknown; // indicates the avs type.
    private String patientNextStepInstructions;
    private int selfArrivalMechanism;


    /**
     * vendorId starts at -1 here, while a vendor ID that fails to parse from XML becomes 0.
     */
    public Appointment() {
        this.category = new Category();
        this.vendorId = -1;
    }

    public Appointment(final Parcel in) {
        // Every read here must stay in the same order and type as the matching write in
        // writeToParcel. Adding, removing or reordering one field shifts every later read.
        in.readTypedList(this.componentAppointments, Appointment.CREATOR);//Reads the component appointments list.
        this.appointmentDate = in.readString();//The string value of the date.
        this.csn = in.readString();//Id number of the appointment.
        this.category = in.readParcelable(Category.class.getClassLoader());
        this.departmentId = in.readString();
        this.primaryProvider = in.readParcelable(Provider.class.getClassLoader());
        this.primaryDepartment = in.readParcelable(Department.class.getClassLoader());
        in.readTypedList(this.historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        in.readTypedList(this.questionnaires, Questionnaire.CREATOR);
        in.readTypedList(this.eCheckInSteps, ECheckInStep.CREATOR);
        try {
            // writeToParcel writes "" for a null status, and valueOf("") throws
            // IllegalArgumentException. Catching it turns that back into null, so a null status
            // survives the round trip.
            this.confirmStatus = ConfirmStatus.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            this.confirmStatus = null;
        }
        this.patientInstructions = in.readString();
        this.htmlPatientInstructions = in.readString();
        this.surgeryTimeOfDay = in.readString();
        // The length must match the 30-element array written in writeToParcel, because
        // readBooleanArray needs the same size. New flags go at index 30 or above, and both arrays
        // must grow together.
        final boolean[] myBooleans = new boolean[30];
        in.readBooleanArray(myBooleans);//Reads TimeNull, CancelRequestAllowed, CancelDirectAllowed, CancelRequestSent, Surgery, Booleans.
        this.timeNull = myBooleans[0];
        this.cancelRequestAllowed = myBooleans[1];
        this.cancelDirectAllowed = myBooleans[2];
        this.cancelRequestSent = myBooleans[3];
        this.surgery = myBooleans[4];

        this.clinicalInformationAvailable = myBooleans[6];
        this.telemedicine = myBooleans[7];
        this.canJoinVideoVisit = myBooleans[8];
        this.isTimeTbd = myBooleans[9];
        this.canAddToWaitList = myBooleans[10];
        this.hasPdfSnapshot = myBooleans[11];
        this.canDisplayDuration = myBooleans[12];
        this.onWaitList = myBooleans[13];
        this.areAdditionalStepsRequired = myBooleans[14];
        this.canReschedule = myBooleans[15];
        this.addressHidden = myBooleans[16];
        this.hasPvg = myBooleans[17];
        this.inHomeVisit = myBooleans[18];
        this.onDemand = myBooleans[19];
        this.arrivalRecorded = myBooleans[20];
        this.directCancelPending = myBooleans[21];
        this.cancelPending = myBooleans[22];
        this.rescheduleRequested = myBooleans[23];
        this.hasMoAvs = myBooleans[24];
        this.dxrAppointment = myBooleans[25];
        this.clinicalNoteAvailable = myBooleans[26];
        this.eVisit = myBooleans[27];
        this.showOnlyArrivalTime = myBooleans[28];
        this.userArrivalAllowed = myBooleans[29];

        // The writer stores -1 for a null date, so only positive values rebuild a Date. A date
        // exactly at the epoch (0) also reads back as null.
        final long timeInMilli = in.readLong();
        if (timeInMilli > 0) {
            this.dateTime = new Date(timeInMilli);
        }
        final long dischargeDateInMilli = in.readLong();
        if (dischargeDateInMilli > 0) {
            this.dischargeDate = new Date(dischargeDateInMilli);
        }
        this.copay = in.readParcelable(Copay.class.getClassLoader());
        this.departmentTimeZone = in.readString();
        in.readTypedList(this.providers, Provider.CREATOR);
        this.waitListEntry = in.readParcelable(WaitListEntry.class.getClassLoader());
        this.eCheckInStatus =ECheckInStatus.valueOf(in.readInt());
        final long arrivalTimeStampInMilli = in.readLong();
        if (arrivalTimeStampInMilli > 0) {
            this.arrivalDateTime = new Date(arrivalTimeStampInMilli);
        }
        // The length is read first so the array can be sized before readByteArray fills it. A null
        // barcode was written as length 0, so it comes back as an empty array, not null.
        this.barcode = new byte[in.readInt()];
        in.readByteArray(this.barcode);
        this.duration = in.readInt();
        this.earlyArrivalReason = in.readString();
        this.barcodeKey = in.readString();
        this.cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(in.readInt());
        this.vendorId = in.readInt();
        this.fdiId = in.readInt();
        this.waitingRoomFdiId = in.readInt();
        this.earlyStartDuration=in.readInt();
        this.orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        in.readTypedList(this.orgInfoList, OrganizationInfo.CREATOR);
        this.referenceId = in.readString();
        appointmentType = AppointmentType.valueOf(in.readInt());
        this.location=in.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = SummaryFormat.valueOf(in.readInt());
        eVisitDetails = in.readParcelable(EVisit.class.getClassLoader());
        patientNextStepInstructions = in.readString();
        selfArrivalMechanism = in.readInt();
        in.readStringList(this.additionalActions);
        arrivalStatus = CheckInStatus.valueOf(in.readInt());
        in.readTypedList(this.surgicalCases, SurgicalCase.CREATOR);
        primaryProcedureName = in.readString();
        procedureCount = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(this.componentAppointments);//Writes the component appointments list.
        dest.writeString(this.appointmentDate);//The string value of the date.
        dest.writeString(this.csn);//Id number of the appointment.
        dest.writeParcelable(this.category, flags);
        dest.writeString(this.departmentId);
        dest.writeParcelable(this.primaryProvider, flags);
        dest.writeParcelable(this.primaryDepartment, flags);
        dest.writeTypedList(this.historyQuestionnaires);
        dest.writeTypedList(this.questionnaires);
        dest.writeTypedList(this.eCheckInSteps);
        dest.writeString(this.confirmStatus == null ? "" : this.confirmStatus.name());
        dest.writeString(this.patientInstructions);
        dest.writeString(this.htmlPatientInstructions);
        dest.writeString(this.surgeryTimeOfDay);
        // Index order here defines the parcel layout read back in the Parcel constructor. Keep
        // both lists in step.
        final boolean[] myBooleans = new boolean[30];
        myBooleans[0] = this.timeNull;
        myBooleans[1] = this.cancelRequestAllowed;
        myBooleans[2] = this.cancelDirectAllowed;
        myBooleans[3] = this.cancelRequestSent;
        myBooleans[4] = this.surgery;
        myBooleans[6] = this.clinicalInformationAvailable;
        myBooleans[7] = this.telemedicine;
        myBooleans[8] = this.canJoinVideoVisit;
        myBooleans[9] = this.isTimeTbd;
        myBooleans[10] = this.canAddToWaitList;
        myBooleans[11] = this.hasPdfSnapshot;
        myBooleans[12] = this.canDisplayDuration;
        myBooleans[13] = this.onWaitList;
        myBooleans[14] = this.areAdditionalStepsRequired;
        myBooleans[15] = this.canReschedule;
        myBooleans[16] = this.addressHidden;
        myBooleans[17] = this.hasPvg;
        myBooleans[18] = this.inHomeVisit;
        myBooleans[19] = this.onDemand;
        myBooleans[20] = this.arrivalRecorded;
        myBooleans[21] = this.directCancelPending;
        myBooleans[22] = this.cancelPending;
        myBooleans[23] = this.rescheduleRequested;
        myBooleans[24] = this.hasMoAvs;
        myBooleans[25] = this.dxrAppointment;
        myBooleans[26] = this.clinicalNoteAvailable;
        myBooleans[27] = this.eVisit;
        myBooleans[28] = this.showOnlyArrivalTime;
        myBooleans[29] = this.userArrivalAllowed;
        dest.writeBooleanArray(myBooleans);

        // -1 marks a missing date. The reader treats any value not above 0 as null.
        dest.writeLong(this.dateTime == null ? -1 : this.dateTime.getTime());
        dest.writeLong(this.dischargeDate == null ? -1 : this.dischargeDate.getTime());
        dest.writeParcelable(this.copay, flags);
        dest.writeString(this.departmentTimeZone);
        dest.writeTypedList(this.providers);
        dest.writeParcelable(this.waitListEntry, flags);
        dest.writeInt(this.eCheckInStatus.getValue());
        dest.writeLong(arrivalDateTime != null ? arrivalDateTime.getTime() : -1);
        // Writes the length before the bytes so the reader can allocate the array. A null barcode
        // is written as an empty array.
        dest.writeInt(this.barcode==null ? 0: this.barcode.length);
        dest.writeByteArray(this.barcode == null ? new byte[0]: this.barcode);
        dest.writeInt(this.duration);
        dest.writeString(this.earlyArrivalReason);
        dest.writeString(this.barcodeKey);
        dest.writeInt(this.cannotJoinReason.getValue());
        dest.writeInt(this.vendorId);
        dest.writeInt(this.fdiId);
        dest.writeInt(this.waitingRoomFdiId);
        dest.writeInt(this.earlyStartDuration);
        dest.writeParcelable(this.orgInfo, flags);
        dest.writeTypedList(this.orgInfoList);
        dest.writeString(this.referenceId);
        dest.writeInt(appointmentType.getValue());
        dest.writeParcelable(this.location, flags);
        dest.writeInt(avsType.getValue());
        dest.writeParcelable(eVisitDetails, flags);
        dest.writeString(patientNextStepInstructions);
        dest.writeInt(selfArrivalMechanism);
        dest.writeStringList(this.additionalActions);
        dest.writeInt(arrivalStatus.getValue());
        dest.writeTypedList(this.surgicalCases);
        dest.writeString(primaryProcedureName);
        dest.writeInt(procedureCount);
    }

    /**
     * Creator used by Parcel, and by readTypedList for component appointments, to rebuild
     * instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(final Parcel in) {
            return this.readFromParcel(in);
        }
        @Override
        public Appointment[] newArray(final int size) {
            return this.newAppointmentArray(size);
        }
        public Appointment readFromParcel(final Parcel in) {
            return new Appointment(in);
        }
        public Appointment[] newAppointmentArray(final int size) {
            return new Appointment[size];
        }
    };

    /**
     * Set the appointment date.
     *
     * @param appointmentDate The appointment date.
     */
    public void setAppointmentDate(final String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    /**
     * Get the appointment date.
     */
    public String getAppointmentDate() {
        return this.appointmentDate;
    }

    /* Set the appointment date and time.
     *
     * @param dateTime The appointment date and time.
     */
    public void setDateTime(final Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Get the appointment date and time. If a surgery time of day is set, the hour is
     * moved to midnight for AM and to noon for PM.
     */
    public Date getDateTime() {
        // The surgery time of day overrides only the hour, in the effective time zone, so minutes
        // and seconds are kept. For example, 09:30 with "AM" becomes 00:30, and with "pm" becomes
        // 12:30. Matching ignores case. Text that contains neither returns the stored date
        // unchanged.
        if (this.hasSurgeryTimeOfDay()) {
            final Calendar calendar = Calendar.getInstance(this.getEffectiveTimeZone());
            calendar.setTime(this.dateTime);
            if (this.surgeryTimeOfDay.toLowerCase().contains("am")) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                return calendar.getTime();
            }
            if (this.surgeryTimeOfDay.toLowerCase().contains("pm")) {
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                return calendar.getTime();
            }
        }
        return this.dateTime;
    }

    /**
     * Get the discharge date.
     */
    public Date getDischargeDate() {
        return this.dischargeDate;
    }

    /**
     * Set the discharge date.
     *
     * @param dischargeDate The discharge date.
     */
    public void setDischargeDate(final Date dischargeDate) {
        this.dischargeDate = dischargeDate;
    }

    /**
     * Determine if the appointment date also has time information.
     *
     * @param timeNull          Whether time is null or not.
     */
    public void setTimeNull(final boolean timeNull) {
        this.timeNull = timeNull;
    }
    /**
     * Determine if the appointment date has time information.
     *
     * @return Return whether Time is null or not.
     */
    public boolean isTimeNull() {
        return this.timeNull;
    }

    /**
     * Determine whether a surgery time of day is set for the appointment.
     *
     * @return Returns true if the surgery time of day is not empty, false otherwise.
     */
    public boolean hasSurgeryTimeOfDay() {
        return !StringUtils.isNullOrEmpty(this.surgeryTimeOfDay);
    }

    /**
     * Set the appointment's contact serial number.
     *
     * @param csn The contact serial number.
     */
    public void setCsn(final String csn) {
        this.csn = csn;
    }

    /**
     * Get the appointment's contact serial number.
     */
    public String getCsn() {
        return csn;
    }
    /**
     * Parse the Appointment Visit Type node.
     *
     * @param xpp XmlPullParser
     */

    void parseVisitType(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        // The 2014 service namespace sends a structured VisitType node. Other namespaces send only
        // the name as text.
        if (xpp.getNamespace().equalsIgnoreCase(XmlUtils.namespaceUri(ServiceTask.ServiceVersion.MyChart_2014_Service))){
            this.category.parseXml(xpp, "VisitType");
        } else {
            this.category.setName(xpp.nextText());
        }
    }

    /**
     * Returns the visit type name for the appointment.
     */
    public String getVisitTypeName(final Context context) {
        return getVisitType().getText(context);
    }

    /**
     * Determine the visit type for the appointment.
     * Defaults to the default visit name if no value is found.
     */
    public TextProvider getVisitType(){
        /* Admissions have a specific type. */
        switch (this.getAppointmentType()) {
            case UpcomingAdmission:
                // UpcomingAdmission shows the procedure name only when there is exactly one
                // procedure. Zero procedures, or one without a name, fall back to the
                // hospital-visit text, and two or more use the plural text.
                switch(countProcedures()) {
                    case 0:
                        return new TextProvider.ResourceText(R.string.wp_appointment_type_hospital_visit);
                    case 1:
                        return StringUtils.isNullOrEmpty(this.primaryProcedureName)? new TextProvider.ResourceText(R.string.wp_appointment_type_hospital_visit) : new TextProvider.PlainText(this.primaryProcedureName);
                    default:
                        return new TextProvider.ResourceText(R.string.wp_appointment_type_upcoming_procedures);
                }
            case PastAdmission:
                return this.getHospitalVisitType();
            case UpcomingLD:
                return new TextProvider.ResourceText(R.string.wp_appointment_type_upcoming_delivery);
            default:
                break;
        }

        // With no category name, the title comes from component appointments. One component reuses
        // its visit type. Two are named together. Three or more show the first name plus the count
        // of the rest, for example 4 components give the first name and "3".
        if (StringUtils.isNullOrEmpty(this.category.getName())) {
            final int componentAppointmentsCount = this.getComponentAppointments().size();
            if (this.hasComponentAppointments() && componentAppointmentsCount > 0) {
                if (componentAppointmentsCount == 1) {
                    return this.getComponentAppointments().get(0).getVisitType();
                } else {
                    // The text is built lazily because it needs a Context, which is only available
                    // when getText runs.
                    return new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(final Context context) {
                            final String firstComponentAppointmentVisitType = Appointment.this.getComponentAppointments().get(0).getVisitTypeName(context);
                            if(componentAppointmentsCount == 2) {
                                final String secondComponentAppointmentVisitType = Appointment.this.getComponentAppointments().get(1).getVisitTypeName(context);
                                return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments, firstComponentAppointmentVisitType, secondComponentAppointmentVisitType);
                            } else {
                                return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments, firstComponentAppointmentVisitType, Integer.toString(componentAppointmentsCount - 1));
                            }
                        }
                    });
                }
            } else {
                return new TextProvider.ResourceText(R.string.wp_appointment_visit_default_name);
            }
        } else {
            if (this.isEVisit()) {
                // The reason is read once, when the provider is built, so later changes to the
                // eVisit details do not show.
                final String reasonForVisit = this.getEVisitDetails().getReasonForVisit();//Loaded once here, outside getText.
                return new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        return context.getString(R.string.wp_evisit_visit_type_display, Appointment.this.category.getName(), reasonForVisit);
                    }
                });
            } else {
                return new TextProvider.PlainText(this.category.getName());
            }
        }
    }

    public TextProvider getHospitalVisitType() {
        return new TextProvider.ResourceText(R.string.wp_appointment_type_hospital_visit);
    }


    public void setPrimaryProvider(final Provider primaryProvider) {
        this.primaryProvider = primaryProvider;
    }

    /**
     * Retrieves the primary provider on the appointment.
     *
     * If the user does not have PANEL_APPOINTMENTS and no primary provider is set, the first
     * provider in the list is used as the primary provider.
     */
    public Provider getPrimaryProvider() {
        //if we don't have feature and have provider list
        if (primaryProvider == null && !Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PANEL_APPOINTMENTS) && providers.size() > 0){
            primaryProvider = providers.get(0);
        }
        return primaryProvider;
    }

    public Department getPrimaryDepartment() {
        //If we don't have feature, fall back to the primary provider's department
        if (primaryDepartment == null && !Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PANEL_APPOINTMENTS)) {
            final Provider primaryProvider = getPrimaryProvider();
            primaryDepartment = primaryProvider == null ? null : primaryProvider.getDepartment();
        }
        return primaryDepartment;
    }

    public List<HistoryQuestionnaire> getHistoryQuestionnaires() {
        return this.historyQuestionnaires;
    }

    public List<Questionnaire> getQuestionnaires() {
        return this.questionnaires;
    }

    public List<ECheckInStep> getECheckInSteps() {
        return this.eCheckInSteps;
    }

    public List<String> getAdditionalActions() {
        if (hasComponentAppointments()) {
            // Merges this appointment's actions with every component's actions, in order, and
            // drops exact duplicates. Without components, the live field list is returned.
            final List<String> r = new ArrayList<>(this.additionalActions);
            for (final Appointment appointment : this.getComponentAppointments()) {
                r.addAll(appointment.getAdditionalActions());
            }
            return ListUtil.removeDuplicates(r, new ListUtil.IDuplicateDetector<String>() {
                @Override
                public boolean isDuplicate(final String candidate, final String addedItem) {
                    return candidate.equals(addedItem);
                }
            });
        }
        return this.additionalActions;
    }

    /**
     * Sets whether only the arrival time of the appointment should be shown.
     */
    public void setShowOnlyArrivalTime(final boolean showOnlyArrivalTime) {
        this.showOnlyArrivalTime = showOnlyArrivalTime;
    }

    /* Returns whether the check-in or checking for the appointment is allowed.
     *
     * @return Returns whether the check-in or checking for the appointment is allowed.
     */
    public boolean isCheckInAvailable() {
        // True only when arrival time alone is shown, an arrival time exists, and the time is
        // neither TBD nor null.
        return this.showOnlyArrivalTime && this.arrivalDateTime != null && !this.isTimeTbd && !this.timeNull;
    }


    public void setCancelRequestAllowed(final boolean cancelRequestAllowed) {
        this.cancelRequestAllowed = cancelRequestAllowed;
    }
    /**
     * Determine if the appointment can be cancelled by the user.
     *
     * @return True if the appointment can be cancelled, false otherwise.
     */
    public boolean canCancel() {
        // Cancel needs both the server's per-appointment permission and either an external
        // organization or the APPTCANCEL session flag.
        return (isExternalOrg() || Session.hasCurrentFlag("APPTCANCEL")) && this.cancelRequestAllowed;
    }

    public void setCancelDirectAllowed(final boolean cancelDirectAllowed) {
        this.cancelDirectAllowed = cancelDirectAllowed;
    }
    /**
     * Determine if the appointment can be cancelled directly by the user.
     *
     * @return True if the appointment can be cancelled directly, false otherwise.
     */
    public boolean canCancelDirect() {
        // Same rule as canCancel, but uses the APPTDIRCANCEL flag and the direct-cancel
        // permission.
        return (isExternalOrg() || Session.hasCurrentFlag("APPTDIRCANCEL")) && this.cancelDirectAllowed;
    }

    public void setCancelRequestSent(final boolean cancelRequestSent) {
        this.cancelRequestSent = cancelRequestSent;
    }
    /**
     * Determine if a cancel request has already been made on the appointment.
     *
     * @return True if appointment cancel request has already been made, false otherwise.
     */
    public boolean isCancelRequestSent() {
        return this.cancelRequestSent;
    }

    /**
     * Set whether this represents a surgical appointment.
     *
     * @param surgery true if this is a surgical appointment; false otherwise
     */
    public void setSurgery(final boolean surgery) {
        this.surgery = surgery;
    }

    /**
     * @return true if this appointment is a surgical appointment; false otherwise
     */
    public boolean isSurgery() {
        // A known appointment type takes precedence over the parsed issurgery flag. The flag is
        // used only while the type is Unknown.
        if (this.appointmentType == AppointmentType.Unknown) {
            return this.surgery;
        } else {
            return this.appointmentType == AppointmentType.UpcomingSurgery;
        }
    }

    /**
     * Set whether clinical information for this appointment is available.
     *
     * @param clinicalInformationAvailable true if clinical information is available; false otherwise
     */
    public void setClinicalInformationAvailable(final boolean clinicalInformationAvailable) {
        this.clinicalInformationAvailable = clinicalInformationAvailable;
    }

    /**
     * Get whether clinical information for this appointment is available.
     *
     * @return true if clinical information is available; false otherwise
     */
    public boolean isClinicalInformationAvailable() {
        return this.clinicalInformationAvailable;
    }

    /**
     * Set whether any clinical notes for this appointment is available..
     *
     * @param clinicalNoteAvailable true if clinical note is available; false otherwise
     */
    public void setClinicalNoteAvailable(final boolean clinicalNoteAvailable) {
        this.clinicalNoteAvailable = clinicalNoteAvailable;
    }

    /**
     * Get whether clinical note for this appointment is available.
     *
     * @return true if clinical note is available; false otherwise
     */
    public boolean isClinicalNoteAvailable() {
        return this.clinicalNoteAvailable;
    }

    /**
     * Set whether this appointment has been confirmed, cannot be confirmed, or is not confirmable.
     *
     * @param confirmStatus the confirm status of this appointment
     */
    public void setConfirmStatus(final ConfirmStatus confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    /**
     * @return the confirm status of this appointment
     */
    public ConfirmStatus getConfirmStatus() {
        return this.confirmStatus;

    }

    /**
     * Set patient instructions for this appointment.
     *
     * @param patientInstructions the patient instruction for this appointment
     */
    public void setPatientInstructions(final String patientInstructions) {
        this.patientInstructions = patientInstructions;
    }


    /**
     * @return patient instructions; for upcoming admissions with surgical cases, the plain
     * instructions of the cases joined by new lines
     */
    public String getPatientInstructions() {
        // For upcoming admissions with surgical cases, the stored instructions are ignored. The
        // cases' non-empty plain instructions are joined with "\n", which can be "" if none have
        // text.
        if(this.appointmentType == Appointment.AppointmentType.UpcomingAdmission
                && this.surgicalCases != null
                && this.surgicalCases.size() > 0) {
            final List<String> patientInstructionsList = new ArrayList<>();
            for(final SurgicalCase surgicalCase : this.surgicalCases) {
                String plainPatientInstruction = surgicalCase.getPlainPatientInstructions();
                if(!TextHelper.isNullOrEmpty(plainPatientInstruction)) {
                    patientInstructionsList.add(plainPatientInstruction);
                }
            }
            return TextUtils.join("\n", patientInstructionsList);
        } else {
            return this.patientInstructions;
        }
    }

    /**
     * Set patient instructions in html format for this appointment.
     *
     * @param htmlPatientInstructions the patient instruction for this appointment in html format
     */
    private void setHtmlPatientInstructions(final String htmlPatientInstructions) {
        this.htmlPatientInstructions=htmlPatientInstructions;
    }

    /**
     * @return patient instructions in html format
     */
    public String getHtmlPatientInstructions() {
        return this.htmlPatientInstructions;
    }

    /**
     * Set the time when surgery is supposed to take place (e.g. AM/PM)
     *
     * @param surgeryTimeOfDay the time of day of the surgery
     */
    public void setSurgeryTimeOfDay(final String surgeryTimeOfDay) {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }

    /**
     * @return time of day that surgery is supposed to take place, AM/PM
     */
    public String getSurgeryTimeOfDay() {
        return this.surgeryTimeOfDay;
    }

    /**
     * Return whether this appointment has PVG.
     *
     * @return true if this appointment has PVG; false otherwise
     */
    public boolean hasPvg() {
        return this.hasPvg;
    }

    /**
     * Return whether this appointment is a telemedicine or in-home visit.
     *
     * @return true if this appointment is a telemedicine or in-home visit; false otherwise
     */
    public boolean isVirtual() {
        return isTelemedicine() || this.inHomeVisit;
    }

    /**
     * Set the {@link OrganizationInfo} object for this appointment
     *
     * @param orgInfo Will be populated with this {@link OrganizationInfo} object
     */
    public void setOrgInfo(final OrganizationInfo orgInfo) {
        this.orgInfo = orgInfo;
    }

    /**
     *
     * @return the single Organization Info object
     */
    public OrganizationInfo getOrgInfo() {
        // Goes through getOrgInfoList, which may first add the single orgInfo to the list. So this
        // returns the first list entry, not necessarily the orgInfo field.
        return getOrgInfoList().size() > 0 ? this.orgInfoList.get(0) : new OrganizationInfo();
    }

    /**
     * Sets the list of {@link OrganizationInfo}.
     *
     * @param orgInfoList Will be populated with this {@link OrganizationInfo} List.
     */
    public void setOrgInfoList(final List<OrganizationInfo> orgInfoList) {
        // Copies into the existing list, so the caller's list is not kept.
        this.orgInfoList.clear();
        this.orgInfoList.addAll(orgInfoList);
    }

    /**
     *
     * @return the Organization Info List
     */
    public List<OrganizationInfo> getOrgInfoList() {
        // Falls back to the single org info when the list is empty.
        if (this.orgInfoList.size() == 0) {
            if (this.orgInfo == null) {
                this.orgInfo = new OrganizationInfo();
            }
            this.orgInfoList.add(this.orgInfo);
        }
        return this.orgInfoList;
    }

    /**
     * Return whether this appointment is a DXR appointment
     *
     * @return true if this appointment is a DXR appointment; false otherwise
     */
    public boolean isDxrAppointment() {
        return this.dxrAppointment;
    }

    /**
     * @param referenceId Reference ID to be set
     */
    public void setReferenceId(final String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * @return Reference ID
     */
    public String getReferenceId() {
        return this.referenceId;
    }

    /**
     *  Set whether this appointment has an associated mobile optimized AVS
     */
    public void setHasMoAvs(final boolean hasMoAvs) {
        this.hasMoAvs = hasMoAvs;
    }

    /**
     * Return whether this appointment has an associated mobile optimized AVS
     */
    public boolean getHasMoAvs() {
        return this.hasMoAvs;
    }

    /**
     * @return AVS type
     */
    public SummaryFormat getAvsType() {
        return avsType;
    }

    /**
     * Sets the AVS summary format.
     *
     * @param avsType the summary format of the future appointment.
     */
    public void setAvsType(final SummaryFormat avsType) {
        this.avsType = avsType;
    }

    public List<Appointment> getComponentAppointments() {
        return componentAppointments;
    }



    @Override
    public void parseXml(final XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
        // Tag names are lowercased before matching, so tag case does not matter. Tags not listed
        // here are skipped, and the loop ends at endTag.
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp,event,endTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(xpp))) {
                    case "componentappointments":
                        // Clearing first means a repeated list tag replaces the earlier items
                        // instead of appending to them. The same applies to the other list tags
                        // below.
                        this.componentAppointments.clear();
                        this.componentAppointments.addAll(XmlUtils.readTypedList(xpp, "Appointment", "ComponentAppointments", Appointment.class).getObjects());
                        break;
                    case "detailedcomponentappointments":
                        this.componentAppointments.clear();
                        this.componentAppointments.addAll(XmlUtils.readTypedList(xpp, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getObjects());
                        break;
                    case "csn":
                        this.setCsn(xpp.nextText());
                        break;
                    case "showonlyarrivaltime":
                        this.setShowOnlyArrivalTime(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "canceldirectallowed":
                        this.setCancelDirectAllowed(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "cancelrequestallowed":
                        this.setCancelRequestAllowed(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "cancelrequestsent":
                        this.setCancelRequestSent(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "confirmstatus":
                        this.setConfirmStatus(ConfirmStatus.getEnum(xpp.nextText()));
                        break;
                    case "copay":
                        if(!XmlUtils.isNilElement(xpp)) {
                            Copay copay = new Copay();
                            copay.parseXml(xpp, "copay");
                            this.copay = copay;
                        }
                        break;
                    case "dat":
                        this.setAppointmentDate(xpp.nextText());
                        break;
                    case "date":
                        this.setDateTime(DateUtil.parseServer(xpp.nextText()));
                        break;
                    case "dischargedateiso":
                        this.setDischargeDate(DateUtil.parse(xpp.nextText(), DateUtil.DateStyle.ISO_8601));
                        break;
                    case "datetime":
                        this.setDateTime(DateUtil.parse(xpp.nextText(), DateUtil.DateStyle.ISO_8601));
                        break;
                    case "haspdfsnapshot":
                        this.setHasPdfSnapshot(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "isclinicalinformationavailable":
                        this.setClinicalInformationAvailable(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "isclinicalnoteavailable":
                        this.setClinicalNoteAvailable(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "issurgery":
                        this.setSurgery(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "istimenull":
                        this.setTimeNull(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "patientinstruction":
                        this.setPatientInstructions(TextHelper.removeCarriageReturns(xpp.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        this.setHtmlPatientInstructions(xpp.nextText());
                        break;

                    // Parsed into a fresh object, so a repeated tag replaces the previous
                    // department.
                    case "primarydepartment":
                        final Department primaryDepartment = new Department();
                        primaryDepartment.parseXml(xpp, "PrimaryDepartment");
                        this.primaryDepartment = primaryDepartment;
                        break;
                    case "primaryprovider":
                        final Provider primaryProvider = new Provider(true);
                        primaryProvider.parseXml(xpp, "PrimaryProvider");
                        this.setPrimaryProvider(primaryProvider);
                        break;
                    // A single provider tag becomes both the primary provider and the whole
                    // providers list.
                    case "provider":
                        final Provider provider = new Provider(true);
                        provider.parseXml(xpp, "provider");
                        this.setPrimaryProvider(provider);
                        this.providers.clear();
                        this.providers.add(provider);
                        break;
                    case "providers":
                        //clear current list of providers, add all values from xml
                        this.providers.clear();
                        this.providers.addAll(XmlUtils.readTypedList(xpp, "provider", "providers", Provider.class).getObjects());
                        // An empty providers node still leaves one blank provider, so
                        // providers.get(0) has an entry.
                        if(this.providers.size() == 0) {
                            this.providers.add(new Provider(true));
                        }
                        break;
                    case "surgerytimeofday":
                        this.setSurgeryTimeOfDay(xpp.nextText());
                        break;
                    case "visittype":
                        this.parseVisitType(xpp);
                        break;
                    case "istelemedicine":
                        this.telemedicine = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isondemand":
                        this.onDemand = Boolean.valueOf(xpp.nextText());
                        break;
                    case "vendorid":
                        try {
                            // Non-numeric text falls back to 0 for this ID and the ones below.
                            this.vendorId = Integer.valueOf(xpp.nextText());
                        } catch (NumberFormatException ex) {
                            this.vendorId=0;
                        }
                        break;
                    case "fdiid":
                        try {
                            this.fdiId = Integer.valueOf(xpp.nextText());
                        } catch (NumberFormatException ex) {
                            this.fdiId=0;
                        }
                        break;
                    case "waitingroomfdiid":
                        try {
                            this.waitingRoomFdiId = Integer.valueOf(xpp.nextText());
                        } catch (NumberFormatException ex) {
                            this.waitingRoomFdiId=0;
                        }
                        break;
                    case "evisit":
                        if (!XmlUtils.isNilElement(xpp)) {
                            // Any evisit element that is not nil marks the appointment as an
                            // eVisit, and its details are parsed.
                            this.eVisit = true;
                            this.eVisitDetails = EVisitParser.parse(xpp, "evisit");
                        }
                        break;
                    case "earlystartduration":
                        try {
                            this.earlyStartDuration = Integer.valueOf(xpp.nextText());
                        } catch (NumberFormatException ex) {
                            this.earlyStartDuration=0;
                        }
                        break;
                    case "depttimezone":
                        this.setDepartmentTimeZone(xpp.nextText());
                        break;
                    case "canjoinvideovisit":
                        this.canJoinVideoVisit=Boolean.valueOf(xpp.nextText());
                        break;
                    case "istimetbd":
                        this.isTimeTbd=Boolean.valueOf(xpp.nextText());
                        break;
                    case "canaddtowaitlist":
                        this.canAddToWaitList=Boolean.valueOf(xpp.nextText());
                        break;
                    case "barcodekey":
                        this.barcodeKey=xpp.nextText();
                        break;
                    case "echeckinstatus":
                        try {
                            // Numbers not listed in ECheckInStatus also map to Unknown through
                            // valueOf.
                            this.eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(xpp.nextText()));
                        } catch (final NumberFormatException ex) {
                            this.eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "arrivaldatetime":
                        this.arrivalDateTime = DateUtil.parse(xpp.nextText(), DateUtil.DateStyle.ISO_8601);
                        break;
                    case "barcode":
                        this.barcode = CurrencyFormatter.decodeBytes(xpp.nextText());
                        break;
                    case "candisplayduration":
                        this.canDisplayDuration=Boolean.valueOf(xpp.nextText());
                        break;
                    // Both tag names fill the same minutes field.
                    case "durationminutes":
                    case "duration":
                        try {
                            this.duration = Integer.valueOf(xpp.nextText());
                        } catch (final NumberFormatException ex) {
                            this.duration = 0;
                        }
                        break;
                    case "historyquestionnaires":
                        this.historyQuestionnaires.clear();
                        this.historyQuestionnaires.addAll(XmlUtils.readTypedList(xpp, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getObjects());
                        break;
                    case "questionnaires":
                        this.questionnaires.clear();
                        this.questionnaires.addAll(XmlUtils.readTypedList(xpp, "Questionnaire", "Questionnaires", Questionnaire.class).getObjects());
                        break;
                    case "echeckinsteps":
                        this.eCheckInSteps.clear();
                        this.eCheckInSteps.addAll(XmlUtils.readTypedList(xpp, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getObjects());
                        break;
                    case "earlyarrivalreason":
                        this.earlyArrivalReason = TextHelper.stripHtml(xpp.nextText());
                        break;
                    case "isonwaitlist":
                        this.onWaitList = Boolean.valueOf(xpp.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        this.areAdditionalStepsRequired = Boolean.valueOf(xpp.nextText());
                        break;
                    case "canreschedule":
                        this.canReschedule = Boolean.valueOf(xpp.nextText());
                        break;
                    case "cannotjoinreason":
                        this.cannotJoinReason = InitVideoResponse.CannotJoinReason.getEnum(Integer.valueOf(xpp.nextText()));
                        break;
                    case "arrivalstatus":
                        try {
                            this.arrivalStatus = CheckInStatus.valueOf(Integer.parseInt(xpp.nextText()));
                        } catch (final NumberFormatException ex) {
                            this.arrivalStatus = CheckInStatus.DEFAULT;
                        }
                        break;
                    case "haspvg":
                        this.hasPvg=Boolean.valueOf(xpp.nextText());
                        break;
                    case "isinhomevisit":
                        this.inHomeVisit=Boolean.valueOf(xpp.nextText());
                        break;
                    case "additionalactions":
                        this.additionalActions.clear();//clears current list
                        XmlUtils.readStringsUntil(xpp, event, this.additionalActions, "AdditionalActions");//Expects some strings from this node.
                        break;
                    case "orginfo":
                        // Parses into the existing orgInfo object in place.
                        orgInfo.parseXml(xpp, "orgInfo");
                        setOrgInfo(orgInfo);
                        break;
                    case "orginfolist":
                        setOrgInfoList(XmlUtils.readTypedList(xpp, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getObjects());
                        break;
                    case "isdxrappointment":
                        this.dxrAppointment=Boolean.valueOf(xpp.nextText());
                        break;
                    case "referenceid":
                        setReferenceId(xpp.nextText());
                        break;
                    case "visitcategory":
                        setAppointmentType(Appointment.AppointmentType.valueOf(Integer.parseInt(xpp.nextText())));
                        break;
                    case "location":
                        location.parseXml(xpp, "location");
                        break;
                    case "cases" :
                        // Replaces the field with the parsed list, so getSurgicalCases keeps a
                        // null guard.
                        surgicalCases = XmlUtils.readTypedList(xpp, "SurgicalCase", "Cases", SurgicalCase.class).getObjects();
                        break;
                    case "isnotviewed":
                        setArrivalRecorded(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "iscanceled":
                        setDirectCancelPending(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "isnoshow":
                        setCancelPending(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "leftwithoutseen":
                        setRescheduleRequested(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "primaryprocedurename": // Name of the procedure the user is scheduled to recieve.
                        primaryProcedureName = xpp.nextText();
                        break;
                    case "procedurecount":
                        procedureCount = Integer.valueOf(xpp.nextText());
                        break;
                    case "hasmoavs":
                        setHasMoAvs(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "avstype":
                        this.setAvsType(SummaryFormat.valueOf(Integer.parseInt(xpp.nextText())));
                        break;
                    case "patientnextstepinstructions":
                        this.setPatientNextStepInstructions(xpp.nextText());
                        break;
                    case "isuserinitiatedarrivalallowed":
                        setUserArrivalAllowed(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "selfarrivalmechanism":
                        setSelfArrivalMechanism(Integer.valueOf(xpp.nextText()));
                        break;
                }
            }
            event = xpp.next();
        }
    }

    /**
     * Get the appointment's copay.
     */
    public Copay getCopay(){
        return this.copay;
    }


    @Override
    public int hashCode() {
        // The hash uses only appointmentDate.
        return 31 + (this.appointmentDate == null ? 0 : this.appointmentDate.hashCode());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof Appointment) {
            final Appointment other = (Appointment) obj;
            final String otherCsn = other.getCsn();
            final String otherAppointmentDate = other.getAppointmentDate();
            final String otherOrgId = other.getOrgInfo() != null ? other.getOrgInfo().getOrganizationId() : null;
            // Different, non-empty organization IDs on both sides make the appointments unequal
            // before the CSN or date is checked.
            if (orgInfo != null && orgInfo.getOrganizationId() != null && !StringUtils.isNullOrEmpty(orgInfo.getOrganizationId()) && !StringUtils.isNullOrEmpty(otherOrgId) && !orgInfo.getOrganizationId().equals(otherOrgId)) {
                return false;
            }
            // Compares by CSN when both have one, then by date string when both have one. When
            // both dates are null, they are equal only if neither has a date.
            if (otherCsn != null && this.csn != null) {
                return otherCsn.equals(this.csn);
            }
            if (otherAppointmentDate != null && this.appointmentDate != null) {
                return otherAppointmentDate.equals(this.appointmentDate);
            }
            if(otherAppointmentDate != null || this.appointmentDate != null) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns whether or not the appointment is for a telemedicine visit.
     */
    public boolean isTelemedicine() {
        return this.telemedicine;
    }

    /**
     * Returns whether the appointment is a real video visit to join, as opposed to a test of the
     * video connection made without a telemedicine appointment.
     */
    public boolean isUpcomingVideo() {
        return this.telemedicine;
    }

    /**
     * Returns the (app) vendor ID associated with the telemedicine visit.
     */
    public int getVendorId() {
        return this.vendorId;
    }

    /**
     * Returns the fdi department identifier for the on-demand installation of this (telemedicine)
     * visit.
     */
    public int getFdiId() {
        return this.fdiId;
    }

    /**
     * Returns the fdi department identifier for the waiting room associated with this (telemedicine)
     * visit.
     */
    public int getWaitingRoomFdiId() {
        return this.waitingRoomFdiId;
    }

    /**
     * Returns the early start duration for the visit.
     */
    public int getEarlyStartDuration() {
        return this.earlyStartDuration;
    }

    /**
     * @return whether this appointment is from an eVisit.
     */
    public boolean isEVisit() {
        return eVisit;
    }

    private EVisit eVisitDetails;

    public EVisit getEVisitDetails() {
        return eVisitDetails;
    }

    /**
     * Indicate the department's timezone.
     *
     * @param departmentTimeZone The time zone of the department.
     */
    public void setDepartmentTimeZone(final String departmentTimeZone) {
        this.departmentTimeZone = departmentTimeZone;
    }
    /**
     * Get the appointment's time zone.
     *
     * @return the appointment's time zone.
     */
    public TimeZone getTimeZone() {
        // The zone is resolved once and cached. Order of preference: location zone, department
        // zone string, primary department zone, then device default. Later changes to these
        // sources are not picked up.
        if (timeZone == null) {
            if (!TextHelper.isNullOrEmpty(this.location.getTimeZone())) {
                timeZone = TimeZone.getTimeZone(this.location.getTimeZone());
            } else if (!TextHelper.isNullOrEmpty(departmentTimeZone)) {
                timeZone = TimeZone.getTimeZone(departmentTimeZone);
            } else if (getPrimaryDepartment() != null && getPrimaryDepartment().getTimeZone() != null) {
                timeZone = getPrimaryDepartment().getTimeZone();
            } else {
                timeZone = TimeZone.getDefault();
            }
        }
        return timeZone;
    }

    /**
     * Indicates if this visit is currently joinable
     */
    public boolean canJoinVideoVisit() {
        return this.canJoinVideoVisit;
    }

    /**
     * Indiactes if the visit is an on-demand virtual check in
     */
    public boolean isOnDemand() {
        return this.onDemand;
    }

    /**
     * Get the reason why this visit can't be joined
     */
    public InitVideoResponse.CannotJoinReason getCannotJoinReason() {
        return this.cannotJoinReason;
    }

    /**
     * Returns if this visit time is to be determined.
     */
    public boolean isTimeTbd() {
        // A surgery time of day overrides the TBD flag, because getDateTime can then give an AM or
        // PM time.
        if (isTimeTbd) {
            if (surgeryTimeOfDay != null && !surgeryTimeOfDay.isEmpty()) {
                return false;
            }
        }
        return this.isTimeTbd;
    }

    /**
     * Returns whether can add to wait list or not.
     */
    public boolean canAddToWaitListFlag() {
        return this.canAddToWaitList;
    }

    /**
     * Returns the barcode key for the appointment.
     */
    public String getBarcodeKey() {
        return this.barcodeKey;
    }

    /**
     * Set whether or not the appointment is on a wait list.
     *
     * @param isOnWaitList The flag to determine whether or not the appointment is on a wait list
     */
    public void setOnWaitList(final boolean isOnWaitList) {
        this.onWaitList = isOnWaitList;
    }

    /**
     * Determines whether the appointment is on a wait list.
     *
     * @return Whether or not the appointment is on the list.
     */
    public boolean isOnWaitList() {
        return this.onWaitList;
    }

    /**
     * Set whether or not the appointment has a pdf snapshot.
     *
     * @param hasPdfSnapshot The flag to determine whether or not the appointment has a pdf available.
     */
    public void setHasPdfSnapshot(final boolean hasPdfSnapshot) {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    /**
     * Set the entry for the user's wait list appointment.
     *
     * @param waitListEntry The wait list entry.
     */
    public void setWaitListEntry(final WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    /**
     * The user's wait list appointment.*
     *
     * @return The wait list entry.
     */
    public WaitListEntry getWaitListEntry() {
        return this.waitListEntry;
    }

    /**
     * @return true once online check-in for this appointment is in progress or completed.
     */
    public boolean isCheckInStarted() {
        ECheckInStatus status = getECheckInStatus();
        return status == ECheckInStatus.InProgress || status == ECheckInStatus.Completed;
    }

    /**
     * Get the ECheckIn status of the appointment. If there are any component appointments,
     * ECheckInStatus is calculated based on all of the ECheckInStatus from the component
     * appointments which are considered check-in enabled.
     */
    public ECheckInStatus getECheckInStatus() {
        // Only check-in-enabled components count. All of them Completed gives Completed. Otherwise
        // any InProgress wins over any NotStarted, and anything else gives Unknown. For example,
        // {Completed, NotStarted} gives NotStarted.
        if(hasComponentAppointments()){
            final List<Appointment> enabledComponentAppointments = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean test(final Appointment item) {
                    return AppointmentDisplayUtil.isCheckInEnabled(item);
                }
            });
            if (enabledComponentAppointments == null || enabledComponentAppointments.size() == 0) {
                return ECheckInStatus.Unknown;
            } else {
                boolean allCompleted = true;
                boolean anyInProgress = false;
                boolean anyNotStarted = false;
                for (final Appointment appointment : enabledComponentAppointments) {
                    switch (appointment.getECheckInStatus()) {
                        case Completed:
                            break;

                        case InProgress:
                            anyInProgress = true;
                            allCompleted = false;
                            break;

                        case NotStarted:
                            anyNotStarted = true;
                            allCompleted = false;
                            break;

                        default:
                            allCompleted = false;
                            break;
                    }
                }
                if (allCompleted) {
                    return ECheckInStatus.Completed;
                } else if (anyInProgress) {
                    return ECheckInStatus.InProgress;
                } else if (anyNotStarted) {
                    return ECheckInStatus.NotStarted;
                }
                return ECheckInStatus.Unknown;
            }
        } else {
            return eCheckInStatus;
        }
    }

    /**
     * The date/time when the patient was arrived to check-in.*
     *
     * @return The date/time when the patient was arrived to check-in.
     */
    public Date getArrivalDateTime(){
        return this.arrivalDateTime;
    }

    /**
     * Returns the appointment's specific type. This is used to distinguish between admissions and appointments.
     */
    public AppointmentType getAppointmentType() {
        return this.appointmentType;
    }

    /**
     * Set the appointment type (so we can distinguish between an admissions type and an appointment type)
     */
    public void setAppointmentType(final Appointment.AppointmentType appointmentType) {
        this.appointmentType = appointmentType;
    }

    /**
     * This method indicates whether or not the duration of the appointment should be shown to the user.
     *
     * @return Returns whether or not the appointment should be shown to the user.
     */
    public Boolean canDisplayDuration(){
        return canDisplayDuration;
    }

    /**
     * The appointment duration (in minutes).
     *
     * @return The appointment duration (in minutes).
     */
    public Integer getDuration(){
        return duration;
    }

    /**
     * The reason for early arrival, if applicable.*
     *
     * @return The reason for early arrival, if applicable.
     */
    public String getEarlyArrivalReason(){
        return earlyArrivalReason;
    }

    /**
     * Decodes the barcode bytes into an image.
     *
     * @return barcode image
     */
    public Bitmap getBarcodeImage() {
        final BitmapFactory.Options o = new BitmapFactory.Options();
        // RGB_565 without dithering or scaling decodes the barcode pixels at their stored size.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inDither = false; // Disable Dithering mode
        o.inScaled = false; // Disable pre-scaling
        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, o);
    }

    /**
     * Returns whether is additional step needed or not.
     */
    public boolean areAdditionalStepsRequiredFlag(){
        return this.areAdditionalStepsRequired;
    }

    /**
     * Determine if this appointment can be rescheduled.
     *
     * @return True if the appointment can be rescheduled, false otherwise
     */
    public boolean canReschedule() {
        return this.canReschedule;
    }

    /*
     * Set whether this appointment address is hidden
     *
     * @param isAddressHidden true if the appointment address is hidden, false otherwise
     */
    public void setAddressHidden(final boolean isAddressHidden){
        this.addressHidden=isAddressHidden;
    }

    /**
     * Flag indicating whether the appointment has geolocation disabled or not.
     */
    public boolean isPrimaryDepartmentFlagged(){
        if (getPrimaryDepartment() != null){
            return getPrimaryDepartment().isGeolocationDisabled();
        }
        return false;
    }

    /**
     * Returns the LatLng of the associated departments.
     */
    public LatLng getLatLng(){
        // Without a primary provider or department, this returns (0,0), and getSearchRadius
        // returns 100.
        if (this.getPrimaryProvider() != null && this.getPrimaryDepartment() != null){
            return this.getPrimaryDepartment().getLatLng();
        }
        return new LatLng(0.00, 0.00);
    }

    /**
     * Returns the search radius of the associated departments.
     */
    public int getSearchRadius(){
        if (this.getPrimaryProvider() != null && this.getPrimaryDepartment() != null) {
            return this.getPrimaryDepartment().getRadius();
        }
        return 100;
    }

    public enum CheckInStatus {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2);

        private int _value;

        CheckInStatus(final int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Converts an int to the matching enum value.
         *
         * @param value Integer value
         */
        public static CheckInStatus valueOf(final int value) {
            // Unmatched ints map to DEFAULT. The other int-backed enums below fall back to Unknown
            // the same way.
            for (CheckInStatus type : CheckInStatus.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }
    private CheckInStatus arrivalStatus = CheckInStatus.DEFAULT;
    public CheckInStatus getArrivalStatus() {
        return arrivalStatus;
    }
    public boolean isUserArrivalAllowed() {
        return userArrivalAllowed;
    }
    public void setUserArrivalAllowed(final boolean userArrivalAllowedVal){
        this.userArrivalAllowed=userArrivalAllowedVal;
    }

    public void setPatientNextStepInstructions(String patientNextStepInstructions) {
        this.patientNextStepInstructions = patientNextStepInstructions;
    }

    public String getPatientNextStepInstructions() {
        return this.patientNextStepInstructions;
    }

    public int getSelfArrivalMechanism() {
        return selfArrivalMechanism;
    }

    public void setSelfArrivalMechanism(final int selfArrivalMechanism) {
        this.selfArrivalMechanism = selfArrivalMechanism;
    }

    public boolean isExternalOrg() {
        return this.orgInfo != null && orgInfo.isExternal();
    }

    public AppointmentLocation getLocation(){
        return this.location;
    }

    public boolean isArrivalRecorded() {
        return arrivalRecorded;
    }

    public void setArrivalRecorded(final boolean arrivalRecorded) {
        this.arrivalRecorded = arrivalRecorded;
    }

    public boolean isDirectCancelPending() {
        return directCancelPending;
    }

    public void setDirectCancelPending(final boolean directCancelPending) {
        this.directCancelPending = directCancelPending;
    }


    /**
     * A positive server count wins. Otherwise procedures are counted across surgical cases. When
     * the running total is exactly 1 after a case, that case's first procedure name becomes
     * primaryProcedureName.
     */
    public int countProcedures() {
        if (this.procedureCount > 0) {
            return this.procedureCount;
        } else if (!this.getSurgicalCases().isEmpty()) {
            int procedureCount = 0;
            for (SurgicalCase surgicalCase : this.surgicalCases) {
                final List<SurgicalProcedure> procedures = surgicalCase.getProcedures();
                if (procedures != null) {
                    procedureCount += procedures.size();
                    if (procedureCount == 1 && !procedures.isEmpty()) {
                        this.primaryProcedureName = procedures.get(0).getName();
                    }
                }
            }
            return procedureCount;
        } else {
            return 0;
        }
    }

    /**
     * Enum used to distinguish the different types of appointments.
     */
    public static enum AppointmentType {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        private int _value;
        AppointmentType(final int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Converts an int to the matching enum value.
         *
         * @param value Integer value
         */
        public static AppointmentType valueOf(final int value) {
            for (AppointmentType type : AppointmentType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    public static enum SummaryFormat {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;
        SummaryFormat(final int value) {
            this._value = value;
        }

        public static SummaryFormat valueOf(final int value) {
            for (SummaryFormat type : SummaryFormat.values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Enum used to distinguish the eCheckIn status of the appointment
     */
    public static enum ECheckInStatus {
        /**
         * Unknown uses -1 so it cannot clash with any value the server sends.
         */
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);
        private int intValue;

        private ECheckInStatus(final int value) {
            intValue = value;
        }

        public int getValue() {
            return intValue;
        }

        /**
         * Converts an int to the matching enum value.
         *
         * @param value Integer value
         */

        public static ECheckInStatus valueOf(final int value) {
            for (ECheckInStatus type : ECheckInStatus.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    public boolean isCancelPending() {
        return this.cancelPending;
    }

    public void setCancelPending(final boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    public boolean isRescheduleRequested() {
        return this.rescheduleRequested;
    }

    public void setRescheduleRequested(final boolean rescheduleRequested) {
        this.rescheduleRequested = rescheduleRequested;
    }

    /**
     * Enum used to distinguish the appointment confirmation status
     */
    public static enum ConfirmStatus {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        /**
         * The int argument is not stored. String codes are mapped in getEnum.
         */
        private ConfirmStatus(final int unconfirmed) {

        }
        public static ConfirmStatus getEnum(final String confirmStatus) {
            // Null, empty, "0" and "3" map to Unconfirmed. "1" maps to Confirmed and "2" to
            // CannotBeConfirmed. Any other text returns null.
            if(TextHelper.isNullOrEmpty(confirmStatus) || confirmStatus.equals("0")) {
                return Unconfirmed;
            }
            else if(confirmStatus.equals("1")) {
                return Confirmed;
            }
            else if(confirmStatus.equals("2")) {
                return CannotBeConfirmed;
            }
            else if(confirmStatus.equals("3")) {
                return Unconfirmed;
            }
            return null;
        }
    }
    /**
     * @return list of surgicalCases in appointment
     */
    public List<SurgicalCase> getSurgicalCases() {
        if (surgicalCases == null) {
            surgicalCases = new ArrayList<>();
        }
        return surgicalCases;
    }

    /**
     * Determine whether the appointment is an upcoming admission or delivery, or if it is past.
     *
     * @return true if the appointment is an admission or delivery, false otherwise.
     */
    public boolean isAdmission() {
        return (this.appointmentType == AppointmentType.UpcomingAdmission ||
                this.appointmentType == AppointmentType.UpcomingLD ||
                this.appointmentType == AppointmentType.PastAdmission );
    }

    /**
     * Returns if this is an upcoming ED visit.
     *
     * @return true if this is an upcoming ED visit.
     */
    public boolean isUpcomingED() {
        return this.appointmentType == AppointmentType.UpcomingED;
    }

    /**
     * @return the timezone of the location
     */
    public TimeZone getEffectiveTimeZone() {
        // Telemedicine visits use the device timezone
        if (isTelemedicine()) {
            return TimeZone.getDefault();
        }
        //Otherwise use the appointment's time zone.
        final TimeZone appointmentTimeZone = this.getTimeZone();
        if (appointmentTimeZone == null) {
            return TimeZone.getDefault();
        }

        return appointmentTimeZone;
    }

    /**
     * @return whether this appointment has any related component-appointments.
     */
    public boolean hasComponentAppointments(){
        return componentAppointments.size() > 0;
    }

    /*
    * Return true if this appointment has more than one component appointment assciated with it
    *
    * @return true if this appointment has more than one component appointment assciated with it
    *
     */
    public boolean hasMultipleComponents(){
        return getComponentAppointments().size() > 1;
    }

    /**
     * Return the closest available contact phone number for the appointment
     *
     * @return the Appointments contact phone number
     */
    public String getContactPhone(){
        // With components, this returns the first component's non-empty value. Without components,
        // it uses the department phone, then the provider phone, or null when neither has one.
        String contactPhone = null;
        //If this appointment has details, return the closest contact phone found.
        if(this.hasComponentAppointments()){
            for(final Appointment component : this.getComponentAppointments()){
                if(component.hasContactPhone()){
                    contactPhone =  component.getContactPhone();
                    break;
                }
            }
        } else {//Otherwise, display the primary doctor or department phone number.
            final Department primaryDepartment = this.getPrimaryDepartment();
            final Provider primaryProvider = this.getPrimaryProvider();
            if(primaryDepartment != null && !StringUtils.isNullOrEmpty(primaryDepartment.getPhoneNumber())){
                contactPhone =  primaryDepartment.getPhoneNumber();
            }else if(primaryProvider != null && !StringUtils.isNullOrEmpty(primaryProvider.getPhone())){
                contactPhone =  primaryProvider.getPhone();
            }
        }
        return contactPhone;
    }

    /*
     * Return true if this appointment has a contact phone number associated with it.
     */
    public boolean hasContactPhone(){
        return !StringUtils.isNullOrEmpty(getContactPhone());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
