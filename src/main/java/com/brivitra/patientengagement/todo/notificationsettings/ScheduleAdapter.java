/*
 * Feeds a RecyclerView with a header row at position 0, one row per notification group at
 * positions 1 to n, and a time zone row at n + 1 when the organization supports time zone
 * customization. Groups are read from the host on every call rather than copied, so counts and
 * positions follow whatever the host currently returns. Updates to the time zone row alone travel
 * as Payload objects made by createPayload and are applied by the payload-aware bind.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set through NotificationGroupsListFragment.setGroupsEnabled. A full bind of the time zone
     * row reads the switch from the host's time zone settings, not from this field.
     */
    public boolean alertWhenTimeZoneDiffers;
    /**
     * Read once in the constructor; when true it adds the trailing time zone row.
     */
    private boolean timeZoneFeatureEnabled;
    /**
     * While null, getItemCount is 0, or 1 with the time zone feature on, and full binds do
     * nothing.
     */
    private NotificationGroupsDataFragment.NotificationGroupsHost host;
    private NotificationGroupsListFragment.TimePickerRequester listener;
    private PatientContext patientContext;
    private Fragment fragment;

    private enum RowType {
        /**
         * The int values serve as RecyclerView view types.
         */
        Header(1), ScheduleList(2), TimeZoneSection(3);

        private int value;

        RowType(int value) {
            this.value = value;
        }
    }

    public enum PayloadType {
        AlertWhenTimeZoneDifferDidChange, NotificationTimeZoneIsChanging, NotificationTimeZoneDidChange
    }

    public class Payload {
        private PayloadType type;
        private Object value;

        public Payload(PayloadType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public PayloadType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * getOrganization must be non-null. The feature flag is read only here, so later organization
     * changes are not seen.
     */
    public ScheduleAdapter(PatientContext patientContext, Fragment fragment) {
        this.patientContext = patientContext;
        this.fragment = fragment;
        timeZoneFeatureEnabled = patientContext.getOrganization().supportsFeature(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
    }

    public void setHost(NotificationGroupsDataFragment.NotificationGroupsHost host) {
        this.host = host;
    }

    public void setListener(NotificationGroupsListFragment.TimePickerRequester listener) {
        this.listener = listener;
    }

    /**
     * Converts a group id to its adapter position, shifted by one for the header. For example,
     * with groups numbered [1, 2, 4], "4" gives position 3. Returns -1 when there is no host or no
     * match, and Long.valueOf throws for a non-numeric id.
     */
    public int indexOfGroup(String groupId) {
        if (this.host == null) return -1;
        long id = Long.valueOf(groupId);

        int index = -1;
        List<NotificationGroup> groups = this.host.getNotificationGroups();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getNumber() == id) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * This is the time zone row when the feature is on, otherwise the last group row.
     */
    public int getLastPosition() {
        return getItemCount() - 1;
    }

    /**
     * Positions of all group rows; for example, three groups give [1, 2, 3]. Needs a host.
     */
    public List<Integer> getGroupIndices() {
        List<Integer> indices = new ArrayList<>();
        int length = this.host.getNotificationGroups().size();
        for (int i = 0; i < length; i++) {
            indices.add(i + 1);
        }
        return indices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == RowType.Header.value) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_manage_reminders_header_fragment, parent, false);
            holder = new ScheduleHeaderViewHolder(header);
        } else if (viewType == RowType.ScheduleList.value) {
            View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_manage_reminders_group_cell, parent, false);
            holder = new ScheduleGroupViewHolder(group, host, listener, patientContext);
        }
        else if (viewType == RowType.TimeZoneSection.value) {
            View reminder = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_time_zone_settings_fragment, parent, false);
            holder = new ReminderViewHolder(reminder, host, patientContext);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return RowType.Header.value;
        } else if (position > host.getNotificationGroups().size()) {
            return RowType.TimeZoneSection.value;
        } else {
            return RowType.ScheduleList.value;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (host != null) {
            int type = getItemViewType(position);
            if (type == RowType.Header.value) {
                bindHelpText(holder);
            } else if (type == RowType.TimeZoneSection.value) {
                TimeZonePreferences data = host.getTimeZoneSettings();
                // A full bind shows the time zone; only a NotificationTimeZoneIsChanging payload
                // shows the spinner, until a NotificationTimeZoneDidChange payload or a rebind.
                ((ReminderViewHolder) holder).bind(data, false);
            } else {
                // Minus one because position 0 is the header.
                NotificationGroup group = host.getNotificationGroups().get(position - 1);
                ((ScheduleGroupViewHolder) holder).bind(group);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // No payloads means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            int type = getItemViewType(position);
            // Only the time zone row applies payloads; payloads for other rows leave them
            // unchanged. Each payload value is cast to the type its PayloadType implies: Boolean
            // for the alert switch and String for the zone name.
            if (type == RowType.TimeZoneSection.value) {
                for (Object payloadObject : payloads) {
                    Payload payload = (Payload) payloadObject;

                    if (payload.getType() == PayloadType.AlertWhenTimeZoneDifferDidChange) {
                        ((ReminderViewHolder)holder).setAlertChecked((boolean) payload.getValue());
                    } else if (payload.getType() == PayloadType.NotificationTimeZoneDidChange) {
                        ((ReminderViewHolder)holder).showTimeZone((String) payload.getValue());
                    } else if (payload.getType() == PayloadType.NotificationTimeZoneIsChanging) {
                        ((ReminderViewHolder)holder).showLoading();
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Header plus one row per group, then one more for the time zone row when enabled.
        int count = 0;
        if (host != null) {
            count = host.getNotificationGroups().size() + 1;
        }
        return timeZoneFeatureEnabled ? count + 1 : count;
    }

    /**
     * Shows one of three texts. Without personalization the fixed text is used. With it, a
     * switched patient gets the nickname formatted into the text, and otherwise the plain help
     * text is used.
     */
    private void bindHelpText(RecyclerView.ViewHolder holder) {
        String text;
        if (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext)) {
            if (patientContext.isPatientSwitched()) {
                text = String.format(fragment.getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), patientContext.getPatient().getNickname());
            } else {
                text = fragment.getContext().getString(R.string.wp_todo_personalize_schedule_helptext);
            }
        } else {
            text = fragment.getContext().getString(R.string.wp_todo_personalize_onoff_no_security);
        }
        ((ScheduleHeaderViewHolder) holder).setHeaderText(text);
    }

    /**
     * Payload is an inner class, so callers outside the adapter build it through this method.
     */
    public Payload createPayload(PayloadType type, Object value) {
        return new Payload(type, value);
    }
}
