/*
 * Gives other components a way into account management and community update pages:
 * getCommunityUpdateIntent chooses its destination by a CommunityUpdateContext constant, openUrl
 * opens a URL directly, and launchManageMyAccount comes with an isManageMyAccountEnabled check.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * Each constant carries a fixed string that can differ from its name, so code that needs the
     * string must call getValue, not name(); TESTRESULT gives "labs".
     */
    public enum CommunityUpdateContext{
        ALLERGIES("snapshot"),
        HEALTHISSUES("healthissues"),
        APPOINTMENTS("appointments"),
        TESTRESULT("labs"),
        MEDICATION("medslist"),
        MANAGEMYACCOUNT("communitylinked");


        private String communityUpdateContextURL;

        CommunityUpdateContext(String communityUpdateContextURL) {
            this.communityUpdateContextURL = communityUpdateContextURL;
        }

        public String getValue() {
            return communityUpdateContextURL;
        }
    }

    // Gets the intent for the community update destination given by the communityUpdateContext enum
    Intent getCommunityUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext communityUpdateContext);

    // Opens the given destinationURL
    void openUrl(String destinationURL);

    void launchManageMyAccount(Context context);

    boolean isManageMyAccountEnabled();
}
