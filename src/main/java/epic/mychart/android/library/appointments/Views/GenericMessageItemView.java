/*
 * Displays one centred message on a white background, built entirely in code with no layout file.
 * Binding accepts only BannerTextProvider items and copies their text into the label.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.BannerTextProvider;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;

/**
 * Displays a generic text message
 */
public class GenericMessageItemView extends FrameLayout implements VisitGuideItemBindable {
    private TextView messageLabel;

    @Keep
    public GenericMessageItemView(Context context) {
        super(context);
        initViews();
    }

    public GenericMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GenericMessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        // Style, alignment, background and padding are fixed here, so binding changes only the
        // text; the padding is the general padding dimension, rounded to whole pixels and applied
        // to every side.
        messageLabel = new TextView(getContext());
        messageLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageLabel.setBackgroundColor(Color.WHITE);
        messageLabel.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        messageLabel.setPadding(padding, padding, padding, padding);
        addView(messageLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(SectionItem item) {
        // Other SectionItem types are ignored, so the label keeps the text of the last accepted
        // item, or stays empty if no item has been accepted.
        if (!(item instanceof BannerTextProvider)) return;

        BannerTextProvider viewModel = (BannerTextProvider) item;
        messageLabel.setText(viewModel.getText(getContext()));
    }
}
