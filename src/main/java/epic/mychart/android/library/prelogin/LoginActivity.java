package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;

/**
 * The sign-in screen. Shows one login page per organization in a pager, starts password, SAML,
 * passcode and fingerprint logins through {@link AuthenticationService} and opens the main activity
 * once a login succeeds.
 */
public class LoginActivity extends PreLoginMyChartActivity implements AuthenticationService.LoginActivityHost,
        TextWatcher, ViewPager.OnPageChangeListener {

    /**
     * The way a user logs in without typing a password.
     */
    public enum SecondaryLoginMethod {
        NONE(0),
        PASSCODE(1),
        FINGERPRINT(2);

        private final int intValue;

        SecondaryLoginMethod(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * @return The method stored as the given int, or NONE when no method has that value
         */
        public static SecondaryLoginMethod toSecondaryLoginMethod(int intValue) {
            for (SecondaryLoginMethod method : values()) {
                if (method.intValue == intValue) {
                    return method;
                }
            }
            return NONE;
        }
    }

    private static final String EXTRA_SELECTED_INDEX = "epic.mychart.android.library.prelogin.LoginActivity#selectedIndex";
    private static final String EXTRA_SERVERS = "epic.mychart.android.library.prelogin.LoginActivity#servers";
    private static final String KEY_PENDING_URL = "LoginActivity#pendingUrl";
    private static final String KEY_PAGER_BACK_HISTORY = "LoginActivity#pagerBackHistory";

    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_PREFERRED_PROVIDERS = 2;

    /**
     * Set when the list of organizations was changed elsewhere (e.g. in the preferred providers
     * screen), so the pages are rebuilt when this screen comes back.
     */
    public static boolean loginRedirectPending = false;

    Button switchOrganizationButton;

    private ViewPager pager;
    private ServerPagerAdapter adapter;
    private ArrayList<WebServer> servers = new ArrayList<>();
    private int selectedIndex;

    /**
     * The login running now: the AsyncTask of a network login or the fingerprint prompt.
     */
    private Object loginTask;
    private String pendingUrl;
    /**
     * The page of the passcode or fingerprint login that is running, reset if that login fails.
     */
    private LoginItemHandler secondaryLoginHandler;
    private LoginItemHandler.LoginItemHolder secondaryLoginHolder;
    private WebServer secondaryLoginServer;
    private boolean optionsMenuEnabled = true;
    private boolean pageControlsEnabled = true;
    private boolean onboardingShown;
    private boolean skipKeypad = true;
    private boolean pagerBackHistory;

    /**
     * Creates an intent to open the login screen.
     *
     * @param context       The caller's context
     * @param selectedIndex The index of the organization to show first, or -1 to keep the current one
     * @param servers       The organizations to show
     */
    public static Intent createIntent(Context context, int selectedIndex, ArrayList<WebServer> servers) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_SELECTED_INDEX, selectedIndex);
        intent.putParcelableArrayListExtra(EXTRA_SERVERS, servers);
        return intent;
    }

    /**
     * @return Whether the web view shows a page that a SAML login completed on
     */
    public static boolean isSamlLoggedIn(WebView webView) {
        String url = webView.getUrl();
        if (TextHelper.isNullOrEmpty(url)) {
            return false;
        }
        return !TextHelper.isNullOrEmpty(Uri.parse(url).getQueryParameter("samlloggedin"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);
        if (savedInstanceState == null) {
            // A fresh screen may start a fingerprint login on its own once.
            onboardingShown = true;
            readServers(getIntent().getExtras());
        }
    }

    //region MyChartActivity data life cycle

    @Override
    protected boolean restoreRetainedData(Object data) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt(EXTRA_SELECTED_INDEX, selectedIndex);
        outState.putParcelableArrayList(EXTRA_SERVERS, servers);
        outState.putString(KEY_PENDING_URL, pendingUrl);
        outState.putBoolean(KEY_PAGER_BACK_HISTORY, pagerBackHistory);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        pendingUrl = savedInstanceState.getString(KEY_PENDING_URL);
        pagerBackHistory = savedInstanceState.getBoolean(KEY_PAGER_BACK_HISTORY);
        readServers(savedInstanceState);
    }

    @Override
    protected void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.wp_login_actionbar);
            switchOrganizationButton = actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button);
        } else {
            switchOrganizationButton = findViewById(R.id.wp_switchorganization_button);
        }
        switchOrganizationButton.setText(R.string.wp_switch_organizations_button);
        switchOrganizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreferredProviders();
            }
        });
        switchOrganizationButton.setVisibility(MyChartManager.isBrandedApp() && !WebServerPreferences.isCustomServerXml() ? View.GONE : View.VISIBLE);

        pager = findViewById(R.id.wp_login_pager);
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the page controls are off, swipes between organizations are swallowed.
                return !pageControlsEnabled;
            }
        });
    }

    /**
     * Without an organization there is nothing to sign in to, so one has to be picked first.
     */
    @Override
    protected void loadData() {
        openPreferredProviders();
    }

    @Override
    protected void displayData() {
        showServers();
    }

    @Override
    protected boolean isDataLoaded() {
        return !servers.isEmpty();
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    //endregion

    private void readServers(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        ArrayList<WebServer> readServers = bundle.getParcelableArrayList(EXTRA_SERVERS);
        if (readServers != null) {
            servers = readServers;
        }
        int index = bundle.getInt(EXTRA_SELECTED_INDEX, -1);
        if (index >= 0) {
            selectedIndex = index;
        }
        if (selectedIndex >= servers.size()) {
            selectedIndex = Math.max(0, servers.size() - 1);
        }
    }

    private void showServers() {
        if (servers.isEmpty()) {
            // Without an organization there is nothing to sign in to, so one has to be picked
            // first.
            openPreferredProviders();
            return;
        }
        adapter = new ServerPagerAdapter(this, servers);
        pager.setAdapter(adapter);
        pager.setCurrentItem(selectedIndex, false);
        adapter.applyItemOrientation(selectedIndex);
        refreshBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loginRedirectPending && loginTask == null) {
            loginRedirectPending = false;
            ArrayList<WebServer> savedServers = new ArrayList<>();
            for (String orgId : WebServerPreferences.getWebServerList(this)) {
                for (WebServer server : servers) {
                    if (server.getOrgId() != null && server.getOrgId().equals(orgId)) {
                        savedServers.add(server);
                    }
                }
            }
            servers = savedServers;
            if (selectedIndex >= servers.size()) {
                selectedIndex = Math.max(0, servers.size() - 1);
            }
            showServers();
        }
        if (!skipKeypad) {
            hideKeyboard();
        }
    }

    //region AuthenticationService.LoginActivityHost

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREFERRED_PROVIDERS) {
            onPreferredProvidersResult(data);
        } else if (requestCode == REQUEST_LOGIN) {
            onLoginResult(resultCode, data);
        }
    }

    //endregion

    private void onPreferredProvidersResult(Intent data) {
        loginRedirectPending = false;
        if (data != null) {
            readServers(data.getExtras());
        }
        if (servers.isEmpty()) {
            // The user left the organization list without keeping any organization.
            finish();
            return;
        }
        showServers();
    }

    private void onLoginResult(int resultCode, Intent data) {
        setLoginTask((AsyncTask) null);
        setLoginLoading(false);
        if (resultCode == RESULT_OK) {
            startActivity(MyChartManager.getMainActivityIntentInternal(this));
            finish();
            return;
        }

        AuthenticationService.LoginResult result = AuthenticationService.parseLoginResult(data);
        if (isValidIndex(selectedIndex)) {
            adapter.clearItemPassword(selectedIndex);
        }
        if (secondaryLoginHandler != null && AuthenticationService.isSecondaryLoginError(result)) {
            // The stored passcode or fingerprint credentials were cleared, so the page offers the
            // password form again.
            secondaryLoginHandler.setupSecondaryButtons(secondaryLoginHolder, secondaryLoginServer);
            secondaryLoginHandler.setLoginMode(secondaryLoginHolder, LoginItemHandler.LoginMode.PASSWORD);
        }
        secondaryLoginHandler = null;
        secondaryLoginHolder = null;
        secondaryLoginServer = null;
        String message = result.getErrorMessage(this);
        if (!TextHelper.isNullOrEmpty(message)) {
            showLoginAlert(message, result.getErrorTitle(this), false);
        }
    }

    //region Logins

    /**
     * Logs in with the username and password typed on the page of the given server.
     */
    public void attemptLogin(WebServer server, TextView usernameText, TextView passwordText) {
        if (loginTask != null) {
            return;
        }
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (TextHelper.isNullOrEmpty(username) || TextHelper.isNullOrEmpty(password)) {
            showError(R.string.wp_login_alertloginfailed);
            return;
        }
        hideKeyboard();
        setLoginLoading(true);
        setLoginTask(AuthenticationService.libraryLogin(this, username, password, server, REQUEST_LOGIN));
    }

    /**
     * Logs in with the username and token handed back by a SAML login in the web view.
     */
    public void attemptSamlLogin(WebServer server, String username, String encodedPassword) {
        if (loginTask != null) {
            return;
        }
        WebServer.setSamlLogin(server.getOrgId());
        setLoginLoading(true);
        setLoginTask(AuthenticationService.libraryLoginNoRemember(this, username, encodedPassword, server, REQUEST_LOGIN));
    }

    /**
     * Logs in with the token stored on this device after a passcode or fingerprint was accepted.
     *
     * @param username The username stored with the passcode or fingerprint
     * @param token    The token stored for the organization
     */
    public void attemptSecondaryLogin(WebServer server, String username, SecondaryLoginMethod method, String token,
                                      LoginItemHandler handler, LoginItemHandler.LoginItemHolder holder) {
        secondaryLoginHandler = handler;
        secondaryLoginHolder = holder;
        secondaryLoginServer = server;
        setLoginLoading(true);
        setLoginTask(AuthenticationService.libraryLoginWithType(this, username, token, server, method, REQUEST_LOGIN));
    }

    public Object getLoginTask() {
        return loginTask;
    }

    public void setLoginTask(AsyncTask task) {
        loginTask = task;
    }

    public void setLoginTask(FingerprintLoginDialog dialog) {
        loginTask = dialog;
    }

    private void setLoginLoading(boolean loading) {
        if (isValidIndex(selectedIndex)) {
            adapter.setItemFieldsEnabled(selectedIndex, !loading);
        }
        setPageControlsEnabled(!loading);
        setOptionsMenuEnabled(!loading);
        invalidateOptionsMenu();
    }

    //endregion

    /**
     * @return The username saved for the given server, or "" if the user did not ask to save it
     */
    public String getSavedUsername(WebServer server) {
        return server.isSaveUsername() ? server.loadUsername() : "";
    }

    public int getSelectedIndex() {
        return pager == null ? selectedIndex : pager.getCurrentItem();
    }

    /**
     * Opens the list of the user's organizations.
     */
    public void openPreferredProviders() {
        startActivityForResult(new Intent(this, PreferredProvidersActivity.class), REQUEST_PREFERRED_PROVIDERS);
    }

    void showSwitchOnboarding() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || actionBar.getCustomView() == null) {
            return;
        }
        setPageControlsEnabled(false);
        SwitchOrganizationOnboardingView.showOnboarding(this, this, switchOrganizationButton, actionBar);
    }

    //region Page state

    public boolean hasPagerBackHistory() {
        return pagerBackHistory;
    }

    public boolean isOnboardingShown() {
        return onboardingShown;
    }

    public void setOnboardingShown(boolean onboardingShown) {
        this.onboardingShown = onboardingShown;
    }

    public void setSkipKeypad(boolean skipKeypad) {
        this.skipKeypad = skipKeypad;
    }

    public void setOptionsMenuEnabled(boolean enabled) {
        optionsMenuEnabled = enabled;
    }

    public void setPageControlsEnabled(boolean enabled) {
        pageControlsEnabled = enabled;
    }

    public void setPagerAccessible(boolean accessible) {
        pager.setImportantForAccessibility(accessible ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (isValidIndex(getSelectedIndex())) {
            adapter.setItemAccessibilityImportant(getSelectedIndex(), accessible);
        }
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    /**
     * Updates the screen when the web view of a page leaves its first page or comes back to it.
     *
     * @param webView       The web view of the page
     * @param navigatedAway Whether the web view has moved away from its start
     */
    public void updateForWebViewVisibility(WebView webView, boolean navigatedAway) {
        if (!MyChartManager.isBrandedApp() || WebServerPreferences.isCustomServerXml()) {
            switchOrganizationButton.setVisibility(navigatedAway ? View.GONE : View.VISIBLE);
        }
        refreshBackButton();
    }

    /**
     * Shows the up button when the current page can navigate back.
     */
    public void refreshBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean canGoBack = adapter != null && (adapter.hasItemBackNavigation(getSelectedIndex()) || adapter.isItemBackPending(getSelectedIndex()));
            actionBar.setDisplayHomeAsUpEnabled(canGoBack);
        }
        invalidateOptionsMenu();
    }

    private boolean isValidIndex(int index) {
        return adapter != null && index >= 0 && index < servers.size();
    }

    //endregion

    //region Alerts

    public void showError(int messageResId) {
        showLoginAlert(getString(messageResId), "", false);
    }

    /**
     * Shows an alert on the login screen.
     *
     * @param finishOnDismiss Whether the screen closes once the alert is dismissed
     */
    public void showLoginAlert(String message, String title, final boolean finishOnDismiss) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, null);
        if (!TextHelper.isNullOrEmpty(title)) {
            builder.setTitle(title);
        }
        if (finishOnDismiss) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Asks the user whether the given url may be opened in the browser.
     *
     * @param message     The message, which takes the app name as argument
     * @param title       The title, or 0 for none
     * @param posBtnText  The text of the button that opens the browser
     * @param negBtnText  The text of the button that stays in the app
     * @param url         The url to open
     * @param name        The app name shown in the message
     */
    public void showBrowserConfirmation(int message, int title, int posBtnText, int negBtnText, final String url, String name) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(getString(message, url, name))
                .setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target = TextHelper.isNullOrEmpty(pendingUrl) ? url : pendingUrl;
                        pendingUrl = null;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                    }
                })
                .setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingUrl = null;
                    }
                });
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    //endregion

    //region Menu and back

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem backItem = menu.findItem(R.id.wp_login_menu_back);
        if (backItem != null) {
            backItem.setVisible(optionsMenuEnabled && adapter != null && adapter.isItemBackPending(getSelectedIndex()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.wp_login_menu_back) {
            if (adapter != null) {
                adapter.navigateItemBack(getSelectedIndex());
                refreshBackButton();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.handleItemBackPressed(getSelectedIndex())) {
            refreshBackButton();
            return;
        }
        super.onBackPressed();
    }

    //endregion

    //region ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (position != selectedIndex) {
            pagerBackHistory = true;
        }
        selectedIndex = position;
        hideKeyboard();
        adapter.scrollAdjacentItemsToUsername(false, position);
        adapter.applyItemOrientation(position);
        refreshBackButton();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    //endregion

    //region TextWatcher for the username fields

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isValidIndex(getSelectedIndex())) {
            return;
        }
        // Remember-user is only offered while a username is typed in.
        boolean hasUsername = s != null && s.length() > 0;
        adapter.setItemRememberUserVisible(getSelectedIndex(), hasUsername);
        if (hasUsername) {
            adapter.setItemRememberUserChecked(getSelectedIndex(), servers.get(getSelectedIndex()));
        }
    }

    //endregion

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }
}
