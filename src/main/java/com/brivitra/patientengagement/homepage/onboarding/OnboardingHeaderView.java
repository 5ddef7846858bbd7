/*
 * Draws the onboarding header: the organization's logo and a skip button whose clicks go to an
 * OnboardingSkipListener. The constructors build the child views at once through initViews, while
 * bind later supplies the user context and listener, loads the logo and sets the skip text. Until
 * bind is called, clicks on skip are ignored.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;

/**
 * Displays logo and Skip button in the header of the onboarding flow
 */
public class OnboardingHeaderView extends LinearLayout {
    private UserContext userContext;
    private LinearLayout container;
    private ImageView logoView;
    private TextView skipButton;

    private OnboardingSkipListener skipListener;

    public OnboardingHeaderView(Context context) {
        super(context);
        initViews();
    }

    public OnboardingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with a null root, so the layout's own root params are dropped; the container is
        // therefore added with explicit full-width, wrap-content params.
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_header, null);
        final int containerWidth = LayoutParams.MATCH_PARENT;
        final int containerHeight = LayoutParams.WRAP_CONTENT;
        addView(container, new LayoutParams(containerWidth, containerHeight));

        skipButton = (TextView) container.findViewById(R.id.wp_skip_button);
        logoView = (ImageView) container.findViewById(R.id.wp_logo_view);

        final int padding = (int) getResources().getDimension(R.dimen.wp_general_padding);
        // Top padding comes from HomePageDimens rather than a fixed dimension, while the sides use
        // the general padding and the bottom half of it.
        final int paddingTop = HomePageDimens.getTopInsetAdjustment(getContext());
        final int paddingBottom = (int) getResources().getDimension(R.dimen.wp_general_padding_half);
        container.setPadding(padding, paddingTop, padding, paddingBottom);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        });
    }

    /**
     * Performs data-bound setup for this view.
     *
     * @param userContext  model UserContext used by this view
     * @param skipListener {@link OnboardingSkipListener} for the skip button
     */
    public void bind(UserContext userContext, OnboardingSkipListener skipListener) {
        this.userContext = userContext;
        this.skipListener = skipListener;
        // Calling bind again replaces the context and listener and reloads the logo.
        loadLogo();
        setSkipText();
    }

    /**
     * Focuses the skip button for accessibility purposes
     */
    public void focusSkipButton() {
        // Sends a focus event rather than requesting focus, which moves accessibility services to
        // the skip button; OnboardingView calls this after each page change.
        skipButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void loadLogo() {

        // The skip button's colors are reset on every bind, whether or not a logo gets loaded.
        skipButton.setTextColor(getResources().getColor(R.color.wp_White));
        skipButton.setBackgroundColor(Color.TRANSPARENT);

        // With no context or organization the logo view is left as the layout defines it.
        if (userContext != null && userContext.getOrganization() != null) {
            userContext.getOrganization().loadLogo(getContext(), new IImageLoaderListener() {
                @Override
                public void onImageLoaded(BitmapDrawable image, IImageDataSource sourceUsed) {
                    logoView.setImageDrawable(image);
                }

                @Override
                public void onImageLoadFailed(IImageDataSource imageDataSource) {
                    // INVISIBLE rather than GONE keeps the space the logo takes in the layout.
                    logoView.setVisibility(INVISIBLE);
                }
            });
        }
    }

    private void setSkipText() {
        skipButton.setText(R.string.wp_home_onboarding_skip);
    }

    private void onSkipClicked() {
        // Guards clicks made before bind has set a listener, or after a null one was bound.
        if (skipListener == null) {
            return;
        }

        skipListener.onSkip();
    }
}
