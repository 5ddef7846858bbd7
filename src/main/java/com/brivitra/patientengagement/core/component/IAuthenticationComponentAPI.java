package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.io.Serializable;

/**
 * API for the authentication component, covering two factor setup and the login intent.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /**
     * Serializable so it can be carried in an Intent or Bundle when passed to getTwoFactorIntent.
     */
    interface ITwoFactorInformation extends Serializable {
        boolean isRequired();
        boolean isEnabled();
    }

    /**
     *
     * @return true if Two Factor Authentication is required by the org
     */
    boolean isTwoFactorRequired(UserContext userContext);

    /**
     * Inflates and returns a fragment letting users manage their Two Factor
     * account settings.
     * @return A SetupFragment
     */
    Fragment getSetupFragment(UserContext userContext);

    /**
     *
     * @param userContext user context associated with the fragment
     * @param twoFactorInformation information used to set up the entry
     * @return Inflates and returns a fragment for the provided two factor information
     */
    Fragment getTwoFactorFragment(UserContext userContext, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation);

    /**
     * Loads the two factor information for the user
     */
    void loadTwoFactorInformation(final UserContext userContext, final OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation> iTwoFactorInformationOnWebServiceCompleteListener, OnWebServiceErrorListener webServiceErrorListener);

    /**
     *
     * Returns the intent containing the TwoFactor fragment
     */
    Intent getTwoFactorIntent(Context context, UserContext userContext, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation);

    /**
     * Returns the intent for the login workflow
     * @param context required
     * @param userContext required
     * @param deliveryMethods the two-factor delivery methods to offer
     * @param twoFactorConfigured whether two-factor is already configured
     * @return The login intent
     */
    Intent getLoginIntent(Context context, UserContext userContext, String[] deliveryMethods, boolean twoFactorConfigured);
}
