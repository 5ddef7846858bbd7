/*
 * A row for one custom feature linked to an appointment: it shows the feature's title, details and
 * icon label, and on a tap passes the feature with appointment context to its listener. The
 * constructor fills the row text once. notifyListener builds the context items with
 * FeatureLinksProvider.buildSpringboardItems and hands them over with the feature.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.List;

public class FeatureLinkItem extends ActionButtonViewModel {

    /**
     * When null, a tap builds the items but calls no one.
     */
    private FeatureItemListener listener;
    private final Appointment appointment;
    private final CustomFeature feature;

    FeatureLinkItem(Appointment a, CustomFeature feature, FeatureItemListener listener) {
        super();
        this.listener = listener;
        this.appointment = a;
        this.feature = feature;

        setPrimaryText(new TextProvider.PlainText(feature.getTitle()));
        setSecondaryText(new TextProvider.PlainText(feature.getDetails()));
        setInfo(new IconLabel(new TextProvider.PlainText(feature.getImageLabel()), feature.getIcon()));
    }

    public void notifyListener() {
        // The items are null when the appointment lacks a CSN or an appointment date, and null is
        // passed on as is.
        List<ContextItem> items = FeatureLinksProvider.buildSpringboardItems(appointment);
        if (listener != null) {
            listener.onFeatureReady(feature, items);
        }
    }

    /**
     * Implemented by FeatureLinksProvider, which forwards the call to its own listener.
     */
    public interface FeatureItemListener {
        // Receives the feature and its context items when the item is selected.
        void onFeatureReady(CustomFeature feature, List<ContextItem> items);
    }

}
