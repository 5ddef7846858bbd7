package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.Date;

/**
 * An activity used for marking an advisory as complete.
 */
public class HealthAdvisoryMarkCompleteActivity extends TitledMyChartActivity implements DatePicker.OnDateChangedListener {

    /**
     * Keys are shared by the launch Intent extras and the saved instance state.
     */
    private static final String EXTRA_TITLE = "epic.mychart.android.healthadvisories$title";
    private static final String EXTRA_STATUS = "epic.mychart.android.healthadvisories$status";
    private static final String EXTRA_LAST_DONE = "epic.mychart.android.healthadvisories$lastdone";
    private static final String EXTRA_TOPIC = "epic.mychart.android.healthadvisories$topic";

    private String title;
    private String status;
    private String lastDone;
    private String topic;
    private DatePicker datePicker;
    private CustomButton acceptButton;
    private Date selectedDate;

    private ServiceTask<String> request;

    /**
     * Create a {@link Intent} containing all of the data values for {@link HealthAdvisoryMarkCompleteActivity}
     *
     * @param context The current context of the application.
     * @param topic The topic ID value.
     * @param status The advisory's status.
     * @param lastDone The last date the advisory was completed.
     * @param title The title of the advisory.
     * @return an Intent containing all of the data values for {@link HealthAdvisoryMarkCompleteActivity}.
     */
    public static Intent createIntent(Context context, String topic, String status, String lastDone, String title) {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TITLE, title);
        extras.putString(EXTRA_STATUS, status);
        extras.putString(EXTRA_LAST_DONE, lastDone);
        extras.putString(EXTRA_TOPIC, topic);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Create a {@link Intent} for {@link HealthAdvisoryMarkCompleteActivity} if marking advisories complete is available.
     *
     * @param context The current context of the application.
     * @param title The title of the advisory.
     * @param status The advisory's status.
     * @param lastDone The last date the advisory was completed.
     * @param topic The topic ID value.
     * @return an Intent that can start {@link HealthAdvisoryMarkCompleteActivity}, or null if the context or title is missing or the feature is not enabled.
     */
    public static Intent createIntentIfEligible(Context context, String title, String status, String lastDone, String topic) {
        // No intent is returned without a title, which the screen shows as its heading.
        if (context == null || StringUtils.isNullOrEmpty(title)) {
            return null;
        }

        // Both the feature flag and the topic flag must be enabled.
        if (!(HealthAdvisoryActions.isMarkCompleteFlagEnabled() && HealthAdvisoryActions.isMarkCompleteTopicEnabled())) {
            return null;
        }

        Bundle extras = new Bundle();
        extras.putString(EXTRA_TITLE, title);
        extras.putString(EXTRA_STATUS, status);
        extras.putString(EXTRA_LAST_DONE, lastDone);
        extras.putString(EXTRA_TOPIC, topic);

        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle options) {
        super.onCreate(options);
        // Values are read from the launching Intent; if it has no extras, all four fields stay
        // null.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.title = extras.getString(EXTRA_TITLE);
            this.status = extras.getString(EXTRA_STATUS);
            this.lastDone = extras.getString(EXTRA_LAST_DONE);
            this.topic = extras.getString(EXTRA_TOPIC);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_had_mark_as_complete;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void displayData() {
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_STATUS, status);
        outState.putString(EXTRA_LAST_DONE, lastDone);
        outState.putString(EXTRA_TOPIC, topic);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        this.title = savedInstanceState.getString(EXTRA_TITLE);
        this.status = savedInstanceState.getString(EXTRA_STATUS);
        this.lastDone = savedInstanceState.getString(EXTRA_LAST_DONE);
        this.topic = savedInstanceState.getString(EXTRA_TOPIC);
    }

    @Override
    protected void setupViews() {
        setTitle(getString(R.string.wp_mark_complete_title));
        TextView advisoryTextView = findViewById(R.id.wp_advisory_title);
        advisoryTextView.setText(title);
        advisoryTextView.setTextColor(Session.getServerTertiaryColor());
        advisoryTextView.setVisibility(View.VISIBLE);

        TextView overDueText = findViewById(R.id.wp_advisory_overdue_status);
        overDueText.setText(status);
        overDueText.setTextColor(Session.getServerQuaternaryColor());
        overDueText.setVisibility(View.VISIBLE);

        TextView lastDoneText = findViewById(R.id.wp_advisory_last_done_status);
        lastDoneText.setText(lastDone);
        lastDoneText.setVisibility(View.VISIBLE);

        TextView advisoryDateStatus = findViewById(R.id.wp_advisory_date_completed);
        advisoryDateStatus.setTextColor(Session.getServerTertiaryColor());

        datePicker = findViewById(R.id.wp_advisory_date_picker);
        acceptButton = findViewById(R.id.wp_advisory_accept_button);
        acceptButton.setVisibility(View.VISIBLE);

        initDatePicker(datePicker);
        acceptButton.setOnClickListener(new AcceptClickListener());
    }

    @Override
    protected boolean restoreRetainedData(Object saveState) {
        return false;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    /**
     * Constructs the date selected from the given DatePicker.
     *
     * @param datePicker the DatePicker to get the day/month/year values from
     * @return A {@link Date} matching with the DatePicker
     */
    private Date getSelectedDate(DatePicker datePicker) {
        Calendar selectedCal = Calendar.getInstance();
        // Only the date fields are set; the time of day keeps the current clock time.
        selectedCal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return selectedCal.getTime();
    }

    /**
     * Initializes the DatePicker control.
     *
     * @param datePicker the DatePicker to set up
     */
    private void initDatePicker(DatePicker datePicker) {
        // The maximum date is now, so a completion date in the future cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis()); //prevents future date datePicker

        datePicker.setEnabled(true);

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());
        // Starts on today and registers this activity so onDateChanged fires on edits.
        datePicker.init(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), this);

        datePicker.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        acceptButton.setPseudoEnabled(true);
    }

    private class AcceptClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Disabling the button blocks duplicate submissions while the request is in flight; it
            // is enabled again on failure.
            acceptButton.setEnabled(false);
            // Stored so that an error alert can show the date that was submitted.
            selectedDate = getSelectedDate(datePicker);
            request = HealthAdvisoryRequests.markComplete(topic, DateUtil.formatStyled(getBaseContext(), selectedDate, DateUtil.DateStyle.SERVER_DATE), responseCallback);
        }
    }

    private HealthAdvisoryRequests.MarkCompleteCallback responseCallback = new HealthAdvisoryRequests.MarkCompleteCallback() {
        @Override
        public void onMarkCompleted(MarkCompleteResponse result) {
            if(result.getSuccess()) {
                Toast toast = Toast.makeText(getBaseContext(), R.string.wp_advisory_toast_marked_complete, Toast.LENGTH_LONG);
                toast.show();

                Intent data = new Intent(getBaseContext(), HealthAdvisoriesActivity.class);
                // The second setResult overwrites this one, so the caller receives RESULT_OK.
                setResult(Activity.RESULT_FIRST_USER, data);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else {
                acceptButton.setEnabled(true);

                if (result.getErrorCodes() != null) {
                    // DATE_BEFORE_DOB and DATE_DUPLICATE get specific alerts; other error codes
                    // show nothing, but the button is still pseudo-disabled.
                    if (result.getErrorCodes().contains("DATE_BEFORE_DOB")) {
                        showAlert(getBaseContext().getString(R.string.wp_advisory_invalid_date_title), getBaseContext().getString(R.string.wp_advisory_invalid_date_message, DateUtil.formatStyled(getBaseContext(), selectedDate, DateUtil.DateStyle.DATE)), false);
                    } else if (result.getErrorCodes().contains("DATE_DUPLICATE")) {
                        showAlert(getBaseContext().getString(R.string.wp_advisory_invalid_date_title), getBaseContext().getString(R.string.wp_advisory_invalid_date_duplicate_message), false);
                    }

                    acceptButton.setPseudoEnabled(false);
                }
            }
        }

        @Override
        public void onError(ServiceResult error) {
            // acceptButton is enabled again so the user can retry; a null error shows the generic error too.
            acceptButton.setEnabled(true);
            handleServiceError(error, false);
        }
    };

}
