package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.homepage.R;

/**
 * Displays a scrolling text element in the {@link OnboardingView}.
 */
public class OnboardingTextContentView extends ScrollView {
    private ScrollView contentScroll;

    private TextView titleView;
    private TextView descriptionView;

    public OnboardingTextContentView(Context context) {
        super(context);
        initViews();
    }

    public OnboardingTextContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingTextContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The inflated scroll view is nested inside this ScrollView with match-parent size; title and
     * description are looked up inside it.
     */
    private void initViews() {
        contentScroll = (ScrollView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_text_content, null);
        final int contentScrollWidth = LayoutParams.MATCH_PARENT;
        final int contentScrollHeight = LayoutParams.MATCH_PARENT;
        addView(contentScroll, new FrameLayout.LayoutParams(contentScrollWidth, contentScrollHeight));

        titleView = (TextView) contentScroll.findViewById(R.id.wp_title_text_view);
        descriptionView = (TextView) contentScroll.findViewById(R.id.wp_description_text_view);
    }

    /** Sets the data elements of this view
     * @param title the title to display
     * @param description the description to display below the title
     */
    public void setContent(String title, String description) {
        titleView.setText(title);
        descriptionView.setText(description);
    }

    /**
     * @param currentTheme the theme to apply to this view
     */
    public void applyTheme(IPETheme currentTheme) {
        // currentTheme must not be null; only the title color is themed.
        titleView.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.THEMED_HEADER));
    }
}
