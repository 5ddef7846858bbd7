/*
 * Wraps a new-released-document alert record without adding any fields: it supplies no intent,
 * bitmap or icon, gives empty text, and reports itself clickable, not removable and hidden from
 * the springboard.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.api.alerts.IWPNewReleasedDocumentAlert;

public class NewReleasedDocumentAlert extends BaseAlert implements IWPNewReleasedDocumentAlert {
    public NewReleasedDocumentAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public int getIconResId() {
        // 0 is never a valid Android resource id, so no icon resource is given.
        return 0;
    }

    @Override
    public String getDisplayString(Context context) {
        return "";
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return true;
    }
}
