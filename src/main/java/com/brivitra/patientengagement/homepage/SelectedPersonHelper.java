package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Helper class to read and store the selected person.
 */
public final class SelectedPersonHelper {
    /**
     * Attempts to find the selected person as stored through the MyChartRef component.
     * @param userContext The UserContext.
     * @return The person who was selected, or null if one was not set or found.
     */
    public static IPEPerson findSelectedPerson(UserContext userContext) {
        // Without a MyChartRef component no selection is stored, and null is returned.
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (refAPI != null)
        {
            // The value stored under the account id is read back as the selected person id, then
            // matched against the context's persons.
            String selectedPersonId = refAPI.getDefaultPersonId(userContext.getUser().getPersonId());
            if (!StringUtils.isNullOrEmpty(selectedPersonId)) {
                for (IPEPerson person : userContext.getSelectablePersons()) {
                    // A stored id that no longer matches any person yields null, so callers fall
                    // back to a default.
                    if (person.getPersonId().equals(selectedPersonId)) {
                        return person;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the selected person through the MyChartRef component.
     * @param userContext The UserContext.
     * @param selectedPerson The person to set as the new context.
     */
    public static void setSelectedPerson(UserContext userContext, IPEPerson selectedPerson) {
        IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (refAPI != null)
        {
            // Keyed by account id, so each account keeps its own selection; without the component
            // nothing is stored.
            refAPI.storeValue(userContext.getUser().getPersonId(), selectedPerson.getPersonId());
        }
    }
}
