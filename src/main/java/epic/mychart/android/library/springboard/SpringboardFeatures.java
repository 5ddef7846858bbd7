/*
 * Builds the ordered springboard item list in two passes. loadFeatures walks the master list:
 * items that are not standard custom features are added when visible to the patient, while
 * standard custom features are mapped to a built-in SpringboardFeature and either added or marked
 * as filtered, with both outcomes recorded in two EnumSets. addDefaultFeatures then adds each
 * remaining built-in feature in default order, skipping any feature recorded in either set, so the
 * custom order comes first. loadFeatures must run before addDefaultFeatures on the same instance,
 * and setPatient before both, because the patient drives visibility and the enabled-feature
 * filter.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for managing groups of Springboard Features.  Handles filtering, custom, and default features
 * so that the ordering is maintained.
 */
public class SpringboardFeatures {

    /**
     * Built-in features already placed by a standard custom feature in loadFeatures.
     */
    private final Set<SpringboardFeature> addedFeatures;
    /**
     * Built-in features a custom entry marked hidden or filtered; recording them stops the default
     * pass from adding them back.
     */
    private final Set<SpringboardFeature> filteredFeatures;

    private IWPPatient patient;

    public SpringboardFeatures() {
        addedFeatures = EnumSet.noneOf(SpringboardFeature.class);
        filteredFeatures = EnumSet.noneOf(SpringboardFeature.class);
    }

    /**
     * Hook for adding extra features to the list; does nothing by default.
     */
    void addExtraFeatures(Context context, List<ISpringboardItem> target, Map<String, Integer> alertCounts) {
    }

    void loadFeatures(Context context, List<ISpringboardItem> target, Map<String, Integer> alertCounts, List<? extends SpringboardPatientItem> master,
                                     List<String> filteredActivityDescriptors) {
        // Cleared at the start so a repeated load does not carry skips over from an earlier master
        // list.
        addedFeatures.clear();
        filteredFeatures.clear();

        Set<SpringboardFeature> mainFeatures = SpringboardFeature.getFeatureSet();

        Set<SpringboardFeature> enabledFeatures = SpringboardFeature.filterEnabledFeatures(patient, mainFeatures);

        // Custom features have to be added individually.
        for (SpringboardPatientItem item : master) {
            //Filter out the Internal feature if the app is not branded.
            if ((item instanceof CustomFeature && ((CustomFeature) item).getType() == CustomFeature.FeatureType.INTERNAL) &&
                    !MyChartManager.isBrandedApp())
                continue;

            // Anything other than a STANDARD custom feature is added as is, filtered only by
            // isVisibleTo, and never enters the two sets.
            if (!(item instanceof CustomFeature) || ((CustomFeature) item).getType() != CustomFeature.FeatureType.STANDARD) {
                if (item.isVisibleTo(patient)) {
                    target.add(item);
                }
                continue;
            }
            CustomFeature customFeature = (CustomFeature) item;
            SpringboardFeature feature = customFeature.getActivityKey();
            if (feature == null) {
                continue;
            }

            // A standard custom feature with no title takes the built-in feature's localized name.
            if (StringUtils.isNullOrEmpty(customFeature.getTitle())) {
                customFeature.setName(feature.getName(context));
            }

            //skip features that are hidden or filtered out
            boolean filter = SpringboardFeature.isFeatureFiltered(feature, filteredActivityDescriptors);
            if (customFeature.isHidden() || filter) {
                filteredFeatures.add(customFeature.getActivityKey());
                continue;
            }

            addCustomFeature(context, target, alertCounts, enabledFeatures, customFeature);
            // Recorded whether or not addToSpringboard actually placed the item, so the default
            // pass never adds this feature again.
            addedFeatures.add(customFeature.getActivityKey());
        }

    }

    void addDefaultFeatures(Context context, List<ISpringboardItem> target, Map<String, Integer> alertCounts, List<String> filteredActivityDescriptors) {
        Set<SpringboardFeature> mainFeatures = SpringboardFeature.getFeatureSet();
        Set<SpringboardFeature> enabledFeatures = SpringboardFeature.filterEnabledFeatures(patient, mainFeatures);
        // Default order comes from getAllTypesInOrder; custom-placed items already in target stay
        // ahead of these.
        List<SpringboardFeature> defaultFeatures = SpringboardFeature.getAllTypesInOrder();

        for (SpringboardFeature feature : defaultFeatures) {
            if (!isAdded(feature) && !SpringboardFeature.isFeatureFiltered(feature, filteredActivityDescriptors)) {
                feature.addToSpringboard(feature.getName(context), target, alertCounts, enabledFeatures);
            }
        }
    }

    private boolean isAdded(SpringboardFeature feature) {
        return addedFeatures.contains(feature) || filteredFeatures.contains(feature);
    }

    private void addCustomFeature(Context context, List<ISpringboardItem> target, Map<String, Integer> alertCounts, Set<SpringboardFeature> enabledFeatures,
                                  CustomFeature customFeature) {
        SpringboardFeature feature = customFeature.getActivityKey();
        if (feature == null) {
            return;
        }

        String name = customFeature.getTitle();

        if (!TextHelper.isNullOrEmpty(name)) {
            // A non-empty custom title is stored on the SpringboardFeature constant itself, so
            // later getName lookups on that constant also see it.
            feature.setName(name);
        } else {
            name = feature.getName(context);
        }

        feature.addToSpringboard(name, target, alertCounts, enabledFeatures);
    }

    /**
     * Set this before loadFeatures and addDefaultFeatures; both read it for enabled-feature
     * filtering and visibility checks.
     */
    public void setPatient(IWPPatient patient) {
        this.patient = patient;
    }
}
