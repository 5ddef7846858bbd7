/*
 * Implements the core authentication component interface for two-factor login. It turns requests
 * from other modules into activity intents, fragments or a started get-info web call. The intent
 * and fragment methods that take generic two-factor information act only when it is a
 * TwoFactorInfo. Loading information goes through AuthServiceLocator and reports to the caller's
 * listeners.
 */
package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.twofactor.VerifyInformationFragment;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    @Override
    public Intent getLoginIntent(Context context, UserContext userContext, String[] deliveryMethods, boolean twoFactorConfigured) {
        // The raw delivery-method strings are converted by TwoFactorHelper.parseDeliveryMethods
        // before they reach the authentication activity.
        return TwoFactorAuthenticationActivity.createIntent(context, userContext, TwoFactorHelper.parseDeliveryMethods(deliveryMethods), twoFactorConfigured);
    }

    @Override
    public Intent getTwoFactorIntent(Context context, UserContext userContext, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        // instanceof is false for null too, so null input or any other implementation yields a
        // null intent, which callers must handle.
        if (!(twoFactorInformation instanceof TwoFactorInfo)) {
            return null;
        }
        TwoFactorInfo info = (TwoFactorInfo)twoFactorInformation;
        return TwoFactorEnrollmentActivity.createIntent(context, userContext, info);
    }

    @Override
    public boolean isTwoFactorRequired(UserContext userContext) {
        // Only the organization's TWO_FACTOR_OPT_IN feature flag is checked; nothing about the
        // user is consulted.
        return userContext.getOrganization().isFeatureAvailable(SupportedFeature.TWO_FACTOR_OPT_IN);
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation> listener, OnWebServiceErrorListener errorListener) {
        // The raw IWebService type lets listeners typed for ITwoFactorInformation be attached to a
        // TwoFactorInfo request. execute starts the call, and results arrive only through the two
        // listeners.
        IWebService twoFactorInfoRequest = AuthServiceLocator.getWebRequests().createGetInfoRequest(userContext, false);
        twoFactorInfoRequest.setOnCompleteListener(listener);
        twoFactorInfoRequest.setOnErrorListener(errorListener);
        twoFactorInfoRequest.execute();
    }

    @Override
    public Fragment getTwoFactorFragment(UserContext userContext, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        if (!(twoFactorInformation instanceof TwoFactorInfo)) {
            return null;
        }
        TwoFactorInfo info = (TwoFactorInfo)twoFactorInformation;
        // If two-factor is already required, the verify screen runs the OptOut workflow; otherwise
        // it runs OptIn.
        TwoFactorWorkflow workflow = twoFactorInformation.isRequired() ? TwoFactorWorkflow.OptOut : TwoFactorWorkflow.OptIn;
        return VerifyInformationFragment.newInstance(userContext, info, workflow);
    }

    @Override
    public Fragment getSetupFragment(UserContext userContext) {
        // Setup always starts onboarding in the OptIn workflow.
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OptIn);
    }
}
