package com.brivitra.patientengagement.careteam.view;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;

/**
 * View holder responsible for displaying a single question and its answer from a provider's bio.
 */
public class ProviderBioQuestionViewHolder extends RecyclerView.ViewHolder {
    private final TextView questionView;
    private final TextView answerView;

    /**
     * Constructor for the ProviderBioQuestionViewHolder.
     *
     * @param itemView The view for the holder
     */
    public ProviderBioQuestionViewHolder(final View itemView) {
        super(itemView);
        questionView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_question_question);
        answerView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_question_answer);
    }

    /**
     * Binds the view holder to a question and its answer.
     *
     * @param question The question (first) and answer (second) to display
     */
    public void bind(Pair<String, String> question) {
        // The first value in the pair is the question and the second is the answer.
        questionView.setText(question.first);
        answerView.setText(question.second);
    }
}
