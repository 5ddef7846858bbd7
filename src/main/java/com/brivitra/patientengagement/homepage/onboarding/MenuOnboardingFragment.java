/*
 * Builds the menu page of the onboarding pager as a layered illustration: inflateContent stacks
 * three extra image views in m_upperView, and bindIllustration fills them with the menu-bars,
 * circles and icons drawables. inflateContent must run before bindIllustration, since the three
 * fields stay null until it creates them. Title and description are fixed strings with no
 * per-person variant.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

/**
 * Fragment for the Menu onboarding page
 */
public class MenuOnboardingFragment extends BaseOnboardingFragment {
    private ImageView menuBarsView;
    private ImageView circlesView;
    private ImageView iconsView;

    public static MenuOnboardingFragment newInstance(final UserContext userContext, boolean first, boolean last) {
        MenuOnboardingFragment fragment = new MenuOnboardingFragment();
        Bundle args = createArguments(userContext, first, last);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void bindIllustration() {
        // The base binding runs first, then the three extra layers are filled in.
        super.bindIllustration();
        menuBarsView.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_menu_bars));
        circlesView.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_circles));
        iconsView.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_icons));
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_menu_title);
    }

    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_menu_description);
    }

    @Override
    protected Drawable getIllustration() {
        return getResources().getDrawable(R.drawable.onboarding_ms_main_circle);
    }

    @Override
    protected void inflateContent(LayoutInflater inflater) {
        menuBarsView = new ImageView(getContext());
        circlesView = new ImageView(getContext());
        iconsView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // CENTER already covers both axes, so each layer is centered horizontally and vertically;
        // this one params object is shared by all three views.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;

        // Each layer is capped at the same square size and, with adjusted bounds and FIT_CENTER,
        // scaled down keeping its aspect ratio, so all three fit within one common box.
        menuBarsView.setMaxHeight((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        menuBarsView.setMaxWidth((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        menuBarsView.setAdjustViewBounds(true);
        menuBarsView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        circlesView.setMaxHeight((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        circlesView.setMaxWidth((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        circlesView.setAdjustViewBounds(true);
        circlesView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        iconsView.setMaxHeight((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        iconsView.setMaxWidth((int) getResources().getDimension(R.dimen.wp_onboarding_image_size));
        iconsView.setAdjustViewBounds(true);
        iconsView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Added in this order, which fixes the layers' child order within m_upperView.
        m_upperView.addView(menuBarsView, params);
        m_upperView.addView(circlesView, params);
        m_upperView.addView(iconsView, params);
    }
}
