/*
 * Fills the rows of a visit summary from VisitDisplayDetails: the date stack, start time,
 * provider, department and arrival location. Each row whose text is empty is hidden. bind looks up
 * the child views on its first call and records the layout's time color, which each later bind
 * restores. Null details clear the date stack and hide every row. The other public setters recolor
 * parts or rebind the date stack, and they need bind to have run first.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

public class FeedVisitDetailsControl extends LinearLayout {
    private StackedDateView dateStack;
    /**
     * The start-time color from the layout. Restoring it on each bind keeps a color set through
     * setTimeTextColor from carrying over to the next visit.
     */
    private int defaultTimeColor;
    private TextView departmentName;
    private TextView departmentSubtext;
    private LinearLayout departmentContainer;
    private TextView providerName;
    private LinearLayout providerContainer;
    private LinearLayout startsAtContainer;
    private TextView startsAt;

    public FeedVisitDetailsControl(Context context) {
        super(context);
    }

    public FeedVisitDetailsControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedVisitDetailsControl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void bindViews() {
        this.departmentName = (TextView) findViewById(R.id.wp_department_name);
        this.departmentSubtext = (TextView) findViewById(R.id.wp_department_subtext);
        this.providerName = (TextView) findViewById(R.id.wp_provider_name);
        this.startsAt = (TextView) findViewById(R.id.wp_starts_at);
        // Captured here, before any recoloring, so it holds the layout's own color.
        this.defaultTimeColor = this.startsAt.getCurrentTextColor();
        this.providerContainer = (LinearLayout) findViewById(R.id.wp_provider_container);
        this.departmentContainer = (LinearLayout) findViewById(R.id.wp_department_container);
        this.startsAtContainer = (LinearLayout) findViewById(R.id.wp_starts_at_container);
        this.dateStack = (StackedDateView) findViewById(R.id.wp_date_stack);
    }

    public void bind(VisitDisplayDetails visitDisplayDetails) {
        // A null departmentName shows that bindViews has not run yet.
        if (this.departmentName == null) {
            bindViews();
        }
        if (visitDisplayDetails != null) {
            this.dateStack.setVisitDetails(visitDisplayDetails);
            IPETheme ipeTheme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
            // Each bind resets the date stack to the brand primary color, replacing any color set
            // through setVerticalDateStackTextColor.
            this.dateStack.setTextColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY));
            setTimeTextColor(this.defaultTimeColor);
            if (StringUtils.isNullOrEmpty(visitDisplayDetails.getTimeDisplayText())) {
                this.startsAtContainer.setVisibility(GONE);
            } else {
                this.startsAtContainer.setVisibility(VISIBLE);
                this.startsAt.setText(visitDisplayDetails.getTimeDisplayText());
            }
            if (StringUtils.isNullOrEmpty(visitDisplayDetails.getProviderDisplayText())) {
                this.providerContainer.setVisibility(GONE);
            } else {
                this.providerContainer.setVisibility(VISIBLE);
                this.providerName.setText(visitDisplayDetails.getProviderDisplayText());
            }
            if (StringUtils.isNullOrEmpty(visitDisplayDetails.getDepartmentDisplayText())) {
                this.departmentContainer.setVisibility(GONE);
            } else {
                this.departmentContainer.setVisibility(VISIBLE);
                this.departmentName.setText(visitDisplayDetails.getDepartmentDisplayText());
            }
            // Both branches return, so the clearing steps below run only for null details.
            if (StringUtils.isNullOrEmpty(visitDisplayDetails.getArrivalLocationDisplayText())) {
                this.departmentSubtext.setVisibility(GONE);
                return;
            } else {
                this.departmentSubtext.setVisibility(VISIBLE);
                this.departmentSubtext.setText(visitDisplayDetails.getArrivalLocationDisplayText());
                return;
            }
        }
        // Null details: the date stack is cleared and all rows are hidden.
        this.dateStack.clearText();
        this.startsAtContainer.setVisibility(GONE);
        this.providerContainer.setVisibility(GONE);
        this.departmentContainer.setVisibility(GONE);
        this.departmentSubtext.setVisibility(GONE);
    }

    public void setVerticalDateStackTextColor(int color) {
        this.dateStack.setTextColor(color);
    }

    public void setTimeTextColor(int color) {
        this.startsAt.setTextColor(color);
    }

    /**
     * Unlike bind, this calls setVisitDetailsWithFlag with true and changes none of the other
     * rows.
     */
    public void bindDateStack(VisitDisplayDetails visitDisplayDetails) {
        this.dateStack.setVisitDetailsWithFlag(visitDisplayDetails, true);
    }
}
