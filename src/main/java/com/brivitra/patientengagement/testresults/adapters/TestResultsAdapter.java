/*
 * Feeds a RecyclerView with one mixed list holding an optional intro paragraph, the test results,
 * an optional loading row and an optional closing paragraph. setItems rebuilds that list and
 * getItemViewType tells its rows apart by class, value and position. onCreateViewHolder inflates a
 * layout for each type and onBindViewHolder fills it. Binding the last row asks the weakly held
 * listener to load more. Tapping a result whose detail may be opened marks it read in memory and
 * starts the detail screen obtained from the component provider.
 */
package com.brivitra.patientengagement.testresults.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.actions.TestResultListener;
import com.brivitra.patientengagement.testresults.viewholders.PostTextViewHolder;
import com.brivitra.patientengagement.testresults.viewholders.PreTextViewHolder;
import com.brivitra.patientengagement.testresults.viewholders.TestResultViewHolder;
import com.brivitra.patientengagement.testresults.models.TestResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TestResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; a new kind of row needs a case in all three or the default branch throws.
     */
    private static final int PRE_TEXT_ITEM = 1;
    private static final int TEST_RESULT_ITEM = 2;
    private static final int LOADING_TRACKER_ITEM = 3;
    private static final int POST_TEXT_ITEM = 4;
    /**
     * Marker string for the loading row; getItemViewType compares by equals, so a pre- or
     * post-text with exactly this value is shown as the loading row.
     */
    private static final String LOADING_TRACKER = "LOADING_TRACKER";
    private final PatientContext patientContext;
    private final boolean accessOverride;
    /**
     * Held weakly so this adapter does not keep the listener from being garbage collected;
     * getListener yields null once it is cleared.
     */
    private WeakReference<TestResultListener> listener;
    /**
     * Rows in display order: pre-text String, TestResult objects, LOADING_TRACKER, post-text
     * String; each adapter position is one entry.
     */
    private List<Object> items = new ArrayList<>();
    private String detailSource;
    private String sourceTitle;

    public TestResultsAdapter(PatientContext patientContext, List<TestResult> testResults, String sourceTitle, boolean accessOverride, String detailSource) {
        // Runs before the other fields are set, which works because setItems only writes items and
        // sourceTitle; with no texts and no tracker, the list is just the results.
        setItems(null, null, testResults, false, sourceTitle);
        this.patientContext = patientContext;
        this.accessOverride = accessOverride;
        this.detailSource = detailSource;
    }

    /**
     * Replaces the current elements of the list with the given test results
     * @param preText pre-text. Paragraph that sits above test result list in the view
     * @param postText post-text. Paragraph that sits beneath test result list in the view
     * @param testResults the test results.
     * @param showLoadingTracker whether to show a loading indicator at the end of the list.
     * @param sourceTitle the title passed on to the detail screen.
     */
    public void setItems(@Nullable String preText, @Nullable String postText, List<TestResult> testResults, boolean showLoadingTracker, String sourceTitle) {
        // A fresh list each time; if testResults is empty, the texts and loading row are dropped
        // too and the list shows nothing.
        items = new ArrayList<>();
        this.sourceTitle = sourceTitle;
        // Example: preText "A", two results, tracker on, postText "B" gives ["A", r1, r2,
        // LOADING_TRACKER, "B"], five rows.
        if (testResults.size() > 0) {
            if (!StringUtils.isNullOrEmpty(preText)) {
                items.add(preText);
            }
            items.addAll(testResults);
            if (showLoadingTracker) {
                items.add(LOADING_TRACKER);
            }
            if (!StringUtils.isNullOrEmpty(postText)) {
                items.add(postText);
            }
        }
        // The whole list was replaced, so a full refresh is the only notification that matches.
        notifyDataSetChanged();
    }


    public final void setListener(TestResultListener listener) {
        // A null argument is ignored, so an earlier listener stays in place and cannot be cleared
        // through this method.
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * Returns null both when no listener was ever set and when the weak reference has been
     * cleared.
     */
    private @Nullable TestResultListener getListener() {
        if (listener == null) {
            return null;
        }
        return listener.get();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case PRE_TEXT_ITEM:
                View preTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_pretext_view, parent, false);
                viewHolder = new PreTextViewHolder(preTextView);
                break;
            case TEST_RESULT_ITEM:
                View testResultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_list_item, parent, false);
                viewHolder = new TestResultViewHolder(testResultView);
                break;
            case LOADING_TRACKER_ITEM:
                View trackerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_incremental_loading_indicator_view, parent, false);
                //no viewholder item for this
                viewHolder = new RecyclerView.ViewHolder(trackerView) {
                };
                break;
            case POST_TEXT_ITEM:
                View postTextView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_testresults_posttext_view, parent, false);
                viewHolder = new PostTextViewHolder(postTextView);
                break;
            default:
                // getItemViewType only yields the four codes above, so this is reached only if the
                // two methods fall out of step.
                throw new IllegalStateException("Invalid view type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards items.get against an empty list.
        if (items.isEmpty()) {
            return;
        }

        //If this is the last current item, notify the listener that we want to load more
        if (items.size() - 1 == position && getListener() != null) {
            getListener().loadMore();
        }
        Object item = items.get(position);
        // The casts below rely on RecyclerView handing back a holder created for the same view
        // type.
        switch (getItemViewType(position)) {
            case PRE_TEXT_ITEM:
                ((PreTextViewHolder) holder).bind((String) item, getListener());
                break;
            case LOADING_TRACKER_ITEM:
                break;
            case POST_TEXT_ITEM:
                ((PostTextViewHolder) holder).bind((String) item);
                break;
            case TEST_RESULT_ITEM:
                bindTestResult((TestResultViewHolder) holder, position, (TestResult) item);
                break;
            default:
                throw new IllegalStateException("Invalid view type");
        }
    }

    private void bindTestResult(TestResultViewHolder holder, int position, final TestResult testResult) {
        // Click handling is set on every bind because holders are recycled; the else branch
        // removes a handler left by an earlier result.
        holder.bind(testResult, patientContext, position, getListener());
        if (canOpenDetail(testResult)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Flag the object as read in memory
                    testResult.setRead(true);
                    //Open the detail screen
                    ITestResultDetailComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
                    // With no registered detail component, or no intent, the tap only marks the
                    // result read.
                    if (componentAPI != null) {
                        Intent detailIntent = componentAPI.getTestResultDetailIntent(patientContext, v.getContext(), testResult.getObjectId(), testResult.getName(), testResult.getOrganizationInfo(), sourceTitle, detailSource);
                        if (detailIntent != null) {
                            v.getContext().startActivity(detailIntent);
                        }
                    }
                }
            });
            holder.itemView.setClickable(true);
        } else {
            // Clears both the handler and clickability so a recycled row from an openable result
            // does not stay tappable.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * True when accessOverride is set or the result's organization is flagged external; otherwise
     * results are not tappable. The preview check in TestResultViewHolder asks the detail
     * component instead.
     */
    private boolean canOpenDetail(TestResult testResult) {
        //First off, see if we should override the access check
        if (accessOverride) {
            return true;
        }
        //External results can always be passed in to the detail screen
        if ((testResult.getOrganizationInfo() != null) && testResult.getOrganizationInfo().isExternal()) {
            return true;
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Example: ["A", r1, LOADING_TRACKER, "B"] gives 1, 2, 3, 4. Post-text can never sit at
        // position 0, because setItems adds texts only when there is at least one result, so a
        // string at 0 is always pre-text.
        if (item instanceof String) {
            if (item.equals(LOADING_TRACKER)) {
                return LOADING_TRACKER_ITEM;
            } else if (position == 0) {
                return PRE_TEXT_ITEM;
            } else {
                return POST_TEXT_ITEM;
            }
        }
        return TEST_RESULT_ITEM;
    }

    @Override
    public int getItemCount() {
        // Counts every row, including the texts and the loading row.
        return items.size();
    }
}
