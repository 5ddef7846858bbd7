package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpringboardBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action becomes an empty string, because switching on a null String throws a
        // NullPointerException.
        String intentAction = intent.getAction() == null ? "" : intent.getAction();
        switch (intentAction) {
            // Campaigns are cleared only when the patient index extra is present; without it the
            // broadcast does nothing.
            case "WPCampaigns.PatientCampaignsRefresh":
                // Wipe the cached Campaigns for the patient in question
                if(intent.hasExtra("patient_intent_index_key"))
                    SpringboardDataCache.clearCampaigns(intent.getIntExtra("patient_intent_index_key", 0));
                break;
            case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                // Wipe the providers in the cache so that updated provider list is reloaded
                SpringboardDataCache.clearProviders();
                break;
            default:
                break;
        }
    }
}
