package com.brivitra.patientengagement.mychartnow.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.mychartnow.R;

/**
 * Tab button with a label, optional unread badge, icon and an underline that fades in when
 * selected.
 */
public class NowSwitcherItemView extends ConstraintLayout {

    private final TextView labelView;
    private final TextView badgeView;
    private final ImageView imageView;
    private final View underlineView;

    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext;

    private int selectedColor;
    private final int unselectedColor;

    public NowSwitcherItemView(Context context) {
        this(context, null);
    }

    public NowSwitcherItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NowSwitcherItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.wp_mychart_now_switcher_item, this, true);

        labelView = view.findViewById(R.id.buttonLabel);
        badgeView = view.findViewById(R.id.buttonBadge);
        imageView = view.findViewById(R.id.buttonImage);
        underlineView = view.findViewById(R.id.underlineView);

        // Default color if we have issue getting it from theme
        selectedColor = Color.BLACK;
        unselectedColor = Color.GRAY;

        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        if (orgContext != null && orgContext.getOrganization() != null) {
            IPETheme theme = orgContext.getOrganization().getTheme();
            if (theme != null) {
                selectedColor = theme.getAccentColor();
            }
        }

        // Starts unselected: hidden underline and gray label and icon.
        underlineView.setAlpha(0f);
        underlineView.setBackgroundColor(selectedColor);
        labelView.setTextColor(unselectedColor);
        imageView.setColorFilter(unselectedColor);

        updateContentDescription();
    }

    /**
     * Sets the content description of the tab to the actual text value.
     */
    private void updateContentDescription() {
        String unreadCount = "";
        // Cast assumes the label text is a plain String; a styled CharSequence would throw here.
        String labelValue = (String) labelView.getText();
        Context context = getContext();
        // The badge count is only spoken when the badge is showing, which setBadgeCount ties to a
        // count above zero.
        if (badgeView.getVisibility() != View.GONE && context != null) {
            unreadCount = badgeView.getText().toString();
            setContentDescription(context.getString(R.string.wp_now_tab_acc_label, labelValue, unreadCount));
        } else {
            setContentDescription(labelValue);
        }
    }


    public void setLabel(int resourceID) {
        labelView.setText(resourceID);
        updateContentDescription();
    }

    public void setLabel(CharSequence value) {
        labelView.setText(value);
        updateContentDescription();
    }

    /**
     * Zero or negative counts hide the badge and clear its text.
     */
    public void setBadgeCount(int count) {
        if (count > 0) {
            badgeView.setText(String.valueOf(count));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setText("");
            badgeView.setVisibility(GONE);
        }
        updateContentDescription();
    }

    public void setImage(@DrawableRes int resourceId) {
        imageView.setImageResource(resourceId);
    }

    public void setSwitcherContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        this.switcherContext = switcherContext;
    }

    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    /**
     * Updates the UI for when the button gets selected
     */
    public void updateSelection(boolean selected, boolean animate) {
        super.setSelected(selected);

        // Animations start from the current values, so a selection change during a running fade
        // continues from where it is.
        float currentAlpha = underlineView.getAlpha();
        float newAlpha = selected ? 1f : 0f;

        int currentLabelColor = labelView.getCurrentTextColor();
        int newLabelColor = selected ? selectedColor : unselectedColor;

        if (animate) {
            AnimatorSet animatorSet = new AnimatorSet();
            // The icon tint is animated from the label's current text color, assuming both were
            // last set to the same color.
            Animator colorFadeAnimation = ObjectAnimator.ofArgb(imageView, "colorFilter", currentLabelColor, newLabelColor);
            Animator textFadeAnimation = ObjectAnimator.ofArgb(labelView, "textColor", currentLabelColor, newLabelColor);
            Animator underlineFadeAnimation = ObjectAnimator.ofFloat(underlineView, "alpha", currentAlpha, newAlpha);

            animatorSet.playTogether(colorFadeAnimation, textFadeAnimation, underlineFadeAnimation);
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.start();
        } else {
            underlineView.setAlpha(newAlpha);
            imageView.setColorFilter(newLabelColor);
            labelView.setTextColor(newLabelColor);
        }
    }
}
