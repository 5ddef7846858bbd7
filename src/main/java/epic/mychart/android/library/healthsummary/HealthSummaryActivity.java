/*
 * Hosts the health summary screen: a tab bar and a ViewPager with a page per enabled
 * HealthSummarySection. onCreate reads an optional tab query parameter and registers for community
 * connection updates; setupViews then builds the tabs before the pager, picks the starting page
 * and sets the title. Tabs and pager follow each other through listeners, and right-to-left
 * layouts mirror the starting index. A connection broadcast or a successful result for request
 * code 1 makes each attached fragment that implements HealthSummaryRefreshListener refresh.
 */
package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

public class HealthSummaryActivity extends TitledMyChartActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private HealthSummaryPagerAdapter pagerAdapter;
    /**
     * Section named by the tab query parameter, or null when none was given; getInitialTabIndex
     * ignores it if that section is disabled.
     */
    private HealthSummarySection initialTab;
    /**
     * Read once in onCreate; it decides the tab order, which tab starts highlighted and whether
     * the starting page index is mirrored.
     */
    private boolean isRightToLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        List<Parameter> queryParameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if (queryParameters != null) {
            for (Parameter parameter : queryParameters) {
                // If several tab parameters appear, the last one wins.
                if (parameter != null && "tab".equals(parameter.getName())) {
                    initialTab = HealthSummarySection.getFromQueryParameter(parameter.getValue());
                }
            }
        }

        // Register for the COMMUNITY_CONNECTION_UPDATE broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter(
                "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    protected void setupViews() {
        // Tabs are built first because setupPager attaches a page listener that needs tabLayout.
        setupTabs();
        setupPager();

        String title = SpringboardFeature.HEALTH_SUMMARY.getName(this);

        // With a single page the tab bar is hidden and the title becomes the text of the first
        // enabled section in HealthSummarySection.values() order; an empty text keeps the feature
        // name.
        if (pagerAdapter.getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
            String text = "";
            for (HealthSummarySection section : HealthSummarySection.values()) {
                if (section.isEnabled()) {
                    text = section.getText(this);
                    break;
                }
            }
            if (!TextHelper.isNullOrEmpty(text)) {
                title = text;
            }
        }
        setTitle(title);
    }

    private void setupTabs() {
        tabLayout = findViewById(R.id.wp_healthsummary_tab_layout);

        tabLayout.setBackground(ViewUtil.createSecondaryBackground(this));

        tabLayout.setSelectedTabIndicatorColor(Session.getServerLinkColor());

        final HealthSummarySection[] values = HealthSummarySection.getOrderedValues(isRightToLeft);

        // Starts at the first index in reading order, the last index in right-to-left mode, and
        // moves one step for each disabled section the loop meets; left-to-right with the first
        // value disabled, it goes from 0 to 1 and the second value's tab is drawn active.
        int selectedValue = isRightToLeft ? values.length - 1 : 0;

        for (int i = 0; i < values.length; i++) {
            // Disabled sections get no tab, so a tab's position counts only the enabled sections
            // before it.
            if (!values[i].isEnabled()) {
                selectedValue += (isRightToLeft ? -1 : 1);
                continue;
            }

            TabLayout.Tab tab = tabLayout.newTab();

            View customTabView = LayoutInflater.from(this).inflate(R.layout.wp_hsu_tab_bar, null);
            TextView text = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
            ImageView icon = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
            text.setText(values[i].getText(this));
            icon.setImageResource(values[i].getIcon());

            tab.setCustomView(customTabView);

            // Starting colors are set by hand because the selection listener is added only after
            // all tabs exist.
            if (i == selectedValue) {
                int activeColor = Session.getServerLinkColor();
                ViewUtil.tintDrawableColor(icon.getDrawable(), activeColor);
                text.setTextColor(activeColor);
            } else {
                int inActiveColor = UiCompat.getColorFromContext(this, R.color.wp_button_disable);
                ViewUtil.tintDrawableColor(icon.getDrawable(), inActiveColor);
                text.setTextColor(inActiveColor);
            }
            tabLayout.addTab(tab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tints the newly selected tab with the server link color and moves the pager to
                // the same position when the pager exists.
                View customTabView = tab.getCustomView();
                ImageView icon = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                int activeColor = Session.getServerLinkColor();
                ViewUtil.tintDrawableColor(icon.getDrawable(), activeColor);
                text.setTextColor(activeColor);

                int position = tab.getPosition();
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Returns a tab that lost selection to the disabled button color.
                View customTabView = tab.getCustomView();
                ImageView icon = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = customTabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                int inActiveColor = UiCompat.getColorFromContext(HealthSummaryActivity.this, R.color.wp_button_disable);
                ViewUtil.tintDrawableColor(icon.getDrawable(), inActiveColor);
                text.setTextColor(inActiveColor);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
    }

    private void setupPager() {
        pagerAdapter = new HealthSummaryPagerAdapter(getSupportFragmentManager(), isRightToLeft);
        viewPager = findViewById(R.id.wp_healthsummary_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so their fragments survive
        // swiping.
        viewPager.setOffscreenPageLimit(2);
        // Swiping the pager selects the matching tab, which in turn runs the tab listener set up
        // in setupTabs.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setBackgroundColor(Session.getServerSenaryColor());

        int initialIndex = getInitialTabIndex();
        // Right-to-left mirrors the index: with 3 pages, index 0 becomes 2 and index 1 stays 1.
        initialIndex = isRightToLeft ? pagerAdapter.getCount() - 1 - initialIndex : initialIndex;
        viewPager.setCurrentItem(initialIndex);
    }

    private int getInitialTabIndex() {
        // Falls back in turn to Allergies, Immunizations and then HealthIssues when no enabled tab
        // was requested; HealthIssues is picked even if it is disabled too.
        HealthSummarySection initialTab = this.initialTab != null && this.initialTab.isEnabled()
                ? this.initialTab
                : HealthSummarySection.Allergies.isEnabled()
                ? HealthSummarySection.Allergies
                : HealthSummarySection.Immunizations.isEnabled()
                ? HealthSummarySection.Immunizations
                : HealthSummarySection.HealthIssues;

        // The index counts the enabled sections ahead of the chosen one in the order Allergies,
        // Immunizations, HealthIssues; HealthIssues with Allergies disabled and Immunizations
        // enabled gives 1.
        if (initialTab == HealthSummarySection.Allergies) {
            return 0;
        } else if (initialTab == HealthSummarySection.Immunizations) {
            return HealthSummarySection.Allergies.isEnabled() ? 1 : 0;
        } else {
            if (HealthSummarySection.Allergies.isEnabled()) {
                return HealthSummarySection.Immunizations.isEnabled() ? 2 : 1;
            } else if (HealthSummarySection.Immunizations.isEnabled()) {
                return 1;
            }
        }

        // Reached when the chosen section is neither Allergies nor Immunizations and neither of
        // those is enabled.
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_hsu_health_summary;
    }

    @Override
    protected boolean restoreRetainedData(Object request) {
        // The activity keeps no data of its own, so these hooks are empty or report nothing
        // loaded.
        return false;
    }

    @Override
    public void loadData() {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle savedInstanceState) {

    }

    @Override
    protected void displayData() {

    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 refreshes the pages; other results are
        // ignored here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refreshFragments();
        }
    }


    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is treated as empty. The first switch turns the action into an index,
            // 0 only for the community connection update action confirmed by equals, and the
            // second switch refreshes the pages for 0 and ignores everything else.
            String action = intent.getAction() == null ? "" : intent.getAction();
            int i = -1;
            switch (action.hashCode()) {
                case 980248793:
                    if (action.equals("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE")) {
                        i = 0;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    refreshFragments();
                    break;
                default:
            }
        }
    };

    private void refreshFragments() {
        List<Fragment> activeFragments = getSupportFragmentManager().getFragments();
        if (activeFragments != null) {
            for (Fragment fragment : activeFragments) {
                // Only fragments that implement HealthSummaryRefreshListener and are still
                // attached, shown by a non-null context, are refreshed.
                if (fragment != null && fragment instanceof HealthSummaryRefreshListener) {
                    if (fragment.getContext() != null) {
                        ((HealthSummaryRefreshListener) fragment).refresh();
                    }
                }
            }
        }
    }
}
