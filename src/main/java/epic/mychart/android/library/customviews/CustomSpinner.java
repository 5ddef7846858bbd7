package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A custom spinner which can perform a selection action even if the newly selected item is already the selected item.
 * When this happens, this spinner will simply call onItemSelect for the currently selected item.
 */
public class CustomSpinner extends AppCompatSpinner {
    AdapterView.OnItemSelectedListener itemSelectedListener;
    SpinnerEventsListener spinnerEventsListener;
    private boolean clickPending = false;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // Cleared by onDropdownClosed, which the popup-closing code must call itself; nothing in
        // this class calls it.
        clickPending = true;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onPopupWindowOpened();
        }
        return super.performClick();
    }

    @Override
    public void setSelection(int position) {
        // Called on every setSelection, even when the position does not change. The listener gets
        // a null parent and view and an id of 0, so it must not use them.
        super.setSelection(position);
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.itemSelectedListener = onItemSelectedListener;
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

    public interface SpinnerEventsListener {
        void onPopupWindowOpened();
        void onPopupWindowClosed();
    }

    public void onDropdownClosed() {
        clickPending = false;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onPopupWindowClosed();
        }
    }

    /**
     * User has clicked on the Spinner, and is now viewing the dropdown, but has yet to make a selection.
     * If they make a selection, onDropdownClosed will be called even if the same option is selected.
     * @return Whether or not the Spinner was clicked on, but no selection has been made
     */
    public boolean isClickPending() {
        return clickPending;
    }
}
