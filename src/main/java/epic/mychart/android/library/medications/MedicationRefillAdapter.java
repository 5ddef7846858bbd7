/*
 * Lists medications that can be refilled, one row each, with a name, optional detail and
 * remaining-refills lines and a check box reflecting the refill's selection. When the med-level
 * comments feature is on and a refill is selected, the row offers an add or edit comment button.
 * The button opens a dialog, and accepting it calls saveComment. saveComment writes the note onto
 * the MedicationForRefill and updates that row's views directly. Rows are recycled through a
 * RefillViewHolder kept in each row's tag.
 */
package epic.mychart.android.library.medications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.ToastLengthFilter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;

/**
 * Adapter that displays medication refills that can be requested
 */
public class MedicationRefillAdapter extends ArrayAdapter<MedicationForRefill> {

    private final Context context;
    /**
     * The same list handed to the superclass, so refills.get(position) is the item the
     * ArrayAdapter counts for that position.
     */
    private final ArrayList<MedicationForRefill> refills;

    public MedicationRefillAdapter(Context context, int resource, ArrayList<MedicationForRefill> medsToRefill) {
        super(context, resource, medsToRefill);

        this.refills = medsToRefill;
        this.context = context;
    }

    static class RefillViewHolder {
        TextView titleText;
        TextView detailText;
        TextView refillsRemainingText;
        TextView commentText;
        TextView addCommentButton;
        CheckBox selectCheckBox;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Row views looked up once per inflated row and reused when the row is recycled.
        RefillViewHolder refillVH;

        // Inflate the view
        if (view == null) {
            // Build a row
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; the list attaches it later.
            view = inflater.inflate(R.layout.wp_med_refill_row, parent, false);

            // Hold the views in the view holder
            refillVH = new RefillViewHolder();

            refillVH.titleText = view.findViewById(R.id.medicationrefillrow_text);
            refillVH.detailText = view.findViewById(R.id.medicationrefillrow_detailedText);
            refillVH.refillsRemainingText = view.findViewById(R.id.medicationrefillrow_refillsRemaining);
            refillVH.selectCheckBox = view.findViewById(R.id.medicationrefillrow_selectCheckBox);
            refillVH.addCommentButton = view.findViewById(R.id.medicationrefillrow_addCommentButton);
            refillVH.commentText = view.findViewById(R.id.medicationrefillrow_enteredCommentText);

            // Store the view holder in the row's tag
            view.setTag(refillVH);
        }
        else {
            // Get the view holder from the row's tag
            refillVH = (RefillViewHolder) view.getTag();
        }

        // Applied on every bind, so recycled rows also pick up the server tint color.
        refillVH.addCommentButton.setTextColor(Session.getServerColors().getTintColor());

        // The refill shown in this row
        final MedicationForRefill refill = refills.get(position);

        // Main display name
        refillVH.titleText.setText(refill.getProductName(this.getContext()));

        // Prescription details
        if (!StringUtils.isNullOrWhiteSpace(refill.getCommonName())) {
            refillVH.detailText.setVisibility(View.VISIBLE);
            refillVH.detailText.setText(refill.getCommonName());
        }
        else
            refillVH.detailText.setVisibility(View.GONE);

        // Prescriptions remaining
        if (!StringUtils.isNullOrWhiteSpace(refill.getRefillSubtext())) {
            refillVH.refillsRemainingText.setVisibility(View.VISIBLE);
            refillVH.refillsRemainingText.setText(refill.getRefillSubtext());
        }
        else
            refillVH.refillsRemainingText.setVisibility(View.GONE);

        refillVH.selectCheckBox.setChecked(refill.isSelected());

        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MED_LEVEL_COMMENTS)) {
            // A final copy of the holder so the anonymous listener can capture it.
            final RefillViewHolder viewHolder = refillVH;
            // The listener is replaced on every bind, so a recycled row opens the dialog for the
            // refill it now shows.
            refillVH.addCommentButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCommentDialog(viewHolder, refill);
                        }
                    }
            );

            // Only show the comment button if the prescription is checked.
            if (refill.isSelected()) {
                // A selected refill with a note shows the note and an edit label. Without a note,
                // it shows the add label and no note line.
                refillVH.addCommentButton.setVisibility(View.VISIBLE);
                if (!TextHelper.isNullOrEmpty(refill.getNote())) {
                    refillVH.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_editCommentButtonLabel));
                    refillVH.commentText.setText(getContext().getString(R.string.wp_medicationrefill_commentText, refill.getNote()));
                    refillVH.commentText.setVisibility(View.VISIBLE);
                }
                else {
                    refillVH.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                    refillVH.commentText.setVisibility(View.GONE);
                }
            }
            else {
                // Unselected rows reset the label and hide the note and button, so a recycled row
                // keeps nothing from its previous refill.
                refillVH.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                refillVH.commentText.setVisibility(View.GONE);
                refillVH.addCommentButton.setVisibility(View.GONE);
            }
        }
        else {
            // With the feature off, no comment UI is shown at all.
            refillVH.commentText.setVisibility(View.GONE);
            refillVH.addCommentButton.setVisibility(View.GONE);
        }

        // Store in the tag for the add comment button.
        refillVH.addCommentButton.setTag(position);

        return view;
    }

    private void showCommentDialog(final RefillViewHolder refillVH, final MedicationForRefill selectedRefill) {
        // Build the dialog
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root because the AlertDialog supplies the container for this view.
        View dialogView = inflater.inflate(R.layout.wp_med_refill_comment_popup, null);

        // Set up the text entry for the comment.
        final EditText commentEntry = (EditText) dialogView.findViewById(R.id.medicationrefill_commententry);
        // Input passes a character-set filter, then a length filter capped at 500 characters. The
        // length filter is given a message that includes the same limit.
        commentEntry.setFilters(new InputFilter[] {
                new CharacterSetInputFilter(context),
                new ToastLengthFilter(context, 500,
                        context.getString(R.string.wp_medicationrefill_refillCommentsMaxlength, String.valueOf(500)))
        });

        // Set up the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title includes the refill's product name.
        builder.setTitle(context.getString(R.string.wp_medicationrefill_addCommentPopupTitle, selectedRefill.getProductName(context)));
        builder.setView(dialogView)
                .setPositiveButton(R.string.wp_medicationrefill_addCommentPopupAcceptButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry text is read only when the accept button is pressed. The
                        // negative button has no listener and just dismisses, leaving the note
                        // unchanged.
                        saveComment(refillVH, selectedRefill, commentEntry.getText().toString());
                    }
                })
                .setNegativeButton(R.string.wp_medicationrefill_addCommentPopupDismissButtonLabel, null);

        AlertDialog alert = builder.create();
        // The existing note is filled in after the dialog is shown, so editing starts from the
        // saved text.
        alert.show();

        // Check for existing comment information.
        if (!TextHelper.isNullOrEmpty(selectedRefill.getNote())) {
            commentEntry.setText(selectedRefill.getNote());
        }

        // Request focus and show keyboard.
        commentEntry.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the soft keyboard without forcing it open.
        imm.showSoftInput(commentEntry, InputMethodManager.SHOW_IMPLICIT);
    }

    private void saveComment(final RefillViewHolder viewHolder, MedicationForRefill selectedRefill, String commentText) {
        // A null refill leaves everything unchanged.
        if (selectedRefill != null) {
            // Blank or whitespace-only text clears the note. For example, "   " stores "" and the
            // button goes back to the add label.
            if (!StringUtils.isNullOrWhiteSpace(commentText)) {
                // Save the comment on the refill
                selectedRefill.setNote(commentText);
                // The row's views are updated here directly, without rebinding the list.
                viewHolder.addCommentButton.setText(R.string.wp_medicationrefill_editCommentButtonLabel);
                viewHolder.commentText.setText(context.getString(R.string.wp_medicationrefill_commentText, selectedRefill.getNote()));
                viewHolder.commentText.setVisibility(View.VISIBLE);
            }
            else {
                // Clear the comment on the refill
                selectedRefill.setNote("");
                viewHolder.addCommentButton.setText(R.string.wp_medicationrefill_addCommentButtonLabel);
                viewHolder.commentText.setVisibility(View.GONE);
                viewHolder.commentText.setText("");
            }
        }
    }
}
