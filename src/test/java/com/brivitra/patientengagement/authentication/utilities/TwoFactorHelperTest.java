/*
 * Checks how TwoFactorHelper turns the server's delivery-method codes into a list and then chooses
 * the first two-factor screen from that list, a flag and a workflow. Each fragment carries its
 * workflow in its arguments, which workflowOf reads back. The cases show that the screen may get a
 * different workflow than the one passed in.
 */
package com.brivitra.patientengagement.authentication.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorDeliveryFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorMissingContactInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorHelperTest {

    /**
     * Assumes the fragment was built with arguments. A fragment without them makes getArguments
     * return null, and this line then throws.
     */
    private static TwoFactorWorkflow workflowOf(Fragment fragment) {
        return (TwoFactorWorkflow) fragment.getArguments().getSerializable("twoFactorWorkflow");
    }

    @Test
    public void theDeliveryMethodsOnFilePickTheNextScreen() {
        // Code "7" matches no delivery method and is dropped, so three codes give two methods,
        // kept in the order given.
        ArrayList<TwoFactorDeliveryMethod> methods = TwoFactorHelper.parseDeliveryMethods(new String[]{"1", "7", "2"});
        assertEquals(Arrays.asList(TwoFactorDeliveryMethod.Email, TwoFactorDeliveryMethod.SMS), methods);

        // With two methods to choose from, the delivery-choice screen is built, and
        // LoginWithoutDeliverySelection comes back as Login.
        Fragment choose = TwoFactorHelper.createTwoFactorFragment(null, methods, true, TwoFactorWorkflow.LoginWithoutDeliverySelection);
        assertTrue(choose instanceof TwoFactorDeliveryFragment);
        assertEquals(TwoFactorWorkflow.Login, workflowOf(choose));

        ArrayList<TwoFactorDeliveryMethod> sms = TwoFactorHelper.parseDeliveryMethods(new String[]{"2"});
        // A single method skips the choice: the code screen is built with SMS under
        // "deliveryMethod", and Login becomes LoginWithoutDeliverySelection. OptIn passes through
        // unchanged.
        Fragment code = TwoFactorHelper.createTwoFactorFragment(null, sms, false, TwoFactorWorkflow.Login);
        assertTrue(code instanceof TwoFactorCodeFragment);
        assertEquals(TwoFactorWorkflow.LoginWithoutDeliverySelection, workflowOf(code));
        assertEquals(TwoFactorDeliveryMethod.SMS, code.getArguments().getSerializable("deliveryMethod"));
        assertEquals(TwoFactorWorkflow.OptIn, workflowOf(TwoFactorHelper.createTwoFactorFragment(null, sms, false, TwoFactorWorkflow.OptIn)));

        // Code "9" gives an empty list, so the missing-contact screen is built and Enrollment is
        // kept.
        Fragment missing = TwoFactorHelper.createTwoFactorFragment(null, TwoFactorHelper.parseDeliveryMethods(new String[]{"9"}), true, TwoFactorWorkflow.Enrollment);
        assertTrue(missing instanceof TwoFactorMissingContactInfoFragment);
        assertEquals(TwoFactorWorkflow.Enrollment, workflowOf(missing));
    }
}
