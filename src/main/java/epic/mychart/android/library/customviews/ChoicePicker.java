package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one item of a list in a dialog, and shows the picked item in a text view.
 *
 * @param <T> The type of the items; an item is shown as its text unless a subclass shows it
 *            otherwise.
 */
public class ChoicePicker<T>
{
    /**
     * A copy, so later changes to the caller's list don't reach the picker.
     */
    protected List<T> items = new ArrayList<>();
    /**
     * Built on first show and reused. setItems drops it so the next show lists the new items.
     */
    protected AlertDialog dialog;
    /**
     * -1 means no item is picked.
     */
    protected int selectedIndex = -1;
    protected final int titleResId;
    private final TextView textView;
    private View.OnClickListener onSelectListener;

    /**
     * @param textView   The view that shows the picked item.
     * @param titleResId The title of the dialog.
     */
    public ChoicePicker(TextView textView, int titleResId)
    {
        this.textView = textView;
        this.titleResId = titleResId;
    }

    public TextView getTextView()
    {
        return textView;
    }

    /**
     * Sets the items to pick from; the selection is cleared.
     */
    public void setItems(List<T> items)
    {
        this.items = new ArrayList<>(items);
        this.selectedIndex = -1;
        this.dialog = null;
    }

    /**
     * @param listener Told, with the text view, each time an item is picked.
     */
    public void setOnSelectListener(View.OnClickListener listener)
    {
        this.onSelectListener = listener;
    }

    /**
     * @return The index of the picked item, or -1 when none is picked.
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Picks the item at the index and shows it; an index out of range, such as -1, picks nothing.
     */
    public void select(int itemIndex)
    {
        // An out-of-range index clears the selection but leaves the text view's text as it was and
        // does not call the listener.
        if (itemIndex < 0 || itemIndex >= getItemCount())
        {
            selectedIndex = -1;
            return;
        }
        selectedIndex = itemIndex;
        textView.setText(getItemText(itemIndex));
        if (onSelectListener != null)
        {
            onSelectListener.onClick(textView);
        }
    }

    protected int getItemCount()
    {
        return items.size();
    }

    protected String getItemText(int index)
    {
        return String.valueOf(items.get(index));
    }

    /**
     * Shows the dialog of the items, with the picked one checked.
     *
     * @param activity  The screen to show the dialog on.
     * @param focusView The view the user tapped to open the picker.
     */
    public void show(Activity activity, View focusView)
    {
        if (dialog == null)
        {
            // The item texts are taken once, when the dialog is built.
            String[] texts = new String[getItemCount()];
            for (int i = 0; i < texts.length; i++)
            {
                texts[i] = getItemText(i);
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(titleResId)
                    .setSingleChoiceItems(texts, selectedIndex, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            select(which);
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            dialog.setOwnerActivity(activity);
        }
        else
        {
            // A reused dialog is checked again, since select may have changed the selection after
            // the dialog was built.
            dialog.getListView().setItemChecked(selectedIndex, true);
        }
        dialog.show();
    }
}
