package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.shared.SegmentedControl;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;

/**
 * Fragment that shows a progress cell view for each task.
 */

public class ProgressFragment extends Fragment
                              implements ProgressAdapter.TaskCountProvider, SegmentedControl.SelectionListener {
    /**
     * Ranges that can be selected for task progress.
     */
    public enum DateRange {
        UNKNOWN(-1),
        LAST_WEEK(0),
        LAST_MONTH(1),
        LAST_THREE_MONTHS(2);

        private final int value;

        DateRange(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Get the DateRange associated with the provided integer value.
         * @param rangeValue the integer
         * @return the date range associated with this value. If none exists, defaults to LAST_WEEK.
         */
        public static DateRange fromInt(int rangeValue) {
            for (DateRange range : DateRange.values()) {
                if (range.getValue() == rangeValue) {
                    return range;
                }
            }
            // An unknown index falls back to LAST_WEEK, never UNKNOWN, so a segment selection
            // always maps to a real range.
            return LAST_WEEK;
        }

        /**
         * Get the DateRange associated with the provided integer days value.
         * @param daysValue the integer days
         * @return the date range associated with this value. If none exists, defaults to UNKNOWN.
         */
        public static DateRange fromNumDays(int daysValue) {
            for (DateRange range : DateRange.values()) {
                if (range.getDaysForProgressRange() == daysValue) {
                    return range;
                }
            }
            // UNKNOWN itself has 0 days, so fromNumDays(0) returns UNKNOWN through the loop.
            return UNKNOWN;
        }

        /**
         * Retrieve the number of days associated with this date range.
         * @return the number of days prior to the current date to calculate statistics for
         */
        public int getDaysForProgressRange() {
            int numDays;
            switch (this) {
                case LAST_WEEK:
                    // The span is one less than the nominal length, for example 6 for a week,
                    // which reads as the current day plus 6 prior days.
                    numDays = 6;
                    break;
                case LAST_MONTH:
                    numDays = 29;
                    break;
                case LAST_THREE_MONTHS:
                    numDays = 89;
                    break;
                default:
                    numDays = 0;
            }
            return numDays;
        }
    }

    private boolean showErrorToasts;

    /**
     * Indicate whether to show toasts for errors.
     * Stops toasts from appearing by default.
     *
     * @param enableToasts  whether to show error toasts to the user
     */
    public void setShowErrorToasts(boolean enableToasts) {
        this.showErrorToasts = enableToasts;
    }

    /**
     * Implementing classes can provide progress data to a progress fragment.
     */
    public interface ProgressDataProvider {
        /**
         * Get the count of tasks due for a particular task type.
         * @param type the task type
         * @return the task count
         */
        int getTaskCount(Task.TaskType type);

        /**
         * Get the progress data for a particular range.
         * @param range the range for the progress data
         * @return the loaded data, if available
         */
        TaskProgressResponse getProgressData(DateRange range);

        /**
         * Get the error for a particular range, if any. Also clears the error.
         * @param range the range for the progress data
         * @return a string describing the error
         */
        String takeError(DateRange range);

        /**
         * Request that the data provider refresh data if it is not set.
         *
         * Any appropriate notice should be provided via {@link ProgressFragment#onDataLoaded(boolean, DateRange)}.
         *
         */
        void refreshData();

        /**
         * Indicate whether the data is ready to show in this progress fragment.
         *
         * @return true if ready to display, otherwise false
         */
        boolean isDataReady();
    }

    private GifView headerAnimation;

    private ProgressAdapter progressAdapter;
    private ProgressDataProvider dataProvider;
    private ProgressFragment.DateRange selectedRange;

    public ProgressFragment() {
        // Required empty constructor
    }

    /**
     * Get new instance of a ProgressFragment.
     *
     * @param patientContext  the patient context displayed by the progress view
     *
     * @return the instance of ProgressFragment.
     */
    public static ProgressFragment newInstance(PatientContext patientContext) {
        ProgressFragment fragment = new ProgressFragment();
        // This may be lost when the fragment is recreated; onCreateView defaults a null selection
        // back to LAST_WEEK.
        fragment.selectedRange = ProgressFragment.DateRange.LAST_WEEK;

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getTaskCount(Task.TaskType type) {
        return this.dataProvider.getTaskCount(type);
    }

    /**
     * Lifecycle method; see [Fragment#onAttach(Context)}.
     *
     * Note: Overridden to attach parent.
     *
     * @param context    the fragment context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent  = getParentFragment();
        if (parent instanceof ProgressDataProvider) {
            this.dataProvider = (ProgressDataProvider) parent;
        } else {
            // The parent fragment must implement ProgressDataProvider; a null parent throws a
            // NullPointerException here.
            throw new IllegalArgumentException(
                parent.toString() + " must implement " + ProgressDataProvider.class.getName());
        }
        System.runFinalization();
        System.gc();
    }

    /**
     * Lifecycle method; see [Fragment#onDestroyView()}.
     *
     * Note: Overridden to cleanup animations.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        System.runFinalization();
        System.gc();
    }

    /**
     * See [Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     *
     * Note: Overridden to inflate progress view.
     *
     * @param inflater  used to inflate views in the fragment
     * @param container the container reference
     * @param savedInstanceState the previously saved instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wp_todo_progress_fragment, container, false);
        TimeOfDayStyle.TimeOfDay timeOfDay = TimeOfDayStyle.getTimeOfDay();
        view.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(timeOfDay));

        progressAdapter = new ProgressAdapter();
        // selectedRange is not saved in the arguments, so it is null after recreation and is reset
        // here.
        if (selectedRange == null) {
            this.selectedRange = ProgressFragment.DateRange.LAST_WEEK;
        }

        if (dataProvider != null && dataProvider.getProgressData(selectedRange) != null) {
            this.progressAdapter.setProgressData(dataProvider.getProgressData(selectedRange));
        } else {
            this.progressAdapter.populateDefaultRows();
        }
        // The count provider is set before the adapter is attached in onViewCreated, because
        // binding a cell calls it.
        progressAdapter.setTaskCountProvider(this);
        return view;
    }

    /**
     * Lifecycle method; see [Fragment#onViewCreated(View, Bundle)}.
     *
     * Note: Overridden to initialize views.
     *
     * @param view the created view
     * @param savedInstanceState the previously saved instance
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerAnimation = (GifView) view.findViewById(R.id.headerProgressBaseAnimation);
        // The same time-of-day animation is preloaded and then looped; -1 is passed as the repeat
        // argument.
        // A themed organization has no animation (id 0), so nothing is loaded or played then.
        if (TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
            headerAnimation.preload(new int[]{TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay())});
            headerAnimation.playGif(TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay()), -1);
        }
        ImageView footerImageView = (ImageView)view.findViewById(R.id.footerProgressImage);
        // A footer image id of 0 means no footer image is shown.
        if (TimeOfDayStyle.getFooterImage(TimeOfDayStyle.getTimeOfDay()) != 0) {
                footerImageView.setImageDrawable(getContext().getDrawable(TimeOfDayStyle.getFooterImage(TimeOfDayStyle.getTimeOfDay())));
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.wp_todo_progress_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.progressAdapter);
    }

    /**
     * See [SegmentedControl.SelectionListener#onSegmentSelected(int)}.
     *
     * Note: Overridden to react to segment selection events.
     *
     * @param index the index of the segment selected
     */
    @Override
    public void onSegmentSelected(int index) {
        // Segment indices 0 to 2 match the DateRange values because the header adds the segments
        // in that order.
        selectedRange = DateRange.fromInt(index);
        TaskProgressResponse progressData = dataProvider.getProgressData(selectedRange);
        if (progressData != null && progressData.getProgressList() != null) {
            this.progressAdapter.setProgressData(progressData);
        } else {
            this.progressAdapter.populateDefaultRows();
        }
        // takeError clears the message, so switching back to this range will not toast it again.
        String error = dataProvider.takeError(selectedRange);
        if (error != null) {
            ToastUtil.makeToast(getContext(), error, 3).show();
        }
    }

    /**
     * Lifecycle method; see [Fragment#onResume()}.
     *
     * Note: Overridden to load data if appropriate.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Restore the header selection.
        if (progressAdapter != null && progressAdapter.hasHeader()) {
            progressAdapter.setHeaderSelection(selectedRange);
        }

        // The segments stay disabled until loading finishes, so the user cannot pick a range that
        // has not arrived yet.
        dataProvider.refreshData();
        if (!dataProvider.isDataReady()) {
            if (progressAdapter != null) {
                progressAdapter.setHeaderEnabled(false);
            }
        } else {
            // When data is ready, this relies on the header already being bound for
            // setHeaderEnabled to take effect.
            progressAdapter.setProgressData(dataProvider.getProgressData(selectedRange));
            progressAdapter.setHeaderEnabled(true);
        }
    }

    /**
     * Invoked when progress data for a date range has been successfully loaded.
     *
     * @param isDataComplete <c>TRUE</c> if the data loading is finished, <c>FALSE</c> otherwise.
     * @param range the range that was loaded
     */
    public void onDataLoaded(boolean isDataComplete, DateRange range) {
        // Only the selected range refreshes the rows; other ranges are cached by the provider
        // until they are selected.
        if (selectedRange == range) {
            TaskProgressResponse progressResponse = dataProvider.getProgressData(range);
            // An empty list shows default rows and returns early, re-enabling the header first
            // when loading is complete.
            if (progressResponse.getProgressList().isEmpty()) {
                this.progressAdapter.populateDefaultRows();
                if (showErrorToasts) {
                    ToastUtil.makeToast(getContext(), getString(R.string.wp_todo_progress_no_task_data_found),
                        3).show();
                }
                if (isDataComplete) {
                    this.progressAdapter.setHeaderEnabled(true);
                }
                return;
            } else {
                this.progressAdapter.setProgressData(progressResponse);
            }
        }
        if (isDataComplete) {
            this.progressAdapter.setHeaderEnabled(true);
        }
    }

    /**
     * Invoked when loading progress data for a date range triggered an error.
     *
     * @param isDataComplete <c>TRUE</c> if the data loading is finished, <c>FALSE</c> otherwise.
     * @param range the range that was loaded
     */
    public void onDataError(boolean isDataComplete, DateRange range) {
        // Only the selected range is reset and toasted; errors for other ranges wait for takeError
        // when that range is selected.
        if (range == selectedRange) {
            this.progressAdapter.populateDefaultRows();
            if (showErrorToasts) {
                ToastUtil.makeToast(getContext(), getString(R.string.wp_todo_progress_error_loading_task_data),
                    3).show();
            }
        }
        // The header is re-enabled once all three requests have reported, even when some of them
        // failed.
        if (isDataComplete) {
            this.progressAdapter.setHeaderEnabled(true);
        }
    }
}
