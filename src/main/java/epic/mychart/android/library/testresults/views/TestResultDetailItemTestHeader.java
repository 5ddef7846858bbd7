/*
 * Inflates a fixed header layout and fills it from a TestResultDetail with the order name, who
 * ordered it, specimen text, result date, an external-organization banner, optional branding
 * pre-text and optional inline education. Either constructor runs initViews, which inflates the
 * layout and caches the child views; bind then uses those cached views. bind fills the rows, calls
 * bindPreText and bindExternalData, and finally writes the accessibility descriptions it has
 * collected onto two containers. The listener is held weakly. When the pre-text is truncated, a
 * tap on it reports the pre-text string to the listener.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestResultsFormatter;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.lang.ref.WeakReference;

/**
 * A header for a test result item. Includes the order name, who ordered it, collection info and result date.
 */
public class TestResultDetailItemTestHeader extends LinearLayout {
    private LinearLayout preTextContainer, infoContainer;
    private TextView preText, orderedByText, collectionInfoText, resultedOnText, nameText;
    private TextView receivedFromText, dxrReceivedFromText;
    private TextView dxrWarningText;
    private ImageView externalDataIcon, externalDxrDataIcon;
    private View externalContainer, externalDxrContainer;
    private Button showMoreButton;
    private InlineEducationView inlineEducationView;
    private ConstraintLayout nameContainer;
    /**
     * Held weakly so this view does not keep the listener alive; it stays null when the XML
     * constructor or a null listener is used, and pre-text taps then do nothing.
     */
    private WeakReference<SectionHeaderListener> listenerRef;
    private View spacer;

    /**
     * Layout that initViews inflates directly into this view.
     */
    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_header;
    }

    // For Inflation through XML
    @SuppressWarnings("unused")
    public TestResultDetailItemTestHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    // For In Java UI Creation
    public TestResultDetailItemTestHeader(Context context, @Nullable SectionHeaderListener listener) {
        super(context);
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
        initViews(context);
    }

    /**
     * Inflates with this view as the parent, so the layout's children attach to this LinearLayout,
     * then caches each child; bind and its helpers rely on every field set here, which is why both
     * constructors call it.
     */
    private void initViews(Context context) {
        View layout = inflate(context, getItemLayoutId(), this);
        preTextContainer = layout.findViewById(R.id.wp_testdetail_pretext_container);
        preText = layout.findViewById(R.id.wp_testdetail_pretext);
        showMoreButton = layout.findViewById(R.id.wp_testdetail_pretext_showmorebutton);
        nameText = layout.findViewById(R.id.wp_testdetail_name);
        nameText.setTextColor(Session.getServerTertiaryColor());
        orderedByText = layout.findViewById(R.id.wp_testdetail_ordered_by);
        collectionInfoText = layout.findViewById(R.id.wp_testdetail_collection_info);
        resultedOnText = layout.findViewById(R.id.wp_testdetail_resulted_on);
        externalContainer = layout.findViewById(R.id.wp_external_container);
        receivedFromText = layout.findViewById(R.id.wp_testdetail_received_from);
        externalDataIcon = layout.findViewById(R.id.wp_external_data_icon);
        externalDxrContainer = layout.findViewById(R.id.wp_external_dxr_container);
        dxrReceivedFromText = layout.findViewById(R.id.wp_testdetail_dxr_received_from);
        externalDxrDataIcon = layout.findViewById(R.id.wp_external_dxr_data_icon);
        dxrWarningText = layout.findViewById(R.id.wp_testdetail_dxr_warning);
        inlineEducationView = layout.findViewById(R.id.wp_testdetail_inlineeducation);
        nameContainer = layout.findViewById(R.id.wp_testdetail_name_container);
        spacer = layout.findViewById(R.id.spacer);
        infoContainer = layout.findViewById(R.id.wp_testdetail_info);
    }

    public void bind(@NonNull TestResultDetail testResultDetail, @NonNull IComponentHost host, @NonNull FragmentActivity fragmentActivity, @Nullable String organizationUrl, @NonNull PatientContext patientContext) {
        // Collects the text of each info row that is shown, in the order ordered-by, specimen,
        // resulted-on, joined with no separator, and becomes the info container's content
        // description at the end.
        String accessibilityDescription = "";
        bindPreText(testResultDetail);
        String orderName = testResultDetail.getOrderName();
        nameText.setText(orderName);
        // Starts as the order name; the education view's accessibility text is appended only when
        // education is shown.
        String orderNameAccessibilityText = orderName;

        // Each of the three info rows is hidden when its value is missing, so it neither takes
        // space nor adds to the accessibility text.
        if (!StringUtils.isNullOrEmpty(testResultDetail.getOrderedBy())) {
            orderedByText.setText(getContext().getString(R.string.wp_testdetail_orderedby, testResultDetail.getOrderedBy()));
            accessibilityDescription += orderedByText.getText().toString();
        } else {
            orderedByText.setVisibility(View.GONE);
        }

        String specimenText = TestResultsFormatter.buildSpecimensText(getContext(), testResultDetail);
        if (!StringUtils.isNullOrEmpty(specimenText)) {
            collectionInfoText.setText(specimenText);
            accessibilityDescription += collectionInfoText.getText().toString();
        } else {
            collectionInfoText.setVisibility(View.GONE);
        }

        if (testResultDetail.getResultDate() != null) {
            resultedOnText.setText(getContext().getString(R.string.wp_testdetail_resultedon, DateUtil.formatDate(getContext(), testResultDetail.getResultDate())));
            accessibilityDescription += resultedOnText.getText().toString();
        } else {
            resultedOnText.setVisibility(View.GONE);
        }

        bindExternalData(testResultDetail);

        // Inline education needs an encounter-scoped context; with any other PatientContext the
        // whole education block is skipped.
        EncounterContext encounterContext = patientContext instanceof EncounterContext ? (EncounterContext) patientContext : null;
        if (encounterContext != null) {
            // With no encounter the URL falls back to an empty string, which is then compared with
            // organizationUrl below.
            String interconnectUrl = encounterContext.getEncounter() != null ? encounterContext.getEncounter().getUrl(UrlType.Interconnect) : "";

            // Education is shown only when the result has an education source and the encounter's
            // Interconnect URL matches organizationUrl ignoring case.
            if (testResultDetail.hasEducationSource() && TextHelper.equalsIgnoreCaseNullSafe(interconnectUrl, organizationUrl)) {
                inlineEducationView.bindWithActivity(testResultDetail, host, encounterContext, encounterContext, fragmentActivity);

                // Tapping the name row loads the education content into the inline view.
                nameContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inlineEducationView.loadEducation();
                    }
                });

                orderNameAccessibilityText += inlineEducationView.getAccessibilityText();
                inlineEducationView.setVisibility(VISIBLE);
                spacer.setVisibility(VISIBLE);
            }
        }

        // Set last so the descriptions include everything appended above.
        infoContainer.setContentDescription(accessibilityDescription);
        nameContainer.setContentDescription(orderNameAccessibilityText);
    }

    /**
     * Shows the branding pre-text only when it is non-empty and the result's organization is not
     * external; otherwise the whole pre-text container is hidden.
     */
    private void bindPreText(final TestResultDetail testResultDetail) {
        final String preTextValue = BrandingStrings.getString(getContext(), BrandingStrings.BrandingStringType.TestResultsPreText);
        boolean isValidPreTextInput = !StringUtils.isNullOrEmpty(preTextValue);
        boolean isInternal = !testResultDetail.getOrganization().isExternal();
        if (isValidPreTextInput && isInternal) {
            preText.setText(preTextValue);
            showMoreButton.setText(R.string.wp_generic_show_more);

            // The button takes the organization theme's accent colour only when an organization
            // context, its organization and a theme all exist; otherwise it keeps the layout's
            // colour.
            OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
            if (organizationContext != null && organizationContext.getOrganization() != null) {
                IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
                if (theme != null) {
                    showMoreButton.setTextColor(theme.getAccentColor());
                }
            }

            // Truncation can only be measured after layout, so the check runs in a global layout
            // listener; it is never removed, so every later layout pass checks again and updates
            // the button.
            preText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (UiUtil.isTextTruncated(preText)) {
                        showMoreButton.setVisibility(VISIBLE);
                        // The same handler serves both the container and the button, so tapping
                        // either one sends the full pre-text string to the listener's
                        // onSectionSelected.
                        OnClickListener onButtonClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listenerRef != null) {
                                    listenerRef.get().onSectionSelected(preTextValue);
                                }
                            }
                        };
                        preTextContainer.setOnClickListener(onButtonClickListener);
                        showMoreButton.setOnClickListener(onButtonClickListener);
                    } else {
                        // When the text fits, the button is hidden and both click handlers are
                        // cleared, so a pre-text that stops being truncated no longer responds to
                        // taps.
                        showMoreButton.setVisibility(GONE);
                        preTextContainer.setOnClickListener(null);
                        showMoreButton.setOnClickListener(null);
                    }
                }
            });
        } else {
            preTextContainer.setVisibility(GONE);
        }
    }

    /**
     * Shows a banner only for an external organization with a non-empty name. A Dxr link type uses
     * the Dxr container, which has a warning naming the organization and a background in the
     * server primary text colour. Any other link type uses the plain container. At most one of the
     * two containers ends up visible.
     */
    private void bindExternalData(@NonNull TestResultDetail testResultDetail) {
        boolean isExternal = testResultDetail.getOrganization().isExternal() && !StringUtils.isNullOrEmpty(testResultDetail.getOrganization().getOrganizationName());
        if (isExternal) {
            if (testResultDetail.getOrganization().getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                externalContainer.setVisibility(GONE);
                externalDxrContainer.setVisibility(VISIBLE);
                externalDxrContainer.setBackgroundColor(Session.getServerPrimaryTextColor());
                dxrReceivedFromText.setText(testResultDetail.getOrganization().getOrganizationName());
                CommunityUtil.loadOrganizationImage(getContext(), testResultDetail.getOrganization(), externalDxrDataIcon);
                dxrWarningText.setText(getContext().getString(R.string.wp_community_organization_dxr_warning, testResultDetail.getOrganization().getOrganizationName()));
            } else {
                externalDxrContainer.setVisibility(GONE);
                externalContainer.setVisibility(VISIBLE);
                receivedFromText.setText(testResultDetail.getOrganization().getOrganizationName());
                CommunityUtil.loadOrganizationImage(getContext(), testResultDetail.getOrganization(), externalDataIcon);
            }
        } else {
            externalContainer.setVisibility(GONE);
            externalDxrContainer.setVisibility(GONE);
        }
    }
}
