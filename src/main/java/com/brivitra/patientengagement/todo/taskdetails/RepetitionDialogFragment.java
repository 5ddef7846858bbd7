/*
 * A dialog that picks how often a task repeats: once, every 1 to 30 days, or every 1 to 4 weeks.
 * It reads the starting duration and once flag from saved state or from its arguments, turns them
 * into positions on two NumberPickers, and rebuilds the quantity picker and the singular or plural
 * unit labels whenever either picker changes. readPickers turns the picker positions back into a
 * day count and a once flag. The result goes to the target fragment, if it is a
 * RepetitionListener, on OK, on cancel and on dismiss.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.todo.R;

import java.text.NumberFormat;

/**
 * Dialog for setting task recurrencee
 */
public class RepetitionDialogFragment extends DialogFragment
                                      implements DialogInterface.OnClickListener {
    /**
     * Static and filled in onCreate with the localized numbers 1 to 30, so picker position i shows
     * i + 1. Every instance shares these arrays and rewrites them.
     */
    private static final String[] quantityLabels = new String[30];
    private static final String[] unitLabels = {"Once","Day", "Week"};
    /**
     * These arrays are indexed by RepetitionUnit value. Once the quantity shown is above 1, the
     * unit picker switches from unitLabels to these plural labels.
     */
    private static final String[] pluralUnitLabels = {"Once","Days", "Weeks"};
    /**
     * A single blank label, used while ONCE is selected so the disabled quantity picker shows
     * nothing.
     */
    private static final String[] onceLabels = {" "};

    public interface RepetitionListener {
        void onRepetitionSet(int duration, boolean once);
        void onRepetitionCancel(int duration, boolean once);
    }

    private NumberPicker quantityPicker;
    private NumberPicker unitPicker;
    private int quantity;
    private boolean once;

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    public static RepetitionDialogFragment newInstance(int duration, boolean once) {
        RepetitionDialogFragment instance = new RepetitionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("RepetitionDialog.Quantity", duration);
        args.putBoolean("RepetitionDialog.Once", once);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_pct_repetition, null);
        quantityPicker = (NumberPicker)view.findViewById(R.id.pctDetailNumberSpinner);
        unitPicker = (NumberPicker)view.findViewById(R.id.pctDetailUnitSpinner);

        setupPickers();
        // Runs after setupPickers, because it needs the ranges and labels set there; it also needs
        // quantity and once, which onCreate restored earlier.
        initPickerValues();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.wp_generic_ok, this);
        builder.setNegativeButton(R.string.wp_todo_personalize_timepicker_cancel, this);
        // Dismissing the dialog also reads the pickers and reports the values through
        // onRepetitionCancel.
        builder.setOnDismissListener(this);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreSelection(savedInstanceState);

        // Fills positions 0 to 29 with the numbers 1 to 30 formatted for the current locale.
        for (int i = 1; i <= quantityLabels.length; i++) {
            quantityLabels[i - 1] = numberFormat.format(i);
        }
        // The localized unit strings replace the built-in English defaults. Plural forms are taken
        // with quantity 2 and singular forms with quantity 1.
        if (getContext().getResources() != null){
            unitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            pluralUnitLabels[RepetitionUnit.ONCE.getValue()] = getContext().getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
            unitLabels[RepetitionUnit.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 1);
            pluralUnitLabels[RepetitionUnit.DAY.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_days, 2);
            unitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 1);
            pluralUnitLabels[RepetitionUnit.WEEK.getValue()] = getContext().getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_weeks, 2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones newInstance writes, so restoreSelection can read either bundle
        // the same way.
        outState.putInt("RepetitionDialog.Quantity", quantity);
        outState.putBoolean("RepetitionDialog.Once", once);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            readPickers();

            if (getListener() != null) {
                getListener().onRepetitionSet(quantity, once);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Cancel also reads the pickers first, so the listener receives the values currently
            // shown rather than the initial ones.
            readPickers();

            if (getListener() != null) {
                getListener().onRepetitionCancel(quantity, once);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getListener() != null) {
            readPickers();
            getListener().onRepetitionCancel(quantity, once);
        }
    }

    /**
     * Saved instance state wins over the arguments. The arguments are only read when there is no
     * saved bundle or it lacks the quantity key.
     */
    private void restoreSelection(Bundle bundle) {
        boolean ok = readSavedState(bundle);
        if (!ok) {
            readSavedState(getArguments());
        }
    }

    private boolean readSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }

        if (!savedInstanceState.containsKey("RepetitionDialog.Quantity")) {
            return false;
        }
        // The quantity key is what makes a bundle count as usable; the once flag is optional and
        // otherwise keeps its current value.
        quantity = savedInstanceState.getInt("RepetitionDialog.Quantity");
        if (savedInstanceState.containsKey("RepetitionDialog.Once")) {
            once = savedInstanceState.getBoolean("RepetitionDialog.Once");
        }
        return true;
    }

    private void setupPickers() {
        // The displayed values are set before the maximum, so the label array is never shorter
        // than the picker's range.
        quantityPicker.setMinValue(0);
        quantityPicker.setDisplayedValues(quantityLabels);
        quantityPicker.setMaxValue(quantityLabels.length - 1);
        quantityPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return quantityLabels[i];
            }
        });

        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onQuantityChanged(newVal);
            }
        });
        unitPicker.setMinValue(0);
        unitPicker.setMaxValue(2);
        unitPicker.setDisplayedValues(unitLabels);
        unitPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Reads whatever array is displayed at the moment, so the formatter follows the
                // switches between singular and plural labels.
                return unitPicker.getDisplayedValues()[i];
            }
        });

        unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onUnitChanged(RepetitionUnit.getMode(newVal));
            }
        });
    }

    private void onUnitChanged(RepetitionUnit unit) {
        // reconfigure the quantity picker
        configurePickers(unit);

        // for values greater than 1, *change* the unit picker labels
        onQuantityChanged(quantityPicker.getValue());
    }

    private void onQuantityChanged(int value) {
        // for values greater than 1, *change* the unit picker labels
        if (value > 0) {
            // Position 0 shows "1", so any position above 0 means two or more; position 2, for
            // example, shows "3" with the plural label.
            unitPicker.setDisplayedValues(pluralUnitLabels);
        } else {
            unitPicker.setDisplayedValues(unitLabels);
        }

        readPickers();
    }

    private void configurePickers(RepetitionUnit unit) {
        switch (unit) {
            case ONCE:
                // The range is shrunk to one value before the one-item label array is set, because
                // the displayed values must cover the picker's whole range.
                quantityPicker.setMaxValue(0);
                quantityPicker.setMinValue(0);
                quantityPicker.setDisplayedValues(onceLabels);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(false);
                break;
            case WEEK:
            case DAY:
                quantityPicker.setDisplayedValues(quantityLabels);
                quantityPicker.setMinValue(0);
                // Position 29 is 30 days, and position 3 is 4 weeks. Each unit change resets the
                // picker to position 0, which is a quantity of 1.
                quantityPicker.setMaxValue((unit == RepetitionUnit.DAY) ? 29 : 3);
                quantityPicker.setValue(0);
                quantityPicker.setEnabled(true);
                break;
        }
    }

    private void initPickerValues() {
        if (once){
            unitPicker.setValue(RepetitionUnit.ONCE.getValue());
            configurePickers(RepetitionUnit.ONCE);
        } else if (quantity % 7 == 0) {
            configurePickers(RepetitionUnit.WEEK);
            quantityPicker.setValue((quantity / 7) - 1);
            unitPicker.setValue(RepetitionUnit.WEEK.getValue());
        } else {
            configurePickers(RepetitionUnit.DAY);
            quantityPicker.setValue(quantity - 1);
            unitPicker.setValue(RepetitionUnit.DAY.getValue());
        }

        // We do this because we assume the quantity has already been set and
        // that we therefore won't get an automatic call to onQuantityChanged
        onQuantityChanged(quantityPicker.getValue());
    }

    /**
     * Only a target fragment that implements RepetitionListener gets results; otherwise every
     * callback is skipped.
     */
    private RepetitionListener getListener() {
        Fragment target = getTargetFragment();

        if (target instanceof RepetitionListener) {
            return (RepetitionListener)target;
        }

        return null;
    }

    private void readPickers() {
        updateSelection(quantityPicker.getValue(), unitPicker.getValue());
    }

    private void updateSelection(int quantityValue, int unitValue) {
        switch (RepetitionUnit.getMode(unitValue)) {
            case ONCE:
                once = true;
                quantity = 1;
                break;
            case DAY:
                once = false;
                // Picker positions start at 0, so position 4 with DAY gives a quantity of 5 days.
                quantity = quantityValue + 1;
                break;
            case WEEK:
                once = false;
                // Weeks are stored as days, so position 1 with WEEK gives (1 + 1) * 7 = 14.
                quantity = ((quantityValue + 1) * 7);
                break;
        }
    }

    private enum RepetitionUnit {
        ONCE(0),
        DAY(1),
        WEEK(2);

        private int _value;

        RepetitionUnit(int value) {
            _value = value;
        }

        /**
         * Any value other than 0 or 1 maps to WEEK.
         */
        public static RepetitionUnit getMode(int value) {
            switch (value) {
                case 0:
                    return ONCE;
                case 1:
                    return DAY;
                default:
                    return WEEK;
            }
        }

        public int getValue () {
            return _value;
        }
    }
}
