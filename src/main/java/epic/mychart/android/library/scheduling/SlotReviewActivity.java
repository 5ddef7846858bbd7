/*
 * Reviews one chosen appointment slot and then books it. On load it posts a slot-review request
 * built from the reason index, the provider-to-department map and the slot, then parses the reply
 * into slotReviewInfo. That reply either fills the screen or, when it carries an error code, ends
 * in a fatal error. The schedule button posts a second request with the same parameters plus the
 * typed comments, and on success navigates by the origin taken from the launching intent.
 * slotReviewInfo is the shared state: it decides whether scheduling is allowed, feeds the click
 * handlers and survives configuration changes as retained data.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.Services.PostAppointmentResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.messages.ToastLengthFilter;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Slot Review activity to complete scheduling process.
 *
 */
public class SlotReviewActivity extends TitledMyChartActivity {
    /**
     * Slot read from the intent; appendRequestParams writes its own XML last into both the review
     * and the post request.
     */
    private Slot slot;
    /**
     * Sent as ReasonForVisitIndex; onCreate falls back to -1 when the extra is absent.
     */
    private long reasonIndex;
    /**
     * Decides where navigateAfterSchedule sends the user after a successful booking.
     */
    private ScheduleStartActivity.ScheduleOrigin origin;
    /**
     * Null until the review reply is parsed or restored; isDataLoaded and isScheduleEnabled both
     * test it for null.
     */
    private AppointmentSlotDetails slotReviewInfo;
    /**
     * Maps each provider ID to its department IDs. For example {"P1": ["D1", "D2"]} becomes one
     * SlotRequestProvider with two SlotDepartment entries in the request.
     */
    private HashMap<String, ArrayList<String>> providerIds;

    //views
    private int iconSize;
    /**
     * setupViews shows loadingView and hides contentView; displayData swaps them once a reply
     * without an error code arrives.
     */
    private View loadingView;
    private View contentView;
    /**
     * Its text decides whether scheduling is allowed when comments are required, and it is sent as
     * Comments in the post request.
     */
    private EditText commentsEditText;
    private CustomButton scheduleButton;
    private TextView warningsText;
    private TextView instructionsText;
    private TextView departmentText;
    private TextView phoneText;
    private TextView phoneTextButton;
    private TextView providerText;
    private TextView directionsText;
    private TextView mapTextButton;
    private TextView visitTypeText;
    private TextView dateTimeText;
    /**
     * Replaced on every successful post reply; only success, timeout and the CSN are read from it.
     */
    private PostAppointmentResponse postAppointmentResponse;

    /**
     * Enforced by the ToastLengthFilter on the comments field; the same number is formatted into
     * the message that filter is given.
     */
    private static final int MAX_COMMENTS_LENGTH = 100;

    /**
     * This intent will create a Slot Review screen for the given parameters.
     * @param context              Context.
     * @param slot                 The selected slot.
     * @param reasonIndex          The reason for the visit.
     * @param providerIds          Used for the SlotReviewRequest.
     * @param scheduleOrigin       Indicates where scheduling is beginning.
     */
    public static Intent createIntent(Context context, Slot slot, long reasonIndex, HashMap<String, ArrayList<String>> providerIds, ScheduleStartActivity.ScheduleOrigin scheduleOrigin) {
        // The keys used here are the constants at the bottom of the class and must match the ones
        // onCreate reads. The map travels as a Serializable extra, since HashMap implements
        // Serializable.
        Intent intent = new Intent(context, SlotReviewActivity.class);
        intent.putExtra(SlotReviewActivity.INTENT_EXTRA_SLOT, slot);
        intent.putExtra(SlotReviewActivity.INTENT_EXTRA_REASON_INDEX, reasonIndex);
        intent.putExtra(SlotReviewActivity.INTENT_EXTRA_PROVIDER_IDS, providerIds);
        intent.putExtra(EXTRA_ORIGIN, scheduleOrigin);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The slot is read as a Parcelable, while origin and providerIds are read as Serializable
        // with unchecked casts.
        slot = intent.getParcelableExtra(INTENT_EXTRA_SLOT);
        reasonIndex = intent.getLongExtra(INTENT_EXTRA_REASON_INDEX, -1);
        origin = (ScheduleStartActivity.ScheduleOrigin) intent.getSerializableExtra(EXTRA_ORIGIN);
        providerIds = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra(INTENT_EXTRA_PROVIDER_IDS);
        // getDimension returns pixels as a float; the cast truncates it, and the value sizes the
        // phone and map icons in setupViews.
        iconSize = (int) getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_slot_review;
    }

    @Override
    protected void loadData() {

        // An empty reply, or one that fails to parse into slotReviewInfo, leaves the field null
        // and displayData is not called, so the loading view stays up.
        ServiceTask task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!StringUtils.isNullOrEmpty(result)) {
                    slotReviewInfo = XmlUtils.parseObject(result, "SlotReviewInformation", AppointmentSlotDetails.class);
                    if (slotReviewInfo != null) {
                        displayData();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                // Failures go to the base class handler with true as the second argument;
                // schedulePressed passes false for its post failures.
                handleServiceError(error, true);
            }
        });
        // The screen shows its own loading view, set up in setupViews, in place of the task's
        // loading indicator.
        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);

        // Posts to "scheduling/slotReview" for the current local user, using the service version
        // set on the line above.
        task.post("scheduling" + "/" + "slotReview", buildRequestXml(), Session.getLocalUserIndex());
    }

    /**
     * Wraps the shared parameters in a namespaced SlotReviewRequest root element.
     */
    private String buildRequestXml() {
        StringBuilder xmlBuilder = new StringBuilder();

        xmlBuilder.append(XmlUtils.openTagWithNamespace("SlotReviewRequest", ServiceTask.ServiceVersion.MyChart_2011_Service));

        appendRequestParams(xmlBuilder);

        xmlBuilder.append(XmlUtils.formatCloseTag("SlotReviewRequest"));

        return xmlBuilder.toString();
    }

    /**
     * Shared by the review and post requests, so both describe the same reason, providers and
     * slot. Elements are written in this order: ReasonForVisitIndex, UseTeams,
     * ProviderDepartments, then the slot's XML.
     */
    private void appendRequestParams(StringBuilder xmlBuilder) {
        xmlBuilder.append(XmlUtils.formatElement("ReasonForVisitIndex", Long.toString(reasonIndex)));
        xmlBuilder.append(XmlUtils.formatElement("UseTeams", "false"));

        xmlBuilder.append(XmlUtils.formatOpenTag("ProviderDepartments"));
        // HashMap iteration order is unspecified, so providers may appear in any order in the XML.
        for (String p : providerIds.keySet()) {
            xmlBuilder.append(XmlUtils.formatOpenTag("SlotRequestProvider"));
            xmlBuilder.append(XmlUtils.formatElement("ProviderID", p));
            xmlBuilder.append(XmlUtils.formatOpenTag("Departments"));
            // The lookup uses a key taken from keySet, so get returns that provider's list.
            for (String d : providerIds.get(p)) {
                xmlBuilder.append(XmlUtils.formatOpenTag("SlotDepartment"));
                xmlBuilder.append(XmlUtils.formatElement("ID", d));
                xmlBuilder.append(XmlUtils.formatElement("Name", ""));
                xmlBuilder.append(XmlUtils.formatCloseTag("SlotDepartment"));
            }
            xmlBuilder.append(XmlUtils.formatCloseTag("Departments"));
            xmlBuilder.append(XmlUtils.formatCloseTag("SlotRequestProvider"));
        }
        xmlBuilder.append(XmlUtils.formatCloseTag("ProviderDepartments"));

        slot.appendXml(xmlBuilder);
    }

    /**
     * Same parameters as the review request, under a PostAppointmentRequest root, followed by the
     * user's comments.
     */
    private String buildPostRequestXml(String comments) {
        StringBuilder xmlBuilder = new StringBuilder();

        xmlBuilder.append(XmlUtils.openTagWithNamespace("PostAppointmentRequest", ServiceTask.ServiceVersion.MyChart_2011_Service));

        appendRequestParams(xmlBuilder);
        // Text inside a CDATA section ends at the first "]]>", so any "]]>" the user types is
        // rewritten as "]]&gt;" before wrapping. Without this, a comment containing that sequence
        // would end the section early and the rest would be read as markup.
        xmlBuilder.append(XmlUtils.formatElement("Comments", "<![CDATA[" + comments.replace("]]>", "]]&gt;") + "]]>"));

        xmlBuilder.append(XmlUtils.formatCloseTag("PostAppointmentRequest"));

        return xmlBuilder.toString();
    }

    @Override
    protected Object getRetainedData() {
        return slotReviewInfo;
    }

    @Override
    protected boolean restoreRetainedData(Object model) {
        // Reports success only when a non-null model was restored; a null model yields false.
        slotReviewInfo = (AppointmentSlotDetails) model;

        return slotReviewInfo != null;
    }

    @Override
    protected boolean isDataLoaded() {
        // The data counts as loaded once a review reply has been parsed or restored.
        return slotReviewInfo != null;
    }

    /**
     * Nothing goes into the Bundle; the screen's data comes from the intent extras and the
     * retained slotReviewInfo.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected boolean isLoadingData() {
        // Always false; the review task is not tracked as in progress.
        return false;
    }

    @Override
    protected void setupViews() {
        // Tints the whole screen with the server-provided background color before individual views
        // are looked up.
        findViewById(R.id.SlotReview_Container).setBackgroundColor(Session.getServerSenaryColor());

        contentView = findViewById(R.id.SlotReview_Content);
        loadingView = findViewById(R.id.SlotReview_Loading);
        commentsEditText = (EditText) findViewById(R.id.SlotReview_Comments);
        scheduleButton = (CustomButton) findViewById(R.id.SlotReview_Schedule);
        warningsText = (TextView) findViewById(R.id.SlotReview_Warnings);
        instructionsText = (TextView) findViewById(R.id.SlotReview_Instructions);
        departmentText = (TextView) findViewById(R.id.SlotReview_Department);
        phoneText = (TextView) findViewById(R.id.SlotReview_Phone_Text);
        phoneTextButton = (TextView) findViewById(R.id.SlotReview_phoneTextButton);
        // Puts the call icon on the phone button, sized by iconSize and tinted with the server
        // accent color.
        ViewUtil.setIconDrawable(this, phoneTextButton, R.drawable.wp_icon_call, iconSize, Session.getServerAccentColor());
        providerText = (TextView) findViewById(R.id.SlotReview_Provider);
        directionsText = (TextView) findViewById(R.id.SlotReview_Directions_Text);
        mapTextButton = (TextView) findViewById(R.id.SlotReview_MapTextButton);
        ViewUtil.setIconDrawable(this, mapTextButton, R.drawable.wp_icon_directions, iconSize, Session.getServerAccentColor());
        visitTypeText = (TextView) findViewById(R.id.SlotReview_VisitType);
        // Visit type and date/time share the server tertiary color.
        visitTypeText.setTextColor(Session.getServerTertiaryColor());
        dateTimeText = (TextView) findViewById(R.id.SlotReview_DateTime);
        dateTimeText.setTextColor(Session.getServerTertiaryColor());

        // Content stays hidden until displayData succeeds. The error path calls showFatalError, so
        // the content is never revealed there.
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // The title stays blank until displayData sets it to the visit type name.
        this.setTitle("");

        setListeners();
    }

    private void setListeners() {
        // Re-evaluates the schedule button on key events. Returning false lets the EditText still
        // handle the key normally.
        commentsEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                setScheduleEnabled(isScheduleEnabled());
                return false;
            }
        });

        commentsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing also restarts the idle timer, so composing a comment counts as activity.
                setScheduleEnabled(isScheduleEnabled());
                IdleTimerManager.restartTimer();
            }
        });
        // Android runs input filters in array order, so the length limit applies before the
        // character-set filter.
        commentsEditText.setFilters(new InputFilter[]{new ToastLengthFilter(this, MAX_COMMENTS_LENGTH, getString(R.string.wp_slotreview_maxcommentslength, String.valueOf(MAX_COMMENTS_LENGTH))), new CharacterSetInputFilter(this)});

        // The phone text and its icon share one handler, and so do the address text and the map
        // icon below.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phonePressed(view);
            }
        });

        phoneTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phonePressed(v);
            }
        });

        directionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                directionsPressed(view);
            }
        });

        mapTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directionsPressed(v);
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                schedulePressed(view);
            }
        });
    }

    /**
     * Scheduling is allowed once review data is loaded and either comments are optional or the
     * field is non-empty. For example, with comments required, "" gives false and "x" gives true.
     */
    private boolean isScheduleEnabled() {
        return slotReviewInfo != null && (!slotReviewInfo.isCommentsRequired() || !StringUtils
                .isNullOrEmpty(commentsEditText.getText().toString()));
    }

    private void setScheduleEnabled(boolean enabled) {
        // schedulePressed checks isScheduleEnabled again and shows a warning when it is false.
        scheduleButton.setPseudoEnabled(enabled);
    }

    @Override
    protected void displayData() {
        // An empty error code means the slot can be booked; any other code goes to showError
        // instead of showing the content.
        if (StringUtils.isNullOrEmpty(slotReviewInfo.getErrorCode())) {
            setTitle(slotReviewInfo.getVisitType().getName());

            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // The starting button state and the hint both follow isCommentsRequired. After this,
            // the key and text listeners keep the button in step as the user types.
            if (!slotReviewInfo.isCommentsRequired()) {
                setScheduleEnabled(true);
                commentsEditText.setHint(R.string.wp_slotreview_comments);
            } else {
                setScheduleEnabled(false);
                commentsEditText.setHint(R.string.wp_slotreview_commentsrequired);
            }

            // Each section hides its own views when its data is missing.
            showDateTime();
            showDepartmentInfo();
            showInstructions();
            showWarnings();
        } else {
            showError();
        }
    }

    private void showError() {
        // Three codes are matched case-insensitively; any other code leaves resId at -1, and that
        // value is what showFatalError receives.
        int resId = -1;
        String error = slotReviewInfo.getErrorCode();
        if (error.equalsIgnoreCase("slottaken")) {
            resId = R.string.wp_slotreview_slottaken;
        } else if (error.equalsIgnoreCase("duplicatevisit")) {
            resId = R.string.wp_slotreview_duplicatevisit;
        } else if (error.equalsIgnoreCase("anotherappt")) {
            resId = R.string.wp_slotreview_anotherappt;
        }

        showFatalError(resId);
    }

    private void showWarnings() {
        // Each warning is mapped through getWarningText and joined with newlines. trim drops the
        // trailing newline before the text goes into the wp_slotreview_warning template. For
        // example, ["referralrequired", "custom"] gives the referral message, a newline, then
        // "custom".
        if (!slotReviewInfo.getWarnings().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String warning : slotReviewInfo.getWarnings()) {
                builder.append(getWarningText(warning)).append("\n");
            }
            warningsText.setText(String.format(getString(R.string.wp_slotreview_warning), builder.toString().trim()));
        } else {
            warningsText.setVisibility(View.GONE);
        }
    }

    /**
     * Known codes match case-insensitively to localized strings; any other warning is shown
     * exactly as received.
     */
    private String getWarningText(String warning) {
        if (warning.equalsIgnoreCase("referralrequired")) {
            return getString(R.string.wp_slotreview_referralrequired);
        } else if (warning.equalsIgnoreCase("servicenotcovered")) {
            return getString(R.string.wp_slotreview_servicenotcovered);
        } else if (warning.equalsIgnoreCase("provoutofnetwork")) {
            return getString(R.string.wp_slotreview_provoutofnetwork);
        } else {
            return warning;
        }
    }

    private void showInstructions() {
        // Hides the whole instructions card rather than leaving an empty text view.
        if (StringUtils.isNullOrEmpty(slotReviewInfo.getSchedulingInstructions())) {
            findViewById(R.id.SlotReview_InstructionsCard).setVisibility(View.GONE);
        } else {
            instructionsText.setText(slotReviewInfo.getSchedulingInstructions());
        }
    }

    private void showDepartmentInfo() {
        // Only the first schedule resource is shown.
        if (slotReviewInfo.getResources() != null && slotReviewInfo.getResources().size() > 0) {
            ScheduleResourcesParser departmentInfo = slotReviewInfo.getResources().get(0);
            Department dept = departmentInfo.getDepartment();
            Provider prov = departmentInfo.getProvider();
            // The visit type appears both in the title from displayData and in this text view.
            CurrencyFormatter.setTextOrHide(visitTypeText, slotReviewInfo.getVisitType().getName());

            CurrencyFormatter.setTextOrHide(departmentText, dept.getName());

            // The address is turned into text with toString; when that is empty, both the address
            // text and the map icon are hidden.
            String address = dept.getAddress().toString();
            if (!StringUtils.isNullOrEmpty(address)) {
                directionsText.setText(address);
                directionsText.setVisibility(View.VISIBLE);
                mapTextButton.setVisibility(View.VISIBLE);
            } else {
                directionsText.setVisibility(View.GONE);
                mapTextButton.setVisibility(View.GONE);
            }

            // The phone text and the call icon are shown or hidden together.
            String phone = dept.getPhoneNumber();
            if (!StringUtils.isNullOrEmpty(phone)) {
                phoneText.setText(phone);
                phoneText.setVisibility(View.VISIBLE);
                phoneTextButton.setVisibility(View.VISIBLE);
            } else {
                phoneText.setVisibility(View.GONE);
                phoneTextButton.setVisibility(View.GONE);
            }


            // The photo view is hidden along with the provider name when the first resource has no
            // provider.
            ProviderImageView img = (ProviderImageView) findViewById(R.id.SlotReview_Providerphoto);
            if (prov != null) {
                showProvider(prov, img);
            } else {
                providerText.setVisibility(View.GONE);
                img.setVisibility(View.GONE);
            }
        } else {
            visitTypeText.setVisibility(View.GONE);
            departmentText.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
            phoneTextButton.setVisibility(View.GONE);
            directionsText.setVisibility(View.GONE);
            mapTextButton.setVisibility(View.GONE);
            providerText.setVisibility(View.GONE);
        }
    }

    private void showProvider(Provider prov, ProviderImageView img) {
        CurrencyFormatter.setTextOrHide(providerText, prov.getName());

        // The photo is shown only when canLoadImage accepts the provider; otherwise it stays
        // hidden while the name is still shown.
        if (ProviderImageView.canLoadImage(prov)) {
            img.setVisibility(View.VISIBLE);
            img.loadImage(prov, prov.getName());
        } else {
            img.setVisibility(View.GONE);
        }
    }

    private void showDateTime() {
        // Both the date and the time must be present; if either is null, the whole line is hidden.
        if (slotReviewInfo.getTime() == null || slotReviewInfo.getDate() == null) {
            dateTimeText.setVisibility(View.GONE);
        } else {
            String date = DateUtil
                    .formatStyled(null, slotReviewInfo.getDate(), DateUtil.DateStyle.FULL);
            String time = DateUtil
                    .formatStyled(null, slotReviewInfo.getTime(), DateUtil.DateStyle.TIME);

            // The full-style date and the time fill the wp_slotreview_datetime template in that
            // order.
            dateTimeText.setText(getString(R.string.wp_slotreview_datetime, date, time));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Button Clicks
    ////////////////////////////////////////////////////////////////////////////////

    public void schedulePressed(View v) {
        // Repeats the enablement check at click time, so a missing required comment ends in a
        // warning and nothing is posted.
        if (!isScheduleEnabled()) {
            showWarning(R.string.wp_slotreview_commentsrequired);
            return;
        }
        // This task receives the activity and a scheduling message, unlike the review task, which
        // disabled its loading display.
        ServiceTask task = new ServiceTask<>(this, getString(R.string.wp_slotreview_scheduling), new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) throws Throwable {
                postAppointmentResponse = new PostAppointmentResponse();
                // Parses the reply from its PostAppointmentInformation element. Success leads to
                // navigation with the returned CSN; a timeout gets its own warning, and any other
                // outcome gets the generic failure warning.
                postAppointmentResponse.parseXml(XmlUtils.createParser(result), "PostAppointmentInformation");

                if (postAppointmentResponse.getSuccess()) {
                    navigateAfterSchedule(postAppointmentResponse.getCsn());
                } else if (postAppointmentResponse.getDidTimeout()) {
                    showWarning(R.string.wp_slotreview_didtimeout);
                } else {
                    showWarning(R.string.wp_slotreview_schedulefailed);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                handleServiceError(error, false);
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
        // The comment is read when the button is clicked, and buildPostRequestXml escapes it into
        // CDATA.
        task.post("scheduling" + "/" + "post", buildPostRequestXml(commentsEditText.getText().toString()), Session.getLocalUserIndex());
    }

    public void directionsPressed(View v) {
        // Highlights the tapped view before acting, as phonePressed also does.
        ViewUtil.animateHighlight(v);

        if (slotReviewInfo.getResources() != null && !slotReviewInfo.getResources().isEmpty()) {
            // Opens the map for the first resource's department address, the same address
            // showDepartmentInfo displays.
            CurrencyFormatter.openMap(this, slotReviewInfo.getResources().get(0).getDepartment()
                    .getAddress().toString(), "for scheduling appointment", v);
        }
    }

    public void phonePressed(View v) {
        ViewUtil.animateHighlight(v);
        // Dials the phone of the first resource's department, the same number showDepartmentInfo
        // displays.
        CurrencyFormatter.dialPhone(this, slotReviewInfo
                .getResources().get(0).getDepartment().getPhoneNumber());
    }

    /**
     * Fully qualified key strings shared by createIntent and onCreate.
     */
    private static final String INTENT_EXTRA_SLOT = "epic.mychart.android.library.scheduling" +
            ".SlotReviewActivity.intent_extra_slot";
    private static final String INTENT_EXTRA_REASON_INDEX = "epic.mychart.android.library.scheduling" +
            ".SlotReviewActivity.intent_extra_reason_index";
    private static final String INTENT_EXTRA_PROVIDER_IDS = "epic.mychart.android.library.scheduling" +
            ".SlotReviewActivity.intent_extra_provider_ids";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling" +
            ".SlotReviewActivity.EXTRA_ORIGIN";

    /**
     * To be called after scheduling an appointment. Shows a confirmation and returns to the screen
     * that scheduling was started from.
     *
     * @param csn The identifier returned for the newly created appointment.
     */
    private void navigateAfterSchedule(String csn) {
        // The confirmation toast is shown first, because the activity is then either replaced or
        // finished.
        Toast.makeText(this, getString(R.string.wp_slotreview_scheduled), Toast.LENGTH_LONG).show();

        // Clears the geofence prompt suppression once an appointment has been booked.
        GeofenceManager.setPromptSuppressed(false);
        Intent intent = null;
        // APPOINTMENTS_ACTIVITY opens appointments focused on the new CSN, LIBRARY goes to the
        // schedule-complete screen, and MAIN_ACTIVITY goes to the main screen. Any other origin
        // leaves intent null.
        switch (origin) {
            case APPOINTMENTS_ACTIVITY:
                intent = AppointmentsFragment.createIntentForCsn(this, csn);
                break;
            case LIBRARY:
                intent = ScheduleStartActivity.createCompleteIntent(this, csn, origin);
                break;
            case MAIN_ACTIVITY:
                intent = MyChartManager.getMainActivityIntentInternal(this);
                break;
        }

        if(intent != null){
            // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
            // activities above it, including this one, are removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else{
            // With no destination, finishing simply returns to whatever screen lies below.
            finish();
        }
    }

}
