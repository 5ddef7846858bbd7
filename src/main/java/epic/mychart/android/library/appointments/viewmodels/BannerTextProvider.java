/*
 * Section item that turns a stored TextProvider into banner text on demand; a null provider makes
 * getText throw NullPointerException.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import epic.mychart.android.library.customobjects.TextProvider;

public class BannerTextProvider implements SectionItem {
    private TextProvider bannerMessage;

    public BannerTextProvider(TextProvider bannerMessage) {
        this.bannerMessage = bannerMessage;
    }

    public String getText(Context context) {
        return bannerMessage.getText(context);
    }
}
