package epic.mychart.android.library.appointments.Views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.AppointmentSectionViewModel;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A popup that lists one row per component of a composite appointment, so the patient can pick
 * the component an action applies to. The row of the picked (or given) appointment is shown as
 * selected until the selection is cleared.
 */
public abstract class BaseSelectionDialog extends DialogFragment {
    /**
     * Argument key for the composite appointment; the argument outlives configuration changes, so
     * the rows can be rebuilt from it.
     */
    private static final String APPOINTMENT_KEY = "BaseSelectionDialog.appointment";
    /**
     * Key for the selected CSN in the saved instance state, read back in onCreate.
     */
    private static final String SELECTED_CSN_KEY = "BaseSelectionDialog.selectedCsn";

    private TextView titleLabel;
    private TextView subtitleLabel;
    private LinearLayout rowContainer;
    /**
     * Pairs each shown row view with its CSN. showSection rebuilds the list, and updateSelection
     * walks it.
     */
    private final List<RowEntry> rows = new ArrayList<>();
    /**
     * Null means no row is selected. It is saved and restored across recreation, unlike the
     * listener.
     */
    private String selectedCsn;
    /**
     * A plain field that is never written to the saved state, so it stays null after recreation
     * until setDialogListener is called again.
     */
    private SelectionDialogListener dialogListener;

    /**
     * Told when the patient closes the popup.
     */
    public interface SelectionDialogListener {
        void onPopupDismissed(BaseSelectionDialog dialog);
    }

    /**
     * Stores the composite appointment as the dialog's argument, so the rows can be rebuilt after
     * a configuration change.
     */
    protected void setAppointment(Appointment appointment) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(APPOINTMENT_KEY, appointment);
        setArguments(arguments);
    }

    @Nullable
    protected Appointment getAppointment() {
        Bundle arguments = getArguments();
        return arguments == null ? null : (Appointment) arguments.getParcelable(APPOINTMENT_KEY);
    }

    protected void setDialogListener(SelectionDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before onCreateView runs, so the showSection call it triggers highlights the
        // restored row.
        if (savedInstanceState != null) {
            selectedCsn = savedInstanceState.getString(SELECTED_CSN_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_appointment_selection_dialog, container, false);
        titleLabel = rootView.findViewById(R.id.wp_selection_dialog_title_label);
        subtitleLabel = rootView.findViewById(R.id.wp_selection_dialog_subtitle_label);
        rowContainer = rootView.findViewById(R.id.wp_selection_dialog_row_container);
        View closeButton = rootView.findViewById(R.id.wp_selection_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Without an appointment argument no rows are ever built.
        Appointment appointment = getAppointment();
        if (appointment != null) {
            bindAppointment(appointment);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SELECTED_CSN_KEY, selectedCsn);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, not only the close button.
        if (dialogListener != null) {
            dialogListener.onPopupDismissed(this);
        }
    }

    /**
     * Builds the rows for the given composite appointment, through showSection.
     */
    protected abstract void bindAppointment(@NonNull Appointment appointment);

    /**
     * Shows a section state: its title and subtitle as the header, and one row per view. Each
     * view is paired with the CSN of the appointment it stands for (null when it has none).
     */
    protected void showSection(@Nullable AppointmentSectionViewModel.SectionState<?> state, List<? extends View> rowViews, List<String> rowCsns) {
        // Before onCreateView runs the views do not exist yet, so the call does nothing.
        if (titleLabel == null) {
            return;
        }
        CurrencyFormatter.setTextOrHide(titleLabel, state == null ? null : state.getTitle(getContext()));
        CurrencyFormatter.setTextOrHide(subtitleLabel, state == null ? null : state.getSubtitle(getContext()));

        // Old rows are dropped first, so each new state replaces the rows instead of adding to
        // them.
        rowContainer.removeAllViews();
        rows.clear();
        for (int i = 0; i < rowViews.size(); i++) {
            View rowView = rowViews.get(i);
            // Views and CSNs are paired by index. With 3 views and 2 CSNs, the third row gets null
            // and can never be highlighted.
            String csn = i < rowCsns.size() ? rowCsns.get(i) : null;
            rows.add(new RowEntry(rowView, csn));
            rowContainer.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        updateSelection();
    }

    /**
     * Marks the row of the given appointment as selected.
     */
    public void selectAppointment(Appointment appointment) {
        // A null appointment clears the selection.
        selectCsn(appointment == null ? null : appointment.getCsn());
    }

    protected void selectCsn(String csn) {
        selectedCsn = csn;
        updateSelection();
    }

    /**
     * Shows no row as selected.
     */
    public void clearSelection() {
        selectedCsn = null;
        updateSelection();
    }

    private void updateSelection() {
        // Without an attached context the color cannot be resolved. The stored CSN is applied on
        // the next showSection.
        if (getContext() == null) {
            return;
        }
        int selectedColor = ContextCompat.getColor(getContext(), R.color.wp_selection_dialog_selected_row);
        for (RowEntry row : rows) {
            // A null CSN never matches, so rows without a CSN are never shown as selected.
            boolean selected = selectedCsn != null && selectedCsn.equals(row.csn);
            row.view.setSelected(selected);
            row.view.setBackgroundColor(selected ? selectedColor : android.graphics.Color.TRANSPARENT);
        }
    }

    private static class RowEntry {
        final View view;
        final String csn;

        RowEntry(View view, String csn) {
            this.view = view;
            this.csn = csn;
        }
    }
}
