/*
 * Shows one provider's bio as a list whose first row is a header and whose remaining rows are
 * question and answer pairs. setDetails stores the details, builds the pairs from them using the
 * patient context, and refreshes the list. getItemViewType gives type 0 to position 0 and type 1
 * to every other position. onBindViewHolder then maps a question row at position n to pair n - 1.
 */
package com.brivitra.patientengagement.careteam.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.view.ProviderBioHeaderViewHolder;
import com.brivitra.patientengagement.careteam.view.ProviderBioQuestionViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

public class ProviderBioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private EncounterSpecificProviderBioDetails bioDetails;
    /**
     * Question and answer pairs built from bioDetails. Until the first setDetails call, both this
     * and bioDetails are null, so the item count is zero.
     */
    private ArrayList<Pair<String, String>> questions;
    private final PatientContext patientContext;
    /**
     * Passed unchanged to the header row on each bind.
     */
    private boolean featured;

    public ProviderBioAdapter(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    // Sets the bio details to display and refreshes the list
    public void setDetails(Context context, EncounterSpecificProviderBioDetails bioDetails, boolean isFeatured) {
        this.bioDetails = bioDetails;
        // bioDetails must not be null here, because getBioDetails is called on it.
        questions = this.bioDetails.getBioDetails(context, patientContext);
        this.featured = isFeatured;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerbio_header, parent, false);
            return new ProviderBioHeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerbio_question, parent, false);
            return new ProviderBioQuestionViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tells the header whether any question rows follow it. A null or empty list counts as
        // none.
        boolean hasQuestions = questions != null && questions.size() > 0;
        // The header binds only when details exist. Question rows are offset by one for the
        // header, so with 3 questions, position 3 binds questions.get(2).
        if (holder instanceof ProviderBioHeaderViewHolder && bioDetails != null) {
            ((ProviderBioHeaderViewHolder) holder).bind(bioDetails, featured, hasQuestions, patientContext);
        } else if (holder instanceof ProviderBioQuestionViewHolder && questions != null && position <= questions.size()) {
            ((ProviderBioQuestionViewHolder) holder).bind(questions.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // One header row when details are set, plus one row per question. For example, details
        // with 3 questions give 4 rows.
        int count = bioDetails != null ? 1 : 0;
        return questions != null ? count + questions.size() : count;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
}
