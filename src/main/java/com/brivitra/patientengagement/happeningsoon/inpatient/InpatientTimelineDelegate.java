/*
 * Supplies the inpatient timeline with its sections and opens a details popover when an event is
 * picked. loadSections asks the inpatient web service for a schedule that runs from the start of
 * yesterday to the start of the day after tomorrow. On a usable response it replaces the sections
 * list with one built from the schedule, then runs the success callback. onEventSelected maps the
 * event's type to one of four details fragments, gives each the same encounter context, and hands
 * it to the host as an information popover. The encounter context and sections are written to a
 * Parcel, so CREATOR can rebuild the delegate.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.inpatient.details.AppointmentDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.details.MedAdminDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.details.TaskDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.details.UserEventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides the sections and events for the timeline view.
 * Provides functionality when an event is selected.
 */
public class InpatientTimelineDelegate implements Parcelable, ITimelineDelegate {
    /**
     * Stays null until loadSections receives a schedule, which is why getSections is nullable.
     */
    private EncounterContext encounterContext;
    /**
     * Holds the timeline rows. After the public constructor it is null until a schedule arrives;
     * after the parcel constructor it is a list, possibly empty.
     */
    private ArrayList<TimelineSection> sections;

    /**
     * Constructs an InpatientTimelineDelegate with the given EncounterContext
     *
     * @param encounterContext The active encounter context to pull data for and with.
     */
    public InpatientTimelineDelegate(EncounterContext encounterContext) {
        // loadSections and createEventFragment read this context without a null check, so it must
        // be non-null before either is used.
        this.encounterContext = encounterContext;
    }

    /**
     * Just a constructor for creating this delegate from a parcel
     *
     * @param parcel The parcel containing the data to initialize this delegate with.
     */
    private InpatientTimelineDelegate(Parcel parcel) {
        // Fields are read in the same order writeToParcel wrote them: the context first, then the
        // typed list of sections.
        this.encounterContext = parcel.readParcelable(EncounterContext.class.getClassLoader());
        // readTypedList fills a list that already exists, so one is created here; as a result
        // sections is never null after unparceling.
        this.sections = new ArrayList<>();
        parcel.readTypedList(this.sections, TimelineSection.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the parcel constructor; swapping the two writes would make it read
        // the sections as the context.
        parcel.writeParcelable(encounterContext, i);
        parcel.writeTypedList(sections);
    }

    @Override
    @Nullable
    public ArrayList<TimelineSection> getSections() {
        return this.sections;
    }

    @Override
    public void loadSections(final Runnable onSuccess, final Runnable onFailure, final Context context) {
        // Both ends of the window are whole days counted from local midnight today.
        Date date = DateUtil.getStartOfDay(new Date());

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Example: if today starts at midnight of day D, fromDate becomes midnight of D-1 and
        // toDate midnight of D+2, so the request covers yesterday, today and tomorrow. Calendar
        // rolls across month and year boundaries by itself.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date fromDate = cal.getTime();

        // cal is reset to today before the second offset; otherwise the +2 would be added to
        // yesterday and the window would end a day early.
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 2);
        Date toDate = cal.getTime();

        // Without an encounter there is no CSN or UCI to send, so no request is made and neither
        // callback runs.
        if (this.encounterContext.getEncounter() != null) {
            String nowEncounterCsn = encounterContext.getEncounter().getContactSerialNumber();
            String nowEncounterUci = encounterContext.getEncounter().getUniqueContactIdentifier();

            InpatientWebServiceFactory.getInstance().getInpatientSchedule(this.encounterContext, nowEncounterCsn, nowEncounterUci, fromDate, toDate)
                    .setOnCompleteListener(new OnWebServiceCompleteListener() {
                        @Override
                        public void onWebServiceComplete(Object response) {
                            handleResponse((ScheduleResponse) response);
                        }

                        public void handleResponse(ScheduleResponse response) {
                            if (response != null && response.getSchedule() != null) {
                                // sections is replaced, not merged, so a reload shows only the
                                // latest schedule; onSuccess runs after the swap, so the caller
                                // reads the new list.
                                sections = response.getSchedule().buildSections(context);
                                onSuccess.run();
                            } else {
                                // A null response, or one without a schedule, gets the same
                                // failure callback as a web service error and leaves the previous
                                // sections in place.
                                onFailure.run();
                            }
                        }
                    })
                    .setOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException error) {
                            onFailure.run();
                        }
                    }).execute();
        }
    }

    @NonNull
    @Override
    public Boolean shouldShowEvent(@Nullable ITimelineEvent event) {
        if (event == null)
            return false;

        // The cast assumes the timeline holds only inpatient events; any other ITimelineEvent
        // throws ClassCastException here.
        InpatientEvent appointment = (InpatientEvent) event;
        // Each listed type returns true and any other type reaches the final return, so every
        // non-null event is shown.
        switch (appointment.getType()) {
            case APPOINTMENT:
            case SURGERY:
            case HOV_APPOINTMENT:
            case USER_EVENT:
                return true;
            case NURSING_TASK: {
                return true;
            }
            case MEDICATION_ADMINISTRATION: {
                return true;
            }
        }
        return true;
    }

    @Override
    public void onEventSelected(@Nullable ITimelineEvent event, @Nullable IComponentHost host) {
        InpatientEvent appointment = (InpatientEvent) event;

        if (appointment != null) {
            // The fragment is built before the host check, so an event whose type has no fragment
            // throws even when there is no host to show it.
            Fragment fragment = createEventFragment(appointment);
            if (host != null)
                host.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
        }
    }

    /**
     * Creates the fragment associated with the given event, throws if the event has no known type
     * @param appointment The info to build the fragment with
     * @return The built fragment
     */
    private Fragment createEventFragment(InpatientEvent appointment) {
        Fragment fragment;
        // Appointment, surgery and HOV appointment share one details fragment, which chooses its
        // web service call by the event's type.
        switch (appointment.getType()) {
            case APPOINTMENT:
            case SURGERY:
            case HOV_APPOINTMENT: {
                fragment = AppointmentDetailsFragment.newInstance(encounterContext, appointment);
                break;
            }
            case USER_EVENT: {
                fragment = UserEventDetailsFragment.newInstance(encounterContext, appointment);
                break;
            }
            case NURSING_TASK: {
                fragment = TaskDetailsFragment.newInstance(encounterContext, appointment);
                break;
            }
            case MEDICATION_ADMINISTRATION: {
                fragment = MedAdminDetailsFragment.newInstance(encounterContext, appointment);
                break;
            }
            default: {
                throw new IllegalStateException("Unable to create popup for schedule event with no type");
            }
        }
        return fragment;
    }

    /**
     * Required by Parcelable; it rebuilds the delegate through the private parcel constructor.
     */
    public static final Creator<InpatientTimelineDelegate> CREATOR = new Creator<InpatientTimelineDelegate>() {
        @Override
        public InpatientTimelineDelegate createFromParcel(Parcel parcel) {
            return new InpatientTimelineDelegate(parcel);
        }

        @Override
        public InpatientTimelineDelegate[] newArray(int i) {
            return new InpatientTimelineDelegate[i];
        }
    };
}
