package com.brivitra.patientengagement.authentication.utilities;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorDeliveryFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorMissingContactInfoFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

/**
 * Static helper methods for the Two-factor workflow.
 */
public class TwoFactorHelper {

    /**
     * Parses the string[] of delivery methods into a list of TwoFactorDeliveryMethods.
     * @param methods String[] containing the delivery methods as strings.
     * @return ArrayList of TwoFactorDeliveryMethod objects
     */
    public static ArrayList<TwoFactorDeliveryMethod> parseDeliveryMethods(String[] methods){
        // A null array throws here; strings that fromValue cannot map are dropped, so the result
        // may be shorter than the input or empty.
        ArrayList<TwoFactorDeliveryMethod> deliveryMethods = new ArrayList<>();
        for (String deliveryMethod: methods ) {
            TwoFactorDeliveryMethod method = TwoFactorDeliveryMethod.fromValue(deliveryMethod);
            if(method != null) {
                deliveryMethods.add(method);
            }
        }
        return deliveryMethods;
    }

    /**
     * Factory method to create the correct Two-factor fragment based on the delivery methods,
     * opt in setting and the TwoFactorWorkflow.
     * @param user The UserContext object to use in the fragment.
     * @param deliveryMethods The ArrayList of TwoFactorDeliveryMethods.
     * @param showOptIn Whether the fragment should show the opt in option.
     * @param workflow The TwoFactorWorkflow that should be used in the next fragment.
     * @return The fragment to show next.
     */
    public static Fragment createTwoFactorFragment(UserContext user,
                                                   ArrayList<TwoFactorDeliveryMethod> deliveryMethods,
                                                   boolean showOptIn, TwoFactorWorkflow workflow){

        //If delivery methods contains more than one delivery method,
        //then the user should be able to select a method,
        //so we show the Delivery Fragment.
        if (deliveryMethods.size() > 1) {
            // With a choice to make, the single-method shortcut workflow is mapped back to plain
            // Login, because the user will select a method on this screen.
            return TwoFactorDeliveryFragment.newInstance(user,showOptIn,
                    (workflow == TwoFactorWorkflow.LoginWithoutDeliverySelection) ? TwoFactorWorkflow.Login : workflow);
        }
        //If delivery methods has exactly one delivery method,
        //we can send a code to that delivery method without asking the user to select it,
        //so we show the Code fragment.
        else if (deliveryMethods.size() == 1){
            // With one method the selection screen is skipped, so Login becomes
            // LoginWithoutDeliverySelection, letting later screens know no choice was shown. Other
            // workflows pass through unchanged.
            TwoFactorWorkflow nextWorkflow = (workflow == TwoFactorWorkflow.Login) ? TwoFactorWorkflow.LoginWithoutDeliverySelection : workflow;
            return TwoFactorCodeFragment.newInstance(user, deliveryMethods.get(0), showOptIn, nextWorkflow);
        }
        //If delivery methods has no delivery methods, then show missing contact info fragment.
        else {
            // An empty list, from parseDeliveryMethods dropping every value, leads here. A null
            // list throws at size() before this point.
            return TwoFactorMissingContactInfoFragment.newInstance(user, workflow);
        }
    }

    public static boolean isAddressChangeEnabled(UserContext user) {
        // Null user or user data counts as no permission rather than an error.
        return user != null && user.getUser() != null && user.getUser().isAuthorizedFor("AddressChange");
    }
}
