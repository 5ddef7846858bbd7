/*
 * Lays out a brand-colored background, name and title labels at the bottom start, and a photo at
 * the bottom end, then resizes them all from one collapse progress value. bind and setPerson pick
 * the shown person and fill the labels; setCollapseProgress moves the layout between its expanded
 * and collapsed sizes. Opening the switcher adds a BlurView and a ProxySplashScreenSelectionView
 * as siblings in the header's parent and raises the header above both. A non-null m_proxySelection
 * marks the switcher as open, and closing it removes both overlays and tells the HeaderListener.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.SelectedPersonHelper;
import com.brivitra.patientengagement.homepage.menu.data.MenuRepository;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenSelectionView;

import java.util.Map;

/**
 * The home page header: a band in the organization's color with the selected person's photo, name
 * and menu title. Scrolling the feed collapses it to a thinner band with a small photo. When the
 * user can see several persons, tapping the photo opens a person switcher over the blurred page.
 */
public class HeaderView extends FrameLayout implements ProxySplashScreenSelectionView.ProxySelectionListener {

    /**
     * Fills the whole header; bind gives it the organization's primary color.
     */
    private View m_background;
    private PersonImageView m_patientImage;
    private LinearLayout m_labels;
    private TextView m_nameLabel;
    private TextView m_subtitleLabel;

    private UserContext m_userContext;
    private IPEPerson m_person;
    private MenuRepository m_menu;
    private HeaderListener m_listener;
    /**
     * Kept within 0 to 1; it starts at 0, so the first layout pass is the expanded one.
     */
    private float m_collapseProgress;

    /**
     * Set together when the switcher opens and cleared together when it closes.
     */
    private BlurView m_proxyBlur;
    private ProxySplashScreenSelectionView m_proxySelection;

    public HeaderView(Context context) {
        super(context);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipChildren(false);
        m_background = new View(getContext());
        // Added first, so it is drawn beneath the labels and the photo.
        addView(m_background, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        m_labels = new LinearLayout(getContext());
        m_labels.setOrientation(LinearLayout.VERTICAL);
        m_nameLabel = new TextView(getContext());
        m_nameLabel.setTextColor(Color.WHITE);
        m_nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        m_subtitleLabel = new TextView(getContext());
        m_subtitleLabel.setTextColor(Color.WHITE);
        m_subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        m_labels.addView(m_nameLabel);
        m_labels.addView(m_subtitleLabel);
        LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        addView(m_labels, labelParams);

        m_patientImage = new PersonImageView(getContext());
        m_patientImage.setFocusable(true);
        m_patientImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProxySelection();
            }
        });
        // Its size and margins come from applyCollapseProgress, which must run after this addView
        // because it reads and casts the photo's FrameLayout params.
        addView(m_patientImage, new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
        // Inside a constructor the header has no layout params yet, so this pass sets a minimum
        // height instead of a layout height.
        applyCollapseProgress();
    }

    public void setHeaderListener(HeaderListener listener) {
        m_listener = listener;
    }

    /**
     * Shows the given person in the header, in the colors of the user's organization. With no
     * person given, the stored selection or else the first selectable person is shown.
     */
    public void bind(UserContext userContext, @Nullable IPEPerson person) {
        m_userContext = userContext;
        // Without a full organization and theme chain, the background keeps whatever color it had
        // before.
        if (userContext != null && userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            m_background.setBackgroundColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY));
        }
        // The order of choice is the given person, then the stored selection, then the first
        // selectable person; the result may still be null.
        if (person == null && userContext != null) {
            person = SelectedPersonHelper.findSelectedPerson(userContext);
            if (person == null && userContext.getSelectablePersons() != null && !userContext.getSelectablePersons().isEmpty()) {
                person = userContext.getSelectablePersons().get(0);
            }
        }
        setPerson(person);
    }

    /**
     * The menus hold each person's menu title, which the header shows under the name.
     */
    public void setMenu(MenuRepository menu) {
        m_menu = menu;
        updateLabels();
    }

    public void setPerson(@Nullable IPEPerson person) {
        m_person = person;
        // With a null person the photo keeps its previous person, and only the labels and
        // description are cleared.
        if (person != null) {
            // indexOf gives -1 for a person missing from the list, which Math.max turns into 0;
            // with no user context or list, the index is also 0.
            int personIndex = m_userContext != null && m_userContext.getSelectablePersons() != null
                    ? m_userContext.getSelectablePersons().indexOf(person) : 0;
            m_patientImage.setPerson(person, Math.max(0, personIndex));
        }
        updateLabels();
    }

    private void updateLabels() {
        if (m_person == null) {
            m_nameLabel.setText("");
            m_subtitleLabel.setText("");
            m_patientImage.setContentDescription(null);
            return;
        }
        String name = m_person.getDisplayName(getContext(), false);
        m_nameLabel.setText(name);
        // Titles are looked up by person id; a missing or empty title hides the subtitle with
        // GONE, so the name takes the bottom line alone.
        String title = null;
        if (m_menu != null) {
            Map<String, String> titles = m_menu.getMenuTitles();
            if (titles != null) {
                title = titles.get(m_person.getPersonId());
            }
        }
        m_subtitleLabel.setText(StringUtils.isNullOrEmpty(title) ? "" : StringUtils.normalize(title));
        m_subtitleLabel.setVisibility(StringUtils.isNullOrEmpty(title) ? GONE : VISIBLE);
        // The switch hint is added only when switching is possible: proxy users hear the patients
        // wording, all other users the accounts wording.
        if (hasMultiplePersons()) {
            m_patientImage.setContentDescription(name + ", " + getContext().getString(!m_userContext.getUser().isProxyUser()
                    ? R.string.wp_home_header_switch_accounts : R.string.wp_home_header_switch_patients));
        } else {
            m_patientImage.setContentDescription(name);
        }
    }

    /**
     * Hides the photo and labels but keeps their place, so the photo's position can still be
     * measured, as the proxy splash screen does while it flies a photo into the header.
     */
    public void setHeaderChildrenHidden(boolean hidden) {
        int visibility = hidden ? INVISIBLE : VISIBLE;
        m_patientImage.setVisibility(visibility);
        m_labels.setVisibility(visibility);
    }

    public View getPatientImage() {
        return m_patientImage;
    }

    /**
     * @return The height of the header while fully expanded.
     */
    public int getExpandedHeight() {
        return HomePageDimens.getHeaderHeight(getContext());
    }

    /**
     * The photo may be at most half the adjusted width and at most the expanded height less two
     * margins and the top inset, but never smaller than the small photo. With height 200, margin
     * 16, inset 24 and half-width 180, that is min(180, 144) = 144.
     */
    private int getExpandedImageSize() {
        int margin = HomePageDimens.getGeneralMargin(getContext());
        return Math.max(HomePageDimens.getPatientImageSmall(getContext()),
                Math.min(HomePageDimens.getAdjustedHeaderWidth(getContext()) / 2, getExpandedHeight() - 2 * margin - HomePageDimens.getTopInsetAdjustment(getContext())));
    }

    /**
     * @param progress 0 when the header is fully expanded, 1 when it is fully collapsed.
     */
    public void setCollapseProgress(float progress) {
        // Out-of-range input is clamped, so 1.3 becomes 1 and -0.2 becomes 0.
        m_collapseProgress = Math.max(0f, Math.min(1f, progress));
        applyCollapseProgress();
    }

    private void applyCollapseProgress() {
        Context context = getContext();
        int margin = HomePageDimens.getGeneralMargin(context);
        // The header shrinks linearly from the expanded height to the content height; with 200 and
        // 100 at progress 0.5 it is 150.
        int height = interpolate(m_collapseProgress, getExpandedHeight(), HomePageDimens.getHeaderContentHeight(context));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are reassigned only when the height differs, so repeated calls with the same
        // progress trigger no relayout.
        if (params != null && params.height != height) {
            params.height = height;
            setLayoutParams(params);
        } else if (params == null) {
            setMinimumHeight(height);
        }

        int imageSize = interpolate(m_collapseProgress, getExpandedImageSize(), HomePageDimens.getPatientImageSmall(context));
        LayoutParams imageParams = (LayoutParams) m_patientImage.getLayoutParams();
        imageParams.width = imageSize;
        imageParams.height = imageSize;
        // The bottom margin halves as the header collapses; a margin of 16 becomes 8.
        imageParams.bottomMargin = interpolate(m_collapseProgress, margin, margin / 2);
        imageParams.setMarginEnd(interpolate(m_collapseProgress, margin, HomePageDimens.getPatientImageCollapsedMargin(context)));
        m_patientImage.setLayoutParams(imageParams);

        LayoutParams labelParams = (LayoutParams) m_labels.getLayoutParams();
        labelParams.setMarginStart(HomePageDimens.getContentMargin(context));
        labelParams.bottomMargin = interpolate(m_collapseProgress, margin, margin / 2);
        m_labels.setLayoutParams(labelParams);
        // The menu title fades out in the first half of the collapse; the name stays.
        m_subtitleLabel.setAlpha(Math.max(0f, 1f - m_collapseProgress * 2f));
    }

    /**
     * Rounds the linear blend of start and end; start 16, end 8 and progress 0.25 give 16 - 2 =
     * 14.
     */
    private static int interpolate(float progress, int start, int end) {
        return Math.round(start + (end - start) * progress);
    }

    public void focusProfileImage() {
        // requestFocus covers keyboard focus, and the action then moves screen reader focus to the
        // photo as well.
        m_patientImage.requestFocus();
        m_patientImage.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /**
     * Keeps screen readers off the header, while a menu covers it.
     */
    public void disableAccessibilityFocus() {
        // Hides the header and all of its children from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    public void enableAccessibilityFocus() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    //region Person switcher

    private boolean hasMultiplePersons() {
        // Without a user context, the header treats the user as having a single person.
        return m_userContext != null && m_userContext.hasMultiplePersons();
    }

    public boolean isProxySelectionShowing() {
        return m_proxySelection != null;
    }

    /**
     * Opens the person switcher over the page, if the user can see several persons and the page
     * lets it open.
     */
    private void showProxySelection() {
        // The overlays are added as siblings of the header, so they need a ViewGroup parent; a
        // second tap while the switcher is open does nothing.
        if (isProxySelectionShowing() || !hasMultiplePersons() || !(getParent() instanceof ViewGroup)) {
            return;
        }
        // The page can refuse the switcher by returning false, and then nothing is added.
        if (m_listener != null && !m_listener.prepareForProxySelection()) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        m_proxyBlur = new BlurView(getContext());
        // The blur goes in before the switcher, so the switcher draws above it.
        parent.addView(m_proxyBlur, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (m_listener != null) {
            // The 20 pixel radius becomes 5 after the BlurView's quarter scale. With no listener
            // nothing is captured, and the blur view shows only the translucent overlay color.
            m_proxyBlur.captureAndBlur(m_listener.getContentView(), 20.0F, Color.argb(175, 250, 250, 250));
        }
        m_proxySelection = new ProxySplashScreenSelectionView(getContext());
        parent.addView(m_proxySelection, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_proxySelection.bind(m_userContext, this);
        // Places the switcher's title below the header's current height.
        m_proxySelection.setTitleTopMargin(getHeight() + HomePageDimens.getProxySelectionPaddingTop(getContext()));
        // Moves the header above the two overlays just added, so it stays visible and tappable
        // over the blur.
        bringToFront();
        if (m_listener != null) {
            m_listener.onProxySelectionShown();
        }
    }

    /**
     * Closes the person switcher.
     *
     * @return true if it was open.
     */
    public boolean dismissProxySelection() {
        if (!isProxySelectionShowing()) {
            return false;
        }
        // If the switcher is already detached, no view is removed, but the state below is still
        // cleared.
        ViewGroup parent = (ViewGroup) m_proxySelection.getParent();
        if (parent != null) {
            parent.removeView(m_proxySelection);
            parent.removeView(m_proxyBlur);
        }
        // Clearing both fields makes isProxySelectionShowing false, so a later tap can open the
        // switcher again.
        m_proxyBlur.recycleBitmaps();
        m_proxyBlur = null;
        m_proxySelection = null;
        if (m_listener != null) {
            // show runs before onPageShown, so the page content is visible again when that second
            // call arrives.
            m_listener.show();
            m_listener.onPageShown();
        }
        return true;
    }

    /**
     * Same as dismissProxySelection, without its result.
     */
    public void dismissProxySelectionIfOpen() {
        dismissProxySelection();
    }

    /**
     * A person chosen in the switcher is remembered, shown in the header and handed to the page.
     */
    @Override
    public void onProxySelected(IPEPerson person, View imageView) {
        // Persons are compared by id, not by identity, and a null on either side counts as a
        // change.
        boolean changed = m_person == null || person == null || !m_person.getPersonId().equals(person.getPersonId());
        // The switcher closes on every selection, including a null one or the person already
        // shown.
        dismissProxySelection();
        if (person == null || !changed) {
            return;
        }
        // The selection is stored before the listener hears of it, so a later bind with no person
        // finds it; refresh is called before onPersonSwitched.
        SelectedPersonHelper.setSelectedPerson(m_userContext, person);
        setPerson(person);
        if (m_listener != null) {
            m_listener.refresh();
            m_listener.onPersonSwitched(person);
        }
    }

    //endregion
}
