/*
 * An alert interface that reports which new feature it announces through an enum key, each key
 * carrying its own fixed integer.
 */
package epic.mychart.android.library.api.alerts;

@SuppressWarnings("unused")
public interface IWPNewFeatureAlert extends IWPAlert {

    enum WPNewFeatureKey {
        /**
         * Each key's integer is passed explicitly, so it stays the same even if constants are
         * reordered.
         */
        NewFeatureKeyHappyTogether(0),
        NewFeatureKeyFamilyAccess(1);

        private int _value;

        WPNewFeatureKey(int value) {
            _value = value;
        }
    }

    /**
     * The NewFeatureKey
     */
    WPNewFeatureKey getNewFeatureKey();
}
