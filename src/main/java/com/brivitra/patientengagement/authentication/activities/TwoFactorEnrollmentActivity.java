/*
 * Starts and hosts the two-factor enrollment flow in the same way as the login host. createIntent
 * stores a user context and a TwoFactorInfo as extras, and onCreate checks both, themes the status
 * bar and shows a TwoFactorEnrollmentFragment built from them. Fragments move through navigateTo
 * into wp_fragment_frame by way of showFragment, and REPLACEMENT can also clear the whole back
 * stack. onResult ends the flow: it broadcasts the outcome locally, sets the activity result and
 * finishes.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.callbacks.ResultCallback;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Hosts the two-factor authentication enrollment workflow.
 */

public class TwoFactorEnrollmentActivity extends AppCompatActivity implements ResultCallback, IComponentHost {

    /**
     * createIntent
     * @param context Used to start the activity.
     * @param userContext Used to get app styling and text.
     * @param twoFactorInfo Data object passed to the enrollment fragment.
     * @return The intent that starts this activity.
     */
    public static Intent createIntent(Context context, UserContext userContext, TwoFactorInfo twoFactorInfo ) {
        // The keys userContext and twoFactorInformation must match those read in onCreate. The
        // TwoFactorInfo travels as a Serializable.
        Intent twoFactorActivityIntent = new Intent(context, TwoFactorEnrollmentActivity.class);
        twoFactorActivityIntent.putExtra("userContext", userContext);
        twoFactorActivityIntent.putExtra("twoFactorInformation", twoFactorInfo);

        return twoFactorActivityIntent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When the intent or either extra is missing, onCreate returns without a layout or
        // fragment, and the activity stays open.
        if (intent == null){
            return;
        }
        // double-check that we got a user context passed in.
        UserContext userContext = intent.getParcelableExtra("userContext");
        // A twoFactorInformation extra of another type would make this cast throw a
        // ClassCastException.
        TwoFactorInfo twoFactorInfo = (TwoFactorInfo)intent.getSerializableExtra("twoFactorInformation");
        if(userContext != null && twoFactorInfo != null){
            // The theme color is applied only when both the organization and its theme are
            // present.
            if(userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null){
                IPETheme theme = userContext.getOrganization().getTheme();
                getWindow().setStatusBarColor(theme.getStatusBarColor());
            }

            setContentView(R.layout.wp_two_factor_enrollment_activity);
            // The check on savedInstanceState keeps a recreated activity from adding a second
            // enrollment fragment on top of the one the fragment manager restores.
            if(savedInstanceState == null){
                Fragment fragment = TwoFactorEnrollmentFragment.newInstance(userContext, twoFactorInfo);
                showFragment(fragment, false);
            }
        }else {
            // invalid data was passed
            return;
        }
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException wsException) {
        return false;
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException wsException) {
        // Both error hooks return false, so this host leaves web-service failures to others.
        return false;
    }

    /**
     * onResult
     * @param result Whether the workflow was completed.
     */
    @Override
    public void onResult(boolean result) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("twoFactorFinished");
        intent.putExtra("twoFactorWorkflowComplete", result);
        // Receivers of twoFactorFinished get the boolean before the activity result is set and the
        // activity finishes.
        localBroadcastManager.sendBroadcast(intent);
        if(result){
            // The success code is 10000, not RESULT_OK, and a failure returns RESULT_CANCELED.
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
        // Only REPLACEMENT, DRILLDOWN and ALERT are handled. Any other type leaves the screen
        // unchanged.
        switch(navigationType){
            case REPLACEMENT:
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
                // entry. The replacement is then shown without one, so no earlier step can be
                // returned to.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(fragment, false);
                break;
            case DRILLDOWN:
                // DRILLDOWN records the change so that Back returns to the previous step.
                showFragment(fragment, true);
                break;
            case ALERT:
                // A non-dialog ALERT is ignored. A dialog is shown with an empty tag.
                if(fragment instanceof DialogFragment){
                    DialogFragment alert = (DialogFragment)fragment;
                    alert.show(getSupportFragmentManager(), "");
                }
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] pairs) {
        // The pairs are discarded, and routing is the same as navigateTo.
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
     * Does nothing for a null fragment. It replaces the frame content with the open transition and
     * adds a back-stack entry when asked. A fragment that is already added produces an empty
     * transaction, which is not committed.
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
