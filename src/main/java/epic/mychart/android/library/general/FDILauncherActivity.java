/*
 * Reads launch parameters from the intent's "queryparameters" list and takes one launch path in
 * priority order: a custom feature by Android ID (or web ID), an app by package name, a
 * confirmation dialog for an external URL, or failure. The activity shows only a loading layout.
 * It closes through onResult, through the dialog's listeners, or in onResume once refresh() has
 * set finishOnResume. That flag is kept across recreation through the saved instance state.
 */
package epic.mychart.android.library.general;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.Refreshable;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that launches an FDI.
 */

public class FDILauncherActivity extends TitledMyChartActivity implements Refreshable, CustomFeature.LaunchListener {

    /**
     * Guards onResult so the toast and finish() happen at most once, even if the result is
     * reported more than once.
     */
    private boolean finishing;
    /**
     * Set by refresh(), written out in onSaveInstanceState and read back in onCreate; when true,
     * onResume finishes the activity.
     */
    private boolean finishOnResume = false;

    @Override
    protected void restoreState(Bundle savedState) {
        // Do nothing
    }

    @Override
    protected void saveState(Bundle savedState) {
        // Do nothing
    }

    @Override
    protected boolean restoreRetainedData(Object event) {
        return false;
    }

    @Override
    protected void loadData() {
        // Do nothing
    }

    @Override
    protected void displayData() {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String webId = null;
        String androidId = null;
        String packageName = null;
        String url = null;
        String documentId = null;
        String csn = null;
        String nowEncounterCsn = null;
        String nowEncounterUci = null;
        if (getIntent() != null) {
            // Parameter names are matched case-insensitively, and for a repeated name the last
            // value wins: two "csn" entries leave csn holding the second value.
            final ArrayList<Parameter> queryParameters = getIntent().getParcelableArrayListExtra("queryparameters");
            for (Parameter p : queryParameters) {
                if ("webid".equalsIgnoreCase(p.getName())) {
                    webId = p.getValue();
                }
                if ("androidid".equalsIgnoreCase(p.getName())) {
                    androidId = p.getValue();
                }
                if ("package".equalsIgnoreCase(p.getName())) {
                    packageName = p.getValue();
                }
                if ("url".equalsIgnoreCase(p.getName())) {
                    url = p.getValue();
                }
                if ("documentid".equalsIgnoreCase(p.getName())) {
                    documentId = p.getValue();
                }
                if ("csn".equalsIgnoreCase(p.getName())) {
                    csn = p.getValue();
                }
                if ("nowencountercsn".equalsIgnoreCase(p.getName())) {
                    nowEncounterCsn = p.getValue();
                }
                if ("nowencounteruci".equalsIgnoreCase(p.getName())) {
                    nowEncounterUci = p.getValue();
                }
            }
            // After recreation following refresh(), onCreate returns before launching anything, so
            // the feature is not launched twice; onResume then finishes the activity.
            if (savedInstanceState != null) {
                finishOnResume = savedInstanceState.getBoolean("finishonresume");
                if (finishOnResume) {
                    return;
                }
            }
            // Fall back to the web ID when no Android ID is given
            if (StringUtils.isNullOrEmpty(androidId)) {
                androidId = webId;
            }
            // Only the first non-empty source is used: an intent with both androidid and url
            // launches the custom feature and never shows the URL dialog.
            if (!TextHelper.isNullOrEmpty(androidId)) {
                List<ContextItem> params = null;
                // The CSN travels as a context item only when it is non-empty; otherwise params
                // stays null.
                if (!TextHelper.isNullOrEmpty(csn)) {
                    params = new ArrayList<>();
                    params.add(new ContextItem("1", "CSN", csn));
                }
                CustomFeature f = CustomFeature.createFdi(androidId, true, documentId, nowEncounterCsn, nowEncounterUci);
                // This activity is passed as the LaunchListener, so the launch outcome comes back
                // through onResult.
                f.launch(this, params, null, this, true);
            } else if (!TextHelper.isNullOrEmpty(packageName)) {
                Intent intent = CurrencyFormatter.getAppLaunchIntent(this, packageName, null);
                // A null launch intent for the package is treated as a failed launch, which shows
                // the not-supported toast and finishes.
                if (intent != null) {
                    CurrencyFormatter.launchFeatureIntent(this, intent, null,
                            false, 423, CustomFeature.FeatureType.APP, true);
                } else {
                    onResult(true);
                }
            } else if (!TextHelper.isNullOrEmpty(url)) {
                showExternalLaunchDialog(url);
            } else {
                // Reached when no ID, package or URL was supplied.
                onResult(true);
            }
        } else {
            onResult(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the launcher when the user comes back to it after refresh() was called.
        if (finishOnResume) {
            finish();
        }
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
    protected int getLayoutId() {
        // Only a loading layout is shown while the launch decision runs.
        return R.layout.wp_loading_dialog;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    public void refresh() {
        // Only records the request; the activity actually finishes on the next onResume.
        finishOnResume = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreate, or a recreated activity would launch the
        // feature again.
        outState.putBoolean("finishonresume", finishOnResume);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the launch result.
     *
     * @param launchFailed {@code true} to show a not-supported message before finishing. Otherwise, {@code false}.
     */
    @Override
    public void onResult(boolean launchFailed) {
        // Second and later calls return here, so the toast is never shown twice.
        if (finishing) {
            return;
        }
        finishing = true;

        if (launchFailed) {
            Toast.makeText(this, getString(R.string.wp_deeplink_notsupported), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Intentionally empty; closing is driven only by onResult.
     */
    @Override
    public void onComplete() {

    }

    private void showExternalLaunchDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Clicking a button also dismisses the dialog, so finish() can run from both the button
        // listener and the dismiss listener.
        builder.setTitle(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_title).setPositiveButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the URL outside this activity and then closes the launcher.
                WebUtil.openUrl(FDILauncherActivity.this, url);
                finish();
            }
        }).setNegativeButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog any other way, such as pressing back, also ends the activity,
                // so the empty loading screen is not left open.
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
