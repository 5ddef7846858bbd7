package epic.mychart.android.library.medications;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class to hold the medication lists; this includes only the tabs.
 */
public class MedicationsFragment extends Fragment {
    /**
     * Tab state for the medications screen. The tabs and the pager are only built after one of the
     * service calls in loadMedications succeeds.
     */
    private View loadingView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MedicationListResponse medicationListResponse;
    /**
     * This same list instance goes to MedicationsPagerAdapter. Reversing it or appending to it
     * here changes the pages too.
     */
    private List<CommunityMedication> medications = new ArrayList<>(); //list of medications from mychart org and community orgs
    /**
     * Only the H2G success path replaces this list. On every other path it stays empty, so no tab
     * shows an error icon and no failed-organization tabs are added.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>(); //the failed organization list
    private boolean isRightToLeft;
    private MyChartActivity activity;
    private FragmentManager childFragmentManager;
    /**
     * Set by every success callback before updateContent, which will not build tabs while this is
     * false.
     */
    private boolean loaded; // has the response been loaded? tabs are only set up after loading
    private boolean canGetMedications; //does the org support getMedications in MyChart 2014?
    private boolean h2gEnabled; //is h2g enabled?

    public static MedicationsFragment newInstance () {
        return new MedicationsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        canGetMedications = Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.GetMedications);
        h2gEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
        // The host activity must be a MyChartActivity. Any other host fails this cast.
        activity = (MyChartActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_medications_viewpager, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        childFragmentManager = getChildFragmentManager();
        loadingView = view.findViewById(R.id.Medications_Loading);
        tabLayout = view.findViewById(R.id.wp_medications_tab_layout);
        viewPager = view.findViewById(R.id.wp_medications_viewpager);

        //load the medications into the tabs
        loadMedications();
    }

    /**
     * Chooses exactly one service, by this precedence: H2G on the 2017 service, then the 2016
     * service when the patient-friendly-name flag is set, then the 2014 getMedications, then the
     * 2012 list. Each branch returns, so only one request is ever sent.
     */
    public void loadMedications() {
        //is h2g enabled?
        if (h2gEnabled) {
            ServiceTask<OrganizationGroup> serviceTask = new ServiceTask<>(activity, new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup response) {
                    // The parsed list comes from the name field of the response. The organizations
                    // that come with it are the failed ones.
                    medicationListResponse = XmlUtils.parseObject(response.getName(), "MedicationListResponse", MedicationListResponse.class);
                    organizations = response.getOrganizations();
                    loaded = true;
                    //assign the medications
                    medications.clear();
                    // The parsed community entries go first. Failed non-Dxr organizations are
                    // appended after them, so each one gets its own tab.
                    medications.addAll(medicationListResponse.getCommunityMedications());
                    addOrganizationMedications();
                    updateContent();
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    activity.handleResult(serviceResult, true);
                }
            });
            // Building the request can throw an IOException. That is sent to the same error
            // handler as a failed service call.
            try {
                serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
                serviceTask.setShowLoading(false);
                serviceTask.setResultClass(OrganizationGroup.class);
                serviceTask.post("ClinicalInfo/medications", buildMedicationsRequestWithExternal(true), Session.getLocalUserIndex());
            } catch (Exception e) {
                ServiceResult result = new ServiceResult();
                result.setError(e);
                activity.handleResult(result, true);
            }
            return;
        }

        //otherwise, try the MyChart 2016 service
        if (Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PATIENT_FRIENDLY_NAME)) {
            ServiceTask<String> serviceTask = new ServiceTask<>(activity, new ServiceCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    medicationListResponse = XmlUtils.parseObject(response, "MedicationListResponse", MedicationListResponse.class);
                    loaded = true;
                    fillMedicationList(medications, medicationListResponse);
                    updateContent();
                }

                @Override
                public void onFailure(ServiceResult error) {
                    activity.handleResult(error, true);
                }
            });
            // Same error routing as the 2017 branch: a failure while building or posting the
            // request is reported through handleResult2.
            try {
                serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
                serviceTask.setShowLoading(false);
                serviceTask.post("ClinicalInfo/medications", buildMedicationsRequest(), Session.getLocalUserIndex());
            } catch (Exception e) {
                ServiceResult result = new ServiceResult();
                result.setError(e);
                activity.handleResult(result, true);
            }
            return;
        }

        //does the org support getMedications in mychart 2014
        if (canGetMedications) {
            ServiceTask<MedicationListResponse> serviceTask = new ServiceTask<>(activity, new ServiceCallback<MedicationListResponse>() {
                @Override
                public void onSuccess(MedicationListResponse response) {
                    medicationListResponse = response;
                    loaded = true;
                    fillMedicationList(medications, medicationListResponse);
                    updateContent();
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    activity.handleResult(serviceResult, true);
                }
            });
            // No request body is built here, so this branch has no try block.
            serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
            serviceTask.setShowLoading(false);
            serviceTask.getObject("medications", null, MedicationListResponse.class, "MedicationListResponse");
            return;
        }

        //org does not support getMedications
        ServiceTask<DataContainer<Medication>> serviceTask = new ServiceTask<>(activity, new ServiceCallback<DataContainer<Medication>>() {
            @Override
            public void onSuccess(DataContainer<Medication> medicationResponse) {
                // The 2012 service returns a bare list. It is wrapped in a response marked as not
                // external so the rest of the screen handles it like the newer services.
                medicationListResponse = new MedicationListResponse();
                medicationListResponse.setMedicationList(medicationResponse);
                medicationListResponse.setIncludeExternal(false);
                loaded = true;
                fillMedicationList(medications, medicationListResponse);
                updateContent();
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                activity.handleResult(serviceResult, true);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        serviceTask.setShowLoading(false);
        serviceTask.getList("medications", null, Medication.class, "Medication");
    }

    /**
     * Fill the given list from the analyzed medicationListResponse.
     */
    private void fillMedicationList(List<CommunityMedication> medications, MedicationListResponse medicationListResponse) {
        // Clearing first stops a reload from duplicating entries. Afterwards the list always holds
        // exactly one entry, for the MyChart organization.
        medications.clear();
        //MyChart medications
        CommunityMedication communityMedication = new CommunityMedication(
                medicationListResponse.getMedicationList().getObjects(),
                medicationListResponse.isPossiblyFiltered(),
                new OrganizationInfo());
        // Marking the organization as not external keeps the refill button available in
        // MedicationListFragment when H2G is on.
        communityMedication.getOrganizationInfo().setExternal("false");

        //Assign all MyChart medications to the mychart org
        for (Medication medication : medicationListResponse.getMedicationList().getObjects()) {
            // Every medication shares this one OrganizationInfo instance, so a later change to it
            // shows in all of them.
            medication.setOrganizationInfo(communityMedication.getOrganizationInfo());
        }

        medications.add(communityMedication);
    }

    /**
     * Build the request for getting a medications xml string
     * @return the request with all of the necessary parameters
     * @throws IOException
     */
    private static String buildMedicationsRequest() throws IOException {
        XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        xml.startUtf8Document();

        xml.startElement("GetMedicationsRequest");
        // Value "0" for addPatientEntered.
        xml.writeElement("addPatientEntered", "0");
        xml.endElement("GetMedicationsRequest");

        xml.endDocument();
        return xml.toString();
    }

    /**
     * Build a getMedications request that includes external data
     * @return the request with all of the necessary parameters
     * @throws IOException
     */
    private static String buildMedicationsRequestWithExternal(boolean isExternal) throws IOException {
        XmlWriter xml = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        xml.startUtf8Document();

        xml.startElement("GetMedicationsRequest");
        xml.writeElement("addPatientEntered", "0");
        // Sends "true" or "false" from Boolean.toString.
        xml.writeElement("showExternal", Boolean.toString(isExternal));
        xml.endElement("GetMedicationsRequest");

        xml.endDocument();
        return xml.toString();
    }

    /**
     * Update the fragment content based on the loaded flag
     */
    protected void updateContent() {
        // The loading view is hidden even when there is nothing to show. Tabs and pages are only
        // built when at least one entry exists.
        loadingView.setVisibility(View.GONE);
        if (medications.size() > 0 && isLoaded()) {
            setupTabs();
            setupViewPager();
        }
    }

    /**
     * Checks if the loaded flag has been set
     * @return true if the fragment has been loaded
     */
    protected boolean isLoaded() {
        return loaded;
    }

    /**
     * Initializes tabs with tab layouts if h2g is enabled and the fragment has more than one tab
     */
    private void setupTabs() {
        //if h2g disabled or only one tab used, then hide
        if (!h2gEnabled || medications.size() <= 1) {
            // With H2G off or a single entry, only the tab strip is hidden. setupViewPager still
            // runs and shows the one page.
            tabLayout.setVisibility(View.GONE);
            return;
        }
        tabLayout.removeAllTabs();
        tabLayout.setBackground(ViewUtil.createSecondaryBackground(activity));
        tabLayout.setSelectedTabIndicatorColor(Session.getServerLinkColor());

        //default tab position is the first; for right to left, this will be the last tab
        int startPosition = 0;

        // The list is reversed in place. Because the adapter holds the same list, page i still
        // matches tab i. Example: A, B, C becomes C, B, A and the start position is 2.
        if (isRightToLeft) {
            //reverse tabs
            Collections.reverse(medications);

            //change the default tab position
            startPosition = medications.size() - 1;
        }

        //create tabs
        for (int i = 0; i < medications.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();

            //load tab xml
            LinearLayout view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.wp_med_medications_tab, tabLayout, false);
            TextView tabText = view.findViewById(R.id.wp_medications_tabbar_text);
            ImageView image = view.findViewById(R.id.wp_medications_tabbar_icon);
            ImageView errorIcon = view.findViewById(R.id.wp_medications_tabbar_h2g_error);

            //get the organization info
            CommunityMedication communityMedication = medications.get(i);
            // The organization name becomes the tab label.
            tabText.setText(communityMedication.getOrganizationInfo().getOrganizationName());

            //load the organization logo
            CommunityUtil.loadOrganizationImage(getContext(), communityMedication.getOrganizationInfo(), image);
            showH2gErrorIcon(communityMedication.getOrganizationInfo(), errorIcon);

            //Add the tab
            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }

        // The starting tab is coloured here because the listener added below only reacts to later
        // selection changes.
        setTabTextColor(startPosition);
        updateTabMode();

        // A selected tab gets the link colour and moves the pager to its page. A tab that is left
        // gets the disabled colour. Tabs without a custom view are skipped.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView == null) {
                    return;
                }

                TextView tabCustomText = customView.findViewById(R.id.wp_medications_tabbar_text);
                tabCustomText.setTextColor(Session.getServerLinkColor());

                int position = tab.getPosition();
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView == null) {
                    return;
                }

                TextView tabCustomText = customView.findViewById(R.id.wp_medications_tabbar_text);
                tabCustomText.setTextColor(UiCompat.getColorFromContext(getContext(), R.color.wp_button_disable));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Updates the tab widths and tab mode based on the screen width
     */
    private void updateTabMode() {
        //Set the tab mode based on the tab quantity and dimension size
        if (tabLayout != null) {
            // Posted so it runs after the tab strip is laid out. getContext is null once the
            // fragment is detached, and then nothing is changed.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null) {
                        return;
                    }

                    // Tab width is computed from a 104dp base per tab and the screen width in
                    // pixels.
                    float tabWidth = ViewUtil.dpToPx(getContext(), 104);
                    float tabSize = ViewUtil.computeItemSize(getResources().getDisplayMetrics().widthPixels,
                            tabWidth,
                            medications.size(),
                            true);
                    int roundedTabSize = Math.round(tabSize);

                    // Set the width of each tab
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        if (tab != null && tab.getCustomView() != null && tab.getCustomView().getLayoutParams() != null) {
                            tab.getCustomView().getLayoutParams().width = roundedTabSize;
                        }
                    }

                    // Decide whether tabs scroll or not
                    if ((tabLayout.getTabCount() * roundedTabSize) <= getResources().getDisplayMetrics().widthPixels) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    } else {
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                }
            });
        }
    }

    /**
     * Init the view pager with a pager adapter
     */
    private void setupViewPager() {
        //init view pager with the MedicationsFragment's managers
        MedicationsPagerAdapter pagerAdapter = new MedicationsPagerAdapter(childFragmentManager, medications, organizations);
        viewPager.setAdapter(pagerAdapter);

        //number of pages to keep in memory
        viewPager.setOffscreenPageLimit(2);
        viewPager.setBackgroundColor(Session.getServerSenaryColor());
        viewPager.setVisibility(View.VISIBLE);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //show the 'current' tab, because it might not be the first tab
        int position = isRightToLeft ? pagerAdapter.getCount() - 1 : 0;
        viewPager.setCurrentItem(position);
    }

    /**
     * Helper method to set the text color for a given tab
     *
     * @param position of the tab
     */
    private void setTabTextColor(int position) {
        if (tabLayout == null) {
            return;
        }

        TextView tabCustomText = null;
        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        View customView = selectedTab != null ? selectedTab.getCustomView() : null;
        if (customView != null) {
            tabCustomText = customView.findViewById(R.id.wp_medications_tabbar_text);
        }

        if (tabCustomText != null) {
            tabCustomText.setTextColor(Session.getServerLinkColor());
        }
    }

    /**
     * Helper method to determine whether the error icon should show
     *
     * @param organizationInfo is the organization info for the tab
     */
    private void showH2gErrorIcon(OrganizationInfo organizationInfo, ImageView errorIcon) {
        //determine whether or not to show error icon
        for (OrganizationInfo info : organizations) {
            // Organization ids are compared without regard to case. When nothing matches, the icon
            // keeps the visibility it was inflated with.
            if (info.getOrganizationId().equalsIgnoreCase(organizationInfo.getOrganizationId())) {
                errorIcon.setVisibility(View.VISIBLE);
                errorIcon.setColorFilter(Session.getServerLinkColor());
                return;
            }
        }
    }

    /**
     * Helper method to add an entry for each failed non dxr organization. This will not add the dxr organizations
     */
    private void addOrganizationMedications() {
        //For each non dxr failed organization, create a community medication and add it to our list.
        for (OrganizationInfo organizationInfo : organizations) {
            //don't add medications for dxr organizations
            if (organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                continue;
            }

            CommunityMedication cm = new CommunityMedication();
            cm.setOrganizationInfo(organizationInfo);
            medications.add(cm);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tab widths and mode depend on screen width, so they are recomputed on rotation.
        updateTabMode();
    }
}
