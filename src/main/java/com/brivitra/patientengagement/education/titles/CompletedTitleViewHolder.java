/*
 * Holds one list row for a completed title. The constructor looks up the row's views once and
 * tints the checkmark with the theme colour. TitlesAdapter then calls bind for each COMPLETE_TITLE
 * position, and bind writes the name, a formatted date and a click handler into those views.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.ElementState;

class CompletedTitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleLabel;
    private TextView dateLabel;

    CompletedTitleViewHolder(View itemView, IPETheme theme) {
        super(itemView);

        ImageView checkmark = (ImageView)itemView.findViewById(R.id.checkmark);
        // Tinting happens once, at creation and not in bind, because the theme is fixed for the
        // holder's whole life.
        checkmark.setColorFilter(theme.getTintColor());

        titleLabel = (TextView)itemView.findViewById(R.id.title_label);
        dateLabel = (TextView)itemView.findViewById(R.id.completed_date_label);
    }

    void bind(final ElementState title, final TitlesAdapter.OnTitleClickListener listener) {
        Context context = itemView.getContext();

        // Each label is written only when the layout contains it, so a layout without either view
        // still binds without failing.
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }

        if (dateLabel != null) {
            // The date comes from getTitleAssignedAt, formatted in long month-day-year style and
            // inserted into the assigned-date string resource.
            String formattedDate = DateUtil.formatDate(title.getTitleAssignedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
            dateLabel.setText(context.getString(R.string.wp_education_title_assigned_date_label, formattedDate));
        }

        // With a null listener no click handler is set; otherwise a tap passes this row's title to
        // the adapter's shared listener.
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTitleClick(title);
                }
            });
        }
    }
}
