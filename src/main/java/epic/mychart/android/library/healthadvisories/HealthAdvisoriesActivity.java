/*
 * Loads the patient's health advisories and shows them in up to four sections, Overdue, Due, Not
 * Due and Pending, each under a header row. loadData shows the loading view and fetches the
 * advisories. Its callback stores them in loadedAdvisories, and displayData regroups them into
 * rows, the list the adapter was built with. loadedAdvisories also survives configuration changes
 * as retained data, and its being non-null is what marks the data as loaded. A topic marked
 * complete on the screen started with REQUEST_MARK_COMPLETE triggers a fresh load.
 */
package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the patient's health advisories, grouped under Overdue, Due, Not Due and Pending headers.
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity {

    /**
     * The request code the mark-complete screen is started with from an advisory row.
     */
    static final int REQUEST_MARK_COMPLETE = 1;

    private RecyclerView listView;
    private TextView emptyView;
    private View loadingView;

    /**
     * Header and advisory rows in display order; this list is passed to the adapter, so it is
     * refilled in place and the adapter is notified.
     */
    private final List<HealthAdvisory> rows = new ArrayList<>();
    private HealthAdvisoryAdapter adapter;
    private ServiceTask<?> loadTask;
    private boolean loading;
    /**
     * The advisories from the server; null until they are loaded.
     */
    private List<HealthAdvisory> loadedAdvisories;

    /**
     * Creates an intent to show the health advisories of the alert's patient.
     * @return The intent, or null when the patient cannot see health advisories.
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        // No intent is made unless the alert's patient has one of the security points of the
        // health reminders feature; callers then get null.
        if (!Session.hasAnyFlagForIndex(SpringboardFeature.HEALTH_REMINDERS_LIST.getSecurityPointStrings(), alert.getPatientIndex())) {
            return null;
        }
        return new Intent(context, HealthAdvisoriesActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_had_advisories;
    }

    @Override
    protected void setupViews() {
        setTitle(SpringboardFeature.HEALTH_REMINDERS_LIST.getName(this));

        listView = findViewById(R.id.wp_HealthAdvisories_List);
        emptyView = findViewById(R.id.wp_HealthAdvisories_Empty);
        loadingView = findViewById(R.id.wp_HealthAdvisories_Loading);

        adapter = new HealthAdvisoryAdapter(this, rows);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean restoreRetainedData(Object data) {
        // Anything but a list returns false and leaves loadedAdvisories unset.
        if (data instanceof List) {
            loadedAdvisories = (List<HealthAdvisory>) data;
            return true;
        }
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return loadedAdvisories;
    }

    @Override
    protected void saveState(Bundle outState) {
        // The advisories are kept as retained data over a configuration change.
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // The advisories are kept as retained data over a configuration change.
    }

    @Override
    protected boolean isDataLoaded() {
        return loadedAdvisories != null;
    }

    @Override
    protected boolean isLoadingData() {
        return loading;
    }

    @Override
    protected void displayData() {
        showAdvisories(loadedAdvisories);
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A topic marked complete changes its status, so the list is loaded again.
        if (requestCode == REQUEST_MARK_COMPLETE && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    @Override
    protected void loadData() {
        // The flag and the loading view are set before the request, and both the success path and
        // the error path clear the flag.
        loading = true;
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // The task is kept so onDestroy can cancel it.
        loadTask = HealthAdvisoryRequests.fetchAdvisories(new HealthAdvisoryRequests.AdvisoriesCallback() {
            @Override
            public void onAdvisoriesLoaded(List<HealthAdvisory> advisories) {
                loading = false;
                // A null result is stored as an empty list, so the data counts as loaded and the
                // empty view is shown.
                loadedAdvisories = advisories == null ? new ArrayList<HealthAdvisory>() : advisories;
                displayData();
            }

            @Override
            public void onError(ServiceResult result) {
                loading = false;
                loadingView.setVisibility(View.GONE);
                // With a service result the shared error handling runs; with none, the empty view
                // is shown.
                if (result != null) {
                    handleServiceError(result, true);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showAdvisories(List<HealthAdvisory> advisories) {
        loadingView.setVisibility(View.GONE);

        List<HealthAdvisory> overdue = new ArrayList<>();
        List<HealthAdvisory> due = new ArrayList<>();
        List<HealthAdvisory> notDue = new ArrayList<>();
        List<HealthAdvisory> pending = new ArrayList<>();
        if (advisories != null) {
            for (HealthAdvisory advisory : advisories) {
                // DueSoon and Postponed fall under the Due header, and any status not named here
                // falls under Not Due.
                switch (advisory.getStatus()) {
                    case Overdue:
                        overdue.add(advisory);
                        break;
                    case Due:
                    case DueSoon:
                    case Postponed:
                        due.add(advisory);
                        break;
                    case Pending:
                        pending.add(advisory);
                        break;
                    default:
                        notDue.add(advisory);
                        break;
                }
            }
        }

        // Rows are rebuilt from scratch in section order; for two overdue advisories and one
        // pending, the rows become the Overdue header, both advisories, the Pending header and the
        // pending advisory.
        rows.clear();
        addSection(HealthAdvisory.Status.Overdue, overdue);
        addSection(HealthAdvisory.Status.Due, due);
        addSection(HealthAdvisory.Status.NotDue, notDue);
        addSection(HealthAdvisory.Status.Pending, pending);
        adapter.notifyDataSetChanged();

        // An empty result hides the list and shows the empty view instead.
        if (rows.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a header and the section's advisories, sorted by priority, when the section has any.
     */
    @SuppressWarnings("unchecked")
    private void addSection(HealthAdvisory.Status status, List<HealthAdvisory> advisories) {
        // An empty section adds no header either.
        if (advisories.isEmpty()) {
            return;
        }
        // The raw cast sorts by HealthAdvisory's natural ordering, in place in the section list.
        Collections.sort((List) advisories);
        // The header row is a DummyHealthAdvisory carrying the section's status.
        rows.add(new DummyHealthAdvisory(status));
        rows.addAll(advisories);
    }
}
