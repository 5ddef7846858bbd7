/*
 * Starts and hosts the two-factor login flow. createIntent packs a user context, a list of
 * delivery methods and a trust-device flag as extras, and onCreate reads them back under the same
 * keys, themes the status bar and shows the first fragment built by TwoFactorHelper. As the
 * IComponentHost, it moves between fragments through navigateTo and the private showFragment,
 * which swaps content in wp_fragment_frame. The hosted flow ends by calling onResult, which
 * broadcasts the outcome locally, sets the activity result and finishes.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.callbacks.ResultCallback;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * Hosts the two-factor authentication login workflow.
 */
public class TwoFactorAuthenticationActivity extends AppCompatActivity implements ResultCallback, IComponentHost {

    /**
     * createIntent
     * @param context The current activity context
     * @param userContext The user context
     * @param twoFactorDeliveryMethods List of {@link TwoFactorDeliveryMethod} for the delivery
     *                                 options to start with.
     * @param canTrustDevice Boolean specifying whether or this user should be given the option
     *                       to trust this device.
     * @return The intent that starts this activity.
     */
    public static Intent createIntent(Context context, UserContext userContext, ArrayList<TwoFactorDeliveryMethod> twoFactorDeliveryMethods, boolean canTrustDevice ) {
        // The extra keys here must match the ones onCreate reads. The delivery list goes in as a
        // Serializable and the user context as a Parcelable.
        Intent twoFactorActivityIntent = new Intent(context, TwoFactorAuthenticationActivity.class);
        twoFactorActivityIntent.putExtra("userContext", userContext);
        twoFactorActivityIntent.putExtra("twoFactorDeliveryMethods", twoFactorDeliveryMethods);
        twoFactorActivityIntent.putExtra("canTrustDevice", canTrustDevice);

        return twoFactorActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // If there is no intent, or a required extra is missing below, onCreate returns without
        // setting a layout or adding a fragment, and the activity does not finish itself.
        if (intent == null){
            return;
        }
        // double-check that we got a user context passed in.
        UserContext userContext = intent.getParcelableExtra("userContext");
        // This cast is unchecked. canTrustDevice falls back to false when its extra is absent.
        ArrayList<TwoFactorDeliveryMethod> twoFactorDeliveryMethodList = (ArrayList<TwoFactorDeliveryMethod>) intent.getSerializableExtra("twoFactorDeliveryMethods");
        boolean canTrustDevice = intent.getBooleanExtra("canTrustDevice", false);
        if(userContext != null && twoFactorDeliveryMethodList != null){
            // The status bar keeps its default color unless both an organization and its theme are
            // present.
            if(userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null){
                IPETheme theme = userContext.getOrganization().getTheme();
                getWindow().setStatusBarColor(theme.getStatusBarColor());
            }

            setContentView(R.layout.wp_two_factor_authentication_activity);
            // On recreation the fragment manager restores the existing fragment, so a fragment is
            // added here only on a first start, which avoids a second copy.
            if(savedInstanceState == null){
                Fragment fragment = TwoFactorHelper.createTwoFactorFragment(userContext, twoFactorDeliveryMethodList, canTrustDevice, TwoFactorWorkflow.Login);
                // The first screen stays off the back stack, so Back never pops to an empty frame.
                showFragment(fragment, false);
            }
        }else {
            // invalid data was passed
            return;
        }
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException wsException) {
        // Returning false from both error hooks reports that this host does not deal with
        // web-service failures itself.
        return false;
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException wsException) {
        return false;
    }

    @Override
    public void onResult(boolean result) {
        // The broadcast goes out before finish and carries the outcome under
        // twoFactorWorkflowComplete, so in-process receivers of twoFactorFinished hear it as well
        // as the launcher.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("twoFactorFinished");
        intent.putExtra("twoFactorWorkflowComplete", result);
        localBroadcastManager.sendBroadcast(intent);
        // Success uses result code 10000 and any other outcome uses RESULT_CANCELED, so a launcher
        // that checks for RESULT_OK never sees success.
        if(result){
            setResult(10000);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void setComponentTitle(String title) {
        // no-op
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Only DRILLDOWN and ALERT act here; REPLACEMENT and any other type do nothing.
        switch(navigationType){
            case DRILLDOWN:
                showFragment(fragment, true);
                break;
            case ALERT:
                // An ALERT fragment that is not a DialogFragment is dropped. Dialogs are shown
                // with an empty tag.
                if(fragment instanceof DialogFragment){
                    DialogFragment alert = (DialogFragment)fragment;
                    alert.show(getSupportFragmentManager(), "");
                }
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {
        // The shared-element pairs are ignored.
        navigateTo(fragment, navigationType);
    }

    @Override
    public void showMessageResource(int resID) {
        // no-op
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        // no-op
    }

    /**
     * Replaces the content of wp_fragment_frame with the open transition and can record the change
     * on the back stack. A null fragment is ignored. A fragment that is already added leaves the
     * transaction empty, so the isEmpty check skips the commit.
     */
    private void showFragment(Fragment fragment, boolean shouldAddToBackStack) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            fragmentTransaction.replace(R.id.wp_fragment_frame, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (shouldAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
        }
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }
    }
}
