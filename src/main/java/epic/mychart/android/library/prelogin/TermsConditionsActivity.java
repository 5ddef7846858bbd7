/*
 * Shows the terms-and-conditions page before login completes and lets the user accept or decline.
 * onCreate picks an alert from the session's terms state. loadData uses that choice to fetch the
 * terms, replaces a placeholder with a bolded list of patient names, and displayData renders the
 * result in a WebView. Accepting posts the acceptance, fetches push details, completes login and
 * finishes with RESULT_OK. Declining records an audit entry, clears state and finishes with a
 * declined result. The idle and cache timers started when terms load are stopped in onDestroy
 * unless acceptance completed.
 */
package epic.mychart.android.library.prelogin;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import epic.mychart.android.library.R;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.general.TermsState;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.List;

public class TermsConditionsActivity extends PreLoginMyChartActivity {
    private boolean hasTermsData;
    private boolean termsLoaded;
    private TermsConditions termsConditions;
    /**
     * Zero means no alert was shown; loadData also reads this to decide whether to fetch the
     * proxy-invite version of the terms.
     */
    private int alertStringId;
    /**
     * Stays true unless the accept path reaches completeLogin, so onDestroy stops the timers on
     * every other exit, including decline and load failure.
     */
    private boolean shouldClearCache = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_terms_conditions);

        // Skips the alert when the activity is finishing or when
        // CurrencyFormatter.isRestoringFromBundle reports a restore, so the warning is shown only
        // on a fresh start.
        if (isFinishing() || CurrencyFormatter.isRestoringFromBundle(savedInstanceState, this)) return;

        alertStringId = getAlertStringId();
        if (alertStringId != 0) {
            showWarning(alertStringId);
        }
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected void loadData() {
        String accountId = Session.getUser().getAccountId();
        // The proxy flag is inferred from the alert chosen in onCreate, so this relies on onCreate
        // having run first; UPDATEDTERMS or any other state gives false.
        boolean isProxyInvite = alertStringId == R.string.wp_login_proxydisclaimeralert;
        DeviceManager.setDefaultPerson(accountId, null);
        loadTermsConditions(isProxyInvite);
    }

    private void loadTermsConditions(final boolean isProxyInvite) {
        AuthenticationService.fetchTermsConditions(isProxyInvite, new AuthenticationService.TermsLoadCallback() {
            @Override
            public void onTermsLoaded(TermsConditions terms) {
                // Both timers are restarted here and are stopped again in onDestroy unless
                // acceptance succeeded.
                IdleTimerManager.restartTimer();
                ChartCache.startTimer();
                termsConditions = terms;
                String text = insertPatientList(termsConditions.getText());
                termsConditions.setText(text);
                // termsLoaded is set only after displayData() renders, so isDataLoaded() reports data once the text has
                // been processed.
                TermsConditionsActivity.this.displayData();
                termsLoaded = true;
            }

            @Override
            public void onNoTerms() {
                // Finishing with TermsConditionsLoadFailed means the caller, not this screen,
                // handles a missing terms text.
                AuthenticationService.finishActivityWithResult(TermsConditionsActivity.this, AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    @Override
    protected Object getRetainedData() {
        return termsConditions;
    }

    @Override
    protected boolean restoreRetainedData(Object result) {
        // On a null result, hasTermsData keeps its earlier value (false on a new instance), which
        // tells the caller nothing was restored.
        if (result != null) {
            termsConditions = (TermsConditions) result;
            hasTermsData = true;
        }
        return hasTermsData;
    }

    @Override
    protected void setupViews() {
        Button acceptButton = (Button) findViewById(R.id.TermsConditions_Accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is hidden on both outcomes: after push details load, or on
                // decline.
                showMessageDialog(getString(R.string.wp_loadingdialog_general));
                AuthenticationService.acceptTermsConditions(new AuthenticationService.TermsAcceptCallback() {
                    @Override
                    public void onAccepted() {
                        AuthenticationService.fetchPushNotificationDetails(new AuthenticationService.PushDetailsCallback() {
                            @Override
                            public void onDetailsLoaded(String deepLinkUrl) {
                                // Cleared before finish() so the timers restarted in onTermsLoaded
                                // keep running after this activity is destroyed.
                                shouldClearCache = false;
                                hideLoadingDialog();
                                AuthenticationService.completeLogin(TermsConditionsActivity.this);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onDeclined() {
                        hideLoadingDialog();
                        showWarning(R.string.wp_termsconditions_couldnotaccept);
                    }
                });
            }
        });

        Button declineButton = (Button) findViewById(R.id.TermsConditions_Decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decline is audited, and state is cleared before the activity finishes with
                // TermsConditionsDeclined.
                CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.DeclineTermsAndConditions, AuditEntry.AuditAction.Put, "", true));
                CurrencyFormatter.clearState();
                AuthenticationService.finishActivityWithResult(TermsConditionsActivity.this, AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldClearCache) {
            IdleTimerManager.stopTimer();
            ChartCache.stopTimer();
        }
    }

    @Override
    protected void displayData() {
        // Escape stray percent signs that are not part of a percent-encoded sequence
        String content = termsConditions.getText().replaceAll("%(?![0-9a-fA-F]{2})", "%25");

        WebView webText = (WebView) findViewById(R.id.TermsConditions_Text);

        // If the layout has no such view, nothing is rendered, but termsLoaded is still set
        // afterwards.
        if (webText != null) {
            webText.loadDataWithBaseURL(null, TextHelper.wrapInHtml(getApplicationContext(), content), "text/html", "UTF-8", null);
        }
    }

    @Override
    protected boolean isDataLoaded() {
        // True after either a restore of retained terms or a completed fresh load.
        return hasTermsData || termsLoaded;
    }

    /**
     * Joins names with the branding list separator and puts " and " before the last one. With
     * entries A, B, C and a non-patient user, the result is "A, B and C". With a patient user, A
     * is skipped; at i=1 the builder is still empty, so no separator is added, and the result is
     * "B and C". An empty list gives an empty string.
     */
    private String insertPatientList(String terms) {
        List<PatientAccess> patients = Session.getPatientAccessList();

        StringBuilder sb = new StringBuilder();
        int patientsLen = patients.size();

        for (int i = 0; i < patientsLen; i++) {
            if (sb.length() > 0) {
                if (i == (patientsLen - 1)) {
                    sb.append(" " + getString(R.string.wp_general_and) + " ");
                } else {
                    sb.append(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.ListSeparatorPrimary));
                }
            }
            // When the user is a patient, entry 0 is the user and is skipped, so the list names
            // only the other patients.
            if ((i == 0 && (!Session.getUser().isPatient())) || i > 0) {
                sb.append("<b>");
                sb.append(formatPatientName(patients.get(i)));
                sb.append("</b>");
            }
        }

        // \Q...\E makes the placeholder a literal match, and every occurrence is replaced.
        return terms.replaceAll("\\Q@MYCHART@PATIENTLIST@\\E", sb.toString());
    }

    private String formatPatientName(PatientAccess access) {
        // Entries with allowed service areas show refusal text instead of the display name. Both
        // results are HTML-escaped, so characters such as < in a name appear as text inside the
        // <b> tags rather than as markup.
        if (access.hasAllowedServiceAreas()) {
            return Html.escapeHtml(PatientNames.getRefusalText(this, access, false));

        }
        return Html.escapeHtml(PatientNames.getDisplayName(access));
    }

    /**
     * States other than the two listed return 0. Then onCreate shows no alert and loadData
     * requests the non-proxy terms.
     */
    private int getAlertStringId() {
        TermsState result = Session.getTermsAndConditions();
        int messageID = 0;
        switch (result) {
            case PROXYDISCLAIMERONLY:
                messageID = R.string.wp_login_proxydisclaimeralert;
                break;
            case UPDATEDTERMS:
                messageID = R.string.wp_login_updatedtermsconditionsalert;
                break;
            default:
                break;
        }
        return messageID;
    }
}
