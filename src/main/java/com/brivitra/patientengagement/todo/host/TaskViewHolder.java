/*
 * A view holder typed by its cell item T, so each subclass binds one kind of item together with a
 * HeaderItem footer model.
 */
package com.brivitra.patientengagement.todo.host;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.models.HeaderItem;

public abstract class TaskViewHolder<T> extends RecyclerView.ViewHolder {

    public TaskViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T cellItem, HeaderItem footerItem);
}
