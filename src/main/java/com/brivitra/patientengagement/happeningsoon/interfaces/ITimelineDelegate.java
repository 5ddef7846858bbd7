package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

/**
 * Parcelable, so the delegate can be saved and restored along with the screen that holds it.
 */
public interface ITimelineDelegate extends Parcelable {
    ArrayList<TimelineSection> getSections();
    Boolean shouldShowEvent(ITimelineEvent event);
    void onEventSelected(ITimelineEvent event, IComponentHost host);
    /**
     * The failure action is final so that implementations can use it from inner classes.
     */
    void loadSections(Runnable onSuccess, final Runnable onFailure, Context context);
}
