package com.brivitra.patientengagement.todo.host;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;

/**
 * View holder for a task list link.
 * Uses the listener and item positions to hand back the model item properly for navigation in the host.
 */
class TaskListLinkViewHolder extends TaskViewHolder<TaskListLinkItem> implements View.OnClickListener {
    private View rootView;
    private ImageView iconView;
    private TextView titleView;
    private TodoCellHolder.ActionCallback listener;
    /**
     * Both counts are fixed when the holder is created, and bind always uses those values.
     */
    private int futureCount;
    private int overdueCount;

    /**
     * Creates a view holder to hold a link to another view
     * @param rootView the root view, will be where the click handler is attached
     * @param listener used to hand back click event to the host to trigger the navigation
     * @param overdueCount of overdue tasks.
     * @param futureCount of future tasks.
     */
    TaskListLinkViewHolder(View rootView, TodoCellHolder.ActionCallback listener, int overdueCount, int futureCount){
        super(rootView);

        this.listener = listener;
        this.futureCount = futureCount;
        this.overdueCount = overdueCount;
        this.rootView = rootView;
        this.rootView.setOnClickListener(this);
        this.titleView = rootView.findViewById(R.id.linkTitle);
        this.iconView = rootView.findViewById(R.id.linkImage);
    }

    @Override
    public void bind(TaskListLinkItem cellItem, HeaderItem footer) {

        // if we have 0 future tasks, don't display a link section to them.
        if((cellItem.getLinkType() == TaskListLinkItem.LinkType.TODAY_TO_FUTURE && futureCount == 0)
                // likewise if we have 0 overdue tasks
                || (cellItem.getLinkType() == TaskListLinkItem.LinkType.TODAY_TO_OVERDUE && overdueCount == 0)){
            // The whole row is hidden when the list it links to has no tasks.
            rootView.setVisibility(View.GONE);
            return;
        }
        rootView.setVisibility(View.VISIBLE);

        Drawable icon = null;
        String title = "";

        switch (cellItem.getLinkType()){
            case TODAY_TO_FUTURE:
                title = itemView.getContext().getString(R.string.wp_todo_future_task_list_link).toUpperCase();
                icon = itemView.getContext().getDrawable(R.drawable.future_task_icon);
                break;
            case TODAY_TO_OVERDUE:
                if(overdueCount == 0){
                    title = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link).toUpperCase(LocaleUtil.getLocale());
                }else{
                    // Formats the overdue count into the title, e.g. 3 overdue tasks passes "3".
                    title = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link_with_actionable_tasks, Integer.toString(overdueCount)).toUpperCase(LocaleUtil.getLocale());
                }

                icon = itemView.getContext().getDrawable(R.drawable.overdue_task_icon);
                break;
        }

        this.titleView.setText(title);
        this.titleView.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));

        if(icon != null){
            this.iconView.setVisibility(View.VISIBLE);
            // Tinting before the drawable is set gives the icon the same accent color as the title
            // for the current time of day.
            UiUtil.tintDrawable(icon, TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
            this.iconView.setImageDrawable(icon);
        }else{
            this.iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();

        // A holder with no adapter position ignores the click, so the listener is never given
        // NO_POSITION.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The host gets the adapter position, not the item, and resolves the item itself.
        listener.onCellClick(position);
    }
}
