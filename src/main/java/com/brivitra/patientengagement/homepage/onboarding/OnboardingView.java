/*
 * Runs the onboarding pager: bind stores the user context and finish listener, then initViews
 * looks up the header, pager and dot row, builds the three or four page fragments and draws one
 * dot per page. The field currentPosition holds the selected pager index and is shared by the
 * dots, their accessibility text and the next, previous and back moves. Page fragments call back
 * through nextPage, previousPage and onFinish, the header's skip button through onSkip; finishing
 * records completion in shared preferences, then notifies the finish listener. In right-to-left
 * locales the pages are added in reverse and every index is mirrored.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.homepage.R;

/**
 * Displays the onboarding flow and manage the paging/swiping motion and state
 */
public class OnboardingView extends RelativeLayout implements ViewPager.OnPageChangeListener, OnboardingSkipListener, OnboardingPagerCallback {
    private UserContext userContext;

    private int currentPosition = 0;
    private ViewPager pager;
    private OnboardingPagerAdapter pagerAdapter;
    private ViewGroup dotContainer;
    private OnboardingHeaderView headerView;

    private OnboardingFinishListener finishListener;

    public OnboardingView(Context context) {
        super(context);
    }

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the adapter with new fragments and returns the pager to the stored position.
        setupPagerAdapter();
        pager.setCurrentItem(currentPosition);
    }

    private void initViews() {
        // Children are found with findViewById, so this only works once the layout's children
        // exist; it runs from bind, not from the constructors.
        headerView = (OnboardingHeaderView) findViewById(R.id.wp_onboarding_header);
        pager = (ViewPager) findViewById(R.id.wp_onboarding_pager);
        dotContainer = (ViewGroup) findViewById(R.id.wp_dot_container);

        applyBackground();

        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            String announcementString = this.getResources().getString(R.string.wp_homepage_accessibility_onboarding_announcement);
            this.announceForAccessibility(announcementString);
        }

        setupPagerAdapter();

        // The adapter holds the pages reversed in right-to-left, so the flow starts at the last
        // index. The page listener is added only below, so onPageSelected will not track this jump
        // and currentPosition is set by hand.
        if (LocaleUtil.isRightToLeft(getContext())) {
            pager.setCurrentItem(pagerAdapter.getCount() - 1);
            currentPosition = pagerAdapter.getCount() - 1;
        }

        setupDots();
        // listen for page changes of the pager
        pager.addOnPageChangeListener(this);

        headerView.setVisibility(VISIBLE);
        // The header gets its logo and skip listener only with a context; otherwise skip does
        // nothing.
        if (userContext != null) {
            headerView.bind(userContext, this);
        }
    }

    /**
     * Performs data-bound setup for this view.
     *
     * @param userContext    model UserContext used by this view
     * @param finishListener {@link OnboardingFinishListener} to handle a successful onboarding completion
     */
    public void bind(UserContext userContext, OnboardingFinishListener finishListener) {
        this.userContext = userContext;
        this.finishListener = finishListener;

        initViews();
    }

    @Override
    public void onSkip() {
        onFinish();
    }

    private void setOnboardingComplete(String version) {
        SharedPreferences pref = getContext().getApplicationContext().getSharedPreferences("isOnboardingComplete", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("isOnboardingComplete", version);
        edit.apply();
    }

    /**
     * @return true if the current user has completed onboarding; otherwise false
     */
    public static boolean isOnboardingComplete(Context context, UserContext userContext) {
        // userContext and its organization must not be null here; the organization's own flag,
        // which suppresses onboarding, wins over the local preference.
        if (userContext.getOrganization().getTheme().isHomepageOnboardingSuppressed(context)) {
            return true;
        }

        // Reads the preference file and key that setOnboardingComplete writes; they are not keyed
        // by user, so one completion covers every user context on this install.
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("isOnboardingComplete", Context.MODE_PRIVATE);
        String completedVersion = pref.getString("isOnboardingComplete", "");

        if (completedVersion == "") { // shared preference never set
            return false;
        } else {
            return true;
        }
    }

    private void applyBackground() {

        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }
        IPETheme theme = userContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        setBackgroundColor(theme.getBrandedColor(this.getContext(), IPETheme.BrandedColor.BRAND_BACKGROUND));
    }

    private void setupPagerAdapter() {
        // Requires the view's context to be an AppCompatActivity, since it is cast to reach the
        // support fragment manager; each call creates new fragment instances.
        pagerAdapter = new OnboardingPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
        boolean multiplePersons = userContext != null && userContext.hasMultiplePersons();
        WelcomeOnboardingFragment first = WelcomeOnboardingFragment.newInstance(userContext, true, false);
        first.setListener(this);
        MenuOnboardingFragment second = MenuOnboardingFragment.newInstance(userContext, false, false);
        second.setListener(this);
        // The feed page is marked last unless there are several persons, in which case the proxy
        // page follows as the real last page; with a null context the flow has three pages.
        FeedOnboardingFragment third = FeedOnboardingFragment.newInstance(userContext, false, !multiplePersons);
        third.setListener(this);
        ProxyOnboardingFragment fourth = ProxyOnboardingFragment.newInstance(userContext, false, true);
        fourth.setListener(this);

        // Right-to-left builds the same sequence reversed, e.g. with several persons the adapter
        // holds proxy, feed, menu and welcome at indexes 0 to 3.
        if (LocaleUtil.isRightToLeft(getContext())) {
            if (multiplePersons) {
                pagerAdapter.addFragment(fourth);
            }
            pagerAdapter.addFragment(third);
            pagerAdapter.addFragment(second);
            pagerAdapter.addFragment(first);
        } else {
            pagerAdapter.addFragment(first);
            pagerAdapter.addFragment(second);
            pagerAdapter.addFragment(third);
            if (multiplePersons) {
                pagerAdapter.addFragment(fourth);
            }
        }

        pager.setAdapter(pagerAdapter);
    }

    private void setupDots() {
        dotContainer.removeAllViews();
        dotContainer.setVisibility(VISIBLE);
        // The cast applies to density before the multiply, so a density of 2.625 becomes 2 and
        // gives 4 pixels of padding.
        final int padding = (int) getResources().getDisplayMetrics().density * 2;
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            ImageView dot = new ImageView(getContext());
            if (LocaleUtil.isRightToLeft(getContext())) {
                // Mirrors the position in right-to-left: with 4 pages and currentPosition 3, dot 0
                // is the filled one.
                if (index == pagerAdapter.getCount() - 1 - this.currentPosition) {
                    dot.setImageResource(R.drawable.wp_dot_indicator_full);
                } else {
                    dot.setImageResource(R.drawable.wp_dot_indicator_empty);
                }
            } else if (index == this.currentPosition) {
                dot.setImageResource(R.drawable.wp_dot_indicator_full);
            } else {
                dot.setImageResource(R.drawable.wp_dot_indicator_empty);
            }
            dot.setPadding(padding, padding, padding, padding);
            dotContainer.addView(dot);
        }

        updateDotAccessibility();
    }

    private void updateDotAccessibility() {
        // Built from the raw pager index plus one, e.g. index 1 of 4 pages gives 2 and 4.
        dotContainer.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_onboarding_page_control,
                Integer.toString(currentPosition + 1), Integer.toString(pagerAdapter.getCount())));
        // Tinting is gated on a theme, so without one the dots keep only their filled or empty
        // images.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        IPETheme theme = userContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        for (int index = 0; index < pagerAdapter.getCount(); ++index) {
            ImageView dot = (ImageView) dotContainer.getChildAt(index);
            if (LocaleUtil.isRightToLeft(getContext())) {
                if (index == pagerAdapter.getCount() - 1 - this.currentPosition) {
                    // The current dot is tinted dark gray and the rest gray, using the same
                    // mirrored index as setupDots.
                    dot.setColorFilter(Color.DKGRAY);
                } else {
                    dot.setColorFilter(Color.GRAY);
                }
            } else if (index == this.currentPosition) {
                dot.setColorFilter(Color.DKGRAY);
            } else {
                dot.setColorFilter(Color.GRAY);
            }
        }
    }

    @Override
    public void nextPage() {
        // Pages are reversed in right-to-left, so moving forward lowers the index; the pager's
        // onPageSelected then updates currentPosition.
        if (LocaleUtil.isRightToLeft(getContext())) {
            pager.setCurrentItem(currentPosition - 1);
        } else {
            pager.setCurrentItem(currentPosition + 1);
        }
    }

    @Override
    public void previousPage() {
        if (LocaleUtil.isRightToLeft(getContext())) {
            pager.setCurrentItem(currentPosition + 1);
        } else {
            pager.setCurrentItem(currentPosition - 1);
        }
    }

    /**
     * Moves the onboarding flow back a single step
     *
     * @return true if the action completed; false if the action is not valid
     */
    public boolean navigateBack() {
        // The first logical page sits at the last index in right-to-left and at 0 otherwise; back
        // is refused there so the caller can handle it.
        if (LocaleUtil.isRightToLeft(getContext())) {
            if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                return false;
            }
        } else {
            if (pager.getCurrentItem() == 0) {
                return false;
            }
        }
        previousPage();
        return true;
    }

    @Override
    public void onFinish() {
        // The preference is written before the listener runs, so isOnboardingComplete already
        // reports true inside onFinished.
        setOnboardingComplete("9.3.8");
        if (finishListener != null) {
            // userContext must be non-null here, since hasMultiplePersons is called on it
            // directly.
            finishListener.onFinished(userContext.hasMultiplePersons());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no-op
    }

    public int getCurrentPosition() {
        // Clamps a stored index past the page count, e.g. 3 with three pages becomes 2, and writes
        // the clamped value back to the field.
        if (currentPosition >= pagerAdapter.getCount()) {
            currentPosition = pagerAdapter.getCount() - 1;
        }
        return currentPosition;
    }

    /**
     * Moves the filled dot indicator to the new pager position.
     */
    @Override
    public void onPageSelected(int newPosition) {
        // A repeat selection of the current page does nothing, which also skips refocusing the
        // skip button.
        if (newPosition == currentPosition) {
            return;
        }

        // This local shadows the field; it first holds the clamped old position for clearing its
        // dot, later the clamped new one.
        int currentPosition = getCurrentPosition();

        int targetIndex = currentPosition;
        if (LocaleUtil.isRightToLeft(getContext())) {
            // Maps a pager index to its dot in right-to-left, e.g. index 0 of 4 pages is dot 3.
            targetIndex = (pagerAdapter.getCount() - 1) - currentPosition;
        }

        ImageView currentDot = (ImageView) dotContainer.getChildAt(targetIndex);
        if (currentDot != null) {
            currentDot.setImageResource(R.drawable.wp_dot_indicator_empty);
        }
        this.currentPosition = newPosition;
        currentPosition = getCurrentPosition();

        targetIndex = currentPosition;
        if (LocaleUtil.isRightToLeft(getContext())) {
            targetIndex = (pagerAdapter.getCount() - 1) - currentPosition;
        }

        ImageView newDot = (ImageView) dotContainer.getChildAt(targetIndex);
        if (newDot != null) {
            newDot.setImageResource(R.drawable.wp_dot_indicator_full);
        }
        updateDotAccessibility();

        // Moves accessibility focus to the header's skip button after each real page change.
        headerView.focusSkipButton();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no-op
    }
}
