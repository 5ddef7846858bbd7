/*
 * Stands in for alerts with no specific model: it carries only what the base alert holds and never
 * appears on the springboard. It returns 0 for the icon, null for the intent and bitmap, and an
 * empty row text. It reports itself clickable but not removable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * Placeholder alert with no display string, icon or intent; always hidden from the springboard.
 */
public class DefaultAlert extends BaseAlert implements IWPAlert {
    public DefaultAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public String getDisplayString(Context context) {
        return "";
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return null;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return true;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
