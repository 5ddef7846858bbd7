package com.brivitra.patientengagement.todo.changes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base RecyclerView ViewHolder class containing the common
 * functionality among the Changes adapter items
 *
 * @param <T> The type of the corresponding item that should have access to be bound to an associated View
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Subclasses bind an item of one type; the adapter chooses the holder from the item's class.
     */
    public BaseViewHolder(View view) {
        super(view);
    }

    /**
     * Binds an item of type T to the corresponding view
     *
     * @param item Item that needs to have access to the View that is getting bound
     */
    public abstract void bind(T item);

    /**
     * Handles setting up a listener for click events if there are any
     *
     * @param onClickListener the listener to notify when the item is clicked
     */
    public void setClickListener(View.OnClickListener onClickListener) {

    }
}
