/*
 * Base for one row in the to-do change UI. The constructor inflates the row layout and keeps its
 * title, detail and icon views, and bind fills them from an action of type T. Subclasses supply
 * the content through getTitle, getDetail and getIcon, which bind calls in that order. Callers
 * construct an item, call bind, then add getView to a parent.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.util.TodoHelper.DrawableTinter;

/**
 * Builds views based on high-level ToDoChangeActions.
 *
 * @param <T> Type of ToDoChangeAction this class binds.
 */
public abstract class ChangeActionItem<T> {

    private View view;

    private TextView titleView;

    private TextView detailView;

    private ImageView iconView;

    public ChangeActionItem(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.wp_todo_change_action_item, null, false);
        titleView = (TextView) (view.findViewById(R.id.wp_todo_change_name));
        detailView = (TextView) (view.findViewById(R.id.wp_todo_change_details));
        iconView = (ImageView) (view.findViewById(R.id.wp_todo_change_icon));
    }

    public View getView() {
        return view;
    }

    public void bind(T action) {
        titleView.setText(getTitle(titleView.getContext(), action));
        String detail = getDetail(detailView.getContext(), action);
        // A null or empty detail hides the line. VISIBLE is set explicitly in the other branch so
        // that an item bound again shows the line again.
        if (StringUtils.isNullOrEmpty(detail)) {
            detailView.setVisibility(View.GONE);
        }
        else {
            detailView.setVisibility(View.VISIBLE);
            detailView.setText(detail);
        }
        // The icon is set, and getIcon called, only when an organization theme exists; without one
        // the icon view keeps whatever the layout gives it.
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            int colorValue = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandColor();
            iconView.setImageDrawable(DrawableTinter.tintDrawable(getIcon(iconView.getContext(), action), colorValue));
        }
    }

    public abstract String getTitle(Context context, T action);

    public abstract String getDetail(Context context, T action);

    public abstract Drawable getIcon(Context context, T action);
}
