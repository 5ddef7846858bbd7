/*
 * Backs a single-choice pharmacy list, with one row per pharmacy plus an optional last row where
 * the user types a pharmacy name. Selection is an index into the pharmacy list. Choosing a listed
 * pharmacy empties the typed text, and committing non-empty typed text clears the selection. The
 * free-text field is captured the first time its row is built and kept until resetFreeText.
 * getFreeTextPharmacy turns that field's text into a new Pharmacy, and pressing enter or done sets
 * a submitted flag that commitFreeText later reads.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * An adapter which provides {@link Pharmacy} data to pharmacy list.
 */
public class PharmacyListAdapter extends ArrayAdapter<Pharmacy> {
    /**
     * The same list passed to the superclass; pharmacy rows read from it by position.
     */
    private final ArrayList<Pharmacy> pharmacies;
    private final Context context;
    /**
     * Index of the checked pharmacy row, or -1 after clearSelection; the free-text row is never
     * selected by index.
     */
    private int selectedIndex;
    private boolean showFreeTextRow;

    /**
     * The free-text row's view itself, null until that row is first built or after resetFreeText.
     */
    private EditText freeTextField;
    /**
     * Set when the user presses enter or done in the free-text field, and read by commitFreeText.
     */
    private boolean freeTextSubmitted;

    public PharmacyListAdapter(Context context, int resource, ArrayList<Pharmacy> data, int selectedIndex, boolean showFreeTextRow) {
        super(context, resource, data);
        this.context = context;
        this.pharmacies = data;
        this.selectedIndex = selectedIndex;
        this.showFreeTextRow = showFreeTextRow;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    /**
     * Picking a listed pharmacy empties any typed name.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        clearFreeText();
    }

    /**
     * Drops the reference without clearing its text, so the next build of the free-text row
     * captures that view and attaches the listener and filter again.
     */
    public void resetFreeText(){
        freeTextField = null;
        freeTextSubmitted = false;
    }

    public boolean hasFreeText() {
        return freeTextField != null && !StringUtils.isNullOrEmpty(freeTextField.getText());
    }

    public void clearFreeText() {
        if (freeTextField != null) {
            freeTextField.getText().clear();
        }
    }

    /**
     * Returns null when nothing is typed, so callers can tell a typed pharmacy from none.
     */
    public Pharmacy getFreeTextPharmacy() {
        if (freeTextField != null && !StringUtils.isNullOrEmpty(freeTextField.getText())) {
            return new Pharmacy(freeTextField.getText().toString());
        }

        return null;
    }

    @Override
    public int getCount() {
        // The extra position, equal to pharmacies.size(), is the free-text row.
        return showFreeTextRow ? pharmacies.size() + 1 : pharmacies.size();
    }

    @Override
    public int getViewTypeCount() {
        return showFreeTextRow ? 2 : 1;
    }

    /**
     * With 3 pharmacies and the free-text row shown, positions 0 to 2 return type 0 and position 3
     * returns type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == pharmacies.size()) {
            return 1;
        }

        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each row builder gets a recycled view only of its own type, because the two layouts
        // report different view types.
        switch (getItemViewType(position)) {
            case 0:
                view = getPharmacyRowView(position, view, parent);
                break;
            case 1:
                view = getFreeTextRowView(view, parent);
                break;
        }

        return view;
    }

    private View getPharmacyRowView(int position, View view, ViewGroup parent) {
        PharmacyViewHolder holder;
        if (view == null) {
            // No view to reuse, so use the layout inflater to inflate our pharmacy row view.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_med_pharmacy_row, parent, false);

            // Initialize our view holder
            holder = new PharmacyViewHolder();
            holder.nameText = (TextView)view.findViewById(R.id.medicationpharmacyrow_text);
            holder.detailText = (TextView)view.findViewById(R.id.medicationpharmacyrow_detailedText);
            holder.hoursText = (TextView)view.findViewById(R.id.medicationpharmacyrow_hours);
            holder.selectRadio = (RadioButton)view.findViewById(R.id.medicationpharmacyrow_selectRadioButton);

            view.setTag(holder);
        }
        else {
            // Otherwise, we can reuse the existing view holder.
            holder = (PharmacyViewHolder)view.getTag();
        }

        // Get the pharmacy represented by the current row.
        Pharmacy pharmacy = pharmacies.get(position);

        holder.nameText.setText(pharmacy.getName());
        String hours = pharmacy.getHours();
        String address = pharmacy.getAddress();
        hours = StringUtils.isNullOrEmpty(hours) ? //Testing empty string or null
                context.getString(R.string.wp_medicationrefill_noPharmacyHour) : hours;
        // If this is not a user-entered pharmacy...
        if(!pharmacy.isIdEmpty()){
            // If this pharmacy has an address, show the address in our detail text field and make sure it is visible.
            if (!StringUtils.isNullOrEmpty(address)) {
                holder.detailText.setVisibility(View.VISIBLE);
                holder.detailText.setText(address);
            }
            else {
                // Otherwise, hide our detail text field.
                holder.detailText.setVisibility(View.GONE);
            }
            holder.hoursText.setVisibility(View.VISIBLE);
            holder.hoursText.setText(hours);
        }
        else{
            // A pharmacy with an empty ID counts as user-entered. It shows a fixed label in place
            // of an address, and its hours are hidden.
            holder.detailText.setText(R.string.wp_medicationrefill_userPharmacy);
            holder.detailText.setVisibility(View.VISIBLE);
            holder.hoursText.setVisibility(View.GONE);
        }

        // Make sure our radio button indicates whether or not the current row is selected.
        holder.selectRadio.setChecked(position == selectedIndex);

        return view;
    }

    private View getFreeTextRowView(View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_med_pharmacy_free_text_row, parent, false);
        }

        // Once captured, the field is not replaced even if a different view comes back for this
        // row, until resetFreeText clears the reference.
        if (freeTextField == null) {
            freeTextField = (EditText)view;
            freeTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware enter key or the done action marks the text submitted even when
                    // it is empty. Only non-empty text also clears the pharmacy selection.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        // User pressed enter or done key so commit their free text selection.
                        freeTextSubmitted = true;
                        String text = v.getText().toString();
                        if(text.length() > 0){
                            clearSelection();

                            // Perform complete data set update
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                notifyDataSetChanged();

                            // Move cursor back to the beginning of text field
                            freeTextField.setText(text);
                        }
                    }

                    // The event is not consumed, so the editor's default handling for the action
                    // still runs.
                    return false;
                }
            });
            freeTextField.setFilters(new InputFilter[]{ new CharacterSetInputFilter(context) });
        }
        return view;
    }

    /**
     * Repeats the submit step for text already marked submitted, clearing the selection when text
     * is present. When the field is missing or was not submitted, the flag is set back to false.
     */
    public void commitFreeText() {
        if (freeTextField != null && freeTextSubmitted) {
            String text = freeTextField.getText().toString();
            if(text.length() > 0){
                clearSelection();

                freeTextField.setText(text);
            }
        }
        else {
            freeTextSubmitted = false;
        }
    }

    /**
     * Stored as each pharmacy row's tag, so the view lookups run only when a row is inflated.
     */
    static class PharmacyViewHolder {
        TextView nameText;
        TextView detailText;
        TextView hoursText;
        RadioButton selectRadio;
    }
}
