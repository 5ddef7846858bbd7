/*
 * Prepares the details of a surgical case. These are a title for an OrganizationPicker, one
 * SurgicalProcedureViewModel per procedure, and instructions when the case has any. The title is
 * computed lazily from the case date, a rough AM/PM time or an exact surgery time, and the
 * procedure count, which selects the plural form. When a time is shown and the case's time zone
 * differs from the device default, the zone name is appended. Without a date the title is empty.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.format.DateFormat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * View model for the details of a surgical case
 */
public class SurgicalCaseViewModel {
    private OrganizationPicker picker;
    private List<SurgicalProcedureViewModel> procedures;
    private InstructionsViewModel instructions;

    /**
     * timeZone is used to format the exact surgery time and is compared against the device's
     * default zone.
     */
    public SurgicalCaseViewModel(final SurgicalCase surgicalCase, final TimeZone timeZone) {
        setPicker(new OrganizationPicker(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // Ends up holding "AM", "PM", a formatted clock time, or empty when no time can be
                // shown.
                String amOrPmInTimeZone = "";
                String timeOfDay = surgicalCase.getTimeOfDay();
                Date surgicalCaseDate = surgicalCase.getDate();
                if (surgicalCaseDate != null) {
                    String normalString = DateUtil.formatStyled(context, surgicalCaseDate,
                            DateUtil.DateStyle.FULL_WITHOUT_TIME_OR_YEAR);
                    if (!timeOfDay.isEmpty()) {
                        // Upper-casing makes the match ignore case, so a value such as "10 am"
                        // counts as AM; AM is tested before PM.
                        timeOfDay = timeOfDay.toUpperCase();

                        if (timeOfDay.contains("AM")) {
                            amOrPmInTimeZone = "AM";
                        } else if (timeOfDay.contains("PM")) {
                            amOrPmInTimeZone = "PM";
                        }
                        // If we can't recognize AM/PM, default to the title without a time.
                    } else if (!TextHelper.isNullOrEmpty(surgicalCase.getSurgeryTime())) {
                        // No time of day field exists, but there is a detailed surgery time.
                        // Format and display the time in the case's time zone.
                        amOrPmInTimeZone = DateUtil.formatWithStyle(context, surgicalCaseDate,
                                DateFormat.is24HourFormat(context) ? DateUtil.DateStyle.TIME_24 : DateUtil.DateStyle.TIME,
                                timeZone);
                    }

                    // A null procedure list counts as zero, which still selects a plural form.
                    int numProcedures = surgicalCase.getProcedures() == null ? 0 : surgicalCase.getProcedures().size();
                    String output;
                    // Empty means no recognized time, so the time_none form is used. A recognized
                    // time of day picks a fuzzy AM or PM form based on the device's 24-hour
                    // setting. Otherwise the exact time fills time_full. Example: timeOfDay "pm"
                    // on a 12-hour device gives fuzzy_12Hour_PM with the formatted date.
                    if (amOrPmInTimeZone.isEmpty()) {
                        output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none,
                                numProcedures, normalString);
                    } else if (!timeOfDay.isEmpty()) {
                        if (DateFormat.is24HourFormat(context)) {
                            if (amOrPmInTimeZone.equals("AM")) {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM,
                                        numProcedures, normalString);
                            } else if (amOrPmInTimeZone.equals("PM")) {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM,
                                        numProcedures, normalString);
                            } else {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none,
                                        numProcedures, normalString);
                            }
                        } else {
                            if (amOrPmInTimeZone.equals("AM")) {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM,
                                        numProcedures, normalString);
                            } else if (amOrPmInTimeZone.equals("PM")) {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM,
                                        numProcedures, normalString);
                            } else {
                                output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none,
                                        numProcedures, normalString);
                            }
                        }
                    } else {
                        // Reached only when timeOfDay was empty and the exact surgery time was
                        // formatted; the date is the first argument and the time the second.
                        output = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_full,
                                numProcedures, normalString, amOrPmInTimeZone);
                    }

                    // The zone suffix is added for fuzzy and exact times alike, but only when the
                    // case zone is not the device default and a zone name is found. The whole
                    // title is then wrapped by the time-and-zone string.
                    if (!amOrPmInTimeZone.isEmpty()) {
                        TimeZone defaultTimeZone = TimeZone.getDefault();
                        if (!defaultTimeZone.equals(timeZone)) {
                            String timeZoneName = AppointmentService.getTimeZoneName(timeZone, surgicalCaseDate);
                            if (!TextHelper.isNullOrEmpty(timeZoneName)) {
                                output = context.getString(R.string.wp_futureappointmenttime_timetimezone, output, timeZoneName);
                            }
                        }
                    }

                    return output;
                }
                // No date means an empty title, whatever the time fields hold.
                return "";
            }
        })));

        List<SurgicalProcedureViewModel> procedures = new ArrayList<>();
        // One procedure view model per procedure, kept in list order.
        for (SurgicalProcedure p : surgicalCase.getProcedures()) {
            procedures.add(new SurgicalProcedureViewModel(p));
        }
        setProcedures(procedures);

        // instructions stays null when the case has none.
        if (InstructionsViewModel.hasInstructions(surgicalCase)) {
            setInstructions(new InstructionsViewModel(surgicalCase));
        }
    }

    public OrganizationPicker getPicker() {
        return picker;
    }

    public void setPicker(OrganizationPicker picker) {
        this.picker = picker;
    }

    public List<SurgicalProcedureViewModel> getProcedures() {
        return procedures;
    }

    public void setProcedures(List<SurgicalProcedureViewModel> procedures) {
        this.procedures = procedures;
    }

    public InstructionsViewModel getInstructions() {
        return instructions;
    }

    public void setInstructions(InstructionsViewModel instructions) {
        this.instructions = instructions;
    }
}
