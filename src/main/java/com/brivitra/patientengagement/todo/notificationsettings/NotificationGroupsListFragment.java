/*
 * Shows the notification groups in a RecyclerView, together with a loading view and an empty or
 * error message, using a ScheduleAdapter to draw the rows. Its parent fragment must implement both
 * NotificationGroupsDataFragment.NotificationGroupsHost, which supplies the data and load state,
 * and TimePickerRequester; both are handed to the adapter when the view is created. The parent
 * drives updates through the public refresh methods. These redraw the whole list, one group row,
 * each group row, or the last row, which receives the time zone and alert payloads so that only
 * part of it rebinds.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment.TimeSelectionListener;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.List;

public class NotificationGroupsListFragment extends Fragment {

    /**
     * Stores the patient context under the key that getPatientContext reads for the access check
     * and the adapter.
     */
    public static NotificationGroupsListFragment newInstance(PatientContext patientContext) {
        NotificationGroupsListFragment retVal = new NotificationGroupsListFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        retVal.setArguments(args);
        return retVal;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private View loadingView;
    private TextView emptyView;
    /**
     * Holds the list; showGroups shows it only when groups have loaded and the list is not empty.
     */
    private View groupsContainer;
    private RecyclerView groupsList;
    private ScheduleAdapter adapter;
    private NotificationGroupsDataFragment.NotificationGroupsHost dataListener;
    private TimePickerRequester timePickerRequester;
    /**
     * Chooses which message the empty view shows for a loaded but empty list.
     */
    private boolean hasSettingsAccess = false;

    /**
     * True between onViewCreated and onDestroyView; refreshGroups and refreshIfVisible do nothing
     * outside that window.
     */
    private boolean viewCreated = false;
//
// Fragment lifecycle
//

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        // The parent fragment must fill both roles, checked in turn; if either is missing, attach
        // stops with IllegalArgumentException.
        if (!(parentFragment instanceof NotificationGroupsDataFragment.NotificationGroupsHost)) {
            throw new IllegalArgumentException(parentFragment.toString() +
                    " must implement " + NotificationGroupsDataFragment.NotificationGroupsHost.class.getName());
        }
        dataListener = (NotificationGroupsDataFragment.NotificationGroupsHost)parentFragment;
        if (!(parentFragment instanceof TimePickerRequester)) {
            throw new IllegalArgumentException(parentFragment.toString() +
                    " must implement " + TimePickerRequester.class.getName());
        }
        timePickerRequester = (TimePickerRequester)parentFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_cpn_manage_reminders_fragment, container, false);
        // The theme's background colour applies only when the organization context, organization
        // and theme are all present; otherwise the layout's own background stays.
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            view.setBackgroundColor(ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBackgroundColor());
        }
        // The adapter is built again with each new view, so it always gets the current host and
        // time picker requester.
        loadSettingsAccess();
        adapter = new ScheduleAdapter(getPatientContext(),this);
        adapter.setHost(dataListener);
        adapter.setListener(timePickerRequester);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_notificationgroups_loading);
        emptyView = (TextView)view.findViewById(R.id.wp_notificationgroups_emptyView);
        groupsContainer = view.findViewById(R.id.wp_notificationGroupsContainer);
        groupsList = (RecyclerView)view.findViewById(R.id.wp_notificationgroups_list);
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            groupsList.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        groupsList.setLayoutManager(new LinearLayoutManager(getContext()));
        groupsList.setAdapter(adapter);
        // Set before the first state is shown, so refresh calls from the parent update the list
        // from here on.
        viewCreated = true;
        // 0 = not loaded yet
        if (dataListener.getLoadState() == 0) {
            // Not loaded yet, so only the loading view is visible until the parent calls a
            // refresh; an error state of -1 goes to showGroups instead.
            showEmptyState();
        } else {
            showGroups();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }


//
// Public
//

    public void refreshGroups() {
        if (!viewCreated) {
            return;
        }
        adapter.notifyDataSetChanged();
        showGroups();
    }

    public void refreshIfVisible() {
        if (!viewCreated) {
            return;
        }
        showGroups();
    }

    public void refreshGroup(String group) {
        // Rebinds only that group's row; an unknown group gives a negative index, and then nothing
        // happens.
        int index = adapter.indexOfGroup(group);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    public void refreshSavedGroup(String group) {
        refreshGroup(group);
    }

    public void refreshEnabledState(boolean enabled) {
        int index = adapter.getLastPosition();
        if (index >= 0) {
            // The payload lets the adapter rebind only the alert part of the last row rather than
            // the whole row; a negative index is skipped.
            ScheduleAdapter.Payload payload =
                    adapter.createPayload(ScheduleAdapter.PayloadType.AlertWhenTimeZoneDifferDidChange, enabled);
            adapter.notifyItemChanged(index, payload);
        }
    }

    public void setGroupsEnabled(boolean enabled) {
        // Sets the adapter's flag only and redraws nothing; binding does not read it.
        adapter.alertWhenTimeZoneDiffers = enabled;
    }

    public void refreshAllTimeZones() {
        int index = adapter.getLastPosition();
        if (index >= 0) {
            // A payload with no value that marks the last row's time zone as changing;
            // refreshTimeZoneName later sends the new title, and refreshTimeZone rebinds the row
            // in full.
            ScheduleAdapter.Payload payload = adapter.createPayload(ScheduleAdapter.PayloadType.NotificationTimeZoneIsChanging, null);
            adapter.notifyItemChanged(index, payload);
        }
    }

    public void refreshTimeZoneName(String timeZoneTitle) {
        int index = adapter.getLastPosition();
        if (index >= 0) {
            ScheduleAdapter.Payload payload =
                    adapter.createPayload(ScheduleAdapter.PayloadType.NotificationTimeZoneDidChange, timeZoneTitle);
            adapter.notifyItemChanged(index, payload);
        }
    }

    public void refreshTimeZone() {
        int index = adapter.getLastPosition();
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    public void refreshAllGroups() {
        // Rebinds each group row one by one and leaves the other rows as they are.
        for (int index : adapter.getGroupIndices()) {
            adapter.notifyItemChanged(index);
        }
    }

//
// Private
//

    private void showEmptyState() {
        loadingView.setVisibility(View.VISIBLE);
        groupsContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showGroups() {
        // loadingView is null until onViewCreated finds it, so a call before then does nothing.
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);

        int loadState = dataListener.getLoadState();
        // 1 = loaded
        if (loadState == 1) {
            List<NotificationGroup> notificationGroups = dataListener.getNotificationGroups();
            // A null or empty list counts as empty; the message then depends on access: the
            // empty-groups text with access, the no-access text without it.
            if (notificationGroups != null && !notificationGroups.isEmpty()) {
                groupsContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                groupsContainer.setVisibility(View.GONE);
                if (hasSettingsAccess) {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_empty);
                } else {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_no_access);
                }
            }
        } else {
            // Any state other than 1 shows the unable-to-load text, including 0 if a refresh
            // arrives before loading finishes.
            groupsContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        }
    }

    private void loadSettingsAccess() {
        // Access is read each time the view is created, from whether assigned tasks are available
        // for the patient.
        hasSettingsAccess = TodoHelper.isAssignedTasksAvailable(getPatientContext());
    }


//
// Interfaces
//

    /**
     * Abstraction for the methods that this host needs to delegate to.
     */
    interface TimePickerRequester {
        /**
         * Handed to the adapter through setListener in onCreateView, together with the data host.
         */
        public void showTimePicker(
                int initialTime, int constraintMask, TimeSelectionListener listener);
    }
}
