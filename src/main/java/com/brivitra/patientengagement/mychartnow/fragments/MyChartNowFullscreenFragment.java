/*
 * Shows the MyChart Now screen as a fullscreen page with a collapsing app bar, reusing the base
 * fragment's loading, feature layout and welcome handling. onViewCreated binds its own toolbar
 * views, fills in the description and theme colors from the patient and its NowContext, attaches
 * shared-element transition listeners, and only then calls the base onViewCreated, which starts
 * the data load. As the app bar scrolls, onOffsetChanged fades the header and toolbar and moves
 * and resizes a toolbar profile image between the header image's position and the toolbar. The
 * close button and the close menu action both lead to closeFragment, which passes this fragment's
 * id to the host. A response without an encounter takes the same exit after setting up a secondary
 * login.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowContext;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;
import com.google.android.material.appbar.AppBarLayout;

public class MyChartNowFullscreenFragment extends MyChartNowFragment implements AppBarLayout.OnOffsetChangedListener {

    // REGION Member Variables

    private Button closeButton;
    private TextView descriptionView;
    private AppBarLayout appBarLayout;
    private ConstraintLayout toolbarContainer;
    private PersonImageView toolbarProfileImage;
    private TextView toolbarTitle;
    private View headerHolder;
    private View mainContent;
    private TextView closeMenuActionView;
    /**
     * End color of the enter animation and start color of the return animation. It is white when
     * the patient has no organization. It stays 0 when there is no patient context or no patient.
     */
    private int backgroundColor;

    /**
     * Kept so that onDestroy can detach both listeners from the activity window's transitions.
     */
    private EnterTransitionListener enterListener;
    private ReturnTransitionListener returnListener;

    // END REGION

    /***
     * Creates a new MyChartNowFullscreenFragment for the given patient context
     * @param patientContext The patient context
     * @return MyChartNowFullscreenFragment
     */
    public static Fragment newFullscreenInstance(PatientContext patientContext)
    {
        // Uses the base class's argument key, so getPatientContext works unchanged.
        Fragment fragment = new MyChartNowFullscreenFragment();
        Bundle argsBundle = new Bundle();
        argsBundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(argsBundle);
        return fragment;
    }

    // REGION LifeCycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The close menu is inflated into this layout's own Toolbar in onViewCreated.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.wp_mychart_now_fullscreen_fragment,container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        headerHolder = view.findViewById(R.id.header_fragment_holder);
        mainContent = view.findViewById(R.id.wp_mychart_now_fullscreen_main_content);
        closeButton = view.findViewById(R.id.wp_mychart_now_fullscreen_close_button);
        descriptionView = view.findViewById(R.id.wp_now_home_desc);
        appBarLayout = view.findViewById(R.id.wp_mychart_now_fullscreen_appBarLayout);
        toolbarTitle = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_title);
        toolbarProfileImage = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_profileImage);
        toolbarContainer = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_container);

        if(getActivity() != null && getActivity() instanceof AppCompatActivity)
        {
            ActionBar actBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if(actBar != null)
            {
                // The activity's action bar is hidden because this layout carries its own Toolbar.
                actBar.hide();
            }
        }

        Toolbar toolbar = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar);
        toolbar.inflateMenu(R.menu.wp_mychart_now_close_menu);

        if(appBarLayout != null)
        {
            // This fragment receives every offset change; see onOffsetChanged.
            appBarLayout.addOnOffsetChangedListener(this);
            // Expand the AppBar when one of its children gains accessibility focus.
            appBarLayout.setAccessibilityDelegate(new View.AccessibilityDelegate()
            {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
                {
                    if(event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    {
                        if(appBarLayout != null)
                        {
                            // Expands immediately, without animation (the second argument is
                            // false). The event is then passed on unchanged.
                            appBarLayout.setExpanded(true, false);
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }

        if(closeButton != null)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeFragment();
                }
            });
            // Hidden until displayNowInfo receives an encounter and makes it visible.
            closeButton.setVisibility(View.GONE);
        }

        PatientContext patientCtx = getPatientContext();
        // Both strings stay empty when there is no patient context, so the description shows
        // blank.
        String descStr = "";
        String orgName = "";
        if (patientCtx != null)
        {
            IPEOrganization org = getPatientContext().getOrganization();
            if(org != null)
            {
                orgName = org.getDisplayName();
            }

            // A switched patient gets a text naming the organization and, when the nickname is
            // non-empty, the patient too. Otherwise the standard text naming only the organization
            // is used.
            if(patientCtx.isPatientSwitched())
            {
                String patName = "";
                if (patientCtx.getPatient() != null)
                {
                    patName = patientCtx.getPatient().getNickname();
                }
                if(StringUtils.isNullOrEmpty(patName))
                {
                    descStr = getString(R.string.wp_now_home_desc_proxy_no_name, orgName);
                }
                else
                {
                    descStr = getString(R.string.wp_now_home_desc_proxy, orgName, patName);
                }
            }
            else
            {
                descStr = getString(R.string.wp_now_home_desc, orgName);
            }
        }
        descriptionView.setText(descStr);

        // The close menu item uses a TextView action view. Its click goes to the same
        // closeFragment as the close button.
        closeMenuActionView = (TextView) toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item).getActionView();
        closeMenuActionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeFragment();
            }
        });

        // Style up the views based on the current patient
        if(patientCtx != null && patientCtx.getPatient() != null)
        {
            backgroundColor = Color.WHITE;
            if(patientCtx.getOrganization() != null) {
                backgroundColor = patientCtx.getOrganization().getTheme().getBackgroundColor();
            }

            // Patient
            if(toolbarProfileImage != null){
                // Set to 80dp converted to pixels. onOffsetChanged later overrides the size
                // through the layout params.
                toolbarProfileImage.setPerson(patientCtx.getPatient(), (int)UiUtil.dpToPx(this.getContext(),80));
                toolbarProfileImage.setPivotX(0);
                toolbarProfileImage.setPivotY(0);
            }

            // NowContext
            String nowContextKey = patientCtx.getPatient().getFamilyName();
            // A NowContext is looked up from the patient's Now context name. When none matches,
            // the theme colors are not applied.
            NowContext nowCtx = NowContext.getValueFromString(nowContextKey);
            // On a match, the status bar, toolbar text, app bar background and title take the
            // context's header background color and its feed-header text color.
            if(nowCtx != null)
            {
                int nowThemePrimary = nowCtx.getHeaderBackgroundColor(this.getContext());
                int nowThemeAccent = nowCtx.getItemFeedHeaderTextColor(this.getContext());

                // Status bar
                getActivity().getWindow().setStatusBarColor(nowThemePrimary);

                // Toolbar
                toolbar.setTitleTextColor(nowThemeAccent);
                toolbar.setSubtitleTextColor(nowThemeAccent);

                // Close Menu Item
                TextView closeMenuItemActionView = (TextView) toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item).getActionView();
                if(closeMenuItemActionView != null)
                {
                    // The close action text uses the organization background color, not a Now
                    // theme color.
                    closeMenuItemActionView.setTextColor(backgroundColor);
                }

                // Toolbar Header Container (When expanded)
                if(appBarLayout != null) {
                    appBarLayout.setBackgroundColor(nowThemePrimary);
                }

                // Toolbar Title
                String toolbarTitle = nowCtx.getShortDescription(this.getContext(), patientCtx).toString();
                // The title is set only when the short description is non-empty; otherwise the
                // layout's own text stays.
                if(this.toolbarTitle != null && StringUtils.isNullOrEmpty(toolbarTitle) == false)
                {
                    this.toolbarTitle.setText(toolbarTitle);
                    this.toolbarTitle.setTextColor(nowThemeAccent);
                }
            }
        }

        // Use a clone of the shared element enter transition as the return transition and listen to both.
        if(getActivity() != null && getActivity().getWindow() != null)
        {
            // The return transition is a clone of the enter transition, so each listener is
            // attached to a separate object. The enter fade therefore does not run on return, and
            // the return fade does not run on entry.
            getActivity().getWindow().setSharedElementReturnTransition(getActivity().getWindow().getSharedElementEnterTransition().clone());
            enterListener = new EnterTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterListener);
            returnListener = new ReturnTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(returnListener);
        }

        // Called last so the view fields read by displayNowInfo and onOffsetChanged are assigned
        // before the base class starts loading.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        if(getActivity() != null && getActivity().getWindow() != null)
        {
            if(enterListener != null)
            {
                // The window's transitions belong to the activity and outlive this fragment.
                // Removing the listeners stops them from still holding and animating this fragment
                // after it is destroyed.
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterListener);
                enterListener = null;
            }
            if(returnListener != null)
            {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(returnListener);
                returnListener = null;
            }
        }
        super.onDestroy();
    }
    // END REGION

    @Override
    @SuppressWarnings("ConstantConditions")
    void displayNowInfo(NowInfo nowInfo) {
        // A response without an encounter never reaches the base method. The patient's selected
        // encounter is cleared, a secondary login is set up if a MyChartRef API is registered, and
        // this fragment's id goes to the host's showMessageResource, just as in closeFragment.
        if (nowInfo.getEncounter() == null) {
            getPatientContext().getPatient().setSelectedEncounter(null);
            IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (componentAPI != null)
                componentAPI.setupSecondaryLogin(getContext());

            if(getComponentHost() != null) {
                getComponentHost().showMessageResource(getId());
            }
            return;
        } else {
            // The base method lays out the content first. The close button and description become
            // visible afterwards, and only when both views were found.
            super.displayNowInfo(nowInfo);
            if (closeButton != null && descriptionView != null) {
                closeButton.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    // REGION Toolbar Enlarge Animation
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // All five views must exist; if any is missing, the whole update is skipped.
        if(this.appBarLayout != null && toolbarTitle != null && toolbarProfileImage != null && toolbarContainer != null && headerHolder != null)
        {
            float verticalOffsetPositive = (float)Math.abs(verticalOffset);
            // fractionOffset runs from 0 when fully expanded to 1 when fully collapsed. With a
            // scroll range of 200 px and an offset of -50, it is 0.25 and the inverse is 0.75.
            float fractionOffset = verticalOffsetPositive / appBarLayout.getTotalScrollRange();
            float inverseFractionOffset = 1.0f - fractionOffset;

            // Toolbar Header Background Color
            Drawable bg = this.appBarLayout.getBackground();
            // The background alpha is twice the fraction, capped at 1, so the background is fully
            // opaque from halfway on. A fraction of 0.25 gives 0.5, which becomes 127 out of 255.
            float bgAlpha = fractionOffset * 2.0f;
            bgAlpha = Math.min(bgAlpha, 1.0f);
            bg.setAlpha((int)(bgAlpha * 255));

            // Toolbar Title Visibility
            float titleAlpha = fractionOffset * 2.0f;
            // The title fades in only over the second half of the scroll. A fraction of 0.25 gives
            // -0.5, clamped to 0, and 0.75 gives 0.5.
            titleAlpha -= 1;
            titleAlpha = Math.max(titleAlpha, 0.0f);
            toolbarTitle.setAlpha(titleAlpha);

            // Header Alpha
            float contentAlpha = inverseFractionOffset * 2.0f;
            // The header fades out over the first half of the scroll. An inverse of 0.75 gives
            // 0.5, and anything past halfway gives 0.
            contentAlpha -= 1.0f;
            contentAlpha = Math.max(contentAlpha, 0.0f);
            headerHolder.setAlpha(contentAlpha);

            // Shared Header Profile Image
            PersonImageView headerPersonImageView = null;
            if(getContext() != null && getHeaderFragment() != null && getHeaderFragment().getProfileImage() != null) {
                headerPersonImageView = getHeaderFragment().getProfileImage();
                // The toolbar image is shifted by its distance from the header image, scaled by
                // the inverse fraction. It therefore sits over the header image when expanded and
                // at its own toolbar position when collapsed.
                float positionX = (headerPersonImageView.getLeft() - toolbarProfileImage.getLeft() - toolbarContainer.getLeft()) * inverseFractionOffset;
                float positionY = (headerPersonImageView.getTop() - toolbarProfileImage.getTop()) * inverseFractionOffset;
                toolbarProfileImage.setTranslationX(positionX);
                toolbarProfileImage.setTranslationY(positionY);

                // The extra size is the difference between the header and toolbar image
                // dimensions, scaled by the inverse fraction. With 80 px and 40 px at an inverse
                // of 0.5, size is 20 and the image becomes 60 px square.
                float size = (getContext().getResources().getDimensionPixelSize(R.dimen.now_header_profile_image_size) - getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size)) * inverseFractionOffset;
                int targetSize = (int)(getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size) + size);
                ViewGroup.LayoutParams pip = toolbarProfileImage.getLayoutParams();
                pip.width = targetSize;
                pip.height = targetSize;
                toolbarProfileImage.setLayoutParams(pip);
                // The title moves left by the same number of pixels the image has grown beyond its
                // toolbar size.
                toolbarTitle.setTranslationX(-size);
            }

            // Visibility

            // Fully-Expanded
            if(verticalOffset == 0)
            {
                // Fully expanded: only the header and its own image show, and both toolbar copies
                // are hidden.
                toolbarTitle.setVisibility(View.INVISIBLE);
                toolbarProfileImage.setVisibility(View.INVISIBLE);
                headerHolder.setVisibility(View.VISIBLE);
                if(headerPersonImageView != null) {
                    headerPersonImageView.setVisibility(View.VISIBLE);
                }
            }
            // Collapsed
            else if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
            {
                // Collapsed: the toolbar title and image replace the header completely.
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarProfileImage.setVisibility(View.VISIBLE);
                headerHolder.setVisibility(View.INVISIBLE);
                if(headerPersonImageView != null) {
                    headerPersonImageView.setVisibility(View.INVISIBLE);
                }
            }
            // In-Transit
            else
            {
                // While moving, the header image is hidden and the moving toolbar image stands in
                // for it. The header and the toolbar title both stay visible with the alphas set
                // above.
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarProfileImage.setVisibility(View.VISIBLE);
                headerHolder.setVisibility(View.VISIBLE);
                if(headerPersonImageView != null) {
                    headerPersonImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    // END REGION

    // REGION Transition Callbacks

    @TargetApi(21)
    private class EnterTransitionListener implements Transition.TransitionListener
    {
        // REGION TransitionListener
        @Override
        public void onTransitionStart(Transition transition) {
            // Nothing animates if the view, the main content or the close action view is missing.
            if(getView() != null && mainContent != null && closeMenuActionView != null)
            {
                // Main content
                mainContent.setAlpha(0);
                closeMenuActionView.setAlpha(0);
                // The main content and the close action start fully transparent and fade up to
                // opaque.
                mainContent.animate().alpha(1.0f);
                closeMenuActionView.animate().alpha(1.0f);

                // Background
                getView().setBackgroundColor(Color.WHITE);
                // The background blends from white to backgroundColor through ArgbEvaluator, which
                // interpolates each color channel separately.
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, backgroundColor);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        // The view may be gone before the animation finishes, so each update
                        // checks for it.
                        if(getView() != null) {
                            getView().setBackgroundColor((int) animation.getAnimatedValue());
                        }
                    }
                });
                valueAnimator.start();
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionPause(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionResume(Transition transition) {
            // Unused...
        }
        // END REGION
    }

    @TargetApi(21)
    private class ReturnTransitionListener implements Transition.TransitionListener
    {
        // REGION TransitionListener
        @Override
        public void onTransitionStart(Transition transition) {
            if(getView() != null && mainContent != null && closeMenuActionView != null)
            {
                // Main content
                mainContent.animate().alpha(0.0f);
                closeMenuActionView.animate().alpha(0.0f);

                // Background
                getView().setBackgroundColor(backgroundColor);
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundColor, Color.WHITE);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        if(getView() != null) {
                            getView().setBackgroundColor((int) animation.getAnimatedValue());
                        }
                    }
                });
                valueAnimator.start();
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionPause(Transition transition) {
            // Unused...
        }

        @Override
        public void onTransitionResume(Transition transition) {
            // Unused...
        }
        // END REGION
    }
    // END REGION

    private void closeFragment()
    {
      // The app bar is expanded at once, without animation, before the host is asked to act on
      // this fragment's id.
      if(appBarLayout != null)
      {
          appBarLayout.setExpanded(true, false);
      }
      if(getComponentHost() != null) {
        getComponentHost().showMessageResource(getId());
      }
    }

}
