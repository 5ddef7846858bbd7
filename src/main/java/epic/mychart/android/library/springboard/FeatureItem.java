package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.utilities.Session;

import java.util.Map;

/**
 * A class to manage {@link SpringboardFeature} objects.  Provides an activity intent and icon
 * for the feature, and an optional badge number.
 */
public class FeatureItem extends SpringboardItem {

    private final SpringboardFeature feature;
    /**
     * Creates a new Intent to start a new Activity based on the {@link SpringboardFeature} passed in.
     *
     * @param context - {@link Context}
     * @param feature - {@link SpringboardFeature} to generate Intent for.
     * @return Intent
     */
    public static Intent createIntent(Context context, SpringboardFeature feature) {
        // Component features build their own intent from the patient context of the current
        // session's server, user and patient.
        if (feature.isComponentFeature()) {
            return feature.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
        } else {

            Intent intent = new Intent(context, feature.getActivityClass());

            // if the intent needs to be modified, do so after creating
            feature.modifyIntent(intent);

            return intent;
        }
    }

    FeatureItem(String name, SpringboardFeature feature, Map<String, Integer> alertCounts) {
        // The badge is computed once here. Later changes to alertCounts do not update it.
        super(name, feature.makeBadgeNum(alertCounts));
        this.feature = feature;
    }

    @Override
    public Intent getIntent(Context context) {
        return createIntent(context, feature);
    }

    @Override
    public Drawable getIcon(Context context) {
        return feature.getIcon(context);
    }

    SpringboardFeature getFeature() {
        return feature;
    }
}
