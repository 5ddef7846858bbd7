package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.HomePageMenuItems;
import com.brivitra.patientengagement.homepage.LoadStateViewModel;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;
import com.brivitra.patientengagement.homepage.menu.data.MenuRepository;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A container with up to five buttons and the ability to translate, scale, and move them along a curve.
 */
public class QuickLinksView extends FrameLayout implements View.OnLayoutChangeListener {

    private QuickLinkListener listener;

    /**
     * Order is the on-screen order; populateButtons puts the "More" item on the button at index 2.
     */
    private List<QuickLinkButton> buttons = new ArrayList<>();
    private float buttonSpacing;

    private MenuRepository menuDataSource;

    private IPEPerson selectedPerson;
    private UserContext userContext;

    private Animation.AnimationListener hideAnimationListener;

    private float contentBottom;

    private ArcParams arcParams;

    public QuickLinksView(Context context) {
        super(context);
        // The gap wanted between neighbouring buttons is two general margins.
        buttonSpacing = HomePageDimens.getGeneralMargin(getContext()) * 2;
        initButtons();
    }

    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonSpacing = HomePageDimens.getGeneralMargin(getContext()) * 2;
        initButtons();
    }

    public QuickLinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buttonSpacing = HomePageDimens.getGeneralMargin(getContext()) * 2;
        initButtons();
    }

    public QuickLinksView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buttonSpacing = HomePageDimens.getGeneralMargin(getContext()) * 2;
        initButtons();
    }

    private void initButtons() {
        // Always five buttons; unused ones are cleared instead of removed.
        for (int i = 0; i < 5; i++) {
            QuickLinkButton button = new QuickLinkButton(getContext());
            buttons.add(button);
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Label size changes trigger onLayoutChange, which repopulates and re-lays out the
            // buttons.
            button.labelView.addOnLayoutChangeListener(this);
        }
        // Starts hidden; animateVisibility fades the view in.
        setVisibility(INVISIBLE);

        // Accessibility links between the quick link circles

        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // Accessibility traversal runs header, 0, 1, 3, 4, 2, so the centre "More" circle is
            // read last.
            ViewCompat.setAccessibilityDelegate(buttons.get(0).circleLayout,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            // The header is looked up by tag from the top-level root, since it
                            // lives outside this view.
                            info.setTraversalAfter(findRootView(QuickLinksView.this).findViewWithTag("ACCESSIBILITY_HEADER_LAST_ITEM"));
                        }
                    }
            );

            ViewCompat.setAccessibilityDelegate(buttons.get(1).circleLayout,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setTraversalAfter(buttons.get(0).circleLayout);
                        }
                    }
            );

            ViewCompat.setAccessibilityDelegate(buttons.get(3).circleLayout,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setTraversalAfter(buttons.get(1).circleLayout);
                        }
                    }
            );

            ViewCompat.setAccessibilityDelegate(buttons.get(4).circleLayout,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setTraversalAfter(buttons.get(3).circleLayout);
                        }
                    }
            );

            ViewCompat.setAccessibilityDelegate(buttons.get(2).circleLayout,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setTraversalAfter(buttons.get(4).circleLayout);
                        }
                    }
            );

            // Lets views outside this one find the last quick link by tag.
            buttons.get(2).circleLayout.setTag("ACCESSIBILITY_QUICKLINK_LAST_ITEM");
        }

        addOnLayoutChangeListener(QuickLinksView.this);
    }

    private View findRootView(View v) {
        // Climbs until a view is its own root.
        if (v.getRootView() != null && v.getRootView() != v) {
            return findRootView(v.getRootView());
        }
        return v;
    }

    public void setQuickLinksListener(QuickLinkListener listener) {
        this.listener = listener;
        for (QuickLinkButton menuButton : buttons) {
            menuButton.setFeatureSelectionListener(this.listener);
        }
    }

    public void setMenuData(UserContext userContext, MenuRepository menuDataSource) {
        this.menuDataSource = menuDataSource;
        this.userContext = userContext;
        // Populates only once both a person and loaded shortcuts are available.
        if (selectedPerson != null
                && this.menuDataSource != null
                && this.menuDataSource.getShortcuts(this.userContext) != null
                && this.menuDataSource.getShortcuts(this.userContext).getValue() != null) {
            populateButtons(selectedPerson, userContext);
        }
    }

    public void setSelectedPerson(IPEPerson selectedPerson) {
        this.selectedPerson = selectedPerson;
        if (menuDataSource != null) {
            populateButtons(selectedPerson, userContext);
        }
    }

    public void layoutButtons(float offsetY, float offsetX, float arcHeight) {
        // keep track of parameters
        arcParams = new ArcParams(offsetY, offsetX, arcHeight);

        // Start bounds must be set first: setStartBounds fixes labelWidth, which setEndBounds uses
        // to center the small circle.
        positionButtons(offsetY);
        positionArc(offsetX, arcHeight);

        // calculate whether the content bottom has changed; if so, update the listener
        float newContentBottom = 0;
        for (QuickLinkButton button : buttons) {
            newContentBottom = Math.max(button.getStartFrameBottom(), newContentBottom);
        }

        // The listener is notified only when the lowest start frame bottom actually changes.
        if (contentBottom != newContentBottom) {
            contentBottom = newContentBottom;
            if (listener != null) {
                listener.onContentBottomChanged(contentBottom);
            }
        }
    }

    public void animateVisibility(boolean visible) {

        if (menuDataSource == null || LoadStateViewModel.LoadState.FAILURE == menuDataSource.getLoadState()) {
            // Menu hide/show animation doesn't play without menu data or on failure
            return;
        }
        // A running animation is cancelled so the new fade starts from a settled state.
        if (getAnimation() != null && !getAnimation().hasEnded()) {
            // Detach the listener before canceling the running animation
            getAnimation().setAnimationListener(null);
            getAnimation().cancel();
            // Finish a canceled fade out manually so the view still ends up invisible
            if (hideAnimationListener != null) {
                // The saved listener is called by hand because the animation's own listener was
                // detached above.
                hideAnimationListener.onAnimationEnd(getAnimation());
            }
        }
        hideAnimationListener = null;

        if (visible && getVisibility() != VISIBLE) {
            // Fade in
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(300);
            setVisibility(VISIBLE);
            startAnimation(anim);
        } else if (!visible && getVisibility() != INVISIBLE) {
            // Fade out
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(300);
            hideAnimationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only call set view Invisible once the fade out animation completes.
                    setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            };
            anim.setAnimationListener(hideAnimationListener);
            startAnimation(anim);
        }
    }

    private void populateButtons(IPEPerson person, UserContext userContext) {
        MenuShortcut[] shortcuts = menuDataSource.getShortcutsFor(person.getPersonId());

        if (shortcuts != null) {
            // Add shortcut items to the list
            List<ActionRequest> menuActions = new ArrayList<>();
            for (MenuShortcut lightMenuShortcut : shortcuts) {
                menuActions.add(lightMenuShortcut);
            }

            // Add the "more..." item to the list
            int moreIndex = Math.min(2, menuActions.size());
            menuActions.add(moreIndex, HomePageMenuItems.createMoreMenuItem(getContext()));

            // The "More" item goes to the middle button; the buttons themselves keep their places,
            // which the accessibility links rest on.
            List<QuickLinkButton> targets = new ArrayList<>(buttons);
            Collections.swap(targets, 2, moreIndex);
            for (int i = 0; i < buttons.size(); i++) {
                if (i < menuActions.size()) {
                    ActionRequest menuAction = menuActions.get(i);
                    if (menuAction.getId().equalsIgnoreCase(HomePageMenuItems.createMoreMenuItem(getContext()).getId())) {  // Check if it's the "More" button
                        // "More" gets the person's color as background; other items get it as
                        // their icon tint instead.
                        targets.get(i).setItem(new QuickLinkItem(menuAction, person.getColor(getContext()), -1));
                    } else {
                        targets.get(i).setItem(new QuickLinkItem(menuAction, -1, person.getColor(getContext())));
                    }
                } else {
                    targets.get(i).clear();
                }
            }
        } else {
            for (QuickLinkButton button : buttons) {
                button.clear();
            }
            // With no shortcuts, only the middle button shows "More".
            QuickLinkItem moreShortcut = new QuickLinkItem(HomePageMenuItems.createMoreMenuItem(getContext()), person.getColor(getContext()), -1);
            QuickLinkButton moreButton = buttons.get(2);
            moreButton.setItem(moreShortcut);

        }

        if (arcParams != null) {
            // arcParams.progress holds the offsetY passed to layoutButtons, so the last layout is
            // repeated.
            layoutButtons(arcParams.progress, arcParams.offsetX, arcParams.arcHeight);
        }
    }

    private class LayoutResult {

        private float itemSize;
        private float[] positions;
        private  boolean compact;

        private LayoutResult(float itemSize, float[] positions, boolean compact) {
            this.itemSize = itemSize;
            this.positions = positions;
            this.compact = compact;
        }

        private float getItemSize() {
            return itemSize;
        }

        private float[] getPositions() {
            return positions;
        }

        private boolean isCompact() {
            return compact;
        }
    }

    /**
     * Computes the size and horizontal positions of the five buttons.
     * If the buttons are too close together, a multi-line layout becomes compact (the second and fourth
     * buttons move to a second row); otherwise the buttons are spread out, and shrunk if they still don't fit.
     *
     * @param buttonSize size of button
     * @param isMultiLine true if the buttons may be placed on two rows
     * @return Positions of the buttons
     */
    private LayoutResult computeLayout(float buttonSize, boolean isMultiLine) {
        // Uses the measured width, so results are only meaningful after a measure pass.
        float width = getMeasuredWidth();

        // horizontal space left at each edge
        float margins = (width - buttonSize * 3.0f) / 4.0f;
        // horizontal step between neighbouring buttons, in addition to half a button
        float halfGap = margins / 2.0f;
        float halfButton = buttonSize / 2.0f;

        boolean compact;
        // True when adjacent buttons would sit closer than buttonSpacing.
        if (halfGap < buttonSpacing / 2.0f + halfButton) {
            if (isMultiLine) {
                if (!(margins < buttonSpacing)) {
                    compact = true;
                } else {
                    // fit three buttons per row
                    buttonSize = (width - buttonSpacing * 4.0f) / 3.0f;
                    margins = buttonSpacing;
                    halfGap = buttonSpacing / 2.0f;
                    compact = true;
                }
            } else {
                // Widens the step to the minimum spacing, taking the extra from the edge margins
                // on both sides.
                float layoutAdjustment = halfButton + buttonSpacing / 2.0f - halfGap;
                halfGap += layoutAdjustment;
                margins -= layoutAdjustment * 2.0f;
                if (!(margins < buttonSpacing)) {
                    compact = false;
                } else {
                    // fit five buttons in one row
                    buttonSize = (width - buttonSpacing * 4.0f) / 5.0f;
                    margins = buttonSpacing;
                    halfGap = buttonSize / 2.0f + buttonSpacing / 2.0f;
                    compact = false;
                }
            }
        } else {
            compact = false;
        }

        // Left edges, each a half button plus halfGap after the previous one, e.g. margins 40,
        // halfGap 20 and buttonSize 80 give 40, 100, 160, 220, 280.
        float[] positions = {
                0.0f * buttonSize + margins,
                halfGap * 1.0f + margins + 0.5f * buttonSize,
                halfGap * 2.0f + margins + 1.0f * buttonSize,
                3.0f * halfGap + margins + 1.5f * buttonSize,
                margins + halfGap * 4.0f + 2.0f * buttonSize
        };

        return new LayoutResult(buttonSize, positions, compact);
    }

    /**
     * Sets the start bounds of the buttons: one row, or two rows in a compact layout.
     *
     * @param offsetY the top of the first row
     */
    private void positionButtons(float offsetY) {
        // our button size is the start button size (i.e. the one that can have the text)
        float startButtonSize = HomePageDimens.getQuickLinkMenuExpanded(getContext()) + getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2;

        LayoutResult layoutResult = computeLayout(startButtonSize,  HomePageDimens.isPortrait());

        for (int i = 0; i < 5; i++) {
            buttons.get(i).setStartBounds(layoutResult.getPositions()[i], offsetY, layoutResult.getItemSize());

        }

        if (layoutResult.isCompact()) {
            // make sure all the buttons go below the tallest button
            float lowestHeight = Math.max(buttons.get(0).getStartFrameHeight(), Math.max(buttons.get(2).getStartFrameHeight(), buttons.get(4).getStartFrameHeight()));

            QuickLinkButton b = buttons.get(1);
            b.setStartBounds(layoutResult.getPositions()[1], offsetY + lowestHeight + HomePageDimens.getContentMargin(getContext()), layoutResult.getItemSize());

            b = buttons.get(3);
            b.setStartBounds(layoutResult.getPositions()[3], offsetY + lowestHeight + HomePageDimens.getContentMargin(getContext()), layoutResult.getItemSize());
        }
    }


    /**
     * Sets the end bounds of the buttons along a circular arc centered in the middle of the view.
     *
     * @param offsetX the radius of the arc
     * @param offsetY the height of the arc
     */
    private void positionArc(float offsetX, float offsetY) {
        // our button size is the end button size (i.e. the small circle)
        float endButtonSize =HomePageDimens.getQuickLinkMenuSmall(getContext());

        // We need the offsets to determine the vertical translation of each button.
        LayoutResult result = computeLayout(endButtonSize, false);


        float endLayoutWidth = getMeasuredWidth();


        for (int i = 0; i < 5; i++) {
            float endOffsetX = result.getPositions()[i] + result.getItemSize() / 2.0f;

            // Passes the signed horizontal distance of the button's centre from the view's middle.
            float arcOffset = computeArcOffset((endLayoutWidth / 2.0f) - endOffsetX, result.getItemSize(), offsetX, offsetY);

            float endOffsetY = arcOffset + result.getItemSize() / 2.0f;
            buttons.get(i).setEndBounds(result.getPositions()[i], endOffsetY, result.getItemSize());
        }
    }

    /**
     * Computes the vertical position of a button on a circular arc: the arc's height at the given
     * horizontal distance, less the button height, plus a small margin.
     *
     * @param xOffsetNormalized the horizontal distance of the button's center from the middle of the view
     * @param buttonHeight      the button height (used as an adjustment)
     * @param originX           the radius of the arc
     * @param originY           the height of the arc
     * @return the vertical offset (in pixels) of the button
     */
    private float computeArcOffset(float xOffsetNormalized, float buttonHeight, float originX, float originY) {
        // Math.acos yields NaN when the distance exceeds the radius, so originX must be at least
        // the widest distance.
        return (float) (Math.sin(Math.acos(xOffsetNormalized / originX)) * originY - buttonHeight
                + Math.min(HomePageDimens.getGeneralMargin(getContext()), buttonHeight / 5.0f));
    }

    public void setProgress(float progress) {
        for (QuickLinkButton button : buttons) {
            button.setProgress(progress);
        }
    }


    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // only re-populate if the size has changed
        if (Math.abs(left - right) != Math.abs(oldLeft - oldRight) || Math.abs(bottom - top) != Math.abs(oldBottom - oldTop)) {
            if (menuDataSource != null && selectedPerson != null && userContext != null && menuDataSource.getShortcuts(userContext) != null && menuDataSource.getShortcuts(userContext).getValue() != null) {
                populateButtons(selectedPerson, userContext);
            }
        }
    }

    private class ArcParams {

        /**
         * Stores the offsetY given to layoutButtons, not a progress value.
         */
        private float progress;

        private float offsetX;
        private float arcHeight;

        private ArcParams(float progress, float offsetX, float arcHeight) {
            this.progress = progress;
            this.offsetX = offsetX;
            this.arcHeight = arcHeight;
        }
    }


}
