/*
 * Fills one test result row: the separator, unread dot, abnormal and external icons, title,
 * ordering provider, date and optional preview body with photo, then a spoken content description
 * built from the same data. The adapter calls bind on every bind and rebind. bind sets each view
 * both ways so a recycled row keeps nothing from the result it showed before. Whether the preview
 * shows depends on the detail component's access answer for the patient and organization, together
 * with the result's own read, hidden and external state.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.actions.TestResultListener;
import com.brivitra.patientengagement.testresults.models.TestResult;

public class TestResultViewHolder extends RecyclerView.ViewHolder {
    /**
     * Same view as itemView; used for the context when resolving strings and to carry the content
     * description.
     */
    private final View rootView;
    private final TextView titleView;
    private final ImageView abnormalIcon;
    private final ImageView externalIcon;
    private final TextView subtitleView;
    private final TextView dateView;
    private final TextView previewView;
    private final ProviderImageView photoView;
    private final View separator;
    private final View readIndicator;

    /**
     * View lookups happen once per holder, not on each bind.
     */
    public TestResultViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        separator = rootView.findViewById(R.id.wp_testresultslistitem_separator);
        readIndicator = rootView.findViewById(R.id.wp_testresultslistitem_read);
        titleView = (TextView) rootView.findViewById(R.id.wp_testresultslistitem_title);
        abnormalIcon = (ImageView) rootView.findViewById(R.id.wp_testresultslistitem_abnormal);
        externalIcon = (ImageView) rootView.findViewById(R.id.wp_external_data_icon);
        subtitleView = (TextView) rootView.findViewById(R.id.wp_testresultslistitem_subtitle);
        dateView = (TextView) rootView.findViewById(R.id.wp_testresultslistitem_date);
        photoView = (ProviderImageView) rootView.findViewById(R.id.wp_testresultslistitem_photo);
        previewView = (TextView) rootView.findViewById(R.id.wp_testresultslistitem_previewbody);
    }

    /**
     * position is the adapter position and is used only for the separator.
     */
    public void bind(final TestResult testResult, PatientContext patientContext, int position, final TestResultListener listener) {
        boolean isExternal = (testResult.getOrganizationInfo() != null) && testResult.getOrganizationInfo().isExternal();
        boolean isRead = testResult.getRead();
        //View model binding
        separator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
        readIndicator.setVisibility(!isRead ? View.VISIBLE : View.INVISIBLE);
        abnormalIcon.setVisibility(testResult.isAbnormal() ? View.VISIBLE : View.INVISIBLE);
        titleView.setText(testResult.getName());
        if (!StringUtils.isNullOrEmpty(testResult.getOrderedBy())) {
            subtitleView.setText(testResult.getOrderedBy());
        } else {
            // Falls back to a fixed string when the ordering provider is null or empty.
            subtitleView.setText(R.string.wp_test_results_no_ordering_provider);
        }
        dateView.setText(DateUtil.formatDate(testResult.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

        //Decide whether to show or hide the preview body. Only show it if viewing the result is allowed, there *is* a body, it's not marked as hidden, it's unread, and it's not an external result
        boolean canViewResult;
        String previewBody = testResult.getPreviewBody();
        // Asked on every bind; a missing component counts as no access.
        ITestResultDetailComponentAPI detailComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
        if (detailComponentAPI != null && detailComponentAPI.getTestResultDetailAccess(patientContext, testResult.getOrganizationInfo()) == ComponentAccessResult.ACCESS_ALLOWED) {
            canViewResult = true;
        } else {
            canViewResult = false;
        }

        // All five must hold. For example, a result that is allowed and has a body still shows no
        // preview once it is read.
        if (canViewResult && !StringUtils.isNullOrEmpty(previewBody) && !testResult.isHideDetails() && !isRead && !isExternal) {
            previewView.setText(previewBody);
            previewView.setVisibility(View.VISIBLE);
            // The photo appears only next to a shown preview and only when a preview name exists.
            if (!StringUtils.isNullOrEmpty(testResult.getPreviewName())) {
                photoView.setVisibility(View.VISIBLE);
                photoView.loadDefaultImage(testResult, testResult.getPreviewName(), patientContext);
            } else {
                photoView.setVisibility(View.GONE);
            }
        } else {
            // The text is cleared as well as hidden because the content description below decides
            // on preview text by reading previewView.
            previewView.setText("");
            previewView.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
        }
        if (isExternal) {
            externalIcon.setVisibility(View.VISIBLE);

            // Only external rows wire the icon to the listener; a null listener makes the tap do
            // nothing.
            externalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTestResultClick(testResult);
                    }
                }
            });
        } else {
            externalIcon.setVisibility(View.GONE);
        }

        Context locContext = rootView.getContext();
        // Starts from name and date, then each string resource wraps the previous text, in this
        // order: abnormal, unread, ordering provider, external organization, preview.
        String contentDescription = locContext.getString(R.string.wp_test_results_accessibility_name_date, testResult.getName(), DateUtil.formatDate(testResult.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        if (testResult.isAbnormal()) {
            contentDescription = locContext.getString(R.string.wp_test_results_accessibility_abnormal, contentDescription);
        }
        if (!testResult.getRead()) {
            contentDescription = locContext.getString(R.string.wp_test_results_accessibility_unread, contentDescription);
        }
        if (!StringUtils.isNullOrEmpty(testResult.getOrderedBy())) {
            contentDescription = locContext.getString(R.string.wp_test_results_accessibility_ordering_provider, contentDescription, testResult.getOrderedBy());
        }
        if (isExternal) {
            // getOrganizationInfo is non-null here because isExternal already required it.
            contentDescription = locContext.getString(R.string.wp_test_results_accessibility_cell_external, contentDescription, testResult.getOrganizationInfo().getOrganizationName());
        }
        //Only append the preview body to the content description if it's actually shown
        if (!StringUtils.isNullOrEmpty(previewView.getText())) {
            contentDescription = locContext.getString(R.string.wp_test_results_accessibility_preview_text, contentDescription, testResult.getPreviewBody());
        }
        rootView.setContentDescription(contentDescription);
    }
}
