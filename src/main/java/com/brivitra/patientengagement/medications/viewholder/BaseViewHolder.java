/*
 * Common supertype for this package's row holders, so one adapter can return any of them.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder{
    BaseViewHolder(View itemView) {
        super(itemView);
    }
}
