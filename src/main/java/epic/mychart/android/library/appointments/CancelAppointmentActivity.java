/*
 * Lets a patient cancel an appointment outright or send a cancellation request, then reports the
 * cancelled appointments back to the caller. onCreate reads the appointment and the requested
 * mode, and the base class drives setupViews, loadData and displayData; saveState, restoreState
 * and the retained-data hooks carry the chosen reason and fetched data across recreation. In
 * direct mode loadData fetches linked appointments and cancel reasons, and the callback calls
 * displayData to fill the picker and list; in request mode content shows at once. Both modes fill
 * cancelledAppointmentIds, which buildCancelRequest serializes and handleCancelResponse returns on
 * success.
 */
package epic.mychart.android.library.appointments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.CancelReason;
import epic.mychart.android.library.appointments.Models.LinkedAppointments;
import epic.mychart.android.library.appointments.Services.CancelAppointmentResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.ChoicePicker;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.messages.ToastLengthFilter;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for cancelling or sending an appointment cancel request
 */
public class CancelAppointmentActivity extends TitledMyChartActivity implements TextWatcher {
    /**
     * Set true at the end of displayData and returned by isLoadingData.
     */
    private boolean isLoaded;
    /**
     * True only when the caller asked for a direct cancel and the session or appointment allows
     * one; it picks whether linked data is fetched, which endpoint is used, what the request body
     * holds and which success toast shows.
     */
    private boolean isDirectCancel;
    /**
     * True once restoreRetainedData receives non-null linked-appointment data kept from before
     * recreation.
     */
    private boolean hasLinkedData;
    /**
     * Set by restoreState; isDataLoaded needs it before it will skip reloading.
     */
    private boolean restored;
    /**
     * Set when the linked-appointments fetch succeeds in this instance, from either fetch path.
     */
    private boolean hasLinkedAppointments;
    private View loadingView;
    private View contentView;

    /**
     * -1 means no reason has been chosen. restoreState overwrites it, and displayData passes
     * it to the picker.
     */
    private int selectedReasonIndex = -1;
    /**
     * Read from the intent extras in onCreate; every later step reads it.
     */
    private Appointment appointment;
    /**
     * Direct-mode server response holding linked appointments, cancel reasons and the comment and
     * reason-required settings; kept across recreation through getRetainedData.
     */
    private LinkedAppointments linkedAppointments;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_cancel_appointment;
    }

    //Ids of the appointments to cancel
    private final ArrayList<String> cancelledAppointmentIds = new ArrayList<>();
    //The list of reasons the appointment may be canceled for this org
    private List<CancelReason> cancelReasons;

    //UI Elements
    private ChoicePicker reasonSpinner;
    private EditText messageField;
    private CustomButton cancelButton;
    private LinearLayout linkedAppointmentsRoot;
    private TextView linkedAppointmentsHeader;
    private LinearLayout linkedAppointmentsContainer;

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static Intent newIntent(Context context, Appointment theAppointment, boolean isDirCancel) {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        intent.putExtra("appointment", theAppointment);
        intent.putExtra("isDirCancel", isDirCancel);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        //Try to pull the appointment information out of the Extras
        Bundle extras = getIntent().getExtras();
        boolean dirCancel = false;
        if (extras != null) {
            appointment = extras.getParcelable("appointment");
            dirCancel = extras.getBoolean("isDirCancel");
        }
        // Direct mode needs both the caller's request and permission: with dirCancel true and no
        // APPTDIRCANCEL flag, an external-org appointment whose canCancelDirect is true still gets
        // direct mode, while a non-external one falls to request mode.
        isDirectCancel = (Session.hasCurrentFlag("APPTDIRCANCEL") || (appointment.isExternalOrg() && appointment.canCancelDirect())) && dirCancel;
        // The screen stays only if some cancel path is allowed; the default RESULT_CANCELED result
        // means the caller sees no cancellation unless handleCancelResponse later replaces it with
        // result code 101.
        if (Session.hasCurrentFlag("APPTCANCEL") || Session.hasCurrentFlag("APPTDIRCANCEL") || appointment.isExternalOrg() || (appointment.canCancelDirect() || appointment.canCancel())) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is audited; every key still goes on to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Record that the user backed out without cancelling
            CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.AppointmentDirCancel, AuditEntry.AuditAction.Put, "did not cancel"));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void loadData() {
        // Cleared so a repeated load does not add the same ids twice.
        cancelledAppointmentIds.clear();
        if (isDirectCancel) {
            // In this mode the ids are filled later by setUpLinkedAppointments, once the fetched
            // data arrives.
            fetchLinkedAppointments();
        } else {
            // Request mode needs no server data, so content is shown at once and the ids come from
            // the appointment itself.
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            // Collects each component appointment's getAppointmentDate value, or the appointment's
            // own value when it has no components.
            if (appointment.hasComponentAppointments()) {
                List<String> linkedIds = ListUtil.map(appointment.getComponentAppointments(), new ListUtil.IMapping<Appointment, String>() {
                    @Override
                    public String apply(Appointment appointment) {
                        return appointment.getAppointmentDate();
                    }
                });
                cancelledAppointmentIds.addAll(linkedIds);
            } else {
                cancelledAppointmentIds.add(appointment.getAppointmentDate());
            }
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        // Stores -1 if setupViews has not created the picker yet, the same value used for no
        // chosen reason.
        outState.putInt("PARCEL_SELECTEDREASON", reasonSpinner != null ? reasonSpinner.getSelectedIndex() : -1);
    }

    @Override
    protected void restoreState(Bundle savedInstance) {
        // The restored flag feeds isDataLoaded, and the saved index is reapplied in displayData.
        selectedReasonIndex = savedInstance.getInt("PARCEL_SELECTEDREASON");
        restored = true;
    }

    @Override
    protected Object getRetainedData() {
        return linkedAppointments;
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        // Null means nothing was retained, so hasLinkedData stays false and false is returned.
        if (data != null) {
            linkedAppointments = (LinkedAppointments) data;
            hasLinkedData = true;
        }
        return hasLinkedData;
    }

    @Override
    protected void setupViews() {
        findViewById(R.id.wp_cancel_root).setBackgroundColor(Session.getServerSenaryColor());
        //Grab local references to the UI components
        loadingView = findViewById(R.id.wp_cancelAppt_loadingDialog);
        contentView = findViewById(R.id.wp_cancel_views);
        contentView.setBackgroundColor(Session.getServerSenaryColor());
        TextView tv = (TextView) findViewById(R.id.CancelAppt_Reasons);
        reasonSpinner = new ChoicePicker<>(tv, R.string.wp_cancelappt_selectcancelreason);
        messageField = (EditText) findViewById(R.id.CancelAppt_MessageBody);
        // The bordered text-area background and accent stroke apply only on Lollipop and later;
        // the cast relies on that drawable being a GradientDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageField.setBackgroundResource(R.drawable.wp_text_area_border);
            ((GradientDrawable) messageField.getBackground()).setStroke(1, Session.getServerAccentColor());
        }
        messageField.addTextChangedListener(this);
        cancelButton = (CustomButton) findViewById(R.id.CancelAppt_CancelButton);
        linkedAppointmentsRoot = (LinearLayout) findViewById(R.id.wp_linked_appointments_root);
        linkedAppointmentsHeader = (TextView) findViewById(R.id.wp_linked_appointments_header_label);
        linkedAppointmentsContainer = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);
        // Runs only after every view is found, since it sets text on messageField and
        // cancelButton, and setUpListeners needs cancelButton and reasonSpinner.
        setupFooterBackground();
        setUpListeners();
    }

    @Override
    protected void displayData() {
        // Only direct mode fills reasons, because populateReasons reads linkedAppointments, which
        // is null until the fetch or retained data supplies it.
        if (isDirectCancel) {
            populateReasons();
        }
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        // Reapplies the index saved across recreation; -1 leaves nothing selected.
        reasonSpinner.select(selectedReasonIndex);
        isLoaded = true;
    }

    @Override
    protected boolean isLoadingData() {
        return isLoaded;
    }

    @Override
    protected boolean isDataLoaded() {
        // Tells the base class whether loading can be skipped. Direct mode counts as loaded after
        // a fetch in this instance, or when retained data and saved state both came back; request
        // mode counts only after a restore. For example, a direct-mode rotation with retained data
        // sets hasLinkedData and restored, so the fetch is not repeated.
        return (isDirectCancel && ((hasLinkedData && restored) || hasLinkedAppointments))
                || (!isDirectCancel && restored);
    }

    private String buildCancelRequest(String reasonId, String message) {
        try {
            // Each id in cancelledAppointmentIds gets its own AppointmentToRequestCancel element,
            // followed by the reason id, comment, external flag, organization id and
            // SeparateMessages (whether the appointment has components); only request mode adds a
            // subject.
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2010_Service);
            writer.startUtf8Document();
            writer.startElement("CancelAppointment");
            writer.startElement("Appointments");
            for (String id : cancelledAppointmentIds) {
                writer.startElement("AppointmentToRequestCancel");
                writer.writeElement("Dat", id);
                writer.endElement("AppointmentToRequestCancel");
            }
            writer.endElement("Appointments");
            writer.writeElement("Reason", reasonId);
            writer.writeElement("Comment", message);
            writer.writeElement("IsExternal", Boolean.toString(appointment.isExternalOrg()));
            writer.writeElement("OrganizationId", appointment.getOrgInfo().getOrganizationId());
            writer.writeElement("SeparateMessages", Boolean.toString(appointment.hasComponentAppointments()));
            if (!isDirectCancel) {
                writer.writeElement("CancellationSubject", getString(R.string.wp_appointment_cancel_request_subject));
            }
            writer.endElement("CancelAppointment");
            writer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            ServiceResult result = new ServiceResult();
            result.setError(e);
            handleResult(result, false);
        }
        return "";
    }

    @SuppressLint("SetTextI18n")
    private void setupFooterBackground() {
        setTitle(SpringboardFeature.APPOINTMENTS_LIST.getName(this));
        TextView titleTextView = (TextView) findViewById(R.id.CancelAppt_ApptTitle);
        titleTextView.setText(appointment.getVisitType().getText(this));
        titleTextView.setTextColor(Session.getServerAccentColor());

        TextView provider = (TextView) findViewById(R.id.CancelAppt_ProviderName);
        provider.setTextColor(Session.getServerAccentColor());
        // Provider, date, time and department labels are each hidden by setTextOrHide when their
        // value is null.
        String providerName = appointment.getPrimaryProvider() != null ? appointment.getPrimaryProvider().getName() : null;
        CurrencyFormatter.setTextOrHide(provider, providerName);

        String dateAndTime = null;
        TextView dateLabel = (TextView) findViewById(R.id.CancelAppt_DateLabel);
        Date apptDate = appointment.getDateTime();
        // Upcoming ED visits show an expected-date sentence; others show full date and time only
        // when a scheduled time exists, otherwise the date label is hidden.
        if (apptDate != null) {
            if (appointment.isUpcomingED()) {
                dateAndTime = getString(R.string.wp_ed_visit_expected_date, DateUtil.formatWithStyle(this, apptDate, DateUtil.DateStyle.DAY_IN_WEEK_AND_FULL_MONTH, appointment.getEffectiveTimeZone()));
            } else if (AppointmentDisplayUtil.hasScheduledTime(appointment)) {
                dateAndTime = DateUtil.formatWithStyle(this, apptDate, DateUtil.DateStyle.FULL, appointment.getEffectiveTimeZone());
            }
        }
        CurrencyFormatter.setTextOrHide(dateLabel, dateAndTime);

        TextView timeLabel = (TextView) findViewById(R.id.CancelAppt_TimeLabel);
        // Upcoming ED visits get no time line; otherwise check-in-capable appointments show join
        // or arrival text and the rest show expected-time text.
        String timeAndArrivalText = appointment.isUpcomingED() ? null :
                appointment.isCheckInAvailable() ? AppointmentDisplayUtil.getJoinOrArrivalText(this, appointment) :
                        AppointmentDisplayUtil.getExpectedTimeText(this, appointment);
        CurrencyFormatter.setTextOrHide(timeLabel, timeAndArrivalText);

        TextView departmentLabel = (TextView) findViewById(R.id.CancelAppt_DepartmentLabel);
        // The department shows only for in-person appointments that have a primary department.
        String dept = AppointmentDisplayUtil.isScheduledInPerson(appointment) && appointment.getPrimaryDepartment() != null ? appointment.getPrimaryDepartment().getName() : null;
        CurrencyFormatter.setTextOrHide(departmentLabel, dept);

        //Setup the comment field, attaching the correct warning message
        String warningMessage = String.format(getString(R.string.wp_cancelappt_commentlengthwarning), String.valueOf(1000));
        messageField.setFilters(new InputFilter[]{
                new ToastLengthFilter(this, 1000, warningMessage),
                new CharacterSetInputFilter(this)
        });
        if (appointment.isUpcomingED()) {
            cancelButton.setText(R.string.wp_visit_cancel_button_caption);
        } else {
            // Picks the plural caption by count: an appointment with 3 components gets the form
            // for 3, one without components the form for 1.
            int apptNum = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;
            cancelButton.setText(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, apptNum));
        }

        // In request mode the button is usable at once; in direct mode it stays pseudo-disabled
        // until populateReasons decides whether a reason is required.
        if (!isDirectCancel) {
            setCancelButtonEnabled(true);
            messageField.setVisibility(View.VISIBLE);
        } else {
            setCancelButtonEnabled(false);
        }
    }

    /**
     * Populates the Cancel Reason {@link ChoicePicker} control with
     * any values specified in the {@link LinkedAppointments} response.
     * Dims the Cancel button and reveals the Comments TextField as necessary.
     */
    private void populateReasons() {
        //Turn on the comments field
        if (linkedAppointments.getAllowComments()) {
            messageField.setVisibility(View.VISIBLE);
        }
        //If the cancel reasons list is NOT required, then enable the Cancel button
        if (!linkedAppointments.getCancelReasonRequired()) {
            setCancelButtonEnabled(true);
        }
        //Otherwise, set the field as required
        else {
            reasonSpinner.getTextView().setText(R.string.wp_cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        }
        // Runs before the reasons are read, so the linked list and ids are set even when the
        // response has no reasons.
        setUpLinkedAppointments();
        //List of reasons (if any) into the appropriate Spinner data source
        if (linkedAppointments.getCancelReasons() != null) {
            cancelReasons = linkedAppointments.getCancelReasons().getObjects();
            if (cancelReasons.size() > 0) {
                //If the first reason has a blank name then discard it
                if (cancelReasons.get(0).getName().length() == 0) {
                    // After this removal, picker index i matches cancelReasons.get(i), which
                    // sendCancelRequest relies on: with reasons blank, A and B, the picker shows A
                    // and B, and picking the second entry sends B's object id.
                    cancelReasons.remove(0);
                }
                // The size from getObjects only sets the starting capacity of the name list.
                List<String> tempDataSource = new ArrayList<>(linkedAppointments.getCancelReasons().getObjects().size());
                for (CancelReason reason : cancelReasons) {
                    tempDataSource.add(reason.getName());
                }
                reasonSpinner.setItems(tempDataSource);
                // Tapping the reason label opens the picker, and choosing any item lifts the
                // button's pseudo-disabled state.
                reasonSpinner.getTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonSpinner.show(CancelAppointmentActivity.this, v);
                    }
                });
                reasonSpinner.setOnSelectListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCancelButtonEnabled(true);
                    }
                });
                // The reason area stays hidden unless the response lists at least one reason.
                findViewById(R.id.wp_reason_root).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUpLinkedAppointments() {
        // A null appointment container is treated as an empty list.
        final DataContainer<Appointment> fetchedAppointments = linkedAppointments.getAppointments();
        final ArrayList<Appointment> allLinked = new ArrayList<>();
        if (fetchedAppointments != null) {
            allLinked.addAll(fetchedAppointments.getObjects());
        }
        // Cleared so this list replaces anything loadData put there.
        cancelledAppointmentIds.clear();
        final ArrayList<Appointment> displayedLinked = new ArrayList<>();
        // With components, the components come first and a fetched appointment is added only if it
        // is not already in the list (by equals); every displayed appointment's date value goes
        // into the ids.
        if (appointment.hasComponentAppointments()) {
            displayedLinked.addAll(appointment.getComponentAppointments());
            displayedLinked.addAll(
                    ListUtil.filter(allLinked, new ListUtil.IConditionalPredicate<Appointment>() {
                        @Override
                        public boolean test(Appointment allItem) {
                            return !displayedLinked.contains(allItem);
                        }
                    }));
            List<String> linkedIds = ListUtil.map(displayedLinked, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment object) {
                    return object.getAppointmentDate();
                }
            });
            cancelledAppointmentIds.addAll(linkedIds);
        } else {//Have to add the parent appointment
            displayedLinked.addAll(allLinked);
            // Without components the parent's own value is added, but the header counts only
            // fetched ones: with two fetched appointments, the ids hold three entries while the
            // header shows 2.
            cancelledAppointmentIds.add(appointment.getAppointmentDate());
            List<String> linkedIds = ListUtil.map(allLinked, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment object) {
                    return object.getAppointmentDate();
                }
            });
            cancelledAppointmentIds.addAll(linkedIds);
        }
        if (displayedLinked.size() > 0) {
            linkedAppointmentsRoot.setVisibility(View.VISIBLE);
            linkedAppointmentsHeader.setText(getString(R.string.wp_linked_appointment_cancellation_related_text, Integer.toString(displayedLinked.size())));
            final LinearLayout container = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);
            for (Appointment entry : displayedLinked) {
                View linked = createLinkedAppointmentView(container, entry);
                container.addView(linked, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // The list starts collapsed; each header tap expands it when the container is GONE and
            // collapses it otherwise.
            container.setVisibility(View.GONE);
            linkedAppointmentsHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (container.getVisibility() == View.GONE) {
                        expandLinkedAppointments();
                    } else {
                        collapseLinkedAppointments();
                    }
                }
            });
        } else {
            linkedAppointmentsRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Inflated against the parent but not attached, so the caller can add it with its own layout
     * params; the subtitle is left unset when there is no primary provider.
     */
    private View createLinkedAppointmentView(LinearLayout parent, Appointment linkedAppointment) {
        View view = getLayoutInflater().inflate(R.layout.wp_list_item, parent, false);
        TextView itemTitle = (TextView) view.findViewById(R.id.ListItem_Title);
        TextView itemSubTitle = (TextView) view.findViewById(R.id.ListItem_SubTitle);
        TextView date = (TextView) view.findViewById(R.id.ListItem_Date);
        itemTitle.setVisibility(View.VISIBLE);
        itemSubTitle.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);

        itemTitle.setText(linkedAppointment.getVisitType().getText(getApplicationContext()));
        if (linkedAppointment.getPrimaryProvider() != null) {
            itemSubTitle.setText(linkedAppointment.getPrimaryProvider().getName());
        }
        date.setText(DateUtil.formatStyled(view.getContext(), linkedAppointment.getDateTime(), DateUtil.DateStyle.RELATIVE));
        return view;
    }

    /**
     * Collapses the list of linked appointments.
     */
    public void collapseLinkedAppointments() {
        // Animates the height from its current value to 0 over 250 ms, writing each frame into the
        // layout params, and hides the container at 0 so the next header tap expands it.
        ValueAnimator anim = ValueAnimator.ofInt(linkedAppointmentsContainer.getHeight(), 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = linkedAppointmentsContainer.getLayoutParams();
                layoutParams.height = val;
                linkedAppointmentsContainer.requestLayout();
                if (val == 0) {
                    linkedAppointmentsContainer.setVisibility(View.GONE);
                }
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    /**
     * Expands the list of linked appointments.
     */
    public void expandLinkedAppointments() {
        // Shown first, then animated from 0 up to the natural height that measureLinkedHeight
        // reports.
        linkedAppointmentsContainer.setVisibility(View.VISIBLE);

        final int targetHeight = measureLinkedHeight();

        ValueAnimator anim = ValueAnimator.ofInt(0, targetHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = linkedAppointmentsContainer.getLayoutParams();
                layoutParams.height = val;
                linkedAppointmentsContainer.setVisibility(View.VISIBLE);
                linkedAppointmentsContainer.requestLayout();
                if (val == targetHeight) {
                    // The last frame switches the height back to WRAP_CONTENT so the container is
                    // not held at the measured pixel height.
                    linkedAppointmentsContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    /**
     * Measures and returns the height of the linked appointments list
     *
     * @return the measured height of the linked appointments list
     */
    private int measureLinkedHeight() {
        // Width comes from the root's current width in EXACTLY mode, less the root's horizontal
        // padding through getChildMeasureSpec, so the root must already be laid out.
        int linkedRootWidthSpec = View.MeasureSpec.makeMeasureSpec(linkedAppointmentsRoot.getWidth(), View.MeasureSpec.EXACTLY);
        // getChildMeasureSpec reads the container's layout-param width, so params are supplied
        // when absent.
        if (linkedAppointmentsContainer.getLayoutParams() == null) {
            linkedAppointmentsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int linkedContainerWidthSpec = ViewGroup.getChildMeasureSpec(linkedRootWidthSpec, linkedAppointmentsRoot.getPaddingLeft() + linkedAppointmentsRoot.getPaddingRight(), linkedAppointmentsContainer.getLayoutParams().width);
        // A height spec of 0 is UNSPECIFIED mode with size 0, letting the container report its
        // full content height.
        linkedAppointmentsContainer.measure(linkedContainerWidthSpec, 0);
        return linkedAppointmentsContainer.getMeasuredHeight();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Typing a comment counts as user activity for the idle timeout.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        IdleTimerManager.restartTimer();
    }

    /**
     * Sets the pseudo-enabled state of the Cancel button
     */
    private void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setPseudoEnabled(enabled);
    }

    private void setUpListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndCancel();
            }
        });
        // In direct mode populateReasons also sets a select listener on the picker.
        reasonSpinner.setOnSelectListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton.setEnabled(true);
            }
        });
    }

    /**
     * Determines whether the validation requirements have all been met; if any of them have not then a warning is displayed with specific information.
     * <p>
     * If they pass, calls {@link CancelAppointmentActivity#sendCancelRequest()} to perform the Cancel request.
     */
    private void validateAndCancel() {
        // Direct mode sends nothing until linked data exists, from a fetch or from retained data;
        // request mode always proceeds.
        if (!isDirectCancel || hasLinkedAppointments || hasLinkedData) {
            if (isDirectCancel) {
                /*
                 * determine if a reason is required and [if so] has been set
				 */
                int reasonIndex = reasonSpinner.getSelectedIndex();
                // Warns and stops when the response requires a reason and none is selected (-1).
                if (linkedAppointments.getCancelReasonRequired() && reasonIndex == -1) {
                    showWarning(R.string.wp_cancelappt_reasonrequiredmsg);
                    return;
                }
            }
            sendCancelRequest();
        }
    }

    private void fetchLinkedAppointments() {
        final String appointmentDate = appointment.getAppointmentDate();
        // With the XORG_TELEHEALTH feature the request is posted to the 2018 service; otherwise a
        // GET is made with the appointment's date value as its only parameter.
        if (Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.XORG_TELEHEALTH)) {
            fetchLinkedAppointmentsSecure(appointmentDate);
        } else {
            ServiceTask<LinkedAppointments> linkedAppointmentsTask = new ServiceTask<>(this, new ServiceCallback<LinkedAppointments>() {
                @Override
                public void onSuccess(LinkedAppointments response) {
                    linkedAppointments = response;
                    // This flag lets isDataLoaded and validateAndCancel treat the direct flow as
                    // loaded.
                    hasLinkedAppointments = true;
                    // displayData runs from this callback, only after the data has arrived.
                    displayData();
                }

                @Override
                public void onFailure(ServiceResult result) {
                    handleResult(result, true);
                }
            });
            linkedAppointmentsTask.getObject("linkedAppointments", new String[]{appointmentDate}, LinkedAppointments.class, "LinkedAppointments");
        }
    }

    private void fetchLinkedAppointmentsSecure(String appointmentDate) {
        ServiceTask<OrganizationGroup> linkedTask = new ServiceTask<>(this, new ServiceCallback<OrganizationGroup>() {
            @Override
            public void onSuccess(OrganizationGroup response) {
                // The 2018 reply arrives as an OrganizationGroup whose getName() string holds
                // LinkedAppointments XML, which is parsed here.
                linkedAppointments = XmlUtils.parseObject(response.getName(), "LinkedAppointments", LinkedAppointments.class);
                hasLinkedAppointments = true;
                displayData();
            }

            @Override
            public void onFailure(ServiceResult result) {
                handleResult(result, true);
            }
        });
        linkedTask.setService(ServiceTask.ServiceVersion.MyChart_2018_Service);
        try {
            String body = LinkedAppointments.buildGetLinkedAppointmentsRequest(appointmentDate, appointment.getOrgInfo());
            linkedTask.setResultClass(OrganizationGroup.class);
            linkedTask.post("linkedAppointments", body, Session.getLocalUserIndex());
        } catch (IOException e) {
            ServiceResult result = new ServiceResult();
            result.setError(e);
            handleResult(result, false);
        }
    }

    /**
     * Submits an asynchronous request to the MyChart service allowing a patient to cancel or submit a cancel request for this appointment
     */
    private void sendCancelRequest() {
        // Stays empty in request mode and when no reason is chosen.
        String reasonToSend = "";
        String comment = messageField.getText().toString();
        /*
         * direct cancels send the selected reason; cancel requests sent by a proxy say so in the comment
		 */
        if (isDirectCancel) {
            if (reasonSpinner.getSelectedIndex() != -1) {
                reasonToSend = cancelReasons.get(reasonSpinner.getSelectedIndex()).getObjectId();
            }

            /*
             * wipe comment if org doesn't display it
             */
            if (!linkedAppointments.getAllowComments()) {
                comment = "";
            }

        } else if (Session.isCurrentProxy() && !Session.isFinlandEnv()) {
            String proxyNote = getString(R.string.wp_compose_messagesentbyproxy,
                    Session.getUser().getName(),
                    PatientNames.getDisplayName(Session.getCurrentPatientAccess()));

            // The proxy note and the typed comment are joined with a blank line between them; the
            // note is skipped in direct mode and in the Finland environment.
            comment = proxyNote + "\n\n" + comment;
        }
        ServiceTask<String> cancelTask = new ServiceTask<>(this, getString(R.string.wp_cancelappt_canceling), new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                handleCancelResponse(response);
            }

            @Override
            public void onFailure(ServiceResult result) {
                handleResult(result, false);
            }
        });

        // Direct mode posts to cancelAppointment and request mode to cancelAppointmentRequest,
        // with the same body shape.
        cancelTask.post(isDirectCancel ? "cancelAppointment" : "cancelAppointmentRequest", buildCancelRequest(reasonToSend, comment), Session.getLocalUserIndex());
    }

    private void handleCancelResponse(String response) {
        if (response != null) {
            // The reply is parsed with "boolean" as its root element into a
            // CancelAppointmentResponse.
            CancelAppointmentResponse cancelResponse = XmlUtils.parseObject(response, "boolean", CancelAppointmentResponse.class);
            if (cancelResponse.getSuccess()) {
                GeofenceManager.setPromptSuppressed(false);
                /*
                 * report the cancelled appointments to the caller and confirm with a toast
                 */
                Intent intent = new Intent();
                // The caller gets the id list and mode under these keys, with result code 101
                // replacing the RESULT_CANCELED set in onCreate.
                intent.putExtra("extras_canceled_appts", cancelledAppointmentIds);
                intent.putExtra("isDirCancel", isDirectCancel);
                setResult(101, intent);

                if (isDirectCancel) {
                    if (appointment.isUpcomingED()) {
                        Toast.makeText(this, R.string.wp_visit_cancelled_direct_popup_message, Toast.LENGTH_LONG).show();
                    } else {
                        int apptNum = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_direct_cancellation_succeeded_alert_message, apptNum), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.wp_cancelappt_requestcancelconfirm, Toast.LENGTH_LONG).show();
                }

                // Account alerts are refreshed before the screen closes.
                AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
                this.finish();
            } else {
                // If cancel via MyChart failed, try to get patient to cancel via phone
                // We only support this if we have a phone number to call
                if (appointment != null && appointment.hasContactPhone()) {
                    final String telephone = appointment.getContactPhone();
                    // Dismissing the dialog closes the screen; the positive choice dials the
                    // number, and the negative choice adds nothing beyond that dismissal.
                    DialogHelper.showYesNoDialog(this, null,
                            getString(appointment.isUpcomingED() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel, telephone),
                            getString(R.string.wp_futureappointment_makecall),
                            getString(R.string.wp_futureappointment_donotmakecall),
                            new DialogHelper.YesNoListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialogInterface, int i) {
                                    CurrencyFormatter.dialPhone(CancelAppointmentActivity.this, telephone);
                                }

                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    CancelAppointmentActivity.this.finish();
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                } else {
                    // Without a contact phone, a failure alert is shown, with its own message for
                    // upcoming ED visits.
                    int failureMsg = appointment.isUpcomingED() ? R.string.wp_cancelvisit_attempt_failure_message : R.string.wp_cancelappt_attempt_failure_message;
                    showAlertFromResIds(R.string.wp_cancelappt_attempt_failure_title, failureMsg, true);
                }
            }
        } else {//Handle general failures
            // A null response means no usable reply: the failure is audited and a warning shown,
            // and the screen stays open.
            int message = appointment.isUpcomingED() ? R.string.wp_visit_cancel_fail_generic : R.string.wp_cancelappt_failure;
            CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.AppointmentCancel, AuditEntry.AuditAction.Put, "failed to cancel appointment"));
            showWarning(message);
        }
    }
}
