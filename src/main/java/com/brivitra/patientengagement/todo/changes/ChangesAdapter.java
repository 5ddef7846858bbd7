package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.DateItem;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Changes adapter loads up the entire changes list along with the appropriate headers;
 */
public class ChangesAdapter extends RecyclerView.Adapter {
    /**
     * Integer codes handed to RecyclerView as view types; fromInt maps a code back to its constant
     * and returns UNKNOWN for any code without one, for example 5.
     */
    public enum ViewType {
        UNKNOWN(0),
        INFORMATION_HEADER(1),
        HEADER(2),
        TO_DO_CHANGE_ITEM(3);


        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ViewType fromInt(int i) {
            for (ViewType t : values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    interface ChangeClickListener {
        void onChangeClicked(ToDoChange change);
    }

    private List<Object> items;
    private ChangeClickListener listener;
    private PatientContext patientContext;

    public ChangesAdapter(Context context, PatientContext patientContext) {
        this.patientContext = patientContext;
        items = new ArrayList<>();
        // Seeds the information header so the list has one row before any changes arrive.
        items.add(context.getResources().getString(R.string.wp_todo_changes_header));
    }

    public void setListener(ChangeClickListener listener) {
        this.listener = listener;
    }

    public void setChanges(Context ctx, ToDoChangesResponse response) {
        // Without a context the header string can't be loaded, so the current items are kept as
        // they are.
        if (ctx == null) {
            return;
        }
        items = new ArrayList<>();
        items.add(ctx.getResources().getString(R.string.wp_todo_changes_header));
        if (response != null && response.getToDoChanges() != null) {
            Date dayHeaderDate = null;
            for (int i = 0; i < response.getToDoChanges().size(); ++i) {
                // Insert a day header whenever the change falls on a different day than the previous one
                if (dayHeaderDate == null || !DateUtil.isSameDay(dayHeaderDate, response.getToDoChanges().get(i).getChangeInstant())) {
                    // Example: changes at Mon 09:00, Mon 14:00 and Tue 08:00 give [info, Mon
                    // label, c1, c2, Tue label, c3]. Only consecutive same-day changes share a
                    // header, so a Monday change listed after a Tuesday one would get a second
                    // Monday header.
                    dayHeaderDate = DateUtil.getStartOfDay(response.getToDoChanges().get(i).getChangeInstant());
                    String label = DateItem.dateLabel(ctx, dayHeaderDate);
                    items.add(label);
                }
                items.add(response.getToDoChanges().get(i));
            }
        }
        // The whole list is replaced, so a full refresh is signalled instead of per-item
        // notifications.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        ViewType type = ViewType.fromInt(viewType);
        switch (type) {
            case INFORMATION_HEADER:
                View infoHeaderView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_todo_changes_info_header, parent, false);
                holder = new InfoHeaderViewHolder(infoHeaderView);
                break;
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_todo_day_header, parent, false);
                holder = new HeaderViewHolder(headerView, patientContext);
                break;
            case TO_DO_CHANGE_ITEM:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.wp_todo_change_item, parent, false);
                holder = new ChangeViewHolder(view, patientContext);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((BaseViewHolder) holder).bind(items.get(position));
        ((BaseViewHolder) holder).setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time; the check ignores clicks on header rows
                // and does nothing when no listener is set.
                if (items.get(position) instanceof ToDoChange && listener != null) {
                    ToDoChange change = (ToDoChange) items.get(position);
                    listener.onChangeClicked(change);
                    // Rebinds this row after the listener has run, so it shows any state the
                    // listener changed on the change object.
                    notifyItemChanged(position);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is also a String, so this check must come first or the information header
        // would be inflated as a day header.
        if (position == 0) {
            return ViewType.INFORMATION_HEADER.getValue();
        } else if (items.get(position) instanceof String) {
            return ViewType.HEADER.getValue();
        } else if (items.get(position) instanceof ToDoChange) {
            return ViewType.TO_DO_CHANGE_ITEM.getValue();
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 1 : items.size();
    }
}
