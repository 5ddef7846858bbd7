/*
 * Fragment manager for the questionnaires web view that, after the base refresh, runs the
 * MyChartRef secondary login setup again on each refresh.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;

public class QuestionnairesWebViewFragmentManager extends MyChartWebViewFragmentManager {
    @Override
    public void onFragmentShown(MyChartWebViewFragment webViewFragment) {
        super.onFragmentShown(webViewFragment);
    }

    @Override
    public void refreshFragment(MyChartWebViewFragment fragment) {
        super.refreshFragment(fragment);

        // Both the context and the encounter context are read before the early return; when no
        // context is attached, nothing beyond the base refresh happens.
        Context context = fragment.getContext();
        EncounterContext encounterContext = getExtras().getParcelable("QuestionnairesWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT");

        if (context == null) {
            return;
        }

        // This is the same secondary login setup that QuestionnairesComponentAPI runs when it
        // first builds the fragment, and it is skipped when no MyChartRef component is registered.
        IMyChartRefComponentAPI myChartRefComponentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.setupSecondaryLogin(context);
        }
        if (null != encounterContext) {
            IMyChartNowComponentAPI myChartNowComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        }
    }
}
