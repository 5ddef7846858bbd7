package epic.mychart.android.library.customobjects;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.dialogs.DialogHelper;

/**
 * A simple object for storing the title and url of a clickable hyperlink
 */

public class LinkItem {
    public String title;
    public String url;

    public LinkItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * True when either the title or the url is non-empty; a link with only one of the two still
     * counts as having content.
     */
    public boolean hasContent() {
        return (!StringUtils.isNullOrEmpty(title) || !StringUtils.isNullOrEmpty(url));
    }

    /**
     * Default item click behavior
     */
    public void open(Context context) {
        // Items with neither title nor url open nothing.
        if (hasContent()) {
            DialogHelper.showAlert(context, title, url);
        }
    }
}
