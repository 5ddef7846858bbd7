package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.responses.TimeZoneListResponse;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * TimeZoneSelectionFragment displays a list of time zones to the user. The "current" time zone
 * and the "selected" time zone are highlighted.
 *
 */
public class TimeZoneSelectionFragment extends Fragment {

    /**
     * Arguments key for the selected time zone title; getSelectedTimeZone reads it when no
     * TimeZoneInfo was set directly.
     */
    private static String selectedTimeZoneKey =
            "ToDo.reminders.TimeZoneSelectionHostFragment.selectedTimeZoneTitle";

    private View rootView;

    private EditText searchBox;
    private View loadingView;
    private TextView emptyView;
    private View listContainer;
    private RecyclerView listView;
    private TimeZoneAdapter adapter = new TimeZoneAdapter(this);

    private TimeZoneInfo selectedTimeZone;
    private TimeZoneInfo currentTimeZone;
    /**
     * Set when any of the three passes in populateList matches the device time zone; later passes
     * run only while it is false.
     */
    private boolean currentFound = false; // keep track of whether we found the current time zone in the list.
    private ArrayList<TimeZoneInfo> allTimeZones = new ArrayList<>();
    private String searchQuery = "";
    private boolean timeZonesLoaded = false;

    /**
     * The patient context and title go into the arguments so they survive the fragment being
     * recreated, when the selectedTimeZone field is lost.
     */
    private static TimeZoneSelectionFragment newFragment(PatientContext patientContext,
                                                         String selectedTimeZoneTitle) {
        TimeZoneSelectionFragment fragment = new TimeZoneSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putString(selectedTimeZoneKey, selectedTimeZoneTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * newInstance
     * Creates a new instance of Time Zone Selection Fragment.
     *
     * @param patientContext The current patient context
     * @param targetFragment The fragment that started this one.
     *
     * @param selectedTimeZone The selected time zone selected by the user on the calling fragment.
     *
     * @return A fully instantiated TimeZoneSelectionFragment.
     */
    public static TimeZoneSelectionFragment newInstance(PatientContext patientContext,
                                                        Fragment targetFragment,
                                                        TimeZoneInfo selectedTimeZone) {
        // The title is stored as an argument and the object is also kept in a field; the field
        // wins while this instance lives.
        TimeZoneSelectionFragment newFragment = newFragment(
                patientContext,
                selectedTimeZone.getTitle());
        newFragment.setSelectedTimeZone(selectedTimeZone);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_cpn_time_zone_selection_fragment, container, false);

        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
                IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
                // Update background color of this Fragment view.
                rootView.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_title_notificationtimezone);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_title_notificationtimezone);
        // onStop hides the screen from accessibility services; show it again on coming back
        setAccessibilityFocus(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle methods

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.wp_time_zone_list_loading);
        emptyView = view.findViewById(R.id.wp_time_zone_emptyView);
        searchBox = view.findViewById(R.id.wp_time_zone_searchbox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int j, int k) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        listContainer = view.findViewById(R.id.wp_time_zone_list_container);
        listView = view.findViewById(R.id.wp_time_zone_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        // On a recreated view the list is not fetched again if it already loaded.
        updateView();

        // set ATI focus when the screen is shown
        setAccessibilityFocus(true);
    }

    private void updateView(){
        if (timeZonesLoaded) {
         showContent();
        } else fetchTimeZones();
    }

    private void fetchTimeZones() {
        showLoading();
        // Without a patient the spinner stays visible and no request is made.
        if (getPatientContext() == null ||
                getPatientContext().getPatient() == null) {
            return;
        }
        ToDoServiceProvider
                .getInstance()
                .getTimeZoneList(getPatientContext())
                .setOnCompleteListener(new OnWebServiceCompleteListener<TimeZoneListResponse>() {
                    @Override
                    public void onWebServiceComplete(TimeZoneListResponse response) {
                        // Success and failure both mark the list loaded, so on error the empty
                        // view is shown instead of a permanent spinner.
                        populateList(response.getTimeZones());
                        setFilteredList(allTimeZones);
                        timeZonesLoaded = true;
                        showContent();
                    }
                }).setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                        timeZonesLoaded = true;
                        showContent();
                    }
                }).execute();
    }

    /**
     * Show the loading view while website request in progress
     */
    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Show the list of results, or the empty view, once the time zones are loaded.
     */
    private void showContent(){
        // Guards against showing the empty view before the first response arrives.
        if (!timeZonesLoaded) return;

        loadingView.setVisibility(View.GONE);
        if (getFilteredList().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            emptyView.setText(R.string.wp_todo_timezonelist_empty);
        }
        else {
            listContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Add time zones to the list (then sort it). They will be filtered later in the method that calls this.
     * Only add ones that are in the available time zones list.
     * @param timeZones The time zones to add.
     */
    private void populateList(ArrayList<TimeZoneInfo> timeZones) {
        // This local shadows the field; the field is set only to an entry found in the list.
        TimeZoneInfo currentTimeZone = TodoHelper.getLocalTimeZoneInfo();
        List<String> availableTimeZones = Arrays.asList(TimeZone.getAvailableIDs());
        for (TimeZoneInfo tz : timeZones) {
            // Entries whose titles are unknown to the device's TimeZone IDs are dropped.
            if (availableTimeZones.contains(tz.getTitle())) {
                allTimeZones.add(tz);
                if (tz.equals(currentTimeZone)) {
                    tz.setDefaultZone(true);
                    this.currentTimeZone = tz;
                    currentFound = true;
                }
                if (tz.equals(this.getSelectedTimeZone())) {
                    tz.setPinned(true);
                }
            }
        }
        // if we can't find the exact current time zone, try looking for the long names in the time zone list
        if (!currentFound) {
            for (TimeZoneInfo tz : allTimeZones) {
                if (tz.getLongName().equals(currentTimeZone.getLongName())) {
                    tz.setDefaultZone(true);
                    this.currentFound = true;
                    this.currentTimeZone = tz;
                    break;
                }
            }
        }
        // still not found, use the offset from GMT
        if (!currentFound) {
            for (TimeZoneInfo tz : allTimeZones) {
                if (tz.getCurrentOffset() == currentTimeZone.getCurrentOffset()) {
                    tz.setDefaultZone(true);
                    currentFound = true;
                    this.currentTimeZone = tz;
                    break;
                }
            }
        }
        // Sorting relies on TimeZoneInfo's natural order, which is expected to put current and
        // pinned entries first.
        Collections.sort(allTimeZones);
    }

    /**
     * Changes the list to the items that match filterText
     * @param filterText The filter to apply.
     */
    public void filter(String filterText) {
        ArrayList<TimeZoneInfo> timeZones;
        // A longer query can only narrow results, so it filters the shown list; a shorter or equal
        // one restarts from the full list. Replacing the text with another of greater length still
        // narrows only the previous matches.
        if (filterText.length() > searchQuery.length()) {
            timeZones = adapter.getItems();
        } else {
            timeZones = allTimeZones;
        }
        searchQuery = filterText;

        ArrayList<TimeZoneInfo> filteredList = new ArrayList<>();
        for (TimeZoneInfo tz : timeZones) {
            String longName = tz.getLongName().toLowerCase();
            String cityName = tz.getCityName().toLowerCase();
            String shortName = tz.getShortName().toLowerCase();
            // Matching is a case-insensitive substring test; current and pinned entries always
            // stay visible whatever the query.
            if (longName.contains(filterText.toLowerCase())
                    || cityName.contains(filterText.toLowerCase())
                    || shortName.contains(filterText.toLowerCase())
                    || tz.isDefaultZone()
                    || tz.isPinned()) {
                filteredList.add(tz);
            }
        }
        setFilteredList(filteredList);
    }

    private void setFilteredList(ArrayList<TimeZoneInfo> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    private ArrayList<TimeZoneInfo> getFilteredList() {
        return adapter.getItems();
    }

    @NonNull
    public TimeZoneInfo getSelectedTimeZone() {
        if (this.selectedTimeZone != null) {
            return this.selectedTimeZone;
        } else {
            // First, check if they passed in the selected time zone string
            String tzString = "GMT"; // fall back time zone
            if (getArguments() != null) {
                if (getArguments().containsKey(selectedTimeZoneKey)) {
                    tzString = getArguments().getString(selectedTimeZoneKey);
                }
                // if they didn't, then the fall back will be used.
            }
            // but make sure we always hand back a TimeZoneInfo even if we use the fall back string.
            return new TimeZoneInfo(tzString);
        }
    }

    @NonNull
    public TimeZoneInfo getCurrentTimeZone() {
        if (this.currentTimeZone != null) {
            return this.currentTimeZone;
        } else {
            // Before the list loads, or when no match was found, the device zone stands in for the
            // current one.
            return TodoHelper.getLocalTimeZoneInfo();
        }
    }

    private void setSelectedTimeZone(TimeZoneInfo tzInfo) {
        selectedTimeZone = tzInfo;
    }

    @Nullable
    public PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * returnResult
     * Send the result back to the fragment that we came from.
     *
     * @param tzInfo The selected time zone.
     */
    public void returnResult(TimeZoneInfo tzInfo) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ManageScheduleHostFragment) {
            // Notify the calling Fragment immediately.
            ManageScheduleHostFragment fragment = (ManageScheduleHostFragment) targetFragment;
            InputMethodManager imm = (InputMethodManager)getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the fragment is popped, while its view still has a
                // window token.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                fragment.reloadScheduleDisplay();
            getFragmentManager().popBackStack();
            // The time zone is applied only when it differs from the one the screen opened with.
            if (!tzInfo.equals(getSelectedTimeZone())) {
                // apply the selected time zone.
                fragment.applyTimeZone(tzInfo);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Display lifecycle

    @Override
    public void onStop() {
        super.onStop();

        // refresh the schedule of the calling fragment
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ManageScheduleHostFragment) {
            ManageScheduleHostFragment fragment = (ManageScheduleHostFragment) targetFragment;
            // The calling fragment's schedule is refreshed whenever this screen stops, whether or
            // not a zone was chosen.
            fragment.refreshSchedule();
        }

        // Release focus when it's not visible
        setAccessibilityFocus(false);
    }

    // ---------------------------------------------------------------------------------------------
    // ATI focus

    private void setAccessibilityFocus(boolean hasFocus) {
        // set important for accessibility
        // if true, bring into focus and make important
        // if false, make unimportant
        if (hasFocus) {
            if (rootView != null) {
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                rootView.requestFocus();
            }
        } else {
            if (rootView != null) {
                // While stopped, this view and its children are hidden from accessibility
                // services.
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

} // end class TimeZoneSelectionFragment
