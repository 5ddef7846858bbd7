package com.brivitra.patientengagement.todo.host;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.todo.R;

public class TodoFilterPopup extends PopupWindow implements View.OnClickListener {
    private final TodoFilterPopupListener listener;
    private static boolean showManageReminders;
    private static boolean showCreateTask;

    public static TodoFilterPopup create(LayoutInflater inflater, ViewGroup parent, TodoFilterPopupListener listener, boolean showManageRemindersOption, boolean showCreateTaskOption) {
        View contentView = inflater.inflate(R.layout.wp_todo_menu_popup, parent, false);
        // UNSPECIFIED specs let the content report its natural size, and that size becomes the
        // fixed width and height of the window.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TodoFilterPopup popup = new TodoFilterPopup(contentView, listener, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        // These fields are static, so all instances share them; they are assigned before
        // setupViews below reads them.
        showManageReminders = showManageRemindersOption;
        showCreateTask = showCreateTaskOption;
        popup.setupViews();
        return popup;
    }

    private TodoFilterPopup(View view, TodoFilterPopupListener popupListener, int width, int height) {
        super(view, width, height);
        listener = popupListener;
        // The popup takes focus and receives outside touches so a touch elsewhere can close it;
        // overlapping the anchor lets the window cover the anchor view instead of opening below
        // it.
        setTouchable(true);
        setOutsideTouchable(true);
        setElevation(20);
        setFocusable(true);
        PopupWindowCompat.setOverlapAnchor(this, true);
    }

    private void setupViews() {
        View contentView = this.getContentView();
        // Set up item that toggles showing finished tasks
        CheckBox boxFinished = (CheckBox) contentView.findViewById(R.id.wp_menu_todo_filter_item_finished);
        boxFinished.setOnClickListener(this);

        // Set up item that opens the manage reminders editor
        View manageReminders = contentView.findViewById(R.id.wp_menu_todo_filter_item_manage_reminders);
        if (showManageReminders) {
            manageReminders.setOnClickListener(this);
        } else {
            manageReminders.setVisibility(View.GONE);
        }

        // Set up item that allows creating a new patient-created task
        View createTaskView = contentView.findViewById(R.id.wp_menu_todo_filter_item_create_task);
        if (showCreateTask) {
            createTaskView.setOnClickListener(this);

            // The icon takes the organization brand color only when the context, organization and
            // theme are all non-null; otherwise it keeps the color from the layout.
            if (ContextProvider.getInstance().getOrganizationContext() != null
                    && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                    && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
                ImageView image = (ImageView) contentView.findViewById(R.id.imageView_create_task);
                image.setColorFilter(ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandColor());
            }
        } else {
            createTaskView.setVisibility(View.GONE);
        }
        // The listener supplies the checkbox's starting state; with no listener the layout default
        // stays.
        if(listener != null) {
            boxFinished.setChecked(listener.isFinished());
        }
        GradientDrawable windowBackground = new GradientDrawable();
        windowBackground.setColor(contentView.getContext().getResources().getColor(R.color.wp_Black));
        // 254 of 255 keeps the background almost fully opaque.
        windowBackground.setAlpha(254); // Nearly opaque black
        this.setBackgroundDrawable(windowBackground);
        // ACTION_OUTSIDE touches close the popup and are consumed; any other touch returns false
        // so the window handles it normally.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    TodoFilterPopup.this.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void showAt(View anchor) {
        // Anchored to the top end of the view, shifted 20 pixels down and not shifted sideways.
        PopupWindowCompat.showAsDropDown(this, anchor, 0, 20, Gravity.TOP | Gravity.END);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.wp_menu_todo_filter_item_finished) {
                // The click has already toggled the checkbox, so this reports the new state; a
                // view that is not a CheckBox reports false.
                listener.onFinishedChanged(isCheckBoxChecked(v));
            } else if (v.getId() == R.id.wp_menu_todo_filter_item_manage_reminders) {
                // Disabling the item stops a second tap from opening the editor twice before the
                // dismissal completes.
                v.setEnabled(false);
                listener.onManageReminders();
                this.dismiss();
            } else if (v.getId() == R.id.wp_menu_todo_filter_item_create_task) {
                listener.onCreateTask();
                this.dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Runs on every close path (item taps, outside touches and calls from the owner), so the
        // listener can clear its shown flag each time.
        listener.onDismissed();
        super.dismiss();
    }

    private boolean isCheckBoxChecked(View v) {
        return v instanceof CheckBox && ((CheckBox) v).isChecked();
    }

    /**
     * isFinished is read only once, when the popup is built, to set the checkbox; the other
     * methods are called in response to taps and dismissal.
     */
    interface TodoFilterPopupListener {
        void onFinishedChanged(boolean newFinished);
        boolean isFinished();
        void onManageReminders();
        void onCreateTask();
        void onDismissed();
    }
}
