package epic.mychart.android.library.googlefit;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MyChart Fragment for connecting and disconnecting a linked Google Fit account.
 */
public class GoogleFitLinksFragment extends MyChartFragment {
    private static final String ARG_GOOGLE_FIT_INFO = GoogleFitLinksFragment.class.getName() + "#KEY_GOOGLE_FIT_INFO";
    private static final String ARG_GOOGLE_FIT_DECIMALS = GoogleFitLinksFragment.class.getName() + "#KEY_GOOGLE_FIT_DECIMALS";
    private static final String ARG_GOOGLE_FIT_ROW_NAME = GoogleFitLinksFragment.class.getName() + "#KEY_GOOGLE_FIT_ROW_NAME";
    private static final String ARG_GOOGLE_FIT_WEIGHT_UNIT = GoogleFitLinksFragment.class.getName() + "#KEY_GOOGLE_FIT_WEIGHT_UNIT";
    private static final String ARG_GOOGLE_FIT_TRY_SIGN_IN = GoogleFitLinksFragment.class.getName() + "#KEY_GOOGLE_FIT_TRY_SIGN_IN";

    private static final String REQUEST_RELOAD_READINGS = GoogleFitLinksFragment.class.getName() + "#KEY_RELOAD_READINGS";

    private static final int REQUEST_CONNECT_GOOGLE_FIT = 1979;

    private static final String EXTRA_CONNECTION_STATUS = GoogleFitLinksFragment.class.getName() + "#KEY_CONNECTION_STATUS";
    private static final String EXTRA_OTHER_CONNECTIONS = GoogleFitLinksFragment.class.getName() + "#KEY_OTHER_CONNECTIONS";

    public static GoogleFitLinksFragment newInstance(
            GoogleFitInfo googleFitInfo,
            HashMap<Integer, String> nameMap,
            HashMap<Integer, Integer> decimalsMap,
            HashMap<Integer, String> unitMap,
            boolean trySignIn
    ) {
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();

        if (googleFitInfo != null) {
            Bundle args = new Bundle();
            args.putParcelable(ARG_GOOGLE_FIT_INFO, googleFitInfo);
            args.putSerializable(ARG_GOOGLE_FIT_ROW_NAME, nameMap);
            args.putSerializable(ARG_GOOGLE_FIT_DECIMALS, decimalsMap);
            args.putSerializable(ARG_GOOGLE_FIT_WEIGHT_UNIT, unitMap);
            args.putBoolean(ARG_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
            fragment.setArguments(args);
        }

        return fragment;
    }

    // UI elements.
    private TextView m_lastSyncText;
    private LinearLayout m_linkedRowsRoot;
    private TextView m_linkedRowsHeader;

    // Subtitle views of the linked rows by row type.
    private final Map<Integer, TextView> m_rowSubtitles = new HashMap<>();

    private LinearLayout m_linkedDevicesRoot;
    private TextView m_linkedDevicesHeader;

    // Job manager for sync & settings.
    private GoogleFitJobManager m_jobManager;

    // From arguments.
    private GoogleFitInfo m_fitInfo;
    private HashMap<Integer, String> m_rowNames;
    private HashMap<Integer, Integer> m_decimals;
    private HashMap<Integer, String> m_rowUnits;

    // Linked id from the service.
    private String m_linkedId;

    // Settings values from storage or UI.
    private boolean m_wifiOnly;

    // If true, try to sign in on start with previous credentials.
    private boolean m_trySignIn;

    // Google sign in.
    private GoogleSignInOptions m_signInOptions;
    private GoogleSignInClient m_signInClient;

    // Account info.
    private String m_accountEmail = "";
    private String m_refreshToken = "";
    private String m_accessToken = "";
    private long m_tokenExpiry = 0;

    private String m_clientId = "";
    private String m_clientSecret = "";

    // Enabled and disabled rows.
    private final Set<Integer> m_enabledRows = new HashSet<>();
    private final Set<Integer> m_disabledRows = new HashSet<>();

    // Whether a link is in progress.
    private boolean m_linkInProgress;

    // UI - Sync status that displays when loading a sync request.
    private View m_syncingView;
    private TextView m_loadingMessage;

    // UI - Root of the links content.
    private View m_contentRoot;

    // UI - The Image, TextView, and Switch that (de)connect from GoogleFit.
    private View m_switchContainer;
    private Switch m_switch;
    private TextView m_helpText;

    // UI - The images represents either this mobile device (a phone),
    // the connection type (off = dotted arrow, on = straight arrow),
    // and the paired service (GoogleFit).
    private ImageView m_profileImage;
    private ImageView m_connectingImage;

    // UI - The mail text when off (e.g. "Google Fit" instead of the user's account email).
    private TextView m_mailText;
    private TextView m_patientNameText;

    // UI - Root of the data switch.
    private View m_dataSwitchRoot;

    // UI - Allow/Disallow data switch.
    private View m_dataSwitchContainer;
    private Switch m_dataSwitch;

    // When true (default false), we should reconnect after disconnect.
    // Set when the user confirms replacing an existing connection.
    private boolean m_reconnectAfterDisconnect;

    // Sync request handling.
    private boolean m_syncRunning;
    private final Intent m_resultIntent = new Intent();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        m_clientId = GoogleFitHelper.getClientId(getContext());
        m_clientSecret = GoogleFitHelper.getClientSecret(getContext());

        m_jobManager = new GoogleFitJobManager(getContext());
        m_wifiOnly = m_jobManager.isWifiOnly();

        Bundle args = getArguments();
        if (args != null) {
            m_fitInfo = args.getParcelable(ARG_GOOGLE_FIT_INFO);
            m_rowNames = (HashMap<Integer, String>) args.getSerializable(ARG_GOOGLE_FIT_ROW_NAME);
            m_decimals = (HashMap<Integer, Integer>) args.getSerializable(ARG_GOOGLE_FIT_DECIMALS);
            m_rowUnits = (HashMap<Integer, String>) args.getSerializable(ARG_GOOGLE_FIT_WEIGHT_UNIT);
            m_trySignIn = args.getBoolean(ARG_GOOGLE_FIT_TRY_SIGN_IN, false);
        }

        // Load enabled rows before the Switch and Image handlers occur.
        loadEnabledRows();

        // Create the sign in options for this instance.
        initSignInOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_gft_google_fit_links, container, false);

        root.setBackgroundColor(Session.getServerSenaryColor());

        // Syncing = Loading message.
        m_syncingView = root.findViewById(R.id.wp_google_fit_syncing);
        m_loadingMessage = m_syncingView.findViewById(R.id.wp_loading_message);
        m_loadingMessage.setText(R.string.wp_google_fit_syncing);

        // Root view contains on/off view and row views.
        m_contentRoot = root.findViewById(R.id.wp_google_fit_links_root);

        // On/Off Switch with: Image [Phone -> {'Switch' - arrow} -> Google Fit Image]

        m_switchContainer = root.findViewById(R.id.wp_google_fit_switch_container);
        m_switch = root.findViewById(R.id.wp_google_fit_switch);
        m_helpText = root.findViewById(R.id.wp_google_fit_help_text_view);
        m_helpText.setText(getOffHelpText());

        m_switchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_switch.isChecked()) { // Turning off.
                    confirmDisconnect();
                } else { // Turning on.
                    confirmConnect();
                }
            }
        });

        m_profileImage = root.findViewById(R.id.wp_google_profile_image);
        m_connectingImage = root.findViewById(R.id.wp_google_mychart_connecting);
        m_mailText = root.findViewById(R.id.wp_google_mail);

        // RTL mirrors images.
        if (MyChartManager.isRightToLeft()) {
            m_connectingImage.setScaleX(-1);
            m_connectingImage.setScaleY(-1);
        }

        // Patient name.
        m_patientNameText = root.findViewById(R.id.wp_patient_full_name);
        m_patientNameText.setText(Session.getCurrentNickname());

        // Sync on alternative connection (wifi/data)

        m_dataSwitchRoot = root.findViewById(R.id.wp_data_switch_root);
        m_dataSwitchContainer = root.findViewById(R.id.wp_data_switch_container);
        m_dataSwitch = root.findViewById(R.id.wp_data_switch);
        m_dataSwitch.setChecked(m_wifiOnly);

        m_dataSwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_wifiOnly = !m_dataSwitch.isChecked();
                m_dataSwitch.setChecked(m_wifiOnly);

                saveSettings();
            }
        });

        // Linked rows use a static header.
        m_linkedRowsRoot = root.findViewById(R.id.wp_google_fit_linked_rows_root);
        m_linkedRowsHeader = root.findViewById(R.id.wp_google_fit_linked_rows_header);
        m_linkedRowsHeader.setTextColor(Session.getServerQuaternaryColor());

        // Last sync time.
        m_lastSyncText = root.findViewById(R.id.wp_google_fit_last_sync);

        // Linked devices use a static header.
        m_linkedDevicesRoot = root.findViewById(R.id.wp_google_fit_linked_devices_root);
        m_linkedDevicesHeader = root.findViewById(R.id.wp_google_fit_linked_devices_header);
        m_linkedDevicesHeader.setTextColor(Session.getServerQuaternaryColor());

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Build the linked rows.
        buildLinkedRows();

        // If we're scheduled or trySignIn and successfully log in, make sure we update UI accordingly.
        boolean isScheduledOrTrySignIn = m_jobManager.isScheduled() || m_trySignIn;

        if (isScheduledOrTrySignIn) {
            // Check early. Update back after login.
            if (m_switch != null) {
                // Checked before sign-in finishes so the screen does not flash the off state.
                // onSignedIn or updateLinkedUi sets the final state.
                m_switch.setChecked(true);
            }

            // Use local data for refresh token and Id.
            if (m_jobManager.isScheduled() && m_trySignIn) {
                m_refreshToken = m_jobManager.getRefreshToken();
                m_linkedId = m_jobManager.getLinkedId();
                saveSettings();
            }

            // Prevent switch from being checked if login fails.
            m_trySignIn = false;

            // Start the sign in activity and attempt to restore previous credentials.
            startSignIn();
        } else {
            m_contentRoot.setVisibility(View.VISIBLE);
        }

        // Build linked device rows from pairs received from service.
        buildLinkedDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CONNECT_GOOGLE_FIT) {
            com.google.android.gms.tasks.Task<GoogleSignInAccount> signInTask =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(signInTask);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (m_switch != null && m_switch.isChecked()) {
            if (menu.findItem(R.id.wp_gft_sync_now) == null) {
                inflater.inflate(R.menu.wp_gft_sync, menu);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forcibly sync the data and process.
        int id = item.getItemId();
        if (id == R.id.wp_gft_sync_now) {
            startSync(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean isLinkInProgress() {
        return m_linkInProgress;
    }

    // region Syncing

    /**
     * Begin the sync of the readings.
     * @param finish Whether the activity should finish on completion.
     */
    public void startSync(boolean finish) {
        // Guards against overlapping syncs. The flag is reset only in the fetch callbacks, so a
        // fetch that never calls back blocks later syncs.
        if (m_syncRunning) { // Already in progress.
            return;
        }

        m_syncRunning = true;

        // Do not skip the initial sync.
        AppPreferences.setBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);

        // Show loading after boolean is set.
        m_syncingView.setVisibility(View.VISIBLE);
        m_contentRoot.setVisibility(View.INVISIBLE);

        // Fall back to the stored refresh token.
        if (StringUtils.isNullOrEmpty(m_refreshToken)) {
            m_refreshToken = m_jobManager.getRefreshToken();
        }

        // Perform the request.
        runSync(finish);
    }

    /**
     * Runs on startSync() to initiate the commands for loading the sync data.
     * @param finish Whether the activity should finish on completion.
     */
    private void runSync(final boolean finish) {
        // Captured before the async fetch. It may be null if the view is gone, and then a Toast is
        // used instead of a Snackbar.
        final View root = getView();

        // Read the Google Fit readings and sync the data.
        final ReadingsFetchTask fetchTask = new ReadingsFetchTask(
                getContext(),
                m_linkedId,
                m_refreshToken,
                m_clientId,
                m_clientSecret,
                m_fitInfo.getMaxSyncDays(),
                getEnabledRowTypes(),
                m_rowUnits,
                new ReadingsFetchTask.Callback() {
                    @Override
                    public void onReadings(List<FlowsheetReading> readings, final Map<Integer, String> pageTokens) {
                        GoogleFitHelper.syncReadings(
                                MyChartManager.getUrlForWebServices(),
                                DeviceManager.getOrCreateDeviceId(),
                                m_linkedId,
                                GoogleFitHelper.isGoogleFitMultiRowEnabled(),
                                m_decimals,
                                readings,
                                m_wifiOnly,
                                getEnabledRowNames(),
                                true,
                                new GoogleFitHelper.SyncCallback() {
                            @Override
                            public void onResult(SyncResult result) {
                                m_syncRunning = false;

                                // Refresh the row subtitles and the last sync time.
                                refreshReadings();

                                // Hide the loading indicator if not forced and show the UI.
                                if (!finish) {
                                    m_syncingView.setVisibility(View.GONE);
                                    m_contentRoot.setVisibility(View.VISIBLE);
                                }

                                if (result == SyncResult.SUCCESS) {
                                    // If success, display success + refresh link information.
                                    m_resultIntent.putExtra(REQUEST_RELOAD_READINGS, true);
                                    getActivity().setResult(Activity.RESULT_OK, m_resultIntent);

                                    // Success = save all page tokens locally.
                                    for (int rowType : pageTokens.keySet()) {
                                        GoogleFitPageTokens.savePageToken(
                                                m_linkedId,
                                                rowType,
                                                pageTokens.get(rowType)
                                        );
                                    }

                                    String successMessage = getString(
                                            R.string.wp_google_fit_sync_now_message,
                                            MyChartManager.getApplicationName(getContext())
                                    );

                                    // Only use Snackbar when already on screen.
                                    if (!finish && root != null) {
                                        final Snackbar snackbar = Snackbar.make(
                                                root,
                                                successMessage,
                                                Snackbar.LENGTH_LONG
                                        );

                                        snackbar.show();
                                    } else {
                                        Toast.makeText(
                                                getContext(),
                                                successMessage,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                } else { // Error message.
                                    // Disconnect/Timeout/ServerError
                                    int resultId;

                                    switch (result) {
                                        case DISCONNECTED:
                                            // The link was removed from somewhere else, so this
                                            // device signs out and clears its local state.
                                            disconnectGoogleFit();
                                            resultId = R.string.wp_google_fit_disconnected_another_device;
                                            break;
                                        case TIMEOUT:
                                            resultId = R.string.wp_google_fit_sync_fail_timeout;
                                            break;
                                        default:
                                            resultId = R.string.wp_google_fit_sync_fail_server_error;
                                            break;
                                    }

                                    // Toast or Dialog depending on usage.
                                    if (finish) {
                                        Toast.makeText(getContext(), resultId, Toast.LENGTH_LONG).show();
                                    } else {
                                        DialogHelper.showAlertFromResId(getContext(), resultId);
                                    }
                                }

                                // Set the link as completed and finish if requested.
                                m_linkInProgress = false;
                                if (finish) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNoData() {
                        m_syncRunning = false;
                        m_linkInProgress = false;

                        // Hide the loading indicator if not forced and show the UI.
                        if (!finish) {
                            m_syncingView.setVisibility(View.GONE);
                            m_contentRoot.setVisibility(View.VISIBLE);
                            updateLastSyncLabel();
                        }

                        // Display a Snackbar (if already on screen) or Toast.
                        if (!finish && root != null) {
                            Snackbar snackbar = Snackbar.make(root, R.string.wp_google_fit_sync_now_no_new_data_message, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    R.string.wp_google_fit_sync_now_no_new_data_message,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        // Finish the activity if requested.
                        if (finish) {
                            getActivity().finish();
                        }
                    }
                });

        fetchTask.execute();
    }

    // endregion

    // region Sign-in/Account

    /**
     * Sets up the sign-in client options.
     */
    private void initSignInOptions() {
        List<GoogleFitScope> includedScopes = GoogleFitScope.getEnabledScopes();

        // The first scope is passed on its own, the remaining scopes as an array.
        Scope first = null;
        // Sized one less than the scope count because the first scope is passed separately. An
        // empty scope list gives a size of -1 and throws NegativeArraySizeException.
        Scope[] scopes = new Scope[includedScopes.size() - 1];

        int index = 0;
        for (GoogleFitScope otherScope : includedScopes) {
            // The first entry is taken as the lead scope. With 3 enabled scopes, first holds scope
            // 0 and scopes holds scopes 1 and 2 at indexes 0 and 1.
            if (first == null) {
                first = new Scope(otherScope.getScope());
            } else {
                scopes[index++] = new Scope(otherScope.getScope());
            }
        }

        // Sign in options with offline access.
        m_signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(first, scopes)
                .requestEmail()
                .requestServerAuthCode(m_clientId, true)
                .build();

        // Final sign in client.
        m_signInClient = GoogleSignIn.getClient(getContext(), m_signInOptions);
    }

    /**
     * Confirms/denies the start of a connection attempt to Google Fit.
     */
    private void confirmConnect() {
        // If there is an existing connection/attempt, prompt the user to cancel it.
        if (!m_jobManager.isScheduled() && m_jobManager.isAnyJobScheduled()) {
            String title = getString(R.string.wp_google_fit_existing_title);
            String message = getString(R.string.wp_google_fit_existing_message, Session.getCurrentName(), Session.getBrandName());
            String positive = getString(R.string.wp_google_fit_existing_positive_button);
            String negative = getString(R.string.wp_google_fit_existing_negative_button);

            DialogHelper.showYesNoDialog(getContext(), title, message, positive, negative, new DialogHelper.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    onExistingAccountConfirmed();
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        } else {
            // Connect immediately
            startSignIn();
        }
    }

    /**
     * Callback for the confirmConnect() state.
     */
    private void onExistingAccountConfirmed() {
        // Cancel the existing sync and reconnect after disconnecting.
        m_jobManager.cancelSync();
        // The reconnect happens in two steps: onSignedIn sees this flag and disconnects first,
        // then the disconnect callback clears it and signs in again.
        m_reconnectAfterDisconnect = true;
        startSignIn();
    }

    private void saveSettings() {
        m_jobManager.schedule(m_wifiOnly, buildSyncArguments());
    }

    /**
     * Starts the sign in process and opens the account picker.
     */
    private void startSignIn() {
        // Use last result when it's the same account.
        GoogleSignInAccount latest = GoogleSignIn.getLastSignedInAccount(getContext());

        // The cached account is reused only while a sync job is scheduled and a refresh token is
        // stored. Otherwise the picker opens so a new server auth code can be obtained.
        boolean useLatestWhenAvailable = m_jobManager.isScheduled();
        boolean hasRefreshToken = !StringUtils.isNullOrEmpty(m_jobManager.getRefreshToken());

        if (latest != null && useLatestWhenAvailable && hasRefreshToken) {
            // false skips the token exchange, because the stored refresh token is used instead.
            onSignedIn(latest, false);
        } else {
            // Open the account picker.
            Intent intent = m_signInClient.getSignInIntent();
            startActivityForResult(intent, REQUEST_CONNECT_GOOGLE_FIT);
        }
    }

    /**
     * Prompts the user after confirming they wish to disconnect.
     */
    private void confirmDisconnect() {
        String title = getString(R.string.wp_google_fit_disconnect_title);
        String message = getString(R.string.wp_google_fit_disconnect_message, Session.getServer().getDisplayName(), Session.getCurrentNickname());
        String positive = getString(R.string.wp_google_fit_disconnect_positive_button);
        String negative = getString(R.string.wp_google_fit_disconnect_negative_button);

        DialogHelper.showYesNoDialog(getContext(), title, message, positive, negative, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                disconnectGoogleFit();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog , int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Disconnects the current user's Google Fit account.
     */
    private void disconnectGoogleFit() {
        // Cancel all pending tasks and logout of the current account.

        m_jobManager.cancelSync();
        m_signInClient.signOut().addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                // On failure only the content is shown again. The switch, tokens and link id stay
                // as they were.
                if (task.isSuccessful()) {
                    // Accounts are all logged out.
                    updateLinkedUi(false, false);
                    clearAccountState();

                    if (m_reconnectAfterDisconnect) {
                        // Reconnect after the disconnect.
                        m_reconnectAfterDisconnect = false;
                        // Clearing the flag before signing in stops onSignedIn from disconnecting
                        // again in a loop.
                        startSignIn();
                    }
                } else {
                    // Task didn't complete, show the content again.
                    m_contentRoot.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Result from signing in to Google account.
     * This is the callback from launching the account picker.
     * @param completedTask The task that completed.
     */
    private void handleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> completedTask) {
        GoogleSignInAccount account = null;

        try {
            // Signed in successfully
            account = completedTask.getResult(ApiException.class);
        } catch (ApiException e) {
            // Sign in failed; nothing more is done.
        }

        // A cancelled or failed picker turns the switch off and shows the content again.
        if (account != null) {
            // Sign in was success.
            onSignedIn(account, true);
        } else {
            if (m_switch != null) {
                m_switch.setChecked(false);
            }
            m_contentRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the signed in account.
     *
     * @param account Account needed for sign in.
     * @param getTokenInformation Whether to load the token information for the account's server auth code.
     */
    private void onSignedIn(GoogleSignInAccount account, boolean getTokenInformation) {
        // An account with no value here is treated as unusable. The switch is reset so the user
        // can choose again.
        if (account.getAccount() == null) {
            // Toggle away.
            m_switch.setChecked(false);

            // Let the user choose an account again.
            m_contentRoot.setVisibility(View.VISIBLE);

            return;
        }

        // Disconnect first when a reconnect is pending.
        if (m_reconnectAfterDisconnect) {
            disconnectGoogleFit();
            return;
        }

        m_accountEmail = account.getEmail();
        String code = account.getServerAuthCode();

        // A token exchange happens only for a fresh picker result that carries a server auth code.
        // Otherwise the UI is set up with whatever tokens are already held.
        if (getTokenInformation && !StringUtils.isNullOrEmpty(code)) {
            GoogleFitHelper.loadTokenInfoAsync(m_clientId, m_clientSecret, code, new GoogleFitHelper.TokenCallback() {
                @Override
                public void onSuccess(TokenInfo info) {
                    m_refreshToken = info.getRefreshToken();
                    m_accessToken = info.getAccessToken();
                    m_tokenExpiry = info.getExpiration();

                    updateLinkedUi(true, true);
                }

                @Override
                public void onFailure() {
                    // Token info could not be loaded.
                    DialogHelper.showOkDialogFromResIds(
                            getContext(),
                            0,
                            R.string.wp_generic_servererror,
                            0,
                            new DialogHelper.OkListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Exit, not the fragment, but the activity.
                                    getActivity().finish();
                                }

                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }
            });
        } else {
            updateLinkedUi(true, false);
        }
    }

    /**
     * Sync arguments to be saved locally. Apply to any sync calls.
     * @return The arguments for the sync call.
     */
    private PersistableBundle buildSyncArguments() {
        PersistableBundle args = new PersistableBundle();

        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", m_linkedId);

        // Multi row flag.
        args.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", getMultiRowFlag());

        // Token and client credentials. Fall back to the stored refresh token.
        if (StringUtils.isNullOrEmpty(m_refreshToken)) {
            m_refreshToken = m_jobManager.getRefreshToken();
        }
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", m_refreshToken);
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", m_clientId);
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", m_clientSecret);
        // m_fitInfo must be set here. A fragment created without arguments has none.
        args.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", m_fitInfo.getMaxSyncDays());

        // Enabled rows, when they exist.
        int[] enabledRowArray = getEnabledRowTypes();
        // Empty row sets are left out of the bundle rather than stored as empty arrays.
        if (enabledRowArray != null && enabledRowArray.length > 0) {
            args.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledRowArray);
        }

        // Disabled rows, when they exist.
        int[] disabledRowArray = getDisabledRowTypes();
        if (disabledRowArray != null && disabledRowArray.length > 0) {
            args.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRowArray);
        }

        // Wifi only.
        args.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", m_wifiOnly ? 1 : 0);

        // Decimals and unit arguments.
        args.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals", getDecimalsArray());
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", getRowUnitsString());

        // Keys.
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", BrandingStrings.getCurrentKey());
        args.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", Session.getCurrentAccountId());

        return args;
    }

    /**
     * Gets the enabled row types from the user population.
     * @return The rows the user enabled.
     */
    private int[] getEnabledRowTypes() {
        return toIntArray(m_enabledRows);
    }

    /**
     * Gets the disabled row types from the user population.
     * @return The rows the user disabled.
     */
    private int[] getDisabledRowTypes() {
        return toIntArray(m_disabledRows);
    }

    /**
     * Converts a set of enabled/disabled row types to an int array.
     * @return The converted int array, or null when the set is empty.
     */
    private int[] toIntArray(Set<Integer> set) {
        if (set.isEmpty()) {
            return null;
        }

        int[] rows = new int[set.size()];

        int index = 0;
        for (Integer row : set) {
            rows[index++] = row;
        }

        return rows;
    }

    /**
     * Decimals as an array rather than attached to a serializable object.
     * @return An integer array formatted as {key1, decimals1, key2, decimals2, ..., keyN, decimalsN}.
     */
    private int[] getDecimalsArray() {
        if (m_decimals == null || m_decimals.isEmpty()) {
            return new int[0];
        }

        // Each entry takes two slots. For example {1=2, 5=0} becomes {1, 2, 5, 0}, with the key
        // order following HashMap iteration.
        int size = m_decimals.size() * 2;
        int[] decimals = new int[size];
        int index = 0;

        for (int key : m_decimals.keySet()) {
            decimals[index++] = key;
            decimals[index++] = m_decimals.get(key);
        }

        return decimals;
    }

    /**
     * Gets the row units string from the map.
     * @return Colon-separated 'key:unit' pairs.
     */
    private String getRowUnitsString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        // Key:Unit String
        for (int key : m_rowUnits.keySet()) {
            if (first) {
                first = false;
            } else {
                builder.append(":");
            }

            // Pairs are joined with the same ':' used inside each pair. For example {3="kg",
            // 7="lb"} gives "3:kg:7:lb", which a reader splits into alternating keys and units.
            builder.append(key).append(":").append(m_rowUnits.get(key));
        }

        return builder.toString();
    }

    // endregion

    // region Display

    /**
     * Update the connected UI state.
     * @param on When true, display UI for active connection.
     * @param needToken Whether new token information was loaded; settings are then saved for an existing link.
     */
    private void updateLinkedUi(boolean on, boolean needToken) {
        // The switch may be null.
        if (m_switch != null) {
            m_switch.setChecked(on);
        }

        // Display the content.
        m_contentRoot.setVisibility(View.VISIBLE);

        if (on) {
            // Update help text, toggle case active.
            m_helpText.setText(getOnHelpText());

            // Dotted to straight arrow.
            m_connectingImage.setImageResource(R.drawable.wp_gft_arrow);

            // Display email and toggle on.
            m_mailText.setText(m_accountEmail);

            // Wifi-only toggle is actionable.
            m_dataSwitchRoot.setVisibility(View.VISIBLE);

            // This path applies only to an existing, active server link. A stored id is reused
            // instead of linking again.
            if (m_fitInfo.getLinkInformation().isLinked() && m_fitInfo.getLinkInformation().isActive()) {
                // Set the stored link ID.
                m_linkedId = m_jobManager.getLinkedId();

                if (!StringUtils.isNullOrEmpty(m_linkedId)) {
                    // Refresh the row subtitles and the last sync time.
                    refreshReadings();

                    // Track the linked user.
                    AppPreferences.setString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", BrandingStrings.getCurrentKey() + Session.getCurrentAccountId());

                    // Settings are saved only when new tokens arrived, so the scheduled job picks
                    // up the refresh token.
                    if (needToken) {
                        saveSettings();
                    }

                    m_linkedRowsRoot.setVisibility(View.VISIBLE);

                    // Show "first time" prompt, a Dialog that gives initial details on sync status.
                    showFirstTimePrompt();
                }
            }

            // If the device isn't linked yet, link it to the service.
            if (StringUtils.isNullOrEmpty(m_linkedId)) {
                // Hide the views until it is linked.
                m_linkedRowsRoot.setVisibility(View.INVISIBLE);

                GoogleFitHelper.linkExternalAccount(new GoogleFitHelper.LinkCallback() {
                    @Override
                    public void onSuccess(String deviceId) {
                        m_linkedId = deviceId;

                        // Refresh the row subtitles and the last sync time.
                        refreshReadings();

                        // Skip the initial sync.
                        AppPreferences.setBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);

                        // Track the linked user.
                        AppPreferences.setString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", BrandingStrings.getCurrentKey() + Session.getCurrentAccountId());

                        // Update linked information for the current user.
                        m_fitInfo.getLinkInformation().setLinked(true);
                        m_fitInfo.getLinkInformation().setActive(true);

                        // Status gets sent to the activity result.
                        m_resultIntent.putExtra(EXTRA_CONNECTION_STATUS, 1); // Active
                        getActivity().setResult(Activity.RESULT_OK, m_resultIntent);

                        m_linkInProgress = true;

                        // Store the token information.
                        GoogleFitHelper.saveToken(getContext(), m_linkedId, m_accessToken, m_tokenExpiry);

                        // Save settings *after* successfully receiving device ID callback.
                        saveSettings();

                        // Display the rows.
                        m_linkedRowsRoot.setVisibility(View.VISIBLE);

                        // Show "first time" prompt, a Dialog that gives initial details on sync status.
                        showFirstTimePrompt();
                    }

                    @Override
                    public void onError(ServiceResult serviceResult) {
                        // Display the rows.
                        m_linkedRowsRoot.setVisibility(View.VISIBLE);

                        // Display the web service failed dialog.
                        onWebServiceTaskFailed(serviceResult, true);
                    }
                });
            }
        } else {
            // Cancel the sync job.
            m_jobManager.cancelSync();

            // Update help text, toggle case not active.
            m_helpText.setText(getOffHelpText());

            // Dotted arrow.
            m_connectingImage.setImageResource(R.drawable.wp_gft_arrow_dotted);

            // Display the Google Fit name and toggle off.
            m_mailText.setText(R.string.wp_google_fit_name);

            // Wifi-only not yet actionable.
            m_dataSwitchRoot.setVisibility(View.GONE);

            m_profileImage.setImageResource(R.drawable.wp_gft_device);

            // Unlink this device when it is linked.
            if (!StringUtils.isNullOrEmpty(m_linkedId)) {
                GoogleFitHelper.unlinkExternalAccount(DeviceManager.getOrCreateDeviceId(), new GoogleFitHelper.LinkCallback() {
                    @Override
                    public void onSuccess(String ignored) {
                        // Forget the linked ID.
                        m_linkedId = null;

                        AppPreferences.removeSysPreference("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");

                        // Update linked information for the current user.
                        m_fitInfo.getLinkInformation().setLinked(false);
                        m_fitInfo.getLinkInformation().setActive(false);

                        // Status gets sent to the activity result.
                        m_resultIntent.putExtra(EXTRA_CONNECTION_STATUS, -1); // !Active
                        getActivity().setResult(Activity.RESULT_OK, m_resultIntent);
                    }

                    @Override
                    public void onError(ServiceResult serviceResult) {
                        onWebServiceTaskFailed(serviceResult, true);
                    }
                });
            }

            // Hide row listing and their data.
            m_linkedRowsRoot.setVisibility(View.GONE);
        }

        // Ensure the correct menu state.
        getActivity().invalidateOptionsMenu();

        // Always apply current settings for result.
        getActivity().setResult(Activity.RESULT_OK, m_resultIntent);
    }

    /**
     * Show a first-time message for syncing.
     */
    private void showFirstTimePrompt() {
        // The key has a session prefix, so the prompt shows once per session key.
        String first = AppPreferences.buildSessionKeyPrefix() + GoogleFitLinksFragment.class.getName() + "#ARG_FIRST_TIME_PROMPT";

        if (AppPreferences.getBooleanOrDefault(first, true)) {
            String title = getString(R.string.wp_google_fit_sync_enabled, getString(R.string.wp_google_fit_data_switch_text));

            DialogHelper.showMessage(getContext(), title);

            // Don't show again. User has been notified.
            AppPreferences.setBoolean(first, false);
        }
    }

    /**
     * Gets the help text for the connection being toggled off.
     * @return The help text.
     */
    private String getOffHelpText() {
        String appName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_off, appName);
    }

    /**
     * Gets the help text for the connection being toggled on.
     * @return The help text.
     */
    private String getOnHelpText() {
        String appName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_on, appName);
    }

    // endregion

    // region Row Display

    /**
     * Refresh the row subtitles and the last sync label.
     */
    private void refreshReadings() {
        // Row sub-title (timestamp)
        updateRowSubtitles();

        // Display the last sync time.
        updateLastSyncLabel();
    }

    /**
     * Updates the subtitles depending on whether synced data has come in for a particular measurement.
     */
    private void updateRowSubtitles() {
        for (int rowType : m_fitInfo.getEnabledRows()) {
            TextView linkSubtitle = m_rowSubtitles.get(rowType);

            // Notice if synced data has come in.
            long lastReading = ReadingsFetchTask.getLastReadingTime(m_linkedId, rowType);

            // Rows without a cell (e.g. diastolic) have no subtitle.
            if (lastReading > 0 && linkSubtitle != null) {
                // Set row subtitle time.
                String time = DateUtil.formatStyled(getContext(), new Date(lastReading), DateUtil.DateStyle.DATETIME);
                linkSubtitle.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, time));
            }
        }
    }

    /**
     * Updates the label that shows the current user when the last sync occurred.
     */
    private void updateLastSyncLabel() {
        // Format the time. Show nothing when invalid.
        long lastSyncTime = ReadingsFetchTask.getLastSyncTime(m_linkedId);

        if (lastSyncTime > 0) {
            String syncTime = DateUtil.formatStyled(getContext(), new Date(lastSyncTime), DateUtil.DateStyle.DATETIME);
            String syncTimeString = getString(R.string.wp_google_fit_last_sync_date_time, syncTime);

            m_lastSyncText.setText(syncTimeString);
            m_lastSyncText.setVisibility(View.VISIBLE);
        } else {
            // Only display when there has been a known sync in the past.
            m_lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and displays the linked rows.
     */
    private void buildLinkedRows() {
        m_rowSubtitles.clear();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (final int rowType : m_fitInfo.getEnabledRows()) {
            // Data type of the row.
            HealthDataType type = HealthDataType.toDataType(rowType);

            // Diastolic and rows without an image get no cell view.
            if (type == HealthDataType.DIASTOLIC || type.getImageResourceId() == 0) {
                continue;
            }

            final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_row_cell, m_linkedRowsRoot, false);
            ImageView image = row.findViewById(R.id.wp_google_fit_connected_row_image);
            TextView title = row.findViewById(R.id.wp_google_fit_linked_row_title);

            // Image and title from type.
            image.setImageResource(type.getImageResourceId());
            // The title comes from the name map. If the type is missing from the map, the title is
            // set to null.
            title.setText(m_rowNames.get(rowType));

            TextView linkSubtitle = row.findViewById(R.id.wp_google_fit_linked_row_subtitle);

            // Track the subtitle for later updates.
            m_rowSubtitles.put(rowType, linkSubtitle);

            // Switch for active/inactive row.
            final Switch rowSwitch = row.findViewById(R.id.wp_google_fit_row_switch);
            rowSwitch.setChecked(m_enabledRows.contains(rowType));

            // Notice if synced data has come in.
            long lastReading = ReadingsFetchTask.getLastReadingTime(m_linkedId, rowType);

            if (lastReading > 0) {
                // Set row subtitle time.
                String time = DateUtil.formatStyled(getContext(), new Date(lastReading), DateUtil.DateStyle.DATETIME);
                linkSubtitle.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, time));
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch is toggled through the row click, so its state is read before it
                    // flips.
                    boolean turningOn = !rowSwitch.isChecked();

                    rowSwitch.setChecked(turningOn);

                    if (turningOn) {
                        m_enabledRows.add(rowType);
                        m_disabledRows.remove(rowType);

                        // Systolic/diastolic will always be on together.
                        HealthDataType type = HealthDataType.toDataType(rowType);

                        // Save related row as well.
                        if (type == HealthDataType.SYSTOLIC) {
                            int relatedRow = HealthDataType.DIASTOLIC.getValue();
                            m_enabledRows.add(relatedRow);
                            m_disabledRows.remove(relatedRow);
                        } else if (type == HealthDataType.DIASTOLIC) {
                            int relatedRow = HealthDataType.SYSTOLIC.getValue();
                            m_enabledRows.add(relatedRow);
                            m_disabledRows.remove(relatedRow);
                        }
                    } else {
                        m_enabledRows.remove(rowType);
                        m_disabledRows.add(rowType);

                        // Systolic/diastolic will always be on together.
                        HealthDataType type = HealthDataType.toDataType(rowType);

                        // Turn off related row as well.
                        if (type == HealthDataType.SYSTOLIC) {
                            int relatedRow = HealthDataType.DIASTOLIC.getValue();
                            m_enabledRows.remove(relatedRow);
                            m_disabledRows.add(relatedRow);
                        } else if (type == HealthDataType.DIASTOLIC) {
                            int relatedRow = HealthDataType.SYSTOLIC.getValue();
                            m_enabledRows.remove(relatedRow);
                            m_disabledRows.add(relatedRow);
                        }
                    }

                    // Every toggle reschedules the job with the new enabled and disabled arrays.
                    saveSettings();
                }
            });

            m_linkedRowsRoot.addView(row);
        }
    }

    /**
     * Builds and displays the linked devices.
     */
    private void buildLinkedDevices() {
        if (m_fitInfo == null) {
            return;
        }

        final List<LinkedDevice> devices = m_fitInfo.getDevices();

        // Nothing to display when there are no linked devices.
        if (devices.isEmpty()) {
            return;
        }

        // Other connections has been received. Display the rows.
        m_linkedDevicesRoot.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Iterate backwards through the devices.
        for (int i = devices.size() - 1; i >= 0; i--) {
            final LinkedDevice device = devices.get(i);
            final LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_device_cell, m_linkedDevicesRoot, false);

            ImageView image = cell.findViewById(R.id.wp_google_fit_linked_device_image);

            // Set the iOS image when not available.
            if (!device.isAvailable()) {
                image.setImageResource(R.drawable.wp_gft_linked_device_ios);
            }

            TextView title = cell.findViewById(R.id.wp_google_fit_linked_device_title);
            title.setText(device.getName());

            String subtitleText = device.getInfo();

            // Display the subtitle when not empty and not available.
            if (!device.isAvailable() && !StringUtils.isNullOrEmpty(subtitleText)) {
                TextView subtitle = cell.findViewById(R.id.wp_google_fit_linked_device_subtitle);
                subtitle.setText(subtitleText);
                subtitle.setVisibility(View.VISIBLE);
            }

            ImageButton unlink = cell.findViewById(R.id.wp_google_fit_unlink);
            unlink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm whether the connection should be removed.
                    String message = getString(
                            R.string.wp_google_fit_disconnect_other_connection_title
                    );

                    String messageValue = getString(
                            R.string.wp_google_fit_disconnect_other_connection_message,
                            device.getName()
                    );

                    String positive = getString(
                            R.string.wp_google_fit_disconnect_other_connection_positive
                    );

                    String negative = getString(
                            R.string.wp_google_fit_disconnect_other_connection_negative
                    );

                    DialogHelper.showYesNoDialog(
                            getContext(),
                            message,
                            messageValue,
                            positive,
                            negative,
                            new DialogHelper.YesNoListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    unlinkDevice(device, cell);
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            }
                    );
                }
            });

            m_linkedDevicesRoot.addView(cell);
        }
    }

    /**
     * Unlinks a device from the local list and from the server.
     * @param device The device to unlink.
     * @param cell The linked device cell view (animates off the screen).
     */
    private void unlinkDevice(final LinkedDevice device, final LinearLayout cell) {
        final List<LinkedDevice> devices = m_fitInfo.getDevices();

        // Unlink the device on the server.
        GoogleFitHelper.unlinkExternalAccount(device.getId(), new GoogleFitHelper.LinkCallback() {
            @Override
            public void onSuccess(String ignored) {
                // The device and its cell are removed only after the server agrees.
                devices.remove(device);

                m_resultIntent.putParcelableArrayListExtra(EXTRA_OTHER_CONNECTIONS, new ArrayList<>(devices));
                getActivity().setResult(Activity.RESULT_OK, m_resultIntent);

                // Hide the header once the last device is removed.
                if (devices.isEmpty()) {
                    m_linkedDevicesHeader.setVisibility(View.GONE);
                }

                // Handle the animation.
                cell.animate()
                    .translationXBy(-cell.getWidth()) // Slide out negative.
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Remove the cell.
                            m_linkedDevicesRoot.removeView(cell);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
            }

            @Override
            public void onError(ServiceResult serviceResult) {
                // Display the web service failed dialog.
                onWebServiceTaskFailed(serviceResult, true);
            }
        });
    }

    // endregion

    // region Enabled Rows

    /**
     * Load the enabled rows from the user's previous selection.
     * When no sync is scheduled, all allowed rows are enabled.
     */
    private void loadEnabledRows() {
        // All allowed types returned by the service.
        int[] rowTypes = m_fitInfo.getEnabledRows();

        // Returning here leaves both row sets empty, so sync arguments omit the enabled and
        // disabled row arrays. This line also dereferences m_fitInfo, so a fragment built without
        // arguments fails here.
        if (rowTypes == null || rowTypes.length == 0) { // Nothing to enable.
            return;
        }

        // Clear lists and load back previously disabled rows.
        m_enabledRows.clear();
        m_disabledRows.clear();

        Set<Integer> storedDisabledRows = loadDisabledRows();
        boolean hasScheduled = m_jobManager.isScheduled();

        if (hasScheduled) {
            int[] apiDisabledRows = m_jobManager.getDisabledRows();

            // Rows disabled in storage or in the scheduled job stay disabled.
            for (int rowType : rowTypes) {
                // A row is disabled if either the stored list or the scheduled job's list has it.
                // Rows in neither list start out enabled.
                if (storedDisabledRows.contains(rowType) || containsValue(rowType, apiDisabledRows)) {
                    m_disabledRows.add(rowType);
                } else {
                    m_enabledRows.add(rowType);
                }
            }
        } else {
            // Always enabled rows on first load.
            for (int rowType : rowTypes) {
                m_enabledRows.add(rowType);
            }
        }

        // Clear rows for next time.
        clearDisabledRows();
    }

    /**
     * Returns true when the array contains the specified value provided.
     * @param value The value to check.
     * @param values The values to check against.
     * @return True when the values contain the specified value.
     */
    private boolean containsValue(int value, int[] values) {
        if (values == null || values.length == 0) {
            return false;
        }

        for (int s : values) {
            if (s == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the multi-row flag.
     * @return 1 when multi-row is enabled, otherwise 0.
     */
    private int getMultiRowFlag() {
        return GoogleFitHelper.isGoogleFitMultiRowEnabled() ? 1 : 0;
    }

    /**
     * Gets the enabled row names as comma-separated values.
     * @return Comma-separated names of enabled rows.
     */
    private String getEnabledRowNames() {
        if (m_enabledRows.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (int rowType : m_enabledRows) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }

            HealthDataType type = HealthDataType.toDataType(rowType);
            // The names come from the enum constant names, not the display names. HashSet order
            // makes the order unspecified.
            builder.append(type.name());
        }

        return builder.toString();
    }

    /**
     * Saves the disabled rows to storage.
     * @param rows The rows to save.
     */
    public static void saveDisabledRows(Set<Integer> rows) {
        // Nothing to save when the list is null or empty.
        if (rows == null || rows.isEmpty()) {
            return;
        }

        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (int row : rows) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }

            builder.append(row);
        }

        // Comma-separated rows.
        AppPreferences.setString(disabledRowsKey(), builder.toString());
    }

    /**
     * Gets the stored disabled rows, if any.
     * @return The stored disabled rows.
     */
    public static Set<Integer> loadDisabledRows() {
        Set<Integer> rows = new HashSet<>();
        String storedRows = AppPreferences.getStringOrDefault(disabledRowsKey(), "");

        // Nothing to return when disk empty.
        if (StringUtils.isNullOrEmpty(storedRows)) {
            return rows;
        }

        // Value exists on disk.
        String[] values = storedRows.split(",");

        for (String value : values) {
            try {
                // Entries that are not numbers, such as stray whitespace, are skipped rather than
                // failing the whole load.
                rows.add(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            }
        }

        return rows;
    }

    /**
     * Clears the stored disabled rows.
     */
    public static void clearDisabledRows() {
        AppPreferences.removeSysPreference(disabledRowsKey());
    }

    /**
     * Unique key for saving disabled rows.
     * @return The disabled rows key.
     */
    private static String disabledRowsKey() {
        // The session prefix keeps each session's disabled rows apart.
        return AppPreferences.buildSessionKeyPrefix() + "disabledrows";
    }

    // endregion

    /**
     * Resets the account state.
     */
    private void clearAccountState() {
        m_accountEmail = "";
        m_refreshToken = "";
        m_accessToken = "";
        m_tokenExpiry = 0;
    }
}
