package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.BrandingStrings.BrandingStringType;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MedicationListFragment represents the list of Medications associated with the logged-in patient to a specific community in a android fragment view
 *
 */
public class MedicationListFragment extends MyChartFragment implements AdapterView.OnItemClickListener {
    //region Members
    private Context context;
    private View rootView; //The root view for the medication list fragment
    private List<Medication> medications;
    private CommunityMedication communityMedication;
    private MedicationListAdapter adapter;
    private BottomButton refillButton;
    private boolean showRefill;
    private boolean refillEnabled;
    private boolean h2gEnabled;
    private int tabSize;
    private boolean isAdmitted;
    private List<OrganizationInfo> failedOrganizations = new ArrayList<>(); //the failed organization list
    //endregion

    //region Lifecycle Overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        h2gEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
        // Refill needs both the session permission and the MEDSREFILL flag.
        showRefill = Session.allowsRxRefill() && Session.hasCurrentFlag("MEDSREFILL");
        medications = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_med_medications, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The MED_LIST argument is dereferenced below without a null check, so it must always
            // be supplied.
            communityMedication = (CommunityMedication) bundle.getParcelable("MED_LIST");
            //number of tabs
            tabSize = bundle.getInt("MED_COMMUNITY_TAB_SIZE", 1);
            failedOrganizations = bundle.getParcelableArrayList("FAILED_ORGS");
            //hide refill button if the medications are from external orgs
            if (h2gEnabled && communityMedication.getOrganizationInfo().isExternal()) {
                showRefill = false;
            }
            isAdmitted = communityMedication.isAdmittedForMedRefill();

            PatientAccess currentPatient = Session.getCurrentPatientAccess();
            // Proxies and admitted patients get the bottom banner, so the list needs extra padding
            // to stay clear of it.
            if((currentPatient != null && currentPatient.isProxy()) || isAdmitted) { //if a proxy or admitted, make some room for admitted banner on the bottom
                adjustListPadding(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        populateView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the same list the adapter shows.
        openMedicationDetails(medications.get(i));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() == null) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.wp_medications, menu);

        MenuItem refillItem = menu.findItem(R.id.RequestRefill);
        if (refillItem != null) {
            refillItem.setTitle(BrandingStrings.getString(getActivity(), BrandingStringType.RxRefillButtonTextEnabled));
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Medication med = medications.get(info.position);
        // The refill item is removed when refill is off for this list or the medication cannot be
        // refilled.
        if (!showRefill || !med.isRefillable()) {
            menu.removeItem(R.id.RequestRefill);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The pager keeps several list fragments alive, and each registers a context menu. Only
        // the visible one handles the selection. The others return false so the event passes on.
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Medication medication = medications.get(menuInfo.position);
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.ShowDetails) {
            openMedicationDetails(medication);
            return true;
        } else if (menuItemId == R.id.RequestRefill) {
            openRefillList(medication);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    //endregion

    /**
     * To be used to instantiate class
     *
     * @param communityMedication is the model containing the organization info and the medications belonging to the organization that the list will be drawn for
     * @param tabSize             is the number of tabs
     * @param failedOrgs          is the list of failed organizations
     * @return the new instance of this class to be used
     */
    public static MedicationListFragment newInstance(CommunityMedication communityMedication, int tabSize, List<OrganizationInfo> failedOrgs) {
        MedicationListFragment fragment = new MedicationListFragment();
        Bundle args = new Bundle();
        args.putParcelable("MED_LIST", communityMedication);
        args.putInt("MED_COMMUNITY_TAB_SIZE", tabSize);
        // The arguments are copied into an ArrayList because Bundle stores parcelable lists only
        // as ArrayList.
        args.putParcelableArrayList("FAILED_ORGS", new ArrayList<>(failedOrgs));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Method to adjust spacing of the list to make room for the message in the admitted banner, so that the
     * admitted banner does not overlap items in the list.
     * @param rootView view that has banner and list in it
     */
    private void adjustListPadding(final View rootView){
        ViewTreeObserver observer = rootView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the padding is applied once, on the first
                // layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ListView listView = rootView.findViewById(R.id.Medications_MedicationHeadersList);
                TextView admittedBanner = rootView.findViewById(R.id.Medications_AdmittedBanner);

                if(admittedBanner == null || listView == null) { //views not present - return
                    return;
                }

                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY);
                // An unspecified height lets the banner report its natural height at the full root
                // width.
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                admittedBanner.measure(widthMeasureSpec, heightMeasureSpec);

                if(getContext() != null && getContext().getResources() != null) {
                    int bonus = getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);

                    // Bottom padding is the banner height plus double padding. Example: 120px +
                    // 32px = 152px.
                    listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), admittedBanner.getMeasuredHeight() + bonus);
                }
            }
        });
    }

    /**
     * Helper method to setup list and onClick listeners for the medication list
     */
    private void setupList() {
        //fill the adapter
        adapter = new MedicationListAdapter(context, medications, showRefill, isAdmitted);

        refillButton = rootView.findViewById(R.id.Medications_Refill);
        refillButton.setText(BrandingStrings.getString(getActivity(), BrandingStringType.RxRefillButtonDescription));

        ListView listView = rootView.findViewById(R.id.Medications_MedicationHeadersList);
        if (listView != null) {
            listView.setEmptyView(rootView.findViewById(R.id.Medications_EmptyView));
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            refillButton.setListView(listView, (int) ViewUtil.dpToPx(context, 300));

            refillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refillEnabled is only set in bindMedications, when at least one medication
                    // can be refilled.
                    if (refillEnabled) {
                        openRefillList(null);
                    } else {
                        displayOkAlertForFragment(R.string.wp_medicationrefill_listEmpty, 0, false);
                    }
                }
            });

            // Register this ListView to have its onCreateContextMenu called when a long-press occurs
            registerForContextMenu(listView);
        }
    }

    /**
     * Helper method to populate the fragment
     */
    private void populateView() {
        bindMedications();
        // Must run after bindMedications, because the banner depends on the list not being empty.
        updateAdmittedBanner();
    }

    /**
     * Helper method to manage display of the admitted banner on the medications list.
     * The banner is shown when the patient is a proxy or admitted and the list is not empty.
     */
    private void updateAdmittedBanner() {
        PatientAccess currentAccess = Session.getCurrentPatientAccess();
        Boolean isProxy = currentAccess != null && currentAccess.isProxy();

        final TextView admittedBanner = rootView.findViewById(R.id.Medications_AdmittedBanner);
        // The banner is never shown over an empty list.
        if ((isProxy || isAdmitted) && !medications.isEmpty()) {

            String admittedText;
            if (showRefill && isAdmitted) { //if show refill buttons, add the refill message and hide the refill button
                admittedText = getAdmittedBannerText() + "\n" + BrandingStrings.getString(context, BrandingStringType.RxRefillErrorAdmitted);
                refillButton.setVisibility(View.GONE);
            } else {
                admittedText = getAdmittedBannerText();
            }

            admittedBanner.setText(admittedText);
            admittedBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method to get admitted banner text based on proxy status of the account.
     * @return Admitted banner text
     */
    @NonNull
    private String getAdmittedBannerText() {
        if(this.getContext() == null) {
            // Returns an empty string while detached, before any getString call.
            return "";
        }

        if (Session.isCurrentProxy() && Session.getCurrentPatientAccess() != null) {
            return getString(R.string.wp_medications_admitted_dont_take_meds_warning_proxy, Session.getCurrentPatientAccess().getNickname());
        }

        return getString(R.string.wp_medications_admitted_dont_take_meds_warning);
    }

    //region Helpers

    /**
     * Helper method to bind the medications list fragment; it will not bind if list of medications is empty
     */
    private void bindMedications() {
        // Clearing first stops repeated binding from duplicating rows.
        medications.clear();
        medications.addAll(communityMedication.getMedications());
        //if it is possible the list is filtered, then show filter warning
        if (communityMedication.isPossiblyFiltered()) {
            rootView.findViewById(R.id.Medications_FilterWarning).setVisibility(View.VISIBLE);
        }

        //failed organization
        if (isFailedOrg(communityMedication.getOrganizationInfo())) {
            showEmptyMessage(getString(R.string.wp_medicationbody_community_connection_failed_message));
        } else if (medications.isEmpty()) { //empty list
            Boolean isProxy = Session.isCurrentProxy();
            String message;
            // check h2g enabled and tab size > 1
            if (h2gEnabled && tabSize > 1) {
                message = isProxy
                        ? String.format(getString(R.string.wp_medications_community_empty_proxy), Session.getCurrentNickname(), communityMedication.getOrganizationInfo().getOrganizationName()) //community
                        : String.format(getString(R.string.wp_medications_community_empty_you), communityMedication.getOrganizationInfo().getOrganizationName());
            } else {
                message = isProxy
                        ? String.format(getString(R.string.wp_medications_empty_proxy), Session.getCurrentNickname())  //proxy
                        : getString(R.string.wp_medications_empty_you); //current user
            }
            showEmptyMessage(message);
        } else {
            //list not empty - show
            adapter.notifyDataSetChanged();

            //check if refill is enabled
            if (showRefill) {
                // Counts refillable medications to choose between singular and plural button text.
                int refillCount = 0;
                for (Medication medication : medications) {
                    if (medication.isRefillable()) {
                        refillEnabled = true;
                        refillCount++;
                    }
                }

                if (refillEnabled && medications.size() >= 1) {
                    //check to set the button description to singular if refillable is 1 or if there is only one med listed
                    if (medications.size() == 1 || refillCount == 1) {
                        refillButton.setText(BrandingStrings.getString(getActivity(), BrandingStringType.RxRefillButtonDescriptionSingle));
                    }
                    refillButton.setVisibility(View.VISIBLE);
                }
            } else {
                refillButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper method to open the activity that shows the medication details
     */
    private void openMedicationDetails(Medication medication) {
        // The details screen reads the list from Session, not from the intent.
        Session.setMedications(medications); //Keep track of medications for the details page

        Intent intent = new Intent(getActivity(), MedicationBodyActivity.class);
        intent.putExtra("Medication", medication);
        intent.putExtra("Organization", communityMedication.getOrganizationInfo());
        intent.putExtra(".medications.MedicationBodyActivity#isAdmittedForMedRefill", communityMedication.isAdmittedForMedRefill());
        startActivity(intent);

    }

    /**
     * Helper method that opens the medication refill list fragment
     *
     * @param selectedMedication is the selected Medication
     */
    private void openRefillList(@Nullable Medication selectedMedication) {
        Session.setMedications(medications); //Keep track of medications for the refill list
        Intent intent = new Intent(getActivity(), MedRefillListActivity.class);
        if (selectedMedication != null) {
            intent.putExtra("SelectMedication", selectedMedication);
        }

        startActivity(intent);
    }

    /**
     * Show the empty list text view with the correct message
     *
     * @param message is the message to show in the empty text view
     */
    private void showEmptyMessage(String message) {
        TextView view = rootView.findViewById(R.id.Medications_EmptyView);
        view.setText(message);
        view.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.Medications_MedicationHeadersList).setVisibility(View.GONE);
        refillButton.setVisibility(View.GONE);
    }

    /**
     * Helper method to determine whether or not the organization failed.
     *
     * @param organizationInfo is the organization info with the information about the organization
     * @return true if the organization failed and false otherwise
     */
    private boolean isFailedOrg(OrganizationInfo organizationInfo) {
        for (OrganizationInfo info : failedOrganizations) {
            // Ids must match exactly, including case.
            if (organizationInfo.getOrganizationId().equals(info.getOrganizationId())) {
                return true;
            }
        }

        return false;
    }
    //endregion
}
