/*
 * Builds a read-only visit summary for one past appointment, passed in as a parcelable argument by
 * newInstance. onCreateView caches the view references and reads the appointment, and
 * onViewCreated then fills them through populateViews. populateViews writes the header fields and
 * then picks one of three bodies for visitSummaryLayout: a see-website message, one clickable row
 * per AVS PDF, or detail sections built from the appointment's visit sections. Taps on PDF rows
 * are passed to the host context, which onAttach requires to implement AvsPdfListListener;
 * onDetach clears it again.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.PastAppointment.VisitSection;
import epic.mychart.android.library.appointments.Models.Vitals;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.UnitConversionUtil;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Iterator;
import java.util.List;

public class AvsPdfListFragment extends MyChartFragment {

    /**
     * Creates the fragment and stores the appointment in its argument bundle, so the same key
     * string must be used when onCreateView reads it back.
     */
    public static AvsPdfListFragment newInstance(Appointment appt) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("epic.mychart.android.library.appointments$appointment", appt);
        AvsPdfListFragment fragment = new AvsPdfListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * View references cached in onCreateView; every populate and add method below uses them, so
     * they are only valid after onCreateView has run.
     */
    private ScrollView scrollView;
    private TextView visitTypeView;
    private TextView dateView;
    private TextView providerNameView;
    private TextView departmentNameView;
    private LinearLayout visitSummaryLayout;
    private ImageView extIconView;
    private TextView extOrgView;
    /**
     * Filled from the arguments in onCreateView; it stays null when the key is missing, and
     * populateViews then hides the whole scroll view.
     */
    private PastAppointment appointment;

    /**
     * Host context captured in onAttach and cleared in onDetach; the PDF row click handlers call
     * it.
     */
    private AvsPdfListListener avsPdfClickListener;

    /**
     * Receives the position of the tapped PDF within the appointment's getAvsPdfs list.
     */
    public interface AvsPdfListListener {
        void onAvsPdfClick(int avsPdfIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_avs_notes_fragment, container, false);
        view.setBackgroundColor(Session.getServerSenaryColor());
        this.scrollView = (ScrollView)view.findViewById(R.id.wp_PastAppointment_Parent);
        this.scrollView.setBackgroundColor(Session.getServerSenaryColor());
        this.visitTypeView = (TextView)view.findViewById(R.id.wp_PastAppointment_VisitType);
        this.dateView = (TextView)view.findViewById(R.id.wp_PastAppointment_Date);
        this.providerNameView = (TextView)view.findViewById(R.id.wp_PastAppointment_ProviderName);
        this.departmentNameView = (TextView)view.findViewById(R.id.wp_PastAppointment_DepartmentName);
        this.visitSummaryLayout = (LinearLayout)view.findViewById(R.id.wp_PastAppointment_VisitSummary);
        this.extIconView = (ImageView)view.findViewById(R.id.wp_PastAppointment_ExtIcon);
        this.extOrgView = (TextView)view.findViewById(R.id.wp_PastAppointment_ExtOrg);
        Bundle args = getArguments();
        // The key is checked before reading, so a bundle without it leaves appointment null
        // instead of overwriting it.
        if (args != null && args.containsKey("epic.mychart.android.library.appointments$appointment")) {
            this.appointment = args.getParcelable("epic.mychart.android.library.appointments$appointment");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has cached every view field, which populateViews dereferences
        // without null checks.
        populateViews();
    }

    // Whether the visit summary can be shown in the app instead of pointing to the website
    private boolean canShowVisitDetails(PastAppointment appt) {
        // Any PDF takes precedence: it is shown in-app even when isEDVisit, isSurgery or
        // getPastAdmission is true.
        if (appt.getAvsPdfs() != null && appt.getAvsPdfs().size() > 0) {
            return true;
        }
        // With no PDFs, ED visits, surgeries and past admissions all fall back to the website
        // message; any other visit type can be shown in the app.
        return !appt.isEDVisit() && !appt.isSurgery() && !appt.getPastAdmission();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails right away here instead of
        // at the first PDF tap.
        if (context instanceof AvsPdfListListener) {
            this.avsPdfClickListener = (AvsPdfListListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AvsPdfListListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached host.
        avsPdfClickListener = null;
    }

    private void populateViews() {
        Context context = getContext();
        // A missing appointment or a fragment with no context shows nothing, and none of the
        // branches below run.
        if (this.appointment == null || context == null) {
            this.scrollView.setVisibility(View.GONE);
        } else {
            this.scrollView.setVisibility(View.VISIBLE);

            String visitTypeText;
            // Past admissions take their visit-type label from the hospital visit type; every
            // other visit uses the regular visit type.
            if (this.appointment.getPastAdmission()) {
                visitTypeText = this.appointment.getHospitalVisitType().getText(context);
            } else {
                visitTypeText = this.appointment.getVisitType().getText(context);
            }

            // The tertiary brand color is applied only when setTextIfNotEmpty reports that it set
            // the text.
            if (CurrencyFormatter.setTextIfNotEmpty(this.visitTypeView, visitTypeText)) {
                this.visitTypeView.setTextColor(Session.getServerTertiaryColor());
            }

            Provider primaryProvider = this.appointment.getPrimaryProvider();
            // With no primary provider an empty name is passed, which setTextIfNotEmpty treats as
            // empty.
            String providerName = primaryProvider != null ? primaryProvider.getName() : "";
            if (CurrencyFormatter.setTextIfNotEmpty(this.providerNameView, providerName)) {
                this.providerNameView.setTextColor(Session.getServerTertiaryColor());
            }
            String departmentName = "";
            // The department line shows the location for admissions and the provider's department
            // otherwise; for a non-admission with no provider it stays empty.
            if (appointment.getPastAdmission()) {
                departmentName = appointment.getLocationName();
            } else if (primaryProvider != null) {
                departmentName = primaryProvider.getDepartmentName();
            }

            CurrencyFormatter.setTextIfNotEmpty(this.departmentNameView, departmentName);

            String dateStr = "";
            // For an admission with both dates the result is two lines, admission first and
            // discharge second; with only a discharge date it is a single line with no leading
            // break, and with neither the string stays empty.
            if (appointment.getPastAdmission()) {
                if (appointment.getAdmissionDate() != null) {
                    String admissionDateStr = DateUtil.formatStyled(context, appointment.getAdmissionDate(), DateUtil.DateStyle.LONG);
                    dateStr = dateStr + context.getString(R.string.wp_appointment_admission_date_string, admissionDateStr);
                }
                if (appointment.getDischargeDate() != null) {
                    if (!StringUtils.isNullOrEmpty(dateStr)) {
                        dateStr = dateStr + "\n"; // line break
                    }
                    String dischargeDateStr = DateUtil.formatStyled(context, this.appointment.getDischargeDate(), DateUtil.DateStyle.LONG);
                    dateStr = dateStr + context.getString(R.string.wp_appointment_discharged_date_string, dischargeDateStr);
                }
            } else { // non-hospital
                DateUtil.DateStyle dateStyle = DateUtil.DateStyle.LONG;
                // A visit with a recorded time uses the medium date-and-time style; with no time
                // it falls back to the long date-only style.
                if (!appointment.isTimeNull()) {
                    dateStyle = DateUtil.DateStyle.MEDIUM_DATE_AND_TIME;
                }
                dateStr = DateUtil.formatStyled(context, appointment.getDateTime(), dateStyle);
            }
            CurrencyFormatter.setTextIfNotEmpty(this.dateView, dateStr);

            // For H2G-related features
            if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED) && this.appointment.getOrgInfo().isExternal()) {
                List<OrganizationInfo> orgInfoList = this.appointment.getOrgInfoList();
                // When the list is null, the visibility of the icon and the organization name is
                // not touched here.
                if (orgInfoList != null) {
                    this.extIconView.setVisibility(View.VISIBLE);
                    this.extOrgView.setVisibility(View.VISIBLE);
                    StringBuilder orgName = new StringBuilder();
                    // The organization names are joined one per line; for example, three
                    // organizations give three lines with two line breaks between them.
                    for (int i = 0; i < orgInfoList.size(); i++) {
                        orgName.append(orgInfoList.get(i).getOrganizationName());
                        // do not include a line break for the last item
                        if (i != orgInfoList.size() - 1) {
                            orgName.append("\n");
                        }
                    }

                    this.extOrgView.setText(orgName.toString());
                    // The icon is loaded for the appointment's own OrganizationInfo, not for the
                    // entries of orgInfoList.
                    CommunityUtil.loadOrganizationImage(getContext(), this.appointment.getOrgInfo(), this.extIconView);
                }
            } else {
                this.extIconView.setVisibility(View.GONE);
                this.extOrgView.setVisibility(View.GONE);
            }

            if (!this.canShowVisitDetails(appointment)) {
                // there is no visit details - we prompt the user to go to website
                this.addSeeWebsiteLink(this.visitSummaryLayout);
            } else if (appointment.getAvsPdfs() != null && appointment.getAvsPdfs().size() > 0) {
                this.addAvsPdfSections();
            } else {
                this.addDetailSections();
            }
        }
    }

    /**
     * Adds one clickable row per PDF, with no heading, using the PDF's toString as its text and a
     * brand-tinted icon.
     */
    private void addAvsPdfSections() {
        Activity activity = getActivity();
        // Returns quietly when the fragment has no activity, adding no rows.
        if (activity == null) {
            return;
        }
        Drawable arrow = ContextCompat.getDrawable(getActivity(), R.drawable.wp_icon_statements);
        ViewUtil.tintDrawableWithBrand(arrow);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        List<AvsPdf> avsPdfs = this.appointment.getAvsPdfs();
        for (int i = 0; i < avsPdfs.size(); i++) {
            // The loop index is copied into a final local so each click handler reports its own
            // row's position.
            final int avsPdfIndex = i;
            this.addClickableTextSection(layoutInflater, this.visitSummaryLayout, null, avsPdfs.get(i).toString(), arrow, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvsPdfListFragment.this.avsPdfClickListener.onAvsPdfClick(avsPdfIndex);
                }
            });
        }
    }

    /**
     * Builds one section for each VisitSection, in the order returned by getVisitSections.
     */
    private void addDetailSections() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        } else {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            List<VisitSection> sections = this.appointment.getVisitSections();
            Iterator sectionIterator = sections.iterator();

            while (sectionIterator.hasNext()) {
                VisitSection section = (VisitSection)sectionIterator.next();
                int count;
                String heading;
                // Reasons, diagnoses and medications use plural headings chosen by the item count;
                // the instruction sections use fixed headings, and the vitals section builds its
                // own heading.
                switch(section) {
                    case ReasonForVisit:
                        count = this.appointment.getReasons().size();
                        heading = this.getResources().getQuantityString(R.plurals.wp_pastappointment_reasons, count);
                        this.addListSection(layoutInflater, this.visitSummaryLayout, heading, this.appointment.getReasons());
                        break;
                    case Diagnosis:
                        count = this.appointment.getDiagnoses().size();
                        heading = this.getResources().getQuantityString(R.plurals.wp_pastappointment_diagnosis, count);
                        this.addListSection(layoutInflater, this.visitSummaryLayout, heading, this.appointment.getDiagnoses());
                        break;
                    case PatientInstructions:
                        heading = this.getString(R.string.wp_pastappointment_patientinstructions);
                        this.addTextSection(layoutInflater, this.visitSummaryLayout, heading, this.appointment.getPatientInstructions());
                        break;
                    case FollowUp:
                        heading = this.getString(R.string.wp_pastappointment_followupinstructions);
                        this.addTextSection(layoutInflater, this.visitSummaryLayout, heading, this.appointment.getFollowUpInstructions());
                        break;
                    case Medications:
                        count = this.appointment.getMedications().size();
                        heading = this.getResources().getQuantityString(R.plurals.wp_pastappointment_medications, count);
                        this.addMedicationsSection(layoutInflater, this.visitSummaryLayout, heading, this.appointment.getMedications());
                        break;
                    case Vitals:
                        this.addVitalsSection(layoutInflater, this.visitSummaryLayout);
                }
            }
        }
    }

    /**
     * Builds a headed section with one row per item, taking each row's text from the item's
     * toString.
     */
    private void addListSection(LayoutInflater inflater, ViewGroup container, String heading, List<?> items) {
        Object section = this.createSectionLayout(inflater, container, heading, (Drawable)null);
        int size = items.size();
        if (size > 0) {
            for(int i = 0; i < size; ++i) {
                // A thin separator is inserted before each item after the first, so n items get n
                // minus 1 separators.
                if (i != 0) {
                    ((LinearLayout)section).addView(inflater.inflate(R.layout.wp_thin_separator, container, false));
                }

                Object item = items.get(i);
                String itemText = item.toString();
                // Items whose text is null or empty add no row.
                if (!StringUtils.isNullOrEmpty(itemText)) {
                    this.addDetailItem(inflater, (LinearLayout)section, itemText);
                }
            }
        } else {
            // An empty list still shows one row, because addDetailItem turns empty text into the
            // no-data message.
            this.addDetailItem(inflater, (LinearLayout)section, "");
        }

    }

    /**
     * Adds a single row with the see-website message and no section heading.
     */
    private void addSeeWebsiteLink(ViewGroup container) {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        } else {
            TextView textView = (TextView)activity.getLayoutInflater().inflate(R.layout.wp_apt_past_detail_item, container, false);
            textView.setText(R.string.wp_pastappointment_seewebsite);
            container.addView(textView);
        }
    }

    /**
     * A text section is a clickable section with no icon and no listener, so the row does nothing
     * when tapped.
     */
    private void addTextSection(LayoutInflater inflater, ViewGroup container, String heading, String text) {
        this.addClickableTextSection(inflater, container, heading, text, (Drawable)null, (OnClickListener)null);
    }

    private void addClickableTextSection(LayoutInflater inflater, ViewGroup container, String heading, String text, Drawable arrowDraw, OnClickListener onClick) {
        LinearLayout section = this.createSectionLayout(inflater, container, heading, arrowDraw);
        section.setOnClickListener(onClick);
        this.addDetailItem(inflater, section, text);
    }

    /**
     * Empty text is replaced by the no-data string in the muted label color, so a section never
     * shows a blank row.
     */
    private void addDetailItem(LayoutInflater inflater, LinearLayout section, String text) {
        TextView textView = (TextView)inflater.inflate(R.layout.wp_apt_past_detail_item, section, false);
        int len = text.length();
        if (len > 0) {
            textView.setText(text);
        } else {
            textView.setText(R.string.wp_pastappointment_nodata);
            textView.setTextColor(UiCompat.getColorCompat(this.getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }

        section.addView(textView);
    }

    /**
     * Inflates a section, adds it to container, and returns its inner item container, not the
     * section root; callers add their rows to that inner layout.
     */
    private LinearLayout createSectionLayout(LayoutInflater inflater, ViewGroup container, String heading, Drawable drawable) {
        View section = inflater.inflate(R.layout.wp_apt_past_appointment_section, container, false);
        TextView headingView = (TextView)section.findViewById(R.id.PastAppointment_SectionHeader);
        // A null heading hides the header view, which is how PDF rows appear without a heading.
        if (heading != null) {
            headingView.setText(heading);
            headingView.setTextColor(Session.getServerQuaternaryColor());
        } else {
            headingView.setVisibility(View.GONE);
        }

        ImageView itemView = (ImageView)section.findViewById(R.id.wp_item_image);
        // The image view is hidden when no drawable is given.
        if (drawable != null) {
            itemView.setImageDrawable(drawable);
        } else {
            itemView.setVisibility(View.GONE);
        }

        container.addView(section);
        return (LinearLayout)section.findViewById(R.id.wp_appointment_detail_item_container);
    }

    private void addVitalsSection(LayoutInflater inflater, ViewGroup container) {
        Vitals vitals = this.appointment.getVitals();
        // Passing container as the root attaches the vitals layout right away and returns
        // container itself, so the lookups below search the whole container.
        View section = inflater.inflate(R.layout.wp_apt_pastappointment_vitals, container);
        TextView headingView = (TextView)section.findViewById(R.id.wp_appointment_past_vitals_header);
        headingView.setTextColor(Session.getServerQuaternaryColor());
        // The heading uses a plural form chosen by how many vital values are present.
        headingView.setText(this.getResources().getQuantityString(R.plurals.wp_pastappointment_vitals, vitals.countValues()));
        TextView emptyVitalsView = (TextView)section.findViewById(R.id.PastAppointment_VitalsNoData);
        View vitalsContainer = section.findViewById(R.id.PastAppointment_Vitals);
        TextView bpView = (TextView)section.findViewById(R.id.PastAppointment_BPText);
        TextView pulseView = (TextView)section.findViewById(R.id.PastAppointment_PulseText);
        TextView tempView = (TextView)section.findViewById(R.id.PastAppointment_TempText);
        TextView respView = (TextView)section.findViewById(R.id.PastAppointment_RespirationText);
        TextView heightView = (TextView)section.findViewById(R.id.PastAppointment_HeightText);
        TextView weightView = (TextView)section.findViewById(R.id.PastAppointment_WeightText);
        // When any values exist, each of the six readings is shown, with missing ones replaced by
        // the no-reading string; otherwise the values block is hidden and only the no-data view
        // shows.
        if (vitals.hasValues()) {
            emptyVitalsView.setVisibility(View.GONE);
            vitalsContainer.setVisibility(View.VISIBLE);
            vitalsContainer.setBackgroundColor(Session.getServerSenaryColor());
            bpView.setText(this.vitalOrNoReading(vitals.getBloodPressure()));
            pulseView.setText(this.vitalOrNoReading(vitals.getPulse()));
            // The temperature is formatted by UnitConversionUtil before the empty check, so the
            // check applies to the formatted string.
            tempView.setText(this.vitalOrNoReading(UnitConversionUtil.formatTemperature(vitals.getTemperature())));
            respView.setText(this.vitalOrNoReading(vitals.getResp()));
            heightView.setText(this.vitalOrNoReading(vitals.getHeight()));
            weightView.setText(this.vitalOrNoReading(vitals.getWeight()));
        } else {
            vitalsContainer.setVisibility(View.GONE);
            emptyVitalsView.setTextColor(UiCompat.getColorCompat(this.getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }

    }

    /**
     * Null or empty readings become the localized no-reading string; this relies on the fragment
     * having a context.
     */
    private String vitalOrNoReading(String vital) {
        return StringUtils.isNullOrEmpty(vital) ? getContext().getString(R.string.wp_pastappointment_vital_noreading) : vital;
    }

    private void addMedicationsSection(LayoutInflater inflater, ViewGroup container, String heading, List<Medication> medications) {
        // The whole medications section is added only when the MEDSREVIEW flag is set for the
        // local user; without it nothing is added, not even the heading.
        if (Session.hasFlagForIndex("MEDSREVIEW", Session.getLocalUserIndex())) {
            boolean hasDuplicateMeds = this.hasDuplicateMedications(medications);
            // Without any flagged medication the plain list layout is used; otherwise a layout
            // with a duplicate-medication warning is used.
            if (!hasDuplicateMeds) {
                this.addListSection(inflater, container, heading, medications);
            } else {
                View section = inflater.inflate(R.layout.wp_apt_past_medications, container, false);
                TextView headingView = (TextView)section.findViewById(R.id.PastAppointment_MedicationsHeader);
                headingView.setText(heading);
                headingView.setTextColor(Session.getServerQuaternaryColor());
                container.addView(section);
                TextView warningHolder = (TextView)section.findViewById(R.id.wp_pastappointment_warningsholder);
                warningHolder.setText(R.string.wp_pastappointment_duplicatemedswarning);
                LinearLayout medsContainer = (LinearLayout)section.findViewById(R.id.wp_appointment_meds_item_container);

                for(int i = 0; i < medications.size(); ++i) {
                    if (i != 0) {
                        medsContainer.addView(inflater.inflate(R.layout.wp_thin_separator, container, false));
                    }

                    Medication medication = medications.get(i);
                    String medicationName = medication.toString();
                    // Flagged medications with a non-empty name get the warning row style; the
                    // rest, including flagged ones with an empty name, go through addDetailItem.
                    if (medication.isPossibleDuplicate() && medicationName.length() > 0) {
                        View warning = inflater.inflate(R.layout.wp_apt_past_detail_item_warning, medsContainer, false);
                        TextView itemView = (TextView)warning.findViewById(R.id.wp_PastAppointment_Section_Item_Warning_Text);
                        itemView.setText(medicationName);
                        medsContainer.addView(warning);
                    } else {
                        this.addDetailItem(inflater, medsContainer, medicationName);
                    }
                }

            }
        }
    }

    /**
     * Stops at the first medication flagged as a possible duplicate and returns true; an empty
     * list, or one with no flagged medication, returns false.
     */
    private boolean hasDuplicateMedications(List<Medication> medications) {
        Iterator medicationIterator = medications.iterator();

        Medication med;
        do {
            if (!medicationIterator.hasNext()) {
                return false;
            }

            med = (Medication)medicationIterator.next();
        } while(!med.isPossibleDuplicate());

        return true;
    }
}
