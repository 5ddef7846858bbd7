/*
 * Holds one list row for a title that is not complete, and the same row is used for every title in
 * a patient list. TitlesAdapter creates it for INCOMPLETE_TITLE and for any unrecognised view
 * type, then calls bind with the row's title and the shared listener.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.ElementState;

class IncompleteTitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleLabel;
    private TextView dateLabel;

    IncompleteTitleViewHolder(View itemView) {
        super(itemView);

        titleLabel = (TextView)itemView.findViewById(R.id.title_label);
        dateLabel = (TextView)itemView.findViewById(R.id.assigned_date_label);
    }

    void bind(final ElementState title, final TitlesAdapter.OnTitleClickListener listener) {
        Context context = itemView.getContext();

        // Either label may be absent from the layout, so each one is filled only when its view was
        // found.
        if (titleLabel != null) {
            titleLabel.setText(title.getDisplayName());
        }

        if (dateLabel != null) {
            String formattedDate = DateUtil.formatDate(title.getTitleAssignedAt(), DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
            dateLabel.setText(context.getString(R.string.wp_education_title_assigned_date_label, formattedDate));
        }

        // The handler captures the title from this bind call, so when a recycled holder is bound
        // again the new handler carries the new row's title.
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
