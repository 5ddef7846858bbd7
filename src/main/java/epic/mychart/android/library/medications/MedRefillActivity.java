/*
 * Lets the patient pick a pharmacy for the medications chosen earlier, then sends the refill
 * request. onCreate reads the medication IDs, their comments, the pharmacies that filled them and
 * any common pharmacy from the intent. loadData fetches the preferred pharmacies, and displayData
 * merges them with the fill pharmacies into the list and picks a starting selection. submitRefill
 * reads the choice or the typed-in pharmacy, builds the request XML and posts it; on success the
 * cached medications are cleared and the medication list is shown again. The preferred pharmacies
 * survive a configuration change as retained data, and the selected row as saved state.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The last step of a refill request: the patient picks the pharmacy that fills the medications
 * chosen on the refill list, then sends the request.
 */
public class MedRefillActivity extends TitledMyChartActivity {

    /**
     * The three lists default to empty so a missing extra never leaves them null; comments line up
     * with medication IDs by position.
     */
    private ArrayList<String> medicationIds = new ArrayList<>();
    private ArrayList<String> refillComments = new ArrayList<>();
    private ArrayList<Pharmacy> fillPharmacies = new ArrayList<>();
    /**
     * The pharmacy that fills all chosen medications, if they share one.
     */
    private String commonPharmacyId;

    /**
     * Null until loaded, which is how isDataLoaded tells whether to load.
     */
    private PreferredPharmaciesResponse preferredPharmacies;
    /**
     * The rows the adapter shows, in order: the preferred pharmacies, then any fill pharmacies not
     * among them.
     */
    private final ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    private boolean loading;
    private boolean submitting;

    private ListView pharmacyList;
    private Button submitButton;
    private PharmacyListAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> ids = intent.getStringArrayListExtra("MedicationIDsList");
        if (ids != null) {
            medicationIds = ids;
        }
        ArrayList<String> comments = intent.getStringArrayListExtra("RefillCommentsList");
        if (comments != null) {
            refillComments = comments;
        }
        // The fill pharmacies arrive as a serializable extra; anything but an ArrayList keeps the
        // empty default.
        Object fill = intent.getSerializableExtra("FillPharmacies");
        if (fill instanceof ArrayList) {
            fillPharmacies = (ArrayList<Pharmacy>) fill;
        }
        commonPharmacyId = intent.getStringExtra("CommonPharmacyID");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_refill;
    }

    @Override
    protected void setupViews() {
        setTitle(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillListHeader));
        findViewById(R.id.wp_medicationrefill_container).setBackgroundColor(Session.getServerSenaryColor());

        pharmacyList = findViewById(R.id.wp_medicationrefill_pharmacy_list);
        pharmacyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The free-text row comes after the listed pharmacies and handles its own input.
                if (adapter != null && position < pharmacies.size()) {
                    adapter.setSelectedIndex(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        submitButton = findViewById(R.id.wp_medicationrefill_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefill();
            }
        });
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        if (data instanceof PreferredPharmaciesResponse) {
            preferredPharmacies = (PreferredPharmaciesResponse) data;
            return true;
        }
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return preferredPharmacies;
    }

    @Override
    protected void saveState(Bundle outState) {
        if (adapter != null) {
            // Only the selected index is saved; the pharmacies themselves come back as retained
            // data.
            outState.putInt("epic.mychart.android.library.medications.MedRefillActivity#selected", adapter.getSelectedIndex());
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // The saved choice is used in place of the common pharmacy once the list is shown again.
        int selected = savedInstanceState.getInt("epic.mychart.android.library.medications.MedRefillActivity#selected", -1);
        // A negative value means nothing was saved or nothing was selected, and leaves
        // restoredSelection at -1.
        if (selected >= 0) {
            restoredSelection = selected;
        }
    }

    /**
     * The row saved before a configuration change; -1 when there is none.
     */
    private int restoredSelection = -1;

    @Override
    protected boolean isDataLoaded() {
        return preferredPharmacies != null;
    }

    @Override
    protected boolean isLoadingData() {
        return loading;
    }

    @Override
    protected void loadData() {
        loading = true;
        // RefillServiceInfo is given the medication IDs and supplies the service version, the
        // endpoint and the request body.
        RefillServiceInfo serviceInfo = new RefillServiceInfo(medicationIds);
        ServiceTask<String> task = new ServiceTask<>(this, new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                loading = false;
                // An empty reply, or a null parse result, becomes an empty response, so the screen
                // counts as loaded and still shows the list.
                PreferredPharmaciesResponse response = StringUtils.isNullOrEmpty(xml) ? null
                        : XmlUtils.parseObject(xml, "PreferredPharmaciesResponse", PreferredPharmaciesResponse.class);
                preferredPharmacies = response == null ? new PreferredPharmaciesResponse() : response;
                displayData();
            }

            @Override
            public void onFailure(ServiceResult result) {
                loading = false;
                handleServiceError(result, true);
            }
        });
        task.setService(serviceInfo.getServiceVersion());
        String request = serviceInfo.buildPreferredPharmaciesRequest();
        // The older service takes no request body.
        if (request == null) {
            task.get(serviceInfo.getPreferredPharmaciesEndpoint(), null);
        } else {
            task.post(serviceInfo.getPreferredPharmaciesEndpoint(), request);
        }
    }

    @Override
    protected void displayData() {
        // The list is rebuilt on each display so that showing the data again does not duplicate
        // rows.
        pharmacies.clear();
        if (preferredPharmacies.getPreferredPharmacies() != null) {
            pharmacies.addAll(preferredPharmacies.getPreferredPharmacies());
        }
        // The pharmacies that filled the medications before are offered too, unless the
        // organization limits refills to its preferred pharmacies.
        if (preferredPharmacies.shouldIncludeOwningPharmacy()) {
            for (Pharmacy pharmacy : fillPharmacies) {
                // contains uses Pharmacy.equals, so a fill pharmacy equal to a preferred one is
                // listed once.
                if (!pharmacies.contains(pharmacy)) {
                    pharmacies.add(pharmacy);
                }
            }
        }

        // The restored row is used if it is still in range; otherwise the first pharmacy whose ID
        // matches commonPharmacyId; otherwise none (-1). With three pharmacies, a restored 5 is
        // dropped and the common pharmacy is looked up instead.
        int selectedIndex = restoredSelection;
        if (selectedIndex < 0 || selectedIndex >= pharmacies.size()) {
            selectedIndex = -1;
            for (int i = 0; i < pharmacies.size(); i++) {
                if (!StringUtils.isNullOrEmpty(commonPharmacyId) && commonPharmacyId.equals(pharmacies.get(i).getId())) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // A new adapter carries the chosen index and whether a typed-in pharmacy is allowed.
        adapter = new PharmacyListAdapter(this, R.layout.wp_med_pharmacy_row, pharmacies, selectedIndex,
                preferredPharmacies.isAllowFreeTextPharmacy());
        pharmacyList.setAdapter(adapter);
    }

    /**
     * Sends the refill request for the chosen medications to the chosen pharmacy.
     */
    private void submitRefill() {
        // A second tap while a request is in flight, or a tap before the list is shown, does
        // nothing.
        if (submitting || adapter == null) {
            return;
        }
        // The free-text row's entry is committed before the choice is read.
        adapter.commitFreeText();
        final Pharmacy pharmacy;
        // An index within the listed pharmacies picks that pharmacy; any other index, including
        // -1, falls back to the typed-in pharmacy.
        if (adapter.getSelectedIndex() >= 0 && adapter.getSelectedIndex() < pharmacies.size()) {
            pharmacy = pharmacies.get(adapter.getSelectedIndex());
        } else {
            pharmacy = adapter.getFreeTextPharmacy();
        }
        // With neither, a message asks for a pharmacy and nothing is sent.
        if (pharmacy == null) {
            showMessage(getString(R.string.wp_medicationrefill_noPharmacySelected));
            return;
        }

        String request;
        try {
            // A failure while writing the XML is reported through the usual error handling before
            // the submitting flag or the button changes.
            request = buildRefillRequest(pharmacy);
        } catch (IOException e) {
            handleServiceError(new ServiceResult(e), false);
            return;
        }

        // The flag and the disabled button block repeat submissions until a callback clears them.
        submitting = true;
        submitButton.setEnabled(false);
        RefillServiceInfo serviceInfo = new RefillServiceInfo(medicationIds);
        ServiceTask<String> task = new ServiceTask<>(this, new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                submitting = false;
                MedicationRefillResponse response = StringUtils.isNullOrEmpty(xml) ? null
                        : XmlUtils.parseObject(xml, "MedicationRefillResponse", MedicationRefillResponse.class);
                // The status is compared in upper case, so "Success" also counts; no response
                // gives an empty status and the failure message.
                String status = response == null ? "" : TextHelper.toUpperCase(response.getStatus());
                if ("SUCCESS".equals(status)) {
                    onRefillRequested();
                } else {
                    submitButton.setEnabled(true);
                    showMessage(getString(R.string.wp_medicationrefill_requestFailed));
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                submitting = false;
                submitButton.setEnabled(true);
                handleServiceError(result, false);
            }
        });
        task.setService(serviceInfo.getServiceVersion());
        // The request is posted for the local user index.
        task.post("Medications/RequestRefill", request, Session.getLocalUserIndex());
    }

    private String buildRefillRequest(Pharmacy pharmacy) throws IOException {
        XmlWriter writer = new XmlWriter(new RefillServiceInfo(medicationIds).getServiceVersion());
        writer.startUtf8Document();
        writer.startElement("RefillRequest");
        writer.startElement("Medications");
        // Comments pair with IDs by position; IDs [A, B] with comments ["x"] give A the comment
        // "x" and B an empty one.
        for (int i = 0; i < medicationIds.size(); i++) {
            writer.startElement("RefillMedication");
            writer.writeElement("ID", medicationIds.get(i));
            writer.writeElement("Comment", i < refillComments.size() && refillComments.get(i) != null ? refillComments.get(i) : "");
            writer.endElement("RefillMedication");
        }
        writer.endElement("Medications");
        // A typed-in pharmacy has no ID and is sent by name.
        writer.writeElement("PharmacyID", pharmacy.getId() == null ? "" : pharmacy.getId());
        // Null pharmacy fields are written as empty elements.
        writer.writeElement("PharmacyName", pharmacy.getName() == null ? "" : pharmacy.getName());
        writer.endElement("RefillRequest");
        writer.endDocument();
        return writer.toString();
    }

    private void onRefillRequested() {
        Toast.makeText(this, BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillRequestSuccess), Toast.LENGTH_LONG).show();
        // The medication list reloads to show the new refill status.
        Session.clearMedications();
        // A local broadcast tells other screens in the app that a refill request finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        Intent medications = new Intent(this, MedicationsActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing medications screen and closes the
        // screens above it, rather than stacking a new one.
        medications.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(medications);
        // This screen is finished so it is not left on the back stack after the request.
        finish();
    }
}
