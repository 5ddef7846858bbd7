/*
 * Loads the patient's flowsheets, splits them into active and completed groups, and either shows
 * them as a sectioned list or passes the single flowsheet to the host. The hand-off happens when
 * there is exactly one active flowsheet, no completed ones, and an activity listener is attached.
 * After loading, refreshGoogleFitLinks fetches external account info when patient-entered
 * flowsheets are enabled, reconciles this device's link with the scheduled sync job, and collects
 * names, decimals and units for rows Google Fit may sync. showFlowsheet then either calls the
 * listener with that data or reveals the list with a manage button and a setup prompt. The links
 * screen is started with request code 1, and its result updates googleFitInfo and the button.
 */
package epic.mychart.android.library.trackmyhealth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.googlefit.AllowedRowInformation;
import epic.mychart.android.library.googlefit.GoogleFitHelper;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobManager;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.googlefit.LinkedDevice;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment that allows the user to select a flowsheet.
 *
 * Create new instances of this fragment using the factory method {@link #newInstance()}.
 */
public class FlowsheetListFragment extends MyChartFragment {

    /**
     * A callback interface that a containing activity may implement to receive notifications about a
     * selected flowsheet.
     */
    public interface FlowsheetSelectionListener {
        /**
         * Called when a flowsheet is selected from the list.
         *
         * @param flowsheet The flowsheet selected from the list.
         */
        void onFlowsheetSelected(@NonNull final Flowsheet flowsheet, @Nullable final GoogleFitInfo googleFitInfo, @Nullable final HashMap<Integer, String> rowNames, @Nullable final HashMap<Integer, Integer> decimals, @Nullable final HashMap<Integer, String> units, final boolean updateGoogleFit);
    }

    /**
     * Set only in onAttach, and only when the host context implements the callback. It stays null
     * otherwise, which is why the load callback skips auto-selection when it is null.
     */
    private FlowsheetSelectionListener listener;

    public static FlowsheetListFragment newInstance() {
        return new FlowsheetListFragment();
    }

    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;
    private BottomButton manageButton;

    /**
     * Filled by the load callback in the order the server returns them. buildAdapter and
     * syncGoogleFitRows read these lists, and auto-selection uses the first active entry.
     */
    private final List<Flowsheet> activeFlowsheets = new ArrayList<>();
    private final List<Flowsheet> completedFlowsheets = new ArrayList<>();
    /**
     * Keyed by row data type. syncGoogleFitRows fills these with each eligible row's name and, in
     * rowDecimals, its decimals.
     */
    private final HashMap<Integer, String> rowNames = new HashMap<>();
    /**
     * Entries are put and never removed, so a later sync overwrites keys it sees again and keeps
     * the rest.
     */
    private final HashMap<Integer, Integer> rowDecimals = new HashMap<>();

    /**
     * Null until the account info request succeeds; onActivityResult returns early while it is
     * still null.
     */
    private GoogleFitInfo googleFitInfo;
    private GoogleFitJobManager googleFitJobManager;
    /**
     * Set when the user accepts the relink dialog. It is passed to the listener as
     * updateGoogleFit, and it makes showFlowsheet and the manage button open the links screen with
     * authorization.
     */
    private boolean relinkRequested;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the host context itself, so a host that does not implement the interface
        // always gets the list view, even with one active flowsheet.
        if (context instanceof FlowsheetSelectionListener) {
            listener = (FlowsheetSelectionListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated starts the load whose callbacks query and
        // cancel its sync.
        googleFitJobManager = new GoogleFitJobManager(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_tmh_flowsheet_list_fragment, container, false);
        root.setBackgroundColor(Session.getServerSenaryColor());

        loadingView = root.findViewById(R.id.wp_flowsheet_list_Loading);
        recyclerView = root.findViewById(R.id.wp_general_fragment_container);
        emptyView = root.findViewById(R.id.wp_flowsheet_list_empty);
        manageButton = root.findViewById(R.id.wp_manage_connections);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The request runs on every view creation, and its callbacks use the views looked up in
        // onCreateView.
        FlowsheetRequests.getFlowsheets(new FlowsheetRequests.FlowsheetsCallback() {
            @Override
            public void onSuccess(List<Flowsheet> flowsheets) {
                // Clearing first keeps a repeated load from duplicating entries in either group.
                activeFlowsheets.clear();
                completedFlowsheets.clear();
                for (Flowsheet flowsheet : flowsheets) {
                    if (flowsheet.isActive()) {
                        activeFlowsheets.add(flowsheet);
                    } else {
                        completedFlowsheets.add(flowsheet);
                    }
                }

                boolean shouldShowFlowsheet = false;
                // Example: one active, zero completed and an attached listener skips building the
                // adapter. One active plus one completed builds the list instead.
                if (activeFlowsheets.size() == 1 && completedFlowsheets.isEmpty() && listener != null) {
                    shouldShowFlowsheet = true;
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(buildAdapter());
                }

                // The loading view stays visible until one of refreshGoogleFitLinks' paths hides
                // it or hands off to the listener.
                refreshGoogleFitLinks(shouldShowFlowsheet);
            }

            @Override
            public void onEmpty() {
                // No flowsheets at all means no Google Fit check is made and only the empty
                // message is shown.
                loadingView.setVisibility(View.GONE);
                emptyView.setText(R.string.wp_flowsheet_list_empty);
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(ServiceResult result) {
                loadingView.setVisibility(View.GONE);
                onWebServiceTaskFailed(result, true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one openGoogleFitLinks uses.
        if (requestCode == 1) {
            if (googleFitInfo == null) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                ArrayList<LinkedDevice> linkedDevices = data.getParcelableArrayListExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS");
                if (linkedDevices != null) {
                    googleFitInfo.setDevices(linkedDevices);
                }

                // Status 0 leaves the link state unchanged. A positive status marks the link
                // linked and active, and a negative one sets both to false; for example, -1 gives
                // setLinked(false).
                int result = data.getIntExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS", 0);
                if (result != 0) {
                    googleFitInfo.getLinkInformation().setLinked(result > 0);
                    googleFitInfo.getLinkInformation().setActive(result > 0);
                }

                updateManageButton();

                // The reload flag only drops the session's cached flowsheet data; this list is not
                // reloaded here.
                if (data.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", false)) {
                    // Clear the cached flowsheet data
                    Session.clearFlowsheetData();
                }
            }
        }
    }

    /**
     * Every path ends either by calling the listener with the single active flowsheet or by hiding
     * the loading view and showing the list. Only the success path with linkable, eligible rows
     * goes through showFlowsheet with Google Fit data.
     */
    private void refreshGoogleFitLinks(final boolean shouldShowFlowsheet) {
        if (GoogleFitHelper.isPatientEnteredFlowsheetsEnabled()) {
            GoogleFitHelper.loadExternalAccountInfo(googleFitJobManager.getLinkedId(), new GoogleFitHelper.AccountInfoCallback() {
                @Override
                public void onSuccess(GoogleFitInfo data) {
                    googleFitInfo = data;

                    boolean found = false;
                    // An index loop lets the matching entry be removed and the loop left
                    // immediately, so the removal never shifts an element still to be visited.
                    for (int i = 0; i < googleFitInfo.getDevices().size(); i++) {
                        LinkedDevice device = googleFitInfo.getDevices().get(i);
                        // Each linked device's id is compared with this device's id. The match is
                        // removed, so the device list passed on excludes this device.
                        if (DeviceManager.getOrCreateDeviceId().equals(device.getId())) {
                            // Remove this device from the linked devices
                            googleFitInfo.getDevices().remove(i);

                            // Automatically unlink the Android device if there is no longer a synced connection
                            if (!googleFitJobManager.isScheduled()) {
                                // The unlink is fired with no callback, and the stored linked-user
                                // key is dropped right away without waiting for a result.
                                GoogleFitHelper.unlinkExternalAccount(DeviceManager.getOrCreateDeviceId(), null);
                                AppPreferences.removeSysPreference("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                            }

                            found = true;
                            break;
                        }
                    }

                    // If the server no longer lists this device but a sync job is still scheduled
                    // locally, the job is cancelled.
                    if (!found && googleFitJobManager.isScheduled()) {
                        googleFitJobManager.cancelSync();
                    }

                    // syncGoogleFitRows fills rowNames, rowDecimals and the enabled rows, and those
                    // must be set before showFlowsheet reads them. Because of the short-circuit it
                    // runs only when linking is allowed.
                    if (googleFitInfo.getAllowExternalAccountLinking() && syncGoogleFitRows()) {
                        // The shell id joins the branding key with the account id and is compared
                        // with the stored linked-user value.
                        String shellId = BrandingStrings.getCurrentKey() + Session.getCurrentAccountId();
                        String linkedUser = AppPreferences.getStringOrDefault("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", "");
                        // The relink prompt appears only when no sync job is scheduled and the
                        // stored user equals this account's shell id. For example, a stored value
                        // equal to shellId with no scheduled job shows the dialog.
                        if (googleFitJobManager.isScheduled() || !linkedUser.equals(shellId)) {
                            showFlowsheet(shouldShowFlowsheet);
                        } else {
                            // Prompt the user to relink Google Fit
                            AppPreferences.removeSysPreference("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                            // onDismiss, not the button handlers, continues to showFlowsheet; the
                            // positive button only records the relink request before that.
                            DialogHelper.YesNoListener listener = new DialogHelper.YesNoListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int id) {
                                    relinkRequested = true;
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showFlowsheet(shouldShowFlowsheet);
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int id) {}
                            };

                            DialogHelper.showYesNoDialogFromResIds(getContext(), 0, R.string.wp_google_fit_upgrade_app_relink, R.string.wp_google_fit_upgrade_app_relink_positive, R.string.wp_google_fit_upgrade_app_relink_negative, listener);
                        }
                    } else {
                        // Reached when linking is not allowed or no row qualifies, so the listener
                        // gets no Google Fit data.
                        if (shouldShowFlowsheet) {
                            listener.onFlowsheetSelected(activeFlowsheets.get(0), null, null, null, null, relinkRequested);
                        } else {
                            loadingView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onError(ServiceResult result) {
                    // A failed account info request falls back to the same hand-off or list reveal
                    // as when Google Fit is unavailable.
                    if (shouldShowFlowsheet) {
                        listener.onFlowsheetSelected(activeFlowsheets.get(0), null, null, null, null, relinkRequested);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (shouldShowFlowsheet) {
            // With patient-entered flowsheets disabled, no account info is requested and the
            // listener gets null Google Fit data.
            listener.onFlowsheetSelected(activeFlowsheets.get(0), null, null, null, null, relinkRequested);
        } else {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Depends on syncGoogleFitRows having already filled rowNames, rowDecimals and the enabled
     * rows, since both branches read them.
     */
    private void showFlowsheet(boolean shouldShowFlowsheet) {
        if (shouldShowFlowsheet) {
            listener.onFlowsheetSelected(activeFlowsheets.get(0), googleFitInfo, rowNames, rowDecimals, buildRowUnits(), relinkRequested);
        } else {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            updateManageButton();
            showGoogleFitSetup();

            if (relinkRequested) {
                // After an accepted relink, the links screen opens with authorization shown, once
                // the manage button and setup prompt are in place.
                openGoogleFitLinks(true);
            }
        }
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> buildAdapter() {
        // The Active header is added only when both groups are non-empty, while the Completed
        // header is added whenever completed flowsheets exist. For example, 0 active and 2
        // completed gives [Completed header, c1, c2], and 2 active with 0 completed gives [a1,
        // a2].
        boolean hasSectionHeaders = !activeFlowsheets.isEmpty() && !completedFlowsheets.isEmpty();
        List<Flowsheet> flowsheetItems = new ArrayList<>();

        if (hasSectionHeaders) {
            flowsheetItems.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_active)));
        }

        flowsheetItems.addAll(activeFlowsheets);

        if (!completedFlowsheets.isEmpty()) {
            flowsheetItems.add(new FlowsheetSectionHeader(getString(R.string.wp_flowsheet_completed)));
            flowsheetItems.addAll(completedFlowsheets);
        }

        return new FlowsheetAdapter(flowsheetItems);
    }

    private void updateManageButton() {
        manageButton.setVisibility(View.GONE);
        // The button title comes from the helper, based on the current job state and account info.
        manageButton.setText(TrackMyHealthHelper.getGoogleFitTitleRes(googleFitJobManager, googleFitInfo));
        // The bottom padding leaves room for the button so it does not cover the last list row.
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button));
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // relinkRequested is read at click time, not when this listener is created.
                openGoogleFitLinks(relinkRequested);
            }
        });
        manageButton.setRecyclerView(recyclerView);
        manageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only active flowsheets are scanned. A data type counts when it is both in googleFitInfo's
     * allowed rows and a Google Fit row type. The set drops duplicates across flowsheets, while in
     * the maps the last matching row wins. When nothing qualifies it returns false and leaves the
     * enabled rows unchanged.
     */
    private boolean syncGoogleFitRows() {
        Set<Integer> enabledRows = new HashSet<>();
        for (Flowsheet flowsheet : activeFlowsheets) {
            for (FlowsheetRow row : flowsheet.getRows()) {
                final int dataType = row.getDataType();
                HealthDataType type = HealthDataType.toDataType(dataType);

                // Only rows allowed for Google Fit
                if (isAllowedRow(type) && type.isGoogleFitRow()) {
                    enabledRows.add(dataType);

                    String name = row.getName();
                    // Blood pressure component rows share one title, so each component type maps
                    // to the same display name.
                    if (TrackMyHealthHelper.isBloodPressureTypeId(dataType)) {
                        // Use the generic Blood Pressure title for component rows
                        name = getString(R.string.wp_flowsheet_blood_pressure);
                    }

                    rowNames.put(dataType, name);
                    rowDecimals.put(dataType, row.getDecimals());
                }
            }
        }

        if (!enabledRows.isEmpty()) {
            // Copies the set into an int array; the order follows HashSet iteration and is
            // unspecified.
            int[] dataTypes = new int[enabledRows.size()];
            int i = 0;
            for (int row : enabledRows) {
                dataTypes[i] = row;
                i++;
            }
            
            googleFitInfo.setEnabledRows(dataTypes);
            return true;
        }

        return false;
    }

    /**
     * Linear scan over the allowed rows; it returns false when the allowed list is empty.
     */
    private boolean isAllowedRow(HealthDataType type) {
        for (AllowedRowInformation allowed : googleFitInfo.getAllowedRows()) {
            if (allowed.getType() == type) {
                return true;
            }
        }
        
        return false;
    }

    private void showGoogleFitSetup() {
        // Accepting the prompt opens the links screen with authorization, and cancelling does
        // nothing further.
        TrackMyHealthHelper.promptSyncNewRows(getContext(), googleFitJobManager, googleFitInfo, rowNames, new FlowsheetActionListener() {
            @Override
            public void onAction() {
                openGoogleFitLinks(true);
            }

            @Override
            public void onCancel() {}
        });
    }

    private void openGoogleFitLinks(boolean showAuthorization) {
        Intent intent = GoogleFitLinksActivity.createIntent(getContext(), googleFitInfo, rowNames, rowDecimals, buildRowUnits(), showAuthorization);
        // Request code 1 routes the result back to onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Built fresh on each call from googleFitInfo's allowed rows, so it needs that info to be
     * loaded first.
     */
    private HashMap<Integer, String> buildRowUnits() {
        // Maps each data type value to its unit and skips allowed rows that have no unit.
        HashMap<Integer, String> rowUnits = new HashMap<>();

        for (AllowedRowInformation info : googleFitInfo.getAllowedRows()) {
            String unit = info.getUnit();
            if (!StringUtils.isNullOrEmpty(unit)) {
                rowUnits.put(info.getType().getValue(), unit);
            }
        }

        return rowUnits;
    }
}
