/*
 * Pairs an icon with accent-colored text in the vertical button layout. init inflates that layout
 * and blanks both parts. setViewModel fills them from an IconLabel, using its drawable when there
 * is one and its bitmap otherwise; a null model blanks them again. setTextSize passes straight
 * through to the label.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

public class VerticalIconTextButton extends LinearLayout
{
    private ImageView iconView;
    private TextView textView;

    public VerticalIconTextButton(Context context)
    {
        super(context);
        init();
    }

    public VerticalIconTextButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public VerticalIconTextButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        View layout = inflate(getContext(), R.layout.wp_vertical_icon_text_button, this);
        iconView = (ImageView)layout.findViewById(R.id.wp_icon_text_button_image_view);
        textView = (TextView)layout.findViewById(R.id.wp_icon_text_button_text_view);

        textView.setTextColor(Session.getServerAccentColor());
        setText(null);
        // Starts empty until a view model or a setter provides text and an icon.
        setImageDrawable(null);
    }

    public void setViewModel(IconLabel viewModel)
    {
        if (viewModel == null) {
            setText(null);
            setImageDrawable(null);
            return;
        }

        setText(viewModel.getText(getContext()));
        Drawable drawable = viewModel.getIconDrawable(getContext());
        // The label's bitmap is used only when it has no drawable.
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            setImageBitmap(viewModel.getIcon());
        }
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setTextSize(int unit, float size)
    {
        // The unit is one of the TypedValue complex units, for example sp with a size of 14.
        textView.setTextSize(unit, size);
    }

    public void setImageDrawable(Drawable drawable)
    {
        // The drawable is tinted with the brand color before the image view shows it.
        ViewUtil.tintDrawableWithBrand(drawable);
        iconView.setImageDrawable(drawable);

        // An animatable drawable starts running as soon as it is set.
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        // Bitmaps skip the tinting and animation that drawables get.
        iconView.setImageBitmap(bitmap);
    }
}
