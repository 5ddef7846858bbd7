/*
 * Shows a horizontal bar with one tab per patient the session can access and highlights the
 * selected patient. The index of that patient is kept in _ptIndex and saved across recreation. The
 * host must implement PatientSelectionListener, because onAttach throws otherwise. A tap, or a
 * call to switchToPatientAtIndex, updates the Session, notifies the host, and then restyles the
 * old and new tabs through markActiveTab. Each tab carries its patient index and a view holder as
 * tags, which the lookup and did* refresh methods use. Alert badges come from AlertCache, which
 * this fragment listens to only between onResume and onPause.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertHelper;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tab for each patient the user can access.
 */
@Keep
public class PatientBarFragment extends MyChartFragment implements View.OnClickListener,
        AlertCache.AlertListener {

    /**
     * Bundle key under which the selected tab index survives fragment recreation.
     */
    private static final String KEY_STATE_PATIENTINDEX = ".springboard.WPBarFragment#_ptIndex";

    /**
     * Copy of the session's patient list taken when the fragment is constructed; tab order and tab
     * index tags follow this list.
     */
    private final ArrayList<PatientAccess> _patients = new ArrayList<>(Session.getPatientAccessList());
    private ViewGroup _bar;
    private HorizontalScrollView _scrollView;
    /**
     * Index of the highlighted tab; it starts at 0 and is restored from saved state before the
     * tabs are built.
     */
    private int _ptIndex = 0;
    /**
     * Set in onAttach and cleared in onDetach; onClick checks it for null before switching
     * patients.
     */
    private PatientSelectionListener _listener;
    private boolean _rightToLeft;

    public static PatientBarFragment newInstance() {
        return new PatientBarFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attachment fail with
        // ClassCastException.
        if (context instanceof PatientSelectionListener) {
            _listener = (PatientSelectionListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " +
                    PatientSelectionListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops taps from reaching an activity the fragment has left.
        _listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before addPatientTabs, which marks the tab at _ptIndex as selected.
        restoreState(savedInstanceState);
        _rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.wp_spr_main_bar_fragment,
                container, false);
        _bar = (LinearLayout)fragmentView.findViewById(R.id.wp_main_bar);
        _scrollView = (HorizontalScrollView)fragmentView.findViewById(R.id.wp_main_bar_scroll);

        int patientCount = _patients.size();
        // ViewUtil.computeItemSize derives a tab width from the screen width, the base item
        // dimension and the patient count; the result is rounded to whole pixels below.
        float patientWidth = ViewUtil.computeItemSize(getContext().getResources().getDisplayMetrics()
                .widthPixels, getContext().getResources().getDimension(R.dimen.wp_main_pt_bar_item_width),
                patientCount, true);
        addPatientTabs(inflater, _bar, _patients, _ptIndex, Math.round(patientWidth));

        if (_rightToLeft) {
            // Posting defers the scroll until layout has measured the tabs, so in right-to-left
            // mode the bar opens at its right end.
            _scrollView.post(new Runnable() {
                @Override
                public void run() {
                    _scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertCache.getInstance().registerListener(this);
        // Refreshing right after registering brings the badges up to date as soon as the fragment
        // resumes.
        AlertCache.getInstance().refreshForListener(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so alert updates are not delivered while the
        // fragment is paused.
        AlertCache.getInstance().unregisterListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the selected index is saved; the patient list is rebuilt from Session when the
        // fragment is constructed again.
        outState.putInt(KEY_STATE_PATIENTINDEX, _ptIndex);
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // The current value is the default, so a bundle without the key leaves the selection
            // unchanged.
            _ptIndex = savedInstanceState.getInt(KEY_STATE_PATIENTINDEX, _ptIndex);
        }
    }

    private void addPatientTabs(LayoutInflater inflater, ViewGroup ptBar,
                                ArrayList<PatientAccess> patientAccessList, int selectedPtAccessIndex, int tabWidth) {
        // Counts tabs from 0 in list order; the value becomes each tab's index tag, which onClick
        // and the lookup methods rely on.
        int patientIndex = 0;
        for (PatientAccess patientAccess : patientAccessList) {
            int layoutId;
            // Only right-to-left mode on API level 17 uses the dedicated layout.
            if (_rightToLeft && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // API level 17 uses a dedicated RTL layout.
                layoutId = R.layout.wp_spr_main_bar_item_fragment_rtl_v17;
            } else {
                layoutId = R.layout.wp_spr_main_bar_item_fragment;
            }
            View itemView = inflater.inflate(layoutId, ptBar, false);
            itemView.setTag(R.id.wp_key_tag_patientindex, patientIndex);
            //noinspection ConstantConditions
            itemView.getLayoutParams().width = tabWidth;

            // The holder constructor stores itself on itemView, so later code can fetch it from
            // the tag.
            PatientTabViewHolder holder = new PatientTabViewHolder(itemView);
            holder.indicatorView.setBackgroundColor(Session.getServerAccentColor());

            // The first tab of a non-proxy user with no allowed service areas reads "Me". Any
            // patient with allowed service areas shows refusal text, and every other patient shows
            // their nickname. didChangePatientNickname applies the same rules.
            if (patientIndex == 0 && !Session.isUserProxy() && !patientAccess.hasAllowedServiceAreas()) {
                // "Me"
                holder.titleText.setText(R.string.wp_fragment_bar_me);
            }
            else if (patientAccess.hasAllowedServiceAreas()) {
                // Refusal name
                holder.titleText.setText(PatientNames.getRefusalText(getContext(), patientAccess, true));
            }
            else {
                holder.titleText.setText(patientAccess.getNickname());
            }

            // Compares against the field _ptIndex; onCreateView passes that same value as
            // selectedPtAccessIndex.
            boolean isSelected = patientIndex == _ptIndex;
            setPatientImage(holder, patientAccess, isSelected);

            if (isSelected) {
                expandPtImage(holder);
                selectBackground(holder, ViewUtil.getColorForName(getContext(), patientAccess.getAccountId()));
            }
            else {
                contractPtImage(holder);
                unselectBackground(holder);
            }

            // The component may be unavailable; in that case the icon and its spacer are hidden.
            IMyChartNowComponentAPI myChartNow = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey
                    .MyChartNow, IMyChartNowComponentAPI.class);
            String familyName = patientAccess.getFamilyName();
            // The icon appears only when the patient has a non-empty family name and the component
            // exists.
            if (!StringUtils.isNullOrEmpty(familyName) && myChartNow != null) {
                int icon = myChartNow.getIconResource(familyName);
                holder.nowIconView.setImageResource(icon);
                holder.nowIconView.setColorFilter(Session.getServerTertiaryColor());
                holder.nowIconView.setVisibility(View.VISIBLE);
                holder.nowEndSpacer.setVisibility(View.VISIBLE);
            } else {
                holder.nowIconView.setVisibility(View.GONE);
                holder.nowEndSpacer.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(this);

            ptBar.addView(itemView);
            // Each tab here is given every cached alert; onAlertsUpdated later splits the alerts
            // by patient index.
            displayAlerts(holder, AlertCache.getInstance().getAllAlerts());
            ++patientIndex;
        }

        // getChildAt returns null for an index with no tab, and markActiveTab then skips styling a
        // new tab.
        final View itemView = ptBar.getChildAt(selectedPtAccessIndex);
        // Because the index passed equals _ptIndex, markActiveTab skips restyling a previous tab
        // and only styles this one.
        markActiveTab(itemView, selectedPtAccessIndex);
    }

    private void setPatientImage(PatientTabViewHolder holder, PatientAccess patientAccess, boolean isSelected) {
        // Load patient photo
        CircularAvatarDrawable circleDrawable = ViewUtil.createPatientAvatar(getContext(), patientAccess);

        // Patient is not selected; decolor
        if (!isSelected) {
            ColorMatrix decolorMatrix = new ColorMatrix();
            // Greying out (saturation 0) applies only when the avatar has a photo thumbnail; an
            // avatar without one is left untouched.
            if (circleDrawable.getThumbnail() != null) {
                decolorMatrix.setSaturation(0.0f);
                circleDrawable.setTintFilter(new ColorMatrixColorFilter(decolorMatrix));
            }
        }

        // Set the drawable
        holder.imageView.setImageDrawable(circleDrawable);
    }

    private void displayAlerts(PatientTabViewHolder holder, List<BaseAlert> alerts) {
        // drop dismissed alerts
        AlertHelper.removeDismissedAlerts(alerts);

        // show badge if appropriate
        int alertsVisible = getAlertBadgeNumber(alerts);
        if (alertsVisible > 0) {
            // The positional %1$d format is applied in the formatter locale.
            String alertCount = String.format(LocaleUtil.getFormatterLocale(), "%1$d", alertsVisible);
            holder.badgeText.setText(alertCount);
            holder.badgeText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space, so the tab layout does not shift when badges come
            // and go.
            holder.badgeText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Computes the badge number from the alerts list
     *
     * @param alerts list of alerts to show on springboard
     */
    private int getAlertBadgeNumber(List<BaseAlert> alerts) {
        // Example: an UPCOMING_APPOINTMENT alert with count 2, a TELEMEDICINE alert with count -1,
        // one removable insurance invoice and two other removable alerts. The counted alerts give
        // 2 + 1 = 3, minus the telemedicine 1 = 2, and each flag adds 1, for a badge of 4.
        int badgeCount = 0;

        // A null or empty list shows no badge.
        if (alerts == null || alerts.isEmpty()) {
            return 0;
        }

        boolean isProxyAccessAlertShowing = false;
        int telemedCount = 0;
        int upcomingAppointmentCount = 0;
        boolean isInsuranceInvoiceAlertShowing = false;

        for (BaseAlert alert : alerts) {

            // Proxy-access expiration alerts and alerts that should hide never count, whatever
            // their type or removability.
            if(alert.getType().equals(AlertType.PROXY_ACCESS_EXPIRATION) || alert.shouldHide()) {
                continue;
            }

            // Removable alerts add at most 1 per category, no matter how many of them there are.
            if (alert.isRemovable()) {
                if (alert.getType() == AlertType.NEW_INSURANCE_INVOICE) {
                    isInsuranceInvoiceAlertShowing = true;
                }
                else {
                    isProxyAccessAlertShowing = true;
                }
            } else {
                // Preference-update alerts are skipped only when they are not removable.
                if(alert.getType().equals(AlertType.UPDATE_NOTIFICATION_PREFERENCES)) {
                    continue;
                }
                int count = alert.getCount();

                // -1 means the alert has no number, but it still counts once in the badge
                if (count == -1) {
                    count = 1;
                }

                if (alert.getType().equals(AlertType.TELEMEDICINE)) {
                    telemedCount += count;
                }

                if(alert.getType().equals(AlertType.UPCOMING_APPOINTMENT)) {
                    upcomingAppointmentCount += count;
                }

                badgeCount += count;
            }
        }

        // When both telemedicine and upcoming appointment alerts are counted,
        // leave the telemedicine ones out of the badge
        if(upcomingAppointmentCount > 0 && telemedCount > 0) {
            // The telemedicine total was already added to badgeCount above, so subtracting it
            // removes it exactly; for example, 3 appointments and 2 telemedicine alerts give 5 - 2
            // = 3.
            badgeCount -= telemedCount;
        }

        if (isProxyAccessAlertShowing) {
            badgeCount += 1;
        }

        if (isInsuranceInvoiceAlertShowing) {
            badgeCount += 1;
        }

        return badgeCount;
    }

    /**
     * Must run before _ptIndex changes, because it restyles the old tab found at _ptIndex. When
     * index equals _ptIndex, only the new tab is styled.
     */
    private void markActiveTab(View itemView, int index) {
        if (index != _ptIndex) {
            // Assumes a tab exists at the current _ptIndex.
            View prevView = _bar.getChildAt(_ptIndex);
            PatientTabViewHolder holder = (PatientTabViewHolder) prevView.getTag(R.id.wp_key_tag_viewholder);
            holder.indicatorView.setVisibility(View.INVISIBLE);
            contractPtImage(holder);
            // The old tab's avatar is rebuilt greyed out, using the Session's patient at that
            // index.
            setPatientImage(holder, Session.getPatientAccess(_ptIndex), false/* not selected */);
            unselectBackground(holder);
        }

        if (itemView != null) {
            // Show indicator for new tab
            PatientTabViewHolder holder = (PatientTabViewHolder) itemView.getTag(R.id.wp_key_tag_viewholder);
            // The brand color for this index drives both the indicator and the tinted background.
            int color = ViewUtil.getBrandColor(itemView.getContext(), index);
            holder.indicatorView.setBackgroundColor(color);
            holder.indicatorView.setVisibility(View.VISIBLE);
            // The new tab is centered in the bar, and the tint filter is cleared so the photo
            // shows in full color.
            centerScrollViewToChild(_scrollView, holder.itemView);
            expandPtImage(holder);
            selectBackground(holder, color);
            ((CircularAvatarDrawable)holder.imageView.getDrawable()).setTintFilter(null);
        }

        // Updated last, once both the old and new tabs have been restyled.
        _ptIndex = index;
    }

    private void expandPtImage(PatientTabViewHolder holder) {
        Animation expand = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        // With fill-after enabled, the image keeps the animation's end state after it finishes
        // instead of snapping back.
        expand.setFillEnabled(true);
        expand.setFillAfter(true);
        expand.setInterpolator(new OvershootInterpolator(4f));
        holder.imageView.startAnimation(expand);
    }

    private void contractPtImage(PatientTabViewHolder holder) {
        Animation contract = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        contract.setFillEnabled(true);
        contract.setFillAfter(true);
        holder.imageView.startAnimation(contract);
    }

    private void unselectBackground(PatientTabViewHolder holder) {
        holder.foregroundView.setBackground(null);
    }

    private void selectBackground(PatientTabViewHolder holder, int color) {
        // The alpha comes from an integer resource and is applied to the brand color before it
        // becomes the background.
        color = ViewUtil.withAlpha(getContext().getResources().getInteger(R.integer.wp_fragment_bar_pt_selected_alpha), color);
        ColorDrawable colorDrawable = new ColorDrawable((color));
        holder.foregroundView.setBackground(colorDrawable);
    }

    /**
     * Center a view within a horizontal scroll view.
     *
     * @param horizontalScrollView The "scroller".
     * @param viewToCenter         The "item" that should be centered inside of scroller.
     */
    private void centerScrollViewToChild(HorizontalScrollView horizontalScrollView, View viewToCenter) {
        // Where will the scrollview need to be scrolled to for the item to be in the center of the scroller?
        int scrollX = viewToCenter.getLeft() + ((viewToCenter.getWidth() - horizontalScrollView.getWidth()) / 2);

        // Don't scroll before the start.
        if (scrollX < 0) {
            // Example: a tab at left 600 and width 200 in a 1000-wide scroller gives 600 + (200 -
            // 1000) / 2 = 200; a tab at left 0 gives -400, which is clamped to 0 here.
            scrollX = 0;
        }

        // Actually perform the scroll.
        horizontalScrollView.smoothScrollTo(scrollX, 0);
    }

    @Override
    public void onClick(View view) {
        // Also avoid crashing if the listener wasn't created for some reason
        if (_listener != null && view.getId() == R.id.wp_fragment_main_bar_item_root) {
            // Reads the index tag that addPatientTabs stored; a view without it is ignored.
            Integer tappedIndex = (Integer)view.getTag(R.id.wp_key_tag_patientindex);
            if (tappedIndex != null) {
                switchToPatientAtIndex(view, tappedIndex);
            }
        }
    }

    public void switchToPatientAtIndex(int index) {
        View patientTab = null;
        // The loop does not break, so if several tabs carry the same index, the last one wins. If
        // none matches, null is passed, and only the session, listener and _ptIndex are updated.
        for (int i = 0; i < _bar.getChildCount(); ++i) {
            View childView = _bar.getChildAt(i);
            Object childIndex = childView.getTag(R.id.wp_key_tag_patientindex);
            if (childIndex != null && childIndex.equals(index)) {
                patientTab = childView;
            }
        }
        switchToPatientAtIndex(patientTab, index);
    }

    private void switchToPatientAtIndex(View patientTab, int index) {
        // Selecting the tab that is already selected does nothing, so the host is not notified
        // twice.
        if (index != _ptIndex) { // If this isn't already selected
            // The Session is updated first, so the listener and the restyling see the new patient.
            Session.setLocalUserIndex(getContext(), index);// set patient in session
            _listener.onPatientSelected(_patients, index); // tell our parent who we now have selected
            markActiveTab(patientTab, index);  // have ourselves show new selected
        }
    }

    public void didChangePatientImage(int patientAccessIndex) {
        // Skips calls made before the view exists and indices beyond the patient snapshot.
        if (_bar != null && _patients.size() > patientAccessIndex) {
            // Get the views
            View tabView = getViewForPatientIndex(patientAccessIndex);
            if (tabView != null) {
                PatientTabViewHolder holder = getViewHolder(tabView);

                // find out if this patient is selected
                boolean wasSelected = patientAccessIndex == _ptIndex;

                // Set the patient image
                setPatientImage(holder, _patients.get(patientAccessIndex), wasSelected/*isSelected*/);
            }
        }
    }

    /**
     * Returns the first tab whose Integer tag equals the index, or null when the bar is missing or
     * no tab matches.
     */
    private View getViewForPatientIndex(int patientAccessIndex) {
        View tabView = null;
        if (_bar != null) {
            for (int i = 0; i < _bar.getChildCount(); ++i) {
                // Is this our view?
                Object tag = _bar.getChildAt(i).getTag(R.id.wp_key_tag_patientindex);
                if (tag != null && tag instanceof Integer && ((Integer) tag) == patientAccessIndex) {
                    tabView = _bar.getChildAt(i);
                    break;
                }
            }
        }

        return tabView;
    }

    private PatientTabViewHolder getViewHolder(View tabView) {
        // Get the holder
        PatientTabViewHolder holder = (PatientTabViewHolder) tabView.getTag(R.id.wp_key_tag_viewholder);
        // Falls back to building a holder, whose constructor also stores it on the tab.
        if (holder == null) {
            holder = new PatientTabViewHolder(tabView);
        }
        return holder;
    }

    /**
     * Updates the cached nickname, then renames the tab with the same title rules as
     * addPatientTabs, reading the values from Session.
     */
    public void didChangePatientNickname(int patientAccessIndex) {
        if (_patients.size() > patientAccessIndex &&
                Session.getPatientAccessCount() > patientAccessIndex) {
            // Update the _patients cache
            _patients.get(patientAccessIndex).setNickname(Session.getNicknameForIndex(patientAccessIndex));
        }
        // Get the views
        View tabView = getViewForPatientIndex(patientAccessIndex);
        if (tabView != null) {
            PatientTabViewHolder holder = getViewHolder(tabView);

            // Set the nickname
            PatientAccess access = Session.getPatientAccess(patientAccessIndex);
            if (patientAccessIndex == 0 && !Session.isUserProxy() && !access.hasAllowedServiceAreas()) {
                // "Me"
                holder.titleText.setText(R.string.wp_fragment_bar_me);
            }
            else if (access.hasAllowedServiceAreas()) {
                // Refusal name
                holder.titleText.setText(PatientNames.getRefusalText(getContext(), access, true));
            }
            else {
                holder.titleText.setText(Session.getNicknameForIndex(patientAccessIndex));
            }
        }
    }

    public void didChangePatientColor(int patientAccessIndex) {
        // Needs the index to be valid in both the snapshot and the current Session.
        if (_patients.size() > patientAccessIndex && Session.getPatientAccessCount() > patientAccessIndex) {
            // Get the views
            View tabView = getViewForPatientIndex(patientAccessIndex);
            if (tabView != null) {
                PatientTabViewHolder holder = getViewHolder(tabView);

                // Background color
                int color = ViewUtil.getBrandColor(tabView.getContext(), patientAccessIndex);
                // Only the indicator color changes; a selected tab's background tint keeps its
                // previous color.
                holder.indicatorView.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> changedAlerts) {
        // One of the patient alert caches has been updated; refresh every patient's badge.
        List<BaseAlert> alerts = AlertCache.getInstance().getAllAlerts();
        // Runs only once the bar exists and has tabs.
        if (_bar != null && _bar.getChildCount() > 0) {
            //iterate through the patient badge views and set them all according to their patient alerts
            for(int patientIndex = 0; patientIndex < _bar.getChildCount(); patientIndex++) {
                // The child position is used as the patient index, which matches the tags because
                // the tabs were added in list order.
                PatientTabViewHolder holder = getViewHolder(_bar.getChildAt(patientIndex));
                List<BaseAlert> patientAlerts = new ArrayList<>();
                for (BaseAlert alert : alerts) {
                    // Each tab gets a new list holding only its own patient's alerts.
                    if (alert.getPatientIndex() == patientIndex) {
                        patientAlerts.add(alert);
                    }
                }
                displayAlerts(holder, patientAlerts);
            }
        }
    }

    @Override
    public void onAlertsFailed(PatientAccess patient) {
    }

    /**
     * Implemented by the host activity to hear when another patient is selected
     */
    interface PatientSelectionListener {
        /**
         * Called with the fragment's patient snapshot and the index that was just selected.
         */
        void onPatientSelected(List<PatientAccess> patients, int newIndex);
    }

    /**
     * Simple cached views for the in-bar view.
     */
    class PatientTabViewHolder {
        /**
         * The root tab view, which markActiveTab centers in the scroller.
         */
        final View itemView;
        final TextView titleText;
        final View indicatorView;
        final ImageView imageView;
        final TextView badgeText;
        final View foregroundView;
        final ImageView nowIconView;
        final View nowEndSpacer;

        /**
         * Looks up the child views once, and the tag it sets lets later code find this holder
         * through getViewHolder.
         */
        PatientTabViewHolder(View itemView) {
            this.itemView = itemView;
            // Assign to fields
            titleText = (TextView) itemView.findViewById(R.id.wp_fragment_main_bar_item_text);
            indicatorView = itemView.findViewById(R.id.wp_fragment_main_bar_item_indicator);
            imageView = (ImageView) itemView.findViewById(R.id.wp_fragment_main_bar_item_pt);
            badgeText = (TextView) itemView.findViewById(R.id.wp_fragment_main_bar_item_notification);
            foregroundView = itemView.findViewById(R.id.wp_fragment_main_bar_item_foreground);
            nowIconView = (ImageView) itemView.findViewById(R.id.wp_fragment_main_bar_item_now_icon);
            nowEndSpacer = itemView.findViewById(R.id.wp_fragment_main_bar_item_now_end_spacer);
            // Save this holder
            itemView.setTag(R.id.wp_key_tag_viewholder, this);
        }
    }

}
