package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPJoinResearchStudiesAlert;

/**
 * Alert model for joining research studies. It has no springboard image, no icon and no
 * destination intent, and it is always hidden on the springboard.
 */
public class ResearchStudiesAlert extends BaseAlert implements IWPJoinResearchStudiesAlert {
    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link ResearchStudiesAlert} object.
     */
    public ResearchStudiesAlert(DummyAlert alert) {
        super(alert);
    }

    /**
     * Returns a <code>String</code> that represents a formatted message for the alert.
     *
     * @param context The calling <code>Context</code>, from which string resources can be obtained.
     * @return A <code>String</code> that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count selects the plural form and is also the only format argument.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy, count, count);
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     *
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     *
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        // Although the row is clickable, no intent is produced. Navigation is left to the caller.
        return null;
    }

    /**
     * Returns the resource ID of the default icon for the alert.
     *
     * @return The drawable resource ID of the alert's icon, or 0 if there is none.
     */
    @Override
    public int getIconResId() {
        // 0 means this alert has no icon resource.
        return 0;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     *
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        return true;
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     *
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    /**
     * Determines whether or not this alert's view row should be clickable or not.
     *
     * @return True if the view row should be clickable.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
