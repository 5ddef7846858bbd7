package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

/**
 * BaseViewHolder to handle and configure the information header in the changes adapter recycler view
 */
public class InfoHeaderViewHolder extends BaseViewHolder<String> {
    /**
     * Shows the first list row, whose text the adapter supplies as a string.
     */
    private TextView infoHeaderText;

    @Override
    public void bind(String item) {
        setHeaderText(item);
    }

    public InfoHeaderViewHolder(View view) {
        super(view);
        infoHeaderText = (TextView) view.findViewById(R.id.wp_todo_changes_info_header);
    }

    /**
     * Sets the info header new text.
     * @param text the text to show in the info header
     */
    public void setHeaderText(String text) {
        infoHeaderText.setText(text);
    }
}
