/*
 * Shows one patient's COVID testing status: a card with photo, name, date of birth and latest test
 * result, and a list of resource links that open in a browser. newInstance stores the patient
 * context, lab-detail flag and title in the arguments, and onCreate reads them back. onCreateView
 * inflates the layout, shows the loading view and subscribes to the activity-scoped
 * CovidStatusViewModel. Each value from the view model reaches onChanged, and showStatus renders
 * it. A null value shows the error view. Otherwise showStatus fills the card, calls bindTestResult
 * only when lab details are allowed, and hands the links to resourceAdapter through the
 * resourceLinks field.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.data.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.data.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.data.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.data.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.data.TestingStatus;

import java.util.List;

public class CovidStatusFragment extends Fragment implements Observer<CovidStatus> {

    /**
     * Keys for the arguments bundle; newInstance writes them and onCreate reads them.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_HAS_LABDETAIL_SECURITY = ".infectioncontrol.CovidStatusFragment.KEY_HAS_LABDETAIL_SECURITY";
    private static final String KEY_TITLE = ".infectioncontrol.CovidStatusFragment.KEY_TITLE";

    private PatientContext patientContext;
    private View rootView;
    private View loadingView;
    private View errorView;
    private ViewGroup contentRoot;
    private PersonImageView patientPhoto;
    private TextView patientNameText;
    private TextView patientDobText;
    private LinearLayout testResultRoot;
    private ImageView testResultIcon;
    private TextView testResultStatusText;
    private TextView testResultSubtext;
    private TextView resourcesHeader;
    private RecyclerView resourcesList;

    private CovidStatusViewModel viewModel;
    /**
     * False unless the arguments say otherwise, so test results stay hidden by default.
     */
    private boolean hasLabDetailSecurity;
    /**
     * Replaced from each non-null status in showStatus; resourceAdapter reads its positions and
     * size from this field.
     */
    private List<ResourceLink> resourceLinks;
    private String title;


    /**
     * The values go into the arguments bundle, not into fields, because the framework keeps a
     * fragment's arguments when it recreates the fragment. patientContext must therefore be
     * Parcelable.
     */
    public static CovidStatusFragment newInstance(PatientContext patientContext, boolean hasLabDetailSecurity, String title) {
        CovidStatusFragment fragment = new CovidStatusFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_HAS_LABDETAIL_SECURITY, hasLabDetailSecurity);
        args.putString(KEY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the patient context key, all three fields keep their defaults: null context,
        // false flag, null title.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            hasLabDetailSecurity = getArguments().getBoolean(KEY_HAS_LABDETAIL_SECURITY, false);
            title = getArguments().getString(KEY_TITLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.covid_status_fragment, container, false);
        rootView = view;

        // The host activity's title changes only when a non-empty title was given; otherwise the
        // activity keeps its current title.
        if (getActivity() != null && !StringUtils.isNullOrEmpty(title)) {
            getActivity().setTitle(title);
        }
        loadingView = view.findViewById(R.id.wp_covid_status_loadingview);
        errorView = view.findViewById(R.id.wp_covid_status_errortext);
        contentRoot = view.findViewById(R.id.wp_covid_status_content_root);
        patientPhoto = view.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientNameText = view.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDobText = view.findViewById(R.id.wp_covid_status_card_patient_dob);
        testResultRoot = view.findViewById(R.id.wp_covid_status_card_test_result_root);
        testResultIcon = view.findViewById(R.id.wp_covid_status_card_test_result_icon);
        testResultStatusText = view.findViewById(R.id.wp_covid_status_card_test_result_status_text);
        testResultSubtext = view.findViewById(R.id.wp_covid_status_card_test_result_status_subtext);
        resourcesHeader = view.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = view.findViewById(R.id.wp_covid_status_resources_list);

        // Without a patient, the photo view stays as the layout inflated it.
        if(patientContext != null && patientContext.getPatient() != null) {
            // The value 64 is passed straight to setPerson as the person index.
            patientPhoto.setPerson(patientContext.getPatient(), 64);
        }

        // The adapter is attached before any data arrives; showStatus later fills resourceLinks
        // and notifies it.
        resourcesList.setAdapter(resourceAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The screen starts in the loading state: loading view visible, content hidden until the
        // first status reaches showStatus. The null checks allow a layout without these views.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (contentRoot != null) {
            contentRoot.setVisibility(View.GONE);
        }

        // The view model belongs to the activity, so a recreated fragment gets the same LiveData
        // back. loadStatus requests data only on its first call. Observing with the fragment as
        // lifecycle owner delivers any value that is already loaded as soon as the fragment is
        // started.
        viewModel = ViewModelProviders.of(getActivity()).get(CovidStatusViewModel.class);
        viewModel.loadStatus(patientContext).observe(this, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // applyTheme uses rootView, patientNameText and resourcesHeader, which onCreateView
        // assigns, so it has to run after that method.
        applyTheme();
    }

    @Override
    public void onChanged(@Nullable CovidStatus covidStatus) {
        // A null here means the request failed, because the view model sets null on a web service
        // error.
        showStatus(covidStatus);
    }

    public void showStatus(CovidStatus status) {
        // Loading is hidden in both the error and the success case.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // On failure the error view replaces the content and nothing else is bound.
        if (status == null) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
            if (contentRoot != null) {
                contentRoot.setVisibility(View.GONE);
            }
            return;
        }

        if (contentRoot != null) {
            contentRoot.setVisibility(View.VISIBLE);
        }

        patientNameText.setText(status.getPatientDisplayName());

        // The date is formatted once and used for both the visible label and the spoken
        // accessibility description.
        String formattedDob = DateUtil.formatDate(status.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        patientDobText.setText(getString(R.string.wp_infection_control_dateofbirth_label, formattedDob));
        patientDobText.setContentDescription(getString(R.string.wp_infection_control_dateofbirth_accessibility_label, formattedDob));

        // Without lab-detail permission the whole result block is hidden, not just left empty.
        if (hasLabDetailSecurity) {
            bindTestResult(status);
        } else {
            testResultRoot.setVisibility(View.GONE);
        }

        // The links are replaced before the adapter is notified, so the list redraws from the new
        // data.
        resourceLinks = status.getResourceLinks();
        resourceAdapter.notifyDataSetChanged();

        // The header is hidden when there are no links, so no empty section title is shown.
        if(resourceLinks.isEmpty()){
            resourcesHeader.setVisibility(View.GONE);
        }

    }

    /**
     * Colors come from the current organization's theme. Without an organization context, an
     * organization or a theme, the layout's own colors stay.
     */
    private void applyTheme() {
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        if(context == null || context.getOrganization() == null){
            return;
        }

        IPETheme theme = context.getOrganization().getTheme();
        if(theme != null) {
            rootView.setBackgroundColor(theme.getBackgroundColor());
            patientNameText.setTextColor(theme.getHeaderTextColor());
            resourcesHeader.setTextColor(theme.getHeaderTextColor());
        }
    }

    private void bindTestResult(CovidStatus status){
        // The first entry in the list is used as the latest result; the list is not sorted here.
        // With no results, the provider name and date text are empty strings and the day count is
        // 0.
        boolean hasResult = status.getTestResults() != null && !status.getTestResults().isEmpty();
        SupportingTestResult latestResult = hasResult ? status.getTestResults().get(0) : null;
        String doctorName = hasResult ? latestResult.getOrderingProviderName() : "";
        String resultDateStr = hasResult ? DateUtil.formatDate(latestResult.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR) : "";
        int daysAgo = hasResult ? DateUtil.getDaysAgo(latestResult.getResultDate()) : 0;
        // A negative day count is clamped to 0, so the plural text never shows a negative number.
        if(daysAgo < 0){
            daysAgo = 0;
        }

        String orgName = status.getOrganizationDisplayName();
        TestingStatus testingStatus = status.getTestingStatus();
        // Pending shows the provider, organization and date. Detected and NotDetected put the day
        // count on a second line under the status. Only Detected colors the icon and status text
        // red. Unknown and any other value take the default branch with fixed texts.
        switch (testingStatus){
            case Pending:
                testResultStatusText.setText(getString(R.string.wp_infection_control_covid_test_status_pending));
                testResultSubtext.setText(getString(R.string.wp_infection_control_covid_test_status_pending_subtext,
                        doctorName,
                        orgName,
                        resultDateStr));
                testResultIcon.setColorFilter(Color.BLACK);
                break;
            case Detected:
                String testDetectedStatus = getResources().getString(R.string.wp_infection_control_covid_test_status_detected);
                // getQuantityString chooses the plural form from daysAgo and also fills it in as
                // the format argument. For example, daysAgo 1 picks the form for one and inserts
                // 1.
                String daysAgoStrDetected = getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, daysAgo, daysAgo);
                // The status word and the day count are joined with a newline, so they show as two
                // lines in one TextView.
                testResultStatusText.setText(TextUtils.join("\n", new String[]{testDetectedStatus, daysAgoStrDetected}));
                testResultSubtext.setText(getString(R.string.wp_infection_control_covid_test_status_detected_subtext,
                        orgName,
                        resultDateStr));
                testResultIcon.setColorFilter(Color.RED);
                testResultStatusText.setTextColor(Color.RED);
                break;
            case NotDetected:
                String testNotDetectedStatus = getResources().getString(R.string.wp_infection_control_covid_test_status_not_detected);
                String daysAgoStrNotDetected = getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, daysAgo, daysAgo);
                testResultStatusText.setText(TextUtils.join("\n", new String[]{testNotDetectedStatus, daysAgoStrNotDetected}));
                testResultSubtext.setText(getString(R.string.wp_infection_control_covid_test_status_not_detected_subtext,
                        orgName,
                        resultDateStr));
                testResultIcon.setColorFilter(Color.BLACK);
                break;
            default:
                testResultStatusText.setText(getString(R.string.wp_infection_control_covid_test_status_unknown));
                testResultSubtext.setText(getString(R.string.wp_infection_control_covid_test_status_unknown_subtext));
                testResultIcon.setColorFilter(Color.BLACK);
                break;
        }
    }

    /**
     * Builds one row per entry of resourceLinks showing the link name. Tapping a row opens its URL
     * in a browser intent from IntentUtil.
     */
    private RecyclerView.Adapter resourceAdapter = new RecyclerView.Adapter<ResourceViewHolder>() {
        @Override
        public ResourceViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.covid_resource_link, parent, false);
            return new ResourceViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ResourceViewHolder holder,
                                     int position) {
            final ResourceLink resourceLink = resourceLinks.get(position);
            holder.linkText.setText(resourceLink.getName());

            // The listener is set again on every bind and replaces the old one. It captures the
            // final resourceLink, so a reused row opens the link it currently shows.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    Intent intent = IntentUtil.getBrowserIntent(resourceLink.getUrl());

                    // Any failure to start the activity, such as no app that can handle the
                    // intent, is caught and shown as a long toast instead of crashing.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.makeToast(context, getString(R.string.wp_infection_control_covid_link_failed), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }
    };

    /**
     * Keeps the row layout, which receives clicks, and its text view, so the text view is looked
     * up only once per row.
     */
    public static class ResourceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView linkText;

        public ResourceViewHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
            linkText = layout.findViewById(R.id.wp_covid_resource_link_textview);
        }
    }
}
