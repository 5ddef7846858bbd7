package epic.mychart.android.library.shared.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import epic.mychart.android.library.customobjects.TextProvider;

/**
 * A text item paired with an optional icon, given either as a drawable resource id or as a bitmap.
 */
public class IconLabel {

    private TextProvider item;
    private Integer iconResId;
    private Bitmap icon;
    /**
     * The no-argument constructor leaves text, resource id and bitmap all null, so both getters
     * return null until a setter runs.
     */
    public IconLabel() {
        // Use when creating an IconLabel and calling the setters one at a time rather than passing
        // them into the constructor.
    }

    public IconLabel(TextProvider item, Integer itemIconId) {
        setItem(item);
        setIconResId(itemIconId);
    }

    public IconLabel(TextProvider item, Bitmap itemIcon) {
        setItem(item);
        setIcon(itemIcon);
    }

    public String getText(Context context) {
        return item == null ? null : item.getText(context);
    }

    public void setItem(TextProvider item) {
        this.item = item;
    }

    /**
     * A null resource id yields a null drawable; the bitmap field is independent and never
     * consulted here.
     */
    public Drawable getIconDrawable(Context context) {
        return iconResId == null ? null : context.getDrawable(iconResId);
    }

    public void setIconResId(Integer iconResId) {
        this.iconResId = iconResId;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

}
