package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Interface that describes a single Springboard item
 */

interface ISpringboardItem {
    Intent getIntent(Context context);
    /**
     * The number shown in the item's badge; -1 shows an attention badge.
     */
    int getBadgeNum();
    Drawable getIcon(Context context);
    /**
     * Text shown for the item.
     */
    String getTitle();
}
