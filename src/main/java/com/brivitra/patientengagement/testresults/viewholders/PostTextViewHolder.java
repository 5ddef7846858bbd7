/*
 * Holds the closing-paragraph row of the test result list: it finds its text view once and sets
 * the paragraph on each bind.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.testresults.R;

public class PostTextViewHolder extends RecyclerView.ViewHolder {

    private final TextView postText;

    public PostTextViewHolder(View view) {
        super(view);
        postText = (TextView) view.findViewById(R.id.wp_testresults_posttext);
    }

    public void bind(String text) {
        postText.setText(text);
    }
}
