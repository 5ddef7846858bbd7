/*
 * Timeline event contract: every getter takes a Context to resolve resources and strings, and
 * Parcelable lets events travel inside a Parcel.
 */
package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

public interface ITimelineEvent extends Parcelable {
    Drawable getIcon(Context context);

    String getTitle(Context context);
    String getSubtitle(Context context);
    String getDayLabel(Context context);

    String getTimeLabel(Context context);
}
