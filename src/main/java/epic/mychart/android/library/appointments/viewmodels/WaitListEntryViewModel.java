/*
 * Wraps one wait-list entry as a list row whose title text is produced on demand.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;

public class WaitListEntryViewModel implements SectionItem{

    private TextProvider title;

    public WaitListEntryViewModel(final WaitListEntry entry) {
        // The title is computed by getOfferCellText each time getTitle is called with a context,
        // so it reflects the entry's state at that moment.
        this.title = new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return AppointmentDisplayUtil.getOfferCellText(context, entry);
            }
        });
    }

    public String getTitle(Context context) {
        return title == null ? null : title.getText(context);
    }
}
