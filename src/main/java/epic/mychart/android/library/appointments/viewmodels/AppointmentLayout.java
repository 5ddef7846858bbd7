/*
 * Picks one of five fixed layouts for an appointment and gives, for each layout, the order of the
 * detail sections and of the items inside the get ready section.
 * displayConfigurationForAppointment chooses the constant, and callers then read the two lists
 * from it. Each call builds a new list, so a caller may change what it gets without affecting
 * later calls or other callers.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates an ordered list of AppointmentSections in the Appointment Details View.
 */
public enum AppointmentLayout {

    //  The Cancelled Indicator is not bound to for inpatient or emergency appointments
    REGULAR {
        // The fullest layout: cancelled indicator first, then header, arrival, video visit and
        // wait list offer ahead of the barcode, time, provider, cases and get ready sections.
        @Override
        public List<AppointmentSection> getOrderedFutureAppointmentDetailSections() {
            // Double-brace initialization: an anonymous ArrayList subclass filled in its instance
            // initializer and created fresh on every call.
            return new ArrayList<AppointmentSection>() {
                {
                    add(AppointmentSection.CANCELLED_INDICATOR);
                    add(AppointmentSection.HEADER);
                    add(AppointmentSection.USER_INITIATED_ARRIVAL);
                    add(AppointmentSection.VIDEO_VISIT);
                    add(AppointmentSection.WAIT_LIST_OFFER);
                    add(AppointmentSection.BARCODE);
                    add(AppointmentSection.TIME_AND_WAIT_LIST);
                    add(AppointmentSection.PROVIDER_DEPARTMENT);
                    add(AppointmentSection.CASES);
                    add(AppointmentSection.GET_READY);
                }
            };
        }

        @Override
        public List<AppointmentDetailSection> getOrderedGetReadyItems() {
            return new ArrayList<AppointmentDetailSection>() {
                {
                    add(AppointmentDetailSection.ECHECKIN);
                    add(AppointmentDetailSection.CONFIRMATION);
                    add(AppointmentDetailSection.COPAY);
                    add(AppointmentDetailSection.QUESTIONNAIRES);
                    add(AppointmentDetailSection.CUSTOM_FEATURES);
                    add(AppointmentDetailSection.VISIT_GUIDE);
                    add(AppointmentDetailSection.HELLO_PATIENT);
                    add(AppointmentDetailSection.PATIENT_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Admissions start at the header with no cancelled indicator and add the INPATIENT section;
     * their get ready items match REGULAR without HELLO_PATIENT.
     */
    INPATIENT {
        @Override
        public List<AppointmentSection> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<AppointmentSection>() {
                {
                    add(AppointmentSection.HEADER);
                    add(AppointmentSection.INPATIENT);
                    add(AppointmentSection.PROVIDER_DEPARTMENT);
                    add(AppointmentSection.CASES); 
                    add(AppointmentSection.GET_READY);
                }
            };
        }

        @Override
        public List<AppointmentDetailSection> getOrderedGetReadyItems() {
            return new ArrayList<AppointmentDetailSection>() {
                {
                    add(AppointmentDetailSection.ECHECKIN);
                    add(AppointmentDetailSection.CONFIRMATION);
                    add(AppointmentDetailSection.COPAY);
                    add(AppointmentDetailSection.QUESTIONNAIRES);
                    add(AppointmentDetailSection.CUSTOM_FEATURES);
                    add(AppointmentDetailSection.VISIT_GUIDE);
                    add(AppointmentDetailSection.PATIENT_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Composite appointments list their parts in COMPONENT_APPOINTMENTS and end the get ready
     * items with COMPOSITE_INSTRUCTIONS where the others have PATIENT_INSTRUCTIONS.
     */
    COMPOSITE {
        @Override
        public List<AppointmentSection> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<AppointmentSection>() {
                {
                    add(AppointmentSection.CANCELLED_INDICATOR);
                    add(AppointmentSection.HEADER);
                    add(AppointmentSection.BARCODE);
                    add(AppointmentSection.TIME_AND_WAIT_LIST);
                    add(AppointmentSection.PROVIDER_DEPARTMENT);
                    add(AppointmentSection.COMPONENT_APPOINTMENTS);
                    add(AppointmentSection.GET_READY);
                }
            };
        }

        @Override
        public List<AppointmentDetailSection> getOrderedGetReadyItems() {
            return new ArrayList<AppointmentDetailSection>() {
                {
                    add(AppointmentDetailSection.ECHECKIN);
                    add(AppointmentDetailSection.CONFIRMATION);
                    add(AppointmentDetailSection.COPAY);
                    add(AppointmentDetailSection.QUESTIONNAIRES);
                    add(AppointmentDetailSection.CUSTOM_FEATURES);
                    add(AppointmentDetailSection.VISIT_GUIDE);
                    add(AppointmentDetailSection.HELLO_PATIENT);
                    add(AppointmentDetailSection.COMPOSITE_INSTRUCTIONS);
                }
            };
        }
    },
    /**
     * Upcoming emergency visits show only header, time and provider, with no cancelled indicator
     * or get ready section.
     */
    EMERGENCY {
        @Override
        public List<AppointmentSection> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<AppointmentSection>() {
                {
                    add(AppointmentSection.HEADER);
                    add(AppointmentSection.TIME_AND_WAIT_LIST);
                    add(AppointmentSection.PROVIDER_DEPARTMENT);
                }
            };
        }

        @Override
        public List<AppointmentDetailSection> getOrderedGetReadyItems() {
            // An empty list rather than null, so callers can iterate it without a null check.
            return new ArrayList<>();
        }
    },
    /**
     * E-visits place GET_READY right after the header, ahead of the cancelled indicator, time and
     * provider.
     */
    EVISIT {
        @Override
        public List<AppointmentSection> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<AppointmentSection>() {
                {
                    add(AppointmentSection.HEADER);
                    add(AppointmentSection.GET_READY);
                    add(AppointmentSection.CANCELLED_INDICATOR);
                    add(AppointmentSection.TIME_AND_WAIT_LIST);
                    add(AppointmentSection.PROVIDER_DEPARTMENT);
                }
            };
        }

        @Override
        public List<AppointmentDetailSection> getOrderedGetReadyItems() {
            return new ArrayList<AppointmentDetailSection>() {
                {
                    add(AppointmentDetailSection.ECHECKIN);
                    add(AppointmentDetailSection.COPAY);
                    add(AppointmentDetailSection.CUSTOM_FEATURES);
                    add(AppointmentDetailSection.PATIENT_INSTRUCTIONS);
                }
            };
        }
    };

    /**
     * Tests run in order and the first match wins: composite over emergency, emergency over
     * admission, admission over e-visit. Example: an appointment that is both an admission and an
     * e-visit gets INPATIENT, and one matching no test gets REGULAR.
     */
    public static AppointmentLayout displayConfigurationForAppointment(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            return COMPOSITE;
        } else if (appointment.isUpcomingED()) {
            return EMERGENCY;
        } else if (appointment.isAdmission()) {
            return INPATIENT;
        } else if (appointment.isEVisit()) {
            return EVISIT;
        } else {
            return REGULAR;
        }
    }

    /**
     * Top-level sections of the details view, in display order for this layout.
     */
    public abstract List<AppointmentSection> getOrderedFutureAppointmentDetailSections();


    /**
     * Items inside the get ready section, in display order; the list may be empty.
     */
    public abstract List<AppointmentDetailSection> getOrderedGetReadyItems();
}
