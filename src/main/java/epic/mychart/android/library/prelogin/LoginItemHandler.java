/*
 * Drives one organization's page on the login screen. populateLoginItem binds a cached
 * LoginItemHolder to a WebServer and wires several parts: username and password entry, an optional
 * web login page, a four-digit passcode keypad, a fingerprint prompt, and sign-up, recovery and
 * companion-app links. Each page's root view carries its holder as its tag, so most package
 * methods take that root, read the tag and do nothing when the view or tag is null. Actual logins
 * are handed to LoginActivity.attemptLogin or attemptSecondaryLogin. The web view's own tag holds
 * a WebViewState, which the back-handling methods read to choose between revealing the web view
 * and walking its history.
 */
package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.FingerprintSettings;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.general.WebLogout;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.BaseWebServerView;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.UriUtil;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A class for handling the various elements of the login screen.
 *
 */
@SuppressWarnings("deprecation")
class LoginItemHandler {

    /**
     * Animation phase stored as the web view's tag. isBackPending treats BECOMING_INVISIBLE as a
     * pending back and BECOMING_VISIBLE as not. DONE, or no tag at all, falls through to a plain
     * visibility check.
     */
    enum WebViewState {
        DONE, BECOMING_VISIBLE, BECOMING_INVISIBLE
    }

    /**
     * Which native credential UI setLoginMode shows: the username and password fields, or the
     * digit keypad.
     */
    public enum LoginMode {
        PASSWORD,
        PASSCODE
    }

    /**
     * Owning activity, shared by every page this handler populates. It performs login attempts,
     * holds the current login task and receives back-button and visibility updates.
     */
    private final LoginActivity loginActivity;
    /**
     * Set true when startFingerprintLogin runs and false when the dialog reports it has shown an
     * error. onFingerprintResult reads it to choose between the lockout message and disabling
     * fingerprint login.
     */
    private boolean fingerprintLoginActive;
    /**
     * Recomputed on each populateLoginItem. When true, setLayoutWeight and
     * updatePasscodeOrientation ignore the keypad and use the landscape weight of 3 and the
     * layout's own keypad orientation.
     */
    private boolean isTablet;

    LoginItemHandler(LoginActivity activity) {
        this.loginActivity = activity;
    }

    /**
     * The holder must exist first because it sets the view tag that applyOrientation reads later.
     * setupWebView runs before setupSecondaryButtons because the latter may load the custom login
     * URL into the web view it configured, and the fingerprint auto-start checks the scroll
     * visibility set by setupWebView. position is passed through to LoginWebViewClient.
     */
    public void populateLoginItem(final View view, final WebServer server, int position) {
        // Masking screenLayout yields the size bucket (small 1 through xlarge 4), so only xlarge
        // counts as a tablet here. A large (3) screen is treated like a phone.
        isTablet = (view.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

        final LoginItemHolder holder = getOrCreateHolder(view, server);
        BrandingTheme theme = new BrandingTheme(loginActivity, server);
        // All WebView cookies are removed and the store flushed each time a page is populated, so
        // a web login page loaded below starts without cookies from earlier loads.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        // new app button
        setupNewAppLink(server, holder);

        // Online login webview
        setupWebView(server, holder, position);

        // Basic components
        attachListeners(server, holder);
        showLoginControls(holder);
        populateFields(server, holder);
        setOrgLogo(server, holder, view);

        // Runs on every populate, so each call replaces the field ids with newly generated ones
        // and relinks the focus chain.
        generateFocusIds(holder);

        holder.backgroundScroll.setEnabled(false);
        // Focus the username field if it is empty, otherwise the password field.
        if (StringUtils.isNullOrEmpty(holder.usernameText.getText().toString())) {
            holder.usernameText.requestFocus();
        } else {
            holder.passwordText.requestFocus();
        }

        // With no sign-up URL the button, its label and the account divider are all GONE.
        // Otherwise the button background is tinted by multiplying with the branding color.
        if (StringUtils.isNullOrEmpty(server.getSignupUrl())) {
            holder.signUpButton.setVisibility(View.GONE);
            holder.signUpLabel.setVisibility(View.GONE);
            holder.accountDivider.setVisibility(View.GONE);
        } else {
            //Set the sign up button's color
            holder.signUpButton.getBackground().setColorFilter(UiCompat.getColorFromContext(view.getContext(), R.color.Branding_SignUpButtonColor), PorterDuff.Mode.MULTIPLY);
            holder.signUpLabel.setTextColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        }

        // Styling logic for forgot username/password button
        Drawable forgot = view.getContext().getDrawable(R.drawable.wp_password_forgot_icon);
        ViewUtil.tintDrawableColor(forgot, ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        int drawableSize = (int) view.getContext().getResources().getDimension(R.dimen.wp_card_button);
        forgot.setBounds(0, 0, drawableSize, drawableSize);
        holder.forgotButton.setCompoundDrawables(forgot, null, null, null);

        // Rest of the elements
        holder.forgotButton.setTextColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        holder.accountDivider.setBackgroundColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        holder.secondaryDivider.setBackgroundColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));

        // Text for the forgot button.
        if (!StringUtils.isNullOrEmpty(server.getPasswordRecoveryUrl()) && !StringUtils.isNullOrEmpty(server.getUsernameRecoveryUrl())) {
            holder.forgotButton.setText(loginActivity.getString(R.string.wp_login_recover_usernamepassword_button_title, server.getPasswordLabel(loginActivity), server.getUsernameLabel(loginActivity)));
        } else if (!StringUtils.isNullOrEmpty(server.getPasswordRecoveryUrl())) {
            holder.forgotButton.setText(loginActivity.getString(R.string.wp_prelogin_recover_username_or_password, server.getPasswordLabel(loginActivity)));
        } else if (!StringUtils.isNullOrEmpty(server.getUsernameRecoveryUrl())) {
            holder.forgotButton.setText(loginActivity.getString(R.string.wp_prelogin_recover_username_or_password, server.getUsernameLabel(loginActivity)));
        } else {
            holder.forgotButton.setVisibility(View.GONE);
            holder.accountDivider.setVisibility(View.GONE);
            holder.secondaryDivider.setVisibility(View.GONE);
        }

        // Shows the server's saved preference; the click listener in attachListeners writes
        // changes back to the server.
        holder.rememberUserCheck.setChecked(server.isSaveUsername());
        // The activity itself is the username text watcher; removeTextWatcher detaches the same
        // listener from a page's holder.
        holder.usernameText.addTextChangedListener(loginActivity);

        // Passcode button handler
        Drawable key = view.getContext().getDrawable(R.drawable.wp_icon_keypad);
        ViewUtil.tintDrawableColor(key, ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        int drawableWidth = (int) view.getContext().getResources().getDimension(R.dimen.wp_general_mintouchable);
        key.setBounds(0, 0, drawableWidth, drawableWidth);
        holder.passcodeButton.setCompoundDrawables(null, key, null, null);
        holder.passcodeButton.setTextColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));

        // Fingerprint login handler.
        Drawable fingerprintDrawable = view.getContext().getDrawable(R.drawable.wp_icon_fingerprint);
        ViewUtil.tintDrawableColor(fingerprintDrawable, ViewUtil.getContrastingTextColor(theme.getLoginBackground()));
        fingerprintDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
        holder.fingerprintButton.setCompoundDrawables(null, fingerprintDrawable, null, null);
        holder.fingerprintButton.setTextColor(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));

        // fingerprint in passcode view
        holder.fingerprintIcon.setColorFilter(ViewUtil.getContrastingTextColor(theme.getLoginBackground()));

        // Per-orientation checks
        applyOrientation(view);
        setupSecondaryButtons(holder, server);

        // Auto-starts the fingerprint prompt once after onboarding, and only when fingerprint
        // settings are enabled for this server and the native form is showing. The web login path
        // leaves loginScroll INVISIBLE. The onboarding flag is cleared first, so repopulating the
        // page does not prompt again.
        if (loginActivity.isOnboardingShown() && FingerprintSettings.isEnabled(view.getContext(), server) && holder.loginScroll.getVisibility() == View.VISIBLE) {
            loginActivity.setOnboardingShown(false);
            startFingerprintLogin(holder, server);
        }

    }

    /**
     * Applies appropriate layout weights and button positioning for the given view and orientation.
     *
     * @param view The view containing the layout.
     */
    public void applyOrientation(final View view) {
        // Called from outside populateLoginItem as well, so a missing view or a view without a
        // holder is ignored.
        if (view == null) { return; }

        LoginItemHolder holder = (LoginItemHolder) view.getTag();

        if (holder == null) { return; }

        // Uses the activity's configuration rather than the view's, so it reflects the current
        // rotation.
        int orientation = loginActivity.getResources().getConfiguration().orientation;

        setLayoutWeight(holder, orientation);
        updatePasscodeOrientation(holder, orientation);
    }

    /**
     * Sets up the layout weight required for the proper presentation of login elements.  Triggered on screen creation
     * and loading, as well as orientation changes.
     *
     * @param holder The LoginItemHolder for the view.
     * @param orientation The current orientation of the screen.
     */
    private void setLayoutWeight(LoginItemHolder holder, int orientation) {
        // Zero width plus a weight lets the weight decide the container's horizontal share
        // relative to its siblings' weights. The params are LinearLayout params, so the
        // container's parent must be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Portrait gives weight 100. In landscape, a phone showing the keypad also gets 100, while
        // a tablet or the password form gets 3. Switching modes therefore changes the weight,
        // which is why setLoginMode calls this again.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //this is the scrolling part.
            layoutParams.weight = 100.0f;
            // Scrollbars fade out in portrait but stay visible in landscape, where the form is
            // more likely to need scrolling.
            holder.loginScroll.setScrollbarFadingEnabled(true);
        } else {
            if (holder.passcodeRoot.getVisibility() == View.VISIBLE && !isTablet) {
                layoutParams.weight = 100.0f;
            } else {
                layoutParams.weight = 3.0f;
            }
            holder.loginScroll.setScrollbarFadingEnabled(false);
        }

        holder.container.setLayoutParams(layoutParams);
    }

    /**
     * Updates the orientation of the passcode input UI based on the given orientation.
     *
     * @param holder The LoginItemHolder for the view.
     * @param orientation The current orientation of the screen.
     */
    private void updatePasscodeOrientation(LoginItemHolder holder, int orientation) {
        // Only phones with the keypad showing are changed. Portrait stacks the keypad parts
        // vertically; landscape lays them side by side. invalidate asks for a redraw with the new
        // orientation.
        if (holder.passcodeRoot.getVisibility() == View.VISIBLE && !isTablet) {
            int orientationFlag = (orientation == Configuration.ORIENTATION_PORTRAIT) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

            holder.passcodeContainer.setOrientation(orientationFlag);
            holder.passcodeContainer.invalidate();
        }
    }

    /**
     * Setup the secondary login buttons, and decide on using passcode or password layout.
     *
     * @param holder The LoginItemHolder for the view.
     * @param server The WebServer for the organization.
     */
    void setupSecondaryButtons(final LoginItemHolder holder, final WebServer server) {
        // check if any secondary login method is allowed.
        boolean secondaryLoginDisabled = server.isSecondaryLoginDisabled();
        // Passcode needs a passcode stored on the device for this org id.
        boolean allowPasscodeButton = !secondaryLoginDisabled && DeviceManager.hasPasscode(server.getOrgId());
        // Fingerprint needs hardware on the device and the DeviceManager flag for this org.
        boolean allowFingerPrintLogin = !secondaryLoginDisabled && ActivityUtil.hasFingerprintHardware(loginActivity) && DeviceManager.isFingerprintEnabled(server.getOrgId());

        // Passcode button and whatever UI associated if any secondary login is set.
        if (allowPasscodeButton) {
            // Cached on the holder. onPasscodeDigit compares typed digits with storedPasscode, and
            // startPasscodeLogin sends secondaryLoginUsername with the stored token.
            holder.secondaryLoginUsername = DeviceManager.getUsername(server.getOrgId());
            holder.storedPasscode = DeviceManager.getPasscode(server.getOrgId());

            // Handle button
            holder.passcodePrompt.setText(R.string.wp_login_passcode_label_text);
            // Each call sets a new listener, replacing any previous one, so repeated calls do not
            // stack handlers.
            holder.passcodeClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePasscodeDigit(holder);
                }
            });

            holder.passcodeButton.setVisibility(View.VISIBLE);

            holder.passcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoginMode(holder, LoginMode.PASSCODE);
                }
            });

            // Sets colors and digit listeners on the keypad's direct children each time secondary
            // buttons are set up.
            styleKeypad(holder, holder.passcodeLayout, server);

            // With no pager back history the keypad opens first; otherwise the password form is
            // shown.
            if (!loginActivity.hasPagerBackHistory()) {
                setLoginMode(holder, LoginMode.PASSCODE);
            } else {
                setLoginMode(holder, LoginMode.PASSWORD);
            }
        } else {
            holder.passcodeButton.setVisibility(View.GONE);

            holder.passcodeRoot.setVisibility(View.GONE);

            //If routing to web browser, hide native password UI and load web based login page
            if (WebServer.isSamlLogin(server.getOrgId())) {
                holder.webView.loadUrl(server.getCustomLoginUrl(loginActivity));
                loginActivity.refreshBackButton();
            } else {
                holder.passwordLayout.setVisibility(View.VISIBLE);
            }
        }

        // Fingerprint button if API is supported and its user profile enabled.
        if (allowFingerPrintLogin) {
            // Fingerprint login needs the stored username even if passcode login itself is off. It is
            // fetched here only when the passcode branch did not already load it.
            if (holder.secondaryLoginUsername == null) {
                holder.secondaryLoginUsername = DeviceManager.getUsername(server.getOrgId());
            }

            holder.fingerprintButton.setVisibility(View.VISIBLE);
            holder.fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFingerprintLogin(holder, server);
                }
            });

            // fingerprint in the passcode UI
            if (allowPasscodeButton) {
                holder.fingerprintIcon.setVisibility(View.VISIBLE);
                holder.fingerprintIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFingerprintLogin(holder, server);
                    }
                });
            }
        } else {
            holder.fingerprintButton.setVisibility(View.GONE);
            holder.fingerprintIcon.setVisibility(View.GONE);

            // When neither method is allowed, the whole secondary group and its divider go. If
            // only fingerprint is off, the group stays for the passcode button.
            if (!allowPasscodeButton) {
                holder.secondaryLoginGroup.setVisibility(View.GONE);
                holder.secondaryDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the fingerprint login process.  Prompts the user for their fingerprint and attempts login when
     * successful.
     *
     * @param holder The LoginItemHolder for the view.
     * @param server WebServer for the login view.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void startFingerprintLogin(final LoginItemHolder holder, final WebServer server) {
        // Set before the guard below, so it is true even when no dialog is shown.
        fingerprintLoginActive = true;

        // Don't allow fingerprint logins if we're already logging in.
        if (loginActivity.getLoginTask() != null) {
            return;
        }

        // Create fingerprint dialog and callback.
        FingerprintLoginDialog task = FingerprintLoginDialog.newInstance(loginActivity, server, null);
        task.setListener(new FingerprintLoginDialog.FingerprintPromptListener() {
            @Override
            public void onFingerprintAuthenticated() {
                // Fingerprint login reuses the stored username and token for this org. That is
                // why setupSecondaryButtons fetches secondaryLoginUsername even when the passcode button is
                // hidden.
                loginActivity.attemptSecondaryLogin(server, holder.secondaryLoginUsername, LoginActivity.SecondaryLoginMethod.FINGERPRINT, DeviceManager.getToken(server.getOrgId()), LoginItemHandler.this, holder);
            }

            @Override
            public void onFingerprintResult(boolean shouldPromptPassword) {
                String errorMessage;

                // login is still active, and the cipher was set up (a lockout)
                if (fingerprintLoginActive && !shouldPromptPassword) {
                    errorMessage = loginActivity.getString(R.string.wp_fingerprint_login_error_locked_message);
                } else {
                    // Clear fingerprint related parameters and revert back to username/password login
                    DeviceManager.disableFingerprint(loginActivity, server.getOrgId());
                    setupSecondaryButtons(holder, server);
                    holder.webView.loadUrl(server.getCustomLoginUrl(loginActivity));

                    errorMessage = loginActivity.getString(R.string.wp_login_alert_fingerprint_changed_error);
                }
                DialogHelper.showAlert(loginActivity, null, errorMessage);
            }

            @Override
            public void onErrorShown() {
                fingerprintLoginActive = false;
            }

            @Override
            public void onDismissed() {
                // Releases the activity's task slot so the guard in startFingerprintLogin lets the
                // next prompt through. The cast picks the FingerprintLoginDialog overload of
                // setLoginTask.
                loginActivity.setLoginTask((FingerprintLoginDialog) null);
            }
        });
        // The dialog is registered as the login task right after it is shown; that registration is
        // what blocks a second prompt.
        task.show(loginActivity.getSupportFragmentManager(), "LoginViewHandler#initiateFingerprintLogin");
        loginActivity.setLoginTask(task);
    }

    /**
     * Clears the stored passcode and falls back to password or web login.
     */
    private void resetToPasswordLogin(final LoginItemHolder holder, final WebServer server) {
        DeviceManager.clearPasscode(loginActivity, holder.serverId);
        holder.passcodeButton.setVisibility(View.GONE);

        if (WebServer.isSamlLogin(holder.serverId)) {
            // webClient is set only on the web login path of setupWebView, hence the null check.
            // The flag asks the client to clear history once the reload finishes.
            if (holder.webClient != null) {
                holder.webClient.setClearHistoryOnFinish(true);
            }
            holder.webView.loadUrl(server.getCustomLoginUrl(loginActivity));
            loginActivity.refreshBackButton();
        } else {
            setLoginMode(holder, LoginMode.PASSWORD);
        }
    }

    /**
     * Toggles the passwordLayout and passcodeLayout
     */
    void setLoginMode(LoginItemHolder holder, LoginMode mode) {
        // Password mode shows the fields, sign-up and secondary buttons, empties the password and
        // tells the activity to skip the keypad.
        if (mode == LoginMode.PASSWORD) {
            holder.passcodeRoot.setVisibility(View.GONE);
            holder.passwordLayout.setVisibility(View.VISIBLE);
            holder.signUpRoot.setVisibility(View.VISIBLE);
            holder.secondaryLoginGroup.setVisibility(View.VISIBLE);
            holder.passwordText.setText("");
            loginActivity.setSkipKeypad(true);
        } else if (mode == LoginMode.PASSCODE) {
            // When nothing has focus, getCurrentFocus returns null; the resulting exception is
            // caught and the keypad is shown anyway.
            try {
                InputMethodManager imm = (InputMethodManager) loginActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(loginActivity.getCurrentFocus()
                        .getWindowToken(), 0);
            } catch (Exception e) {
                // nothing to hide
            }
            // Passcode mode hides the password, sign-up and secondary areas and starts with an
            // empty digit field.
            holder.passwordLayout.setVisibility(View.GONE);
            holder.passcodeRoot.setVisibility(View.VISIBLE);
            holder.signUpRoot.setVisibility(View.GONE);
            holder.secondaryLoginGroup.setVisibility(View.GONE);
            holder.passcodeText.setText("");
            loginActivity.setSkipKeypad(false);
        }

        // Must follow the visibility changes because both methods read passcodeRoot's visibility.
        // Example: on a landscape phone, switching to PASSCODE moves the weight from 3 to 100.
        setLayoutWeight(holder, loginActivity.getResources().getConfiguration().orientation);
        updatePasscodeOrientation(holder, loginActivity.getResources().getConfiguration().orientation);
    }

    /**
     * Styles and wires only the direct children of the keypad layout; nested views are not
     * visited.
     */
    private void styleKeypad(final LoginItemHolder holder, ViewGroup keypad, final WebServer server) {
        BrandingTheme theme = new BrandingTheme(loginActivity, server);
        int color = ViewUtil.getContrastingTextColor(theme.getLoginBackground());

        for (int i = 0, childCount = keypad.getChildCount(); i < childCount; i++) {
            View v = keypad.getChildAt(i);
            // Button is tested first because both Button and EditText extend TextView. ImageButton
            // is not a TextView, so its branch is separate. The divider branch only applies to
            // views matching none of these types.
            if (v instanceof Button) {
                ((Button) v).setTextColor(color);
                if (v.getId() == R.id.Passcode_Button0 || v.getId() == R.id.Passcode_Button1 || v.getId() == R.id.Passcode_Button2 || v.getId() == R.id.Passcode_Button3
                        || v.getId() == R.id.Passcode_Button4 || v.getId() == R.id.Passcode_Button5 || v.getId() == R.id.Passcode_Button6 || v.getId() == R.id.Passcode_Button7
                        || v.getId() == R.id.Passcode_Button8 || v.getId() == R.id.Passcode_Button9) {

                    // Each of the ten digit buttons, and no other button, feeds onPasscodeDigit.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onPasscodeDigit(holder, view, server);
                        }
                    });
                }
            } else if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(color);
                // The switch-to-keyboard button is shown and wired only for non-SAML orgs, because
                // SAML orgs have no native password form to switch to.
                if (v.getId() == R.id.Passcode_Button_Keyboard && !WebServer.isSamlLogin(server.getOrgId())) {
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setLoginMode(holder, LoginMode.PASSWORD);
                        }
                    });
                }
            } else if (v instanceof EditText) {
                ((EditText) v).setTextColor(color);
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(color);
            } else if (v.getId() == R.id.passcode_divider) {
                v.setBackgroundColor(color);
            }
        }

        // set password colors
        holder.passcodeText.setTextColor(color);
        // A password input type masks the typed digits.
        holder.passcodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        holder.passcodeClearButton.setColorFilter(color);
    }

    /**
     * Entry stops at four characters. Each tap appends one digit, and the fourth triggers the
     * check. A view id that matches no digit appends an empty string and changes nothing.
     */
    private void onPasscodeDigit(LoginItemHolder holder, View v, WebServer server) {
        String passcode = holder.passcodeText.getText().toString();
        if (passcode.length() >= 4) {
            return;
        } else {
            String pressedKey = "";
            int keyId = v.getId();
            if (keyId == R.id.Passcode_Button0) {
                pressedKey = "0";
            } else if (keyId == R.id.Passcode_Button1) {
                pressedKey = "1";
            } else if (keyId == R.id.Passcode_Button2) {
                pressedKey = "2";
            } else if (keyId == R.id.Passcode_Button3) {
                pressedKey = "3";
            } else if (keyId == R.id.Passcode_Button4) {
                pressedKey = "4";
            } else if (keyId == R.id.Passcode_Button5) {
                pressedKey = "5";
            } else if (keyId == R.id.Passcode_Button6) {
                pressedKey = "6";
            } else if (keyId == R.id.Passcode_Button7) {
                pressedKey = "7";
            } else if (keyId == R.id.Passcode_Button8) {
                pressedKey = "8";
            } else if (keyId == R.id.Passcode_Button9) {
                pressedKey = "9";
            }
            holder.passcodeText.append(pressedKey);

            // 1. Log in if enter correct code.
            passcode = holder.passcodeText.getText().toString();
            if (passcode.length() == 4) {
                // The failure count is kept per org in DeviceManager, not on the holder, and a
                // match resets it to 0 before logging in. Example: 3 earlier failures plus a wrong
                // code gives tries 4 and remainingTries 1, which shows the warning dialog. The
                // next wrong code gives tries 5, which shows the final error and resets to
                // password login.
                if (passcode.equals(holder.storedPasscode)) {
                    // reset the failed attempt count.
                    DeviceManager.setPasscodeAttempts(0, server.getOrgId());
                    startPasscodeLogin(holder, server);
                } else {
                    // 2. If fail, count the failed attempt.
                    int tries = DeviceManager.getPasscodeAttempts(server
                            .getOrgId()) + 1;
                    DeviceManager.setPasscodeAttempts(tries, server.getOrgId());
                    // 3. After 5 failed attempts, fall back to password login.
                    if (tries == 5) {
                        loginActivity.showError(R.string.wp_login_alert_passcode_wrong_no_try);
                        resetToPasswordLogin(holder, server);
                    } else {
                        // 4. Otherwise, allow another chance.
                        int remainingTries = 5 - tries;
                        // The format string receives the remaining count as text, for example "2"
                        // after three failures.
                        String prompt = String.format(loginActivity.getString(R.string.wp_login_wrongpasscode_attempts_remaining), String.valueOf(remainingTries));
                        holder.passcodePrompt.setText(prompt);

                        // Moves accessibility focus to the prompt and announces it, so
                        // screen-reader users hear how many attempts remain.
                        holder.passcodePrompt.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        holder.passcodePrompt.announceForAccessibility(prompt);
                        if (remainingTries == 1) {
                            showPasscodeWarning(holder);
                        }
                    }
                }
                // Runs after every four-digit entry, right or wrong, clearing the field 300 ms
                // later.
                clearPasscodeDelayed(holder);
            }
        }
    }

    /**
     * The positive button has no listener and just closes the dialog. The negative button switches
     * to the password form, or for SAML orgs only refreshes the activity's back button.
     */
    private void showPasscodeWarning(final LoginItemHolder holder) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
        builder.setTitle(R.string.wp_login_passcode_oneattemptremaining_alert_title)
                .setMessage(loginActivity.getString(R.string.wp_login_alert_passcode_wrong_can_try))
                .setPositiveButton(R.string.wp_login_alert_tryagain, null)
                .setNegativeButton(R.string.wp_login_alert_switch_login_method, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //If we are routing to the web browser, let webView handle the back button visibility
                        if (WebServer.isSamlLogin(holder.serverId)) {
                            loginActivity.refreshBackButton();
                            //Otherwise, set visibility here
                        } else {
                            setLoginMode(holder, LoginMode.PASSWORD);
                        }

                    }
                });
        builder.create().show();
    }

    /**
     * Removes the last character; an empty field is left as it is.
     */
    private void deletePasscodeDigit(LoginItemHolder holder) {
        String text = holder.passcodeText.getText().toString();
        if (text.length() != 0) {
            holder.passcodeText.setText(text.substring(0, text.length() - 1));
        }
    }

    private void clearPasscodeDelayed(final LoginItemHolder holder) {
        // A Handler built without a Looper binds to the calling thread's looper; here that is the
        // UI thread, since the caller is a click handler.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.passcodeText.setText("");
            }
        }, 300);
    }

    private void startPasscodeLogin(LoginItemHolder holder, WebServer server) {
        // Passes this handler and the holder so the activity can act on this page after the
        // attempt.
        loginActivity.attemptSecondaryLogin(server, holder.secondaryLoginUsername, LoginActivity.SecondaryLoginMethod.PASSCODE, DeviceManager.getToken(server.getOrgId()), this, holder);
    }

    /**
     * Show password and username fields.
     *
     * @param holder The LoginItemHolder for the view.
     */
    private void showLoginControls(LoginItemHolder holder) {
        holder.loginControls.setVisibility(View.VISIBLE);
    }

    /**
     * Show button if the server has a "new app" to show, or hide it if not.  Also load a drawable icon.
     *
     * @param server The WebServer for the login view.
     * @param holder The LoginItemHolder for the view.
     */
    private void setupNewAppLink(final WebServer server, final LoginItemHolder holder) {
        // The button is shown only when the server has a companion app configured. Its text
        // combines the app name and the org name.
        if (server.isAppConfigured()) {
            holder.newAppButton.setVisibility(View.VISIBLE);
            holder.newAppButton.setText(loginActivity.getString(R.string.wp_loginitem_newapp, server.getAppName(), server.getOrgName()));

            Intent launchIntent = CurrencyFormatter.getAppLaunchIntent(loginActivity, server.getAppPackage(), "");
            Drawable icon;
            // Uses the installed app's icon when its launch intent resolves; otherwise a bundled
            // placeholder. Either icon is sized to the minimum touch dimension.
            if (IntentUtil.isIntentAvailable(loginActivity, launchIntent)) {
                icon = ViewUtil.getPreferredAppIcon(loginActivity.getPackageManager(), launchIntent);
            } else {
                icon = loginActivity.getDrawable(R.drawable.branding_springboard_customapp);
            }

            int iconSize = Math.round(loginActivity.getResources().getDimension(R.dimen.wp_general_mintouchable));
            icon.setBounds(new Rect(0, 0, iconSize, iconSize));
            // The relative variant puts the icon on the start side, which follows right-to-left
            // layouts.
            holder.newAppButton.setCompoundDrawablesRelative(icon, null, null, null);
        } else {
            holder.newAppButton.setVisibility(View.GONE);
        }
    }

    /**
     * Set up webView for multi-factor auth if server settings require it, or simply show the login fields if not.
     *
     * @param server The WebServer for the login view.
     * @param holder The LoginItemHolder for the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebServer server, LoginItemHolder holder, int position) {
        final WebView webView = holder.webView;
        // For one specific device build on API 21, identified by four Build fields, the web view
        // draws with a software layer.
        if (isKnownLayerBugDevice()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        boolean isWebLogin = server.hasCustomLoginUrl(loginActivity);

        // The web login path enables JavaScript, disables caching and fits the page to width. It
        // allows pinch zoom without on-screen controls and lets secure pages load some insecure
        // content.
        if (isWebLogin) {
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    requestLocationPermission(loginActivity, origin, callback);
                }
            });

            // Load the web view's client and web view with the start URL
            holder.webClient = new LoginWebViewClient(loginActivity, holder, server, position);
            webView.setWebViewClient(holder.webClient);
            webView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the native form laid out, so animateWebViewBack can
            // slide it in and out.
            holder.loginScroll.setVisibility(View.INVISIBLE);

            String urlString = server.getCustomLoginUrl(loginActivity);

            // When a logout value is stored, it is appended as the samlloggedin query parameter;
            // an empty or null value loads the bare URL.
            String logoutToken = WebLogout.getStoredValue();
            webView.loadUrl(!StringUtils.isNullOrEmpty(logoutToken)
                    ? UriUtil.appendQueryParam(urlString, "samlloggedin", logoutToken) : urlString);
        } else {
            // Without a custom login URL the web view is hidden and the native form shown.
            webView.setVisibility(View.INVISIBLE);
            holder.loginScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each callback passes retain false, so the WebView does not remember the decision. Denial
     * covers both the error and the cancelled outcomes, and request code 0 is used.
     */
    public void requestLocationPermission(MyChartActivity activity, final String origin, final GeolocationPermissions.Callback callback) {
        int requestCode = 0;
        PermissionHelper.requestPermissions(activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN, requestCode, 0,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        // Allow the website to access location.
                        callback.invoke(origin, /*allow*/true, /*retain*/false);
                    }

                    @Override
                    public void onShowError() {
                        // Deny website access to location.
                        callback.invoke(origin, /*allow*/false, /*retain*/false);
                    }

                    @Override
                    public void onCanceled() {
                        // Deny website access to location.
                        callback.invoke(origin, /*allow*/false, /*retain*/false);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    /**
     * Whether this is the Nexus 7 on API 21, whose web view needs a software layer.
     */
    private boolean isKnownLayerBugDevice() {
        // All four fields must match, and the SDK must be exactly 21 (LOLLIPOP); any other build
        // returns false.
        return "flo".equals(Build.DEVICE)
                && "razor".equals(Build.PRODUCT)
                && "Nexus 7".equals(Build.MODEL)
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Detaches the activity watcher added in populateLoginItem; a null view or holder is ignored.
     */
    void removeTextWatcher(View view) {
        if (view != null) {
            LoginItemHolder holder = (LoginItemHolder) view.getTag();

            if (holder != null) {
                holder.usernameText.removeTextChangedListener(loginActivity);
            }
        }
    }

    /**
     * Empties only the password field, leaving the username.
     */
    void clearPassword(View view) {
        if (view != null) {
            LoginItemHolder holder = (LoginItemHolder) view.getTag();

            if (holder != null) {
                holder.passwordText.setText("");
            }
        }
    }

    /**
     * Enables or disables both text fields together; the login button is untouched.
     */
    void setFieldsEnabled(View view, boolean enabled) {
        if (view != null) {
            LoginItemHolder holder = (LoginItemHolder) view.getTag();

            if (holder != null) {
                holder.usernameText.setEnabled(enabled);
                holder.passwordText.setEnabled(enabled);
            }
        }
    }

    void setRememberUserVisible(View view, boolean visible) {
        if (view != null) {
            LoginItemHolder holder = (LoginItemHolder) view.getTag();

            setRememberUserVisibility(holder, visible);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden checkbox takes no space.
     */
    private void setRememberUserVisibility(LoginItemHolder holder, boolean visible) {
        if (holder != null) {
            holder.rememberUserCheck.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * server must be non-null whenever the view has a holder.
     */
    void setRememberUserChecked(View view, final WebServer server) {
        if (view != null) {
            LoginItemHolder holder = (LoginItemHolder) view.getTag();

            if (holder != null) {
                holder.rememberUserCheck.setChecked(server.isSaveUsername());
            }
        }
    }

    /**
     * Creates the holder that contains the view elements, or just gets the holder if it already exists.
     *
     * @param root The root view.
     * @param server The WebServer of interest.
     * @return The LoginItemHolder for the view.
     */
    private LoginItemHolder getOrCreateHolder(final View root, WebServer server) {
        // Views are looked up once per root; later calls return the tagged holder. serverId and
        // serverName are fixed when the holder is created, while bannerKey is refreshed on each
        // call that passes a server.
        LoginItemHolder holder = (LoginItemHolder) root.getTag();
        if (holder == null) {
            holder = new LoginItemHolder();

            holder.backgroundScroll = (ScrollView) root.findViewById(R.id.wp_Loginitem_Background_Scrollview);
            holder.usernameRoot = (LinearLayout) root.findViewById(R.id.wp_LoginItem_UsernameRoot);
            holder.usernameText = (TextView) root.findViewById(R.id.wp_LoginItem_txtUserName);
            // The username field gets a character-set filter built from the activity.
            holder.usernameText.setFilters(new InputFilter[]{new CharacterSetInputFilter(loginActivity)});
            holder.passwordText = (TextView) root.findViewById(R.id.wp_LoginItem_txtPassword);
            holder.nameText = (TextView) root.findViewById(R.id.wp_LoginItem_Name);
            holder.loginButton = (Button) root.findViewById(R.id.wp_LoginItem_btnLogin);
            holder.bannerImage = (ImageView) root.findViewById(R.id.wp_LoginItem_BannerImg);
            holder.loadingContainer = root.findViewById(R.id.wp_LoginItem_LoadingContainer);
            holder.imageLoadingBar = (ProgressBar) root.findViewById(R.id.wp_LoginItem_ImageLoading);
            holder.rememberUserCheck = (CheckBox) root.findViewById(R.id.wp_loginitem_rememberuser);

            holder.loginScroll = (ScrollView) root.findViewById(R.id.wp_LoginItem_ScrollView);
            holder.webView = (WebView) root.findViewById(R.id.wp_LoginItem_WebView);
            holder.container = (ViewGroup) root.findViewById(R.id.wp_LoginItem_Container);
            holder.rootGroup = (ViewGroup) root.findViewById(R.id.wp_LoginItem_Root);
            holder.newAppButton = (Button) root.findViewById(R.id.wp_loginitem_newapptxt);
            holder.loginControls = (ViewGroup) root.findViewById(R.id.wp_loginitem_logincontrols);

            holder.urlLoadingBar = (ProgressBar) root.findViewById(R.id.wp_LoginItem_UrlLoading);

            // The password layout is the same view as loginControls, cast to LinearLayout, so
            // hiding one hides the other.
            holder.passwordLayout = (LinearLayout) holder.loginControls;

            holder.passcodeButton = (Button) root.findViewById(R.id.wp_LoginItem_btnPasscode);
            holder.fingerprintButton = (Button) root.findViewById(R.id.wp_LoginItem_btnFingerprint);
            holder.fingerprintIcon = (ImageButton) root.findViewById(R.id.Passcode_Button_FingerPrint);
            holder.passcodeContainer = (LinearLayout) root.findViewById(R.id.wp_LoginItem_PasscodeContainer);
            holder.passcodeRoot = (LinearLayout) root.findViewById(R.id.wp_LoginItem_PasscodeRoot);
            holder.passcodeLayout = (RelativeLayout) root.findViewById(R.id.Passcode_Layout);
            holder.passcodeText = (EditText) root.findViewById(R.id.Passcode_Text);
            holder.passcodeClearButton = (ImageButton) root.findViewById(R.id.Passcode_Button_Clear);
            holder.passcodePrompt = (TextView) root.findViewById(R.id.Passcode_Prompt);
            holder.secondaryDivider = root.findViewById(R.id.wp_sec_login_divider);
            holder.secondaryLoginGroup = (LinearLayout) root.findViewById(R.id.wp_secondarylogin_btn_group);
            holder.serverId = server.getOrgId();
            holder.serverName = server.getOrgName();
            // The tag is set before the remaining lookups, which still run in this same block.
            root.setTag(holder);

            holder.signUpButton = (Button) root.findViewById(R.id.wp_LoginItem_btnSignUp);
            holder.forgotButton = (Button) root.findViewById(R.id.wp_LoginItem_btnForgotUsernamePassword);
            holder.signUpLabel = (TextView) root.findViewById(R.id.wp_LoginItem_signUpLabel);
            holder.signUpRoot = (LinearLayout) root.findViewById(R.id.wp_LoginItem_SignUpRoot);
            holder.accountDivider = (View) root.findViewById(R.id.acct_mgmgt_divider);
        }

        // setLogoBitmap passes null, so the key set during populate is kept.
        if (server != null) {
            holder.bannerKey = server.getLoginImageUrl();
        }

        return holder;
    }

    /**
     * Generate view IDs so that the Next button on the keyboard functions properly and enables password field
     *
     * @param holder The LoginItemHolder for the view.
     */
    private void generateFocusIds(LoginItemHolder holder) {
        // Generated ids let the next-focus links below work. Keyboard "next" moves username to
        // password to login button, and the reverse links go back up.
        int idUserName = View.generateViewId();
        int idPassword = View.generateViewId();
        int idButton = View.generateViewId();
        holder.usernameText.setId(idUserName);
        holder.passwordText.setId(idPassword);
        holder.loginButton.setId(idButton);
        holder.usernameText.setNextFocusDownId(idPassword);
        holder.usernameText.setNextFocusRightId(idPassword);
        holder.passwordText.setNextFocusUpId(idUserName);
        holder.passwordText.setNextFocusLeftId(idUserName);
        holder.passwordText.setNextFocusDownId(idButton);
        holder.passwordText.setNextFocusRightId(idButton);
        holder.loginButton.setNextFocusUpId(idPassword);
        holder.loginButton.setNextFocusLeftId(idPassword);
    }

    /**
     * Populate username and password fields from stored server data, and set the text according to display settings.
     *
     * @param server The WebServer for the login view.
     * @param holder The LoginItemHolder for the view.
     */
    private void populateFields(WebServer server, LoginItemHolder holder) {
        // Hints use the server's field labels.
        holder.usernameText.setHint(server.getUsernameLabel(loginActivity));
        holder.passwordText.setHint(server.getPasswordLabel(loginActivity));

        String username = loginActivity.getSavedUsername(server);
        holder.usernameText.setText(username);

        // For right-to-left locales, layout and text direction are right-to-left and the password
        // aligns to the view's end; otherwise everything is left-to-right.
        if (LocaleUtil.isRightToLeft(loginActivity)) {
            holder.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            holder.usernameText.setTextDirection(View.TEXT_DIRECTION_RTL);
            holder.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            holder.passwordText.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            holder.usernameRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            holder.usernameText.setTextDirection(View.TEXT_DIRECTION_LTR);
            holder.passwordText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            holder.passwordText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // The remember checkbox is shown only when a saved username was filled in.
        if (!StringUtils.isNullOrEmpty(holder.usernameText.getText())) {
            setRememberUserVisibility(holder, true);
        } else {
            //hide remember user if username field is empty
            setRememberUserVisibility(holder, false);
        }

        holder.nameText.setText(server.getDisplayName());
    }

    /**
     * Handle remember user checkbox click, login from the keyboard and the login button, sign up, recovery and
     * new app clicks.
     *
     * @param server The WebServer for the login view.
     * @param holder The LoginItemHolder for the view.
     */
    private void attachListeners(final WebServer server, final LoginItemHolder holder) {
        holder.rememberUserCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                server.setSaveUsername(cb.isChecked());
            }
        });

        // Only key-down events, or null events from soft keyboards, trigger a login, and only for
        // the NEXT, DONE and UNSPECIFIED actions. A hardware Enter sends UNSPECIFIED for both down
        // and up, so this check makes it log in once.
        holder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                        || (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    return false;
                }

                loginActivity.attemptLogin(server, holder.usernameText, holder.passwordText);
                return true;
            }
        });

        holder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginActivity.attemptLogin(server, holder.usernameText, holder.passwordText);
            }
        });

        holder.signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AccountManagementWebViewActivity.createIntent(loginActivity, server, AccountManagementWebViewActivity.AccountManagementType.SignUp);
                loginActivity.startActivity(intent);
            }
        });

        holder.forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the forgot-button text choice in populateLoginItem: both URLs open the
                // chooser, one URL opens that page directly, and with neither nothing happens.
                if (!StringUtils.isNullOrEmpty(server.getPasswordRecoveryUrl()) && !StringUtils.isNullOrEmpty(server.getUsernameRecoveryUrl())) {
                    showRecoveryDialog(server);
                } else if (!StringUtils.isNullOrEmpty(server.getPasswordRecoveryUrl())) {
                    openPasswordRecovery(server);
                } else if (!StringUtils.isNullOrEmpty(server.getUsernameRecoveryUrl())) {
                    openUsernameRecovery(server);
                }
            }
        });

        final View.OnClickListener newAppClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpringboardApp(server);
            }
        };
        holder.newAppButton.setOnClickListener(newAppClickListener);
    }

    private void showRecoveryDialog(final WebServer server) {
        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);

        // Item order must match the switch below: index 0 is password recovery and index 1 is
        // username recovery.
        String[] items = new String[]{
                loginActivity.getString(R.string.wp_prelogin_recover_username_or_password, server.getPasswordLabel(loginActivity)),
                loginActivity.getString(R.string.wp_prelogin_recover_username_or_password, server.getUsernameLabel(loginActivity))
        };
        builder.setTitle(loginActivity.getString(R.string.wp_login_recover_usernamepassword_selector_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openPasswordRecovery(server);
                        break;
                    case 1:
                        openUsernameRecovery(server);
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Navigates the user to the webview for username recovery.
     * @param server WebServer to recover a username for.
     */
    private void openUsernameRecovery(WebServer server) {
        Intent i = AccountManagementWebViewActivity.createIntent(loginActivity, server, AccountManagementWebViewActivity.AccountManagementType.UsernameRecovery);
        loginActivity.startActivity(i);
    }

    /**
     * Navigates the user to the webview for password recovery.
     * @param server WebServer to recover a password for.
     */
    private void openPasswordRecovery(WebServer server) {
        Intent i = AccountManagementWebViewActivity.createIntent(loginActivity, server, AccountManagementWebViewActivity.AccountManagementType.PasswordRecovery);
        loginActivity.startActivity(i);
    }

    /**
     * Opens the app for the server.
     * @param server WebServer with the app to open.
     */
    private void openSpringboardApp(WebServer server) {
        // Builds the companion app's launch intent and hands it to launchFeatureIntent as an APP
        // feature.
        Intent i = CurrencyFormatter.getAppLaunchIntent(loginActivity, server.getAppPackage(), "");
        CurrencyFormatter.launchFeatureIntent(loginActivity, i, server.getAppName(), false, 0, CustomFeature.FeatureType.APP);
    }

    /**
     * Sets the org's logo/banner.
     *
     * @param server The WebServer for the login view.
     * @param holder The LoginItemHolder for the view.
     * @param root   The root view.
     */
    private void setOrgLogo(WebServer server, LoginItemHolder holder, View root) {
        // Tried in order: a login banner bitmap already on the server, then a cached banner when
        // the login URL is empty or equals the default, then the bundled banner when no default
        // URL exists, and otherwise a download.
        if (server.getLoginBannerBitmap() != null) {
            showLogoBitmap(holder.bannerImage, holder.loadingContainer, server.getLoginBannerBitmap());
        } else if (server.getBannerImage() != null && (StringUtils.isNullOrEmpty(server.getLoginImageUrl()) || server.getLoginImageUrl().equalsIgnoreCase(server.getDefaultImageUrl()))) {
            showLogoBitmap(holder.bannerImage, holder.loadingContainer, server.getBannerImage());
        } else if (StringUtils.isNullOrEmpty(server.getDefaultImageUrl())) {
            showLogoResource(holder.bannerImage, holder.loadingContainer, R.drawable.branding_login_banner);
        } else {
            loadBannerImage(root, server, holder.bannerImage, holder.loadingContainer);
        }

        // The content description names the org and display name for screen readers, whichever
        // image source was used.
        holder.bannerImage.setContentDescription(loginActivity.getString(R.string.wp_login_orglogo_accessibility_text, server.getOrgName(), server.getDisplayName()));
    }

    private void showLogoResource(ImageView bannerView, View loadingContainer, int drawableRes) {
        bannerView.setImageResource(drawableRes);
        loadingContainer.setVisibility(View.GONE);
        bannerView.setVisibility(View.VISIBLE);
    }

    private void setLogoBitmap(final View root, Bitmap image) {
        // Passing a null server fetches the existing holder without changing its bannerKey.
        LoginItemHolder holder = getOrCreateHolder(root, null);
        showLogoBitmap(holder.bannerImage, holder.loadingContainer, image);
    }

    private void showLogoBitmap(ImageView bannerView, View loadingContainer, Bitmap image) {
        // A null image leaves the loading container showing and the banner hidden.
        if (image != null) {
            bannerView.setImageBitmap(image);
            loadingContainer.setVisibility(View.GONE);
            bannerView.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.VISIBLE);
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the banner image for the server in this view.
     *
     * @param root            The root view.
     * @param server          The WebServer that we're loading the banner image from.
     * @param bannerImage     The banner ImageView.
     * @param loadingContainer The banner loading container View.
     */
    private void loadBannerImage(final View root, final WebServer server, final ImageView bannerImage,
                                 final View loadingContainer) {
        // The spinner shows until the download finishes.
        loadingContainer.setVisibility(View.VISIBLE);
        bannerImage.setVisibility(View.GONE);
        ServiceTask<Bitmap> task = new ServiceTask<Bitmap>(loginActivity, new BaseWebServerView<Bitmap>(root, server) {
            @Override
            public void onSuccess(Bitmap image) {
                LoginItemHolder holder = (LoginItemHolder) root.getTag();
                boolean loaded = false;

                if (image != null) {
                    // The bitmap is cached on the server even when it is not displayed.
                    server.setBannerImage(image);

                    // Displayed only when the holder's bannerKey still equals the server's login
                    // URL, since populate may have bound the view to another key during the
                    // download. Otherwise the banner is hidden.
                    if (holder != null && !StringUtils.isNullOrEmpty(holder.bannerKey) && holder.bannerKey.equals(server.getLoginImageUrl())) {
                        setLogoBitmap(root, image);
                        loaded = true;
                    }
                }

                if (!loaded) {
                    hideBanner(holder);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                LoginItemHolder holder = (LoginItemHolder) root.getTag();
                hideBanner(holder);
            }
        });
        // No loading dialog; the in-place spinner serves instead. The width of -1 is passed with a
        // height from the banner dimension.
        task.setShowLoading(false);
        Resources resources = root.getContext().getResources();
        int height = resources.getDimensionPixelSize(R.dimen.wp_server_banner_image_height);
        task.getImageFromUrl(server.getLoginImageUrl(), -1, height);
    }

    /**
     * Hide the banner image and progress bar, and center the name vertically.
     *
     * @param holder The LoginItemHolder for the view.
     */
    private void hideBanner(LoginItemHolder holder) {
        // Centering the name vertically fills the space the missing banner leaves.
        holder.bannerImage.setVisibility(View.GONE);
        holder.imageLoadingBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        holder.nameText.setLayoutParams(layoutParams);
    }

    /**
     * Scrolls the login form so that the username field is at the top.
     *
     * @param root The root view.
     * @param server The WebServer for the view.
     * @param scroll Whether to scroll.
     */
    void scrollToUsername(final View root, WebServer server, boolean scroll) {
        // The scroll is posted so it runs after layout, when getTop is valid. It stops 10 pixels
        // above the username field.
        if (scroll && root != null) {
            final LoginItemHolder holder = getOrCreateHolder(root, server);
            holder.loginScroll.post(new Runnable() {
                @Override
                public void run() {
                    holder.loginScroll.scrollTo(0, holder.usernameText.getTop() - 10);
                }
            });
        }
    }

    /**
     * Handles the back button for the web login view.
     *
     * @param root The root view.
     * @param server The server for the view.
     * @return True if back button navigation was done.
     */
    public boolean handleBackPressed(final View root, final WebServer server) {
        // Only web login pages react. First, a hidden or hiding web view is animated back in.
        // Otherwise the web history is stepped back unless the SAML login has completed.
        if (isWebViewHolder(root, server)) {
            LoginItemHolder holder = (LoginItemHolder) root.getTag();
            WebView webView = holder.webView;

            // Animate back to the web view if the native view is showing.
            if (isBackPending(root, server)) {
                animateWebViewBack(root);
                if (!MyChartManager.isBrandedApp()) {
                    loginActivity.switchOrganizationButton.setVisibility(View.VISIBLE);
                }
                return true;
            }

            if (webView.canGoBack() && !LoginActivity.isSamlLoggedIn(webView)) {
                // At history index 1 or 0, going back reaches the first page, so the activity is
                // told the web view is no longer past its start. Example: index 1 gives isHome
                // true.
                boolean isHome = webView.copyBackForwardList().getCurrentIndex() <= 1;
                webView.goBack();
                if (isHome) {
                    loginActivity.updateForWebViewVisibility(webView, false);
                    if (!MyChartManager.isBrandedApp()) {
                        loginActivity.switchOrganizationButton.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Whether or not the back button will have some effect.
     *
     * @param root The root view.
     * @param server The server for the view.
     * @return True if back button navigation is possible.
     */
    boolean hasBackNavigation(View root, WebServer server) {
        if (isWebViewHolder(root, server)) {
            LoginItemHolder holder = (LoginItemHolder) root.getTag();
            WebView webView = holder.webView;

            // True when history or a hidden web view gives back somewhere to go, but never after
            // SAML login has completed.
            return (webView.canGoBack() || isBackPending(root, server)) && !LoginActivity.isSamlLoggedIn(webView);
        }
        return false;
    }

    /**
     * Triggers an animation of the WebView for this pager moving back into view, and the native one pushing out of
     * the way.
     *
     * @param root The root view.
     */
    void animateWebViewBack(final View root) {
        // Ignored when the view or its holder is missing.
        if (root == null) {
            return;
        }
        final LoginItemHolder holder = (LoginItemHolder) root.getTag();
        if (holder == null) {
            return;
        }

        // Animate Login Scroll View back.
        Animation backingAnimation = AnimationUtils.loadAnimation(loginActivity, R.anim.wp_pseudo_backing_activity);
        // The native form animates away. The web view becomes visible as the animation starts, and
        // the form goes INVISIBLE when it ends.
        backingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                holder.webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.loginScroll.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holder.loginScroll.startAnimation(backingAnimation);

        // Animate Web Server view forwards.
        Animation backedAnimation = AnimationUtils.loadAnimation(loginActivity, R.anim.wp_pseudo_backed_to_activity);
        backedAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tag moves to DONE when the web view's animation ends, so isBackPending falls
                // back to checking visibility.
                holder.webView.setTag(WebViewState.DONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Start this animation halfway through the first
        backedAnimation.setStartOffset(backingAnimation.getDuration() / 2);
        // Marked BECOMING_VISIBLE before the animation is attached, so a back press during it
        // reports no pending back.
        holder.webView.setTag(WebViewState.BECOMING_VISIBLE);
        holder.webView.setAnimation(backedAnimation);

        loginActivity.updateForWebViewVisibility(holder.webView, false);
    }

    /**
     * Returns true if the web view is hidden or becoming hidden behind the native login view.
     * @param root The root view.
     * @param server The server for the view.
     * @return true if a back press should bring the web view back.
     */
    boolean isBackPending(final View root, WebServer server) {
        if (isWebViewHolder(root, server)) {
            LoginItemHolder holder = (LoginItemHolder) root.getTag();

            // A tag of BECOMING_INVISIBLE returns true and BECOMING_VISIBLE returns false. DONE or
            // no tag returns true when the web view is not VISIBLE.
            WebViewState state = (WebViewState) holder.webView.getTag();

            if (state != null) {
                switch (state) {
                    case BECOMING_INVISIBLE:
                        return true;
                    case BECOMING_VISIBLE:
                        return false;
                    default:
                        break;
                }
            }

            return holder.webView.getVisibility() != View.VISIBLE;
        }

        return false;
    }

    /**
     * Navigates the web view back to its first page.
     *
     * @param root The root view.
     * @param server The server for the view.
     */
    void goBackToStart(View root, WebServer server) {
        if (isWebViewHolder(root, server)) {
            WebView webView = ((LoginItemHolder) root.getTag()).webView;

            // Go back to the index of 0 since it is the base url that was loaded in.
            int currentIndex = webView.copyBackForwardList().getCurrentIndex();
            // A negative step of the current index lands on entry 0; for example, index 3 steps
            // back by 3.
            webView.goBackOrForward(-currentIndex);
            loginActivity.updateForWebViewVisibility(webView, false);
        }
    }

    /**
     * Look for LoginItemHolder and WebServer instance.
     *
     * @param root The root view.
     * @param server The WebServer for the view.
     */
    private boolean isWebViewHolder(View root, WebServer server) {
        // Requires a non-null server and a custom login URL; a root without a LoginItemHolder tag
        // is rejected.
        return root != null && server.hasCustomLoginUrl(root.getContext()) && root.getTag() != null && root.getTag() instanceof LoginItemHolder;
    }

    public void setAccessibilityImportant(View root, boolean visible) {
        if (root != null) {
            LoginItemHolder holder = (LoginItemHolder) root.getTag();
            if (holder != null) {
                // When visible is false, the page and all its descendants are hidden from
                // accessibility services.
                if (visible) {
                    holder.rootGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    holder.rootGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
    }

    /**
     * Per-page view cache stored as the root view's tag. As an inner class it keeps a reference to
     * its handler, which getHandler returns. serverId and serverName are set once at creation;
     * secondaryLoginUsername and storedPasscode are filled by setupSecondaryButtons.
     */
    class LoginItemHolder {
        ScrollView backgroundScroll;
        LinearLayout usernameRoot;
        TextView usernameText;
        TextView passwordText;
        TextView nameText;
        Button loginButton;
        ImageView bannerImage;
        View loadingContainer;
        ProgressBar imageLoadingBar;
        CheckBox rememberUserCheck;
        /**
         * The login image URL at the last populate; a finished banner download is shown only if it
         * still matches.
         */
        String bannerKey;

        ScrollView loginScroll;
        WebView webView;
        /**
         * Set only on the web login path; null otherwise.
         */
        LoginWebViewClient webClient;
        ViewGroup container;
        ViewGroup rootGroup;
        Button newAppButton;
        ProgressBar urlLoadingBar;
        ViewGroup loginControls;
        /**
         * The same view as loginControls.
         */
        LinearLayout passwordLayout;

        Button passcodeButton;
        Button fingerprintButton;
        ImageButton fingerprintIcon;
        LinearLayout passcodeContainer;
        LinearLayout passcodeRoot;
        RelativeLayout passcodeLayout;
        EditText passcodeText;
        ImageButton passcodeClearButton;
        TextView passcodePrompt;
        LinearLayout secondaryLoginGroup;
        View secondaryDivider;
        String serverId;
        String serverName;
        /**
         * Username sent with the stored token for passcode and fingerprint logins; null until
         * setupSecondaryButtons finds either method allowed.
         */
        String secondaryLoginUsername;
        /**
         * The digits onPasscodeDigit compares against; set only when passcode login is allowed.
         */
        String storedPasscode;

        Button signUpButton;
        Button forgotButton;
        View accountDivider;
        TextView signUpLabel;
        LinearLayout signUpRoot;

        LoginItemHandler getHandler() {
            return LoginItemHandler.this;
        }
    }
}
