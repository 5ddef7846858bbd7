package epic.mychart.android.library.api.shared;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * An IWPPerson is someone the user can see in the app: the user themself, a patient on the
 * user's account or a proxy.
 */
public interface IWPPerson extends IPEPerson {
    /**
     * @return The name of the person
     */
    String getName();

    /**
     * @return The ID of the person's account
     */
    String getAccountId();
}
