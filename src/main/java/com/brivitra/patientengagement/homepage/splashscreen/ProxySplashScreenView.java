/*
 * Full-screen overlay that asks the user to pick one of several selectable persons, with a switch
 * to remember the choice. bind themes the header, the remember row and the switch, and binds the
 * embedded ProxySplashScreenSelectionView with this view as its listener. When a tile is tapped,
 * onProxySelected may record the person, lays a label-less copy of the tile exactly over the
 * original and animates it into the header's patient image while the remember row fades. Only when
 * that flight ends is the SplashScreenListener given the chosen person and then told the overlay
 * is dismissed.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageFragment;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.SelectedPersonHelper;
import com.brivitra.patientengagement.homepage.header.HeaderView;

public class ProxySplashScreenView extends FrameLayout implements ProxySplashScreenSelectionView.ProxySelectionListener {

    /**
     * Both methods are called after the flight animation ends, onPersonSelected first.
     */
    public interface SplashScreenListener {
        void onPersonSelected(IPEPerson person);
        void onOverlayDismissed();
    }

    private HeaderView m_header;

    private ProxySplashScreenSelectionView m_selectionView;

    private View m_rememberContainer;

    private Switch m_rememberSwitch;

    private TextView m_rememberDescription;

    private UserContext m_userContext;

    private SplashScreenListener m_listener;

    public ProxySplashScreenView(Context context) {
        super(context);
    }

    public ProxySplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProxySplashScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        m_header = (HeaderView)findViewById(R.id.wp_plain_header);
        m_selectionView = (ProxySplashScreenSelectionView)findViewById(R.id.wp_splash_screen_selection);
        m_rememberContainer = findViewById(R.id.wp_remember_container);
        m_rememberSwitch = (Switch)findViewById(R.id.wp_remember_switch);
        m_rememberDescription = (TextView)findViewById(R.id.wp_remember_description);
        // Consuming every touch keeps taps from passing through the overlay to the views beneath
        // it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Child views are looked up on the first bind, when the header is still null, so bind must
     * come after this view's children exist.
     */
    public void bind(UserContext userContext, SplashScreenListener listener) {
        m_userContext = userContext;
        m_listener = listener;
        applyTheme();
    }

    private void applyTheme() {
        if (m_userContext == null) {
            return;
        }
        if (m_header == null) {
            initViews();
        }
        setBackgroundColor(HomePageFragment.getBackgroundColor(getContext()));
        // The header is bound with a null second argument and its child views hidden; its patient
        // image is used later as the flight's target.
        m_header.bind(m_userContext, null);
        m_header.setHeaderChildrenHidden(true);
        // The selection view must be bound before adjustTopMargin, because binding looks up the
        // title label that setTitleTopMargin changes.
        m_selectionView.bind(m_userContext, this);
        // The selection title is pushed down by the header height so it starts below the header.
        adjustTopMargin();
        IPETheme theme = m_userContext.getOrganization().getTheme();
        int primaryColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY);
        // The row tint is the primary color at alpha 37 of 255, about 15%.
        m_rememberContainer.setBackgroundColor(Color.argb(37, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)));
        // Tapping anywhere on the row toggles the switch.
        m_rememberContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m_rememberSwitch.setChecked(!m_rememberSwitch.isChecked());
            }
        });
        // The thumb takes the primary color when checked and grey otherwise; the empty state set
        // matches every other state.
        DrawableCompat.setTintList(m_rememberSwitch.getThumbDrawable(),
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        },
                        new int[]{
                                primaryColor,
                                getContext().getResources().getColor(R.color.wp_Grey)
                        }
                ));
        // The checked track uses the primary color at alpha 204, 80% opacity.
        DrawableCompat.setTintList(m_rememberSwitch.getTrackDrawable(),
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        },
                        new int[]{
                                Color.argb(204, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)),
                                getContext().getResources().getColor(R.color.wp_Grey)
                        }
                ));

        // Only with accessibility on, the switch is read after the selection subtitle and its
        // description gets the row's explanatory text appended after a comma.
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            ViewCompat.setAccessibilityDelegate(m_rememberSwitch, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(m_selectionView.getLastTitleLabel());
                }
            });
            String label = m_rememberSwitch.getContentDescription().toString();
            label += "," + m_rememberDescription.getText().toString();
            m_rememberSwitch.setContentDescription(label);
        }
    }

    public void adjustTopMargin() {
        int headerHeight = getHeaderTopMargin();
        m_selectionView.setTitleTopMargin(headerHeight);
    }

    private int getHeaderTopMargin() {
        return HomePageDimens.getHeaderHeight(getContext());
    }

    @Override
    public void onProxySelected(IPEPerson person, View associatedView) {
        // The choice is recorded through SelectedPersonHelper only if the switch is on at tap
        // time; the switch is disabled below so it cannot change afterwards.
        if (m_rememberSwitch.isChecked()) {
            SelectedPersonHelper.setSelectedPerson(m_userContext, person);
        }
        // A fresh tile copy without its name is what flies to the header, while the original tiles
        // fade in the selection view.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
        final ProxySplashScreenSelectionView.PersonViewHolder holder = new ProxySplashScreenSelectionView.PersonViewHolder(item);
        holder.bind(person);
        holder.hideLabel();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The copy's margins place it exactly over the tapped tile in this view's coordinates, so
        // it seems to stay put while the others fade.
        int[] offset = calculateOffset(this, associatedView);
        params.setMarginStart(offset[0]);
        params.topMargin = offset[1];
        addView(item, params);

        // Started before the remember row fades, but its 250 ms start offset makes the flight
        // begin as the fades finish.
        animateProxyToHeader(person, associatedView, item, holder.getImageView());

        AlphaAnimation animation = new AlphaAnimation(1f, 0);
        m_rememberSwitch.setEnabled(false);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_rememberContainer.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The remember row fades over 250 ms and is hidden at the end, since the fade alone does
        // not keep it transparent.
        m_rememberContainer.startAnimation(animation);
    }

    private void animateProxyToHeader(final IPEPerson person, final View associatedView, final View view, final View image) {
        // Start and end points are captured once here; layout changes during the flight are not
        // followed.
        final int[] startPosition = calculateOffset(this, associatedView);
        final int[] endPosition = calculateOffset(this, m_header.getPatientImage());
        // The whole tapped tile's width is the starting size of both the copy and its picture; the
        // end size is the header picture's measured width.
        final int initialWidth = associatedView.getWidth();
        final int finalWidth = m_header.getPatientImage().getMeasuredWidth();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Fractions of the animation spent on each phase
                final float MOVE = 0.1f;
                final float FADE = 0.1f;
                final float ZOOM = 0.1f;
                final float OVERLAY = 0.7f;

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                // The first phase moves a third of the way horizontally only; phases two and three
                // finish the horizontal travel in thirds while covering the first quarter of the
                // vertical travel.
                if (interpolatedTime < MOVE) {
                    float moveProgress = (interpolatedTime / MOVE) * 1.0f;
                    params.setMarginStart(interpolate(moveProgress * 1f / 3f, startPosition[0], endPosition[0]));
                    params.topMargin = startPosition[1];
                } else if (interpolatedTime < MOVE + FADE) {
                    float fadeProgress = (interpolatedTime - MOVE) / FADE * 1f;//0-1
                    params.setMarginStart(interpolate(1f / 3f + fadeProgress * 1f / 3f, startPosition[0], endPosition[0]));
                    params.topMargin = interpolate(fadeProgress * 1f / 8f, startPosition[1], endPosition[1]);
                } else if (interpolatedTime < MOVE + FADE + ZOOM) {
                    float fadeProgress = (interpolatedTime - (MOVE + FADE)) / ZOOM * 1f;//0-1
                    params.setMarginStart(interpolate(2f / 3f + fadeProgress * 1f / 3f, startPosition[0], endPosition[0]));
                    params.topMargin = interpolate(1f / 8f + fadeProgress * 1f / 8f, startPosition[1], endPosition[1]);
                } else {
                    // Example: at interpolated time 0.65, progress is (0.65 - 0.3) / 0.7 = 0.5, so
                    // the vertical fraction is 2/8 + 0.5 * 6/8 = 0.625; from y 800 to 100 that
                    // gives 800 - 700 * 0.625 = 362.5, truncated to 362.
                    float progress = (interpolatedTime - (MOVE + FADE + ZOOM)) / OVERLAY;
                    params.setMarginStart(endPosition[0]);
                    params.topMargin = interpolate(2f / 8f + progress * 6f / 8f, startPosition[1], endPosition[1]);
                    // Only in the last phase do the copy and its picture change size, and the
                    // picture stays square because width and height use the same value.
                    params.width = interpolate(progress, initialWidth, finalWidth);
                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
                    imageParams.width = interpolate(progress, initialWidth, finalWidth);
                    imageParams.height = interpolate(progress, initialWidth, finalWidth);
                    image.setLayoutParams(imageParams);
                }
                // Layout params are reapplied on every frame so the moved margins take effect.
                view.setLayoutParams(params);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With no listener the overlay simply stays after the animation.
                if (m_listener != null) {
                    m_listener.onPersonSelected(person);
                    m_listener.onOverlayDismissed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The accelerating curve shifts the phase boundaries later in wall time: with the default
        // factor, interpolated time 0.1 is reached near 95 ms of the 300.
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(300);
        // The 250 ms offset matches the fade durations, so the copy waits over the tapped tile
        // until the other tiles, the titles and the remember row have faded.
        animation.setStartOffset(250);

        view.startAnimation(animation);
    }

    private int[] calculateOffset(View base, View child) {
        int[] baseArray = new int[2];
        base.getLocationOnScreen(baseArray);
        int[] childArray = new int[2];
        child.getLocationOnScreen(childArray);

        // Offsets are relative to base, taken from screen coordinates; in right-to-left layouts x
        // runs from base's right edge to the child's right edge, as a start margin does there.
        // Example: base at x 0 width 1080 and child at x 700 width 200 give 180 right-to-left, 700
        // otherwise.
        boolean isRightToLeft = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        if (isRightToLeft) {
            return new int[]{
                    base.getWidth() - ((childArray[0] - baseArray[0]) + child.getWidth()),
                    childArray[1] - baseArray[1]
            };
        } else {
            return new int[]{
                    childArray[0] - baseArray[0],
                    childArray[1] - baseArray[1]
            };
        }
    }

    /**
     * Linear interpolation whose int cast truncates toward zero; progress 0.5 from 10 to 3 gives
     * 6.5, returned as 6.
     */
    protected static int interpolate(float progress, int start, int end) {
        return (int)(start + (end - start) * progress);
    }
}
