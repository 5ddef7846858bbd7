package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The interface of the Appointment Component allowing usages by other Patient Engagement Components
 */
public interface IAppointmentComponentAPI extends IComponentAPI {

    /**
     * Gets the Intent to display for appointments
     * @param context The context to launch
     * @param appointmentsList The appointment provider
     * @return The intent to show the appointments view
     */
    Intent getAppointmentIntent(final Context context, final IAppointmentProvider appointmentsList);

    /**
     * Gets the intent to show the details of an appointment
     * @param patientContext The patient context
     * @param context The context to launch
     * @param appointmentId The appointment id
     * @return The intent to show the appointment details
     */
    Intent getAppointmentDetailIntent(final PatientContext patientContext, final Context context, final String appointmentId);

    /**
     * Gets the intent for appointment list filtered by the given start and end date parameters
     * @param patientContext The patient context
     * @param context The context to launch
     * @param startDate The start date for which to load appointments that are within the range
     * @param endDate The end date for which to load appointments that are within the range
     * @return The intent to to show the appointment list
     */
    Intent getAppointmentListIntent(final PatientContext patientContext, final Context context, final String startDate,  final String endDate);

    /**
     * Reports whether appointments can be used, as one of the ComponentAccessResult values.
     */
    ComponentAccessResult getAppointmentAccess();

    /**
     * Supplies the provider or organization that getAppointmentIntent uses to filter the
     * appointments shown.
     */
    interface IAppointmentProvider {
        /**
         * @return An appointment provider ID to filter the appointments.
         */
        String getId();

        /**
         * @return Appointment provider used with determining which appointments to show
         */
        PEOrganizationInfo getOrganizationInfo();

        /**
         * @return A boolean indicating whether or not scheduling new appointments with the provider id is eligible
         */
        boolean isEligible();
    }
}
