package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A banner telling that data from some community organizations could not be loaded. Tapping the banner
 * and dismissing it are reported to its listener.
 */
public class H2GErrorBannerView extends LinearLayout {

    /**
     * Receives the taps on the banner.
     */
    public interface IH2GErrorBannerListener {
        /** The banner was tapped. */
        void onBannerTapped();

        /** The banner's close button was tapped. */
        void onDismiss();
    }

    private static final int BANNER_BACKGROUND_COLOR = 0xFFFFF4E5;
    private static final int BANNER_TEXT_COLOR = 0xFF5F3A00;
    private static final float PADDING_DP = 12f;

    private TextView bannerText;
    private IH2GErrorBannerListener listener;

    public H2GErrorBannerView(Context context) {
        super(context);
        init(context);
    }

    public H2GErrorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public H2GErrorBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(BANNER_BACKGROUND_COLOR);
        int padding = (int) UiUtil.convertDpToPixels(context, PADDING_DP);
        setPadding(padding, padding, padding, padding);

        bannerText = new TextView(context);
        bannerText.setTextColor(BANNER_TEXT_COLOR);
        bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        addView(bannerText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setColorFilter(BANNER_TEXT_COLOR);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription(context.getString(android.R.string.cancel));
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBannerTapped();
                }
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Sets the text of the banner.
     */
    public void setBannerText(String text) {
        bannerText.setText(text);
    }

    /**
     * Sets the listener that receives the taps on the banner.
     */
    public void setListener(IH2GErrorBannerListener listener) {
        this.listener = listener;
    }
}
