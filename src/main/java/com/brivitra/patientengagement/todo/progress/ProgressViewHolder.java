package com.brivitra.patientengagement.todo.progress;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ToDo Base Progress View Holder
 *
 */
public abstract class ProgressViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Subclasses pick the type of data that bind receives.
     */
    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Loads the given data into this view holder.
     *
     * @param bindingData the data to display
     */
    public abstract void bind(T bindingData);
}
