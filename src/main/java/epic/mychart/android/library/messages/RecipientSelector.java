/*
 * Lets the user pick one message recipient from a dialog and keeps a provider image view showing
 * the chosen recipient's photo. It builds on ChoicePicker's items, selectedIndex, dialog and
 * titleResId: select updates the selection and the photo, and show builds a single-choice
 * AlertDialog backed by RecipientListAdapter. A tap in the dialog goes back through select and
 * then closes the dialog.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.customviews.ChoicePicker;
import epic.mychart.android.library.customviews.ProviderImageView;

/**
 * Extends a ChoicePicker to get specific recipient information.
 */
public class RecipientSelector extends ChoicePicker<MessageRecipient>
{
    private ProviderImageView providerImage;

    public RecipientSelector(TextView heading, int titleID, ProviderImageView pImage)
    {
        super(heading, titleID);
        providerImage = pImage;
    }

    @Override
    public void select(int itemIndex)
    {
        super.select(itemIndex);
        // The photo is updated only for an index inside the item list; an out-of-range index such
        // as -1 leaves the current image alone, whatever the superclass did with it.
        if (itemIndex >= 0 && itemIndex < getItemCount())
        {
            MessageRecipient recipient = items.get(itemIndex);
            providerImage.loadImage(recipient, recipient.getDisplayName());
        }
    }

    @Override
    protected int getItemCount()
    {
        return items.size();
    }

    @Override
    protected String getItemText(int index)
    {
        return items.get(index).getDisplayName();
    }

    /**
     * Show the picker
     */
    @Override
    public void show(Activity activity, View focusView)
    {
        // The dialog is built once and reused, so its adapter keeps the items and the checked
        // position from the first show.
        if (dialog == null)
        {
            RecipientListAdapter adapter = new RecipientListAdapter(activity, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleResId));
            // The item at selectedIndex starts checked; a tap selects that row, which also loads
            // its photo, then closes the dialog.
            builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    select(which);
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            // Ties the dialog to the activity that first showed it.
            dialog.setOwnerActivity(activity);
        }
        dialog.show();
    }

    public ProviderImageView getProviderImage()
    {
        return providerImage;
    }
}
