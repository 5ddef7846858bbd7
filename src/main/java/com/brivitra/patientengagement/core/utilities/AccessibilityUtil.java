package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Utility for interaction with the system's accessibility (AKA TalkBack, TTS) service
 */
public final class AccessibilityUtil {

    private AccessibilityUtil() {
    }

    /**
     * @param context A local context
     * @return True if the accessibility services (e.g. TalkBack) are currently available
     */
    public static boolean isAccessibilityEnabled(@NonNull Context context) {
        // The parameter is marked NonNull, but a null context still yields false rather than
        // throwing.
        if (context == null) {
            return false;
        }
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The system may hand back no manager, which counts as disabled.
        return am != null && am.isEnabled();
    }

    /**
     * @param context    A local context
     * @param resourceId The ID of a string resource that should be spoken if accessibility services are available
     */
    public static void announceResource(@NonNull Context context, @StringRes int resourceId) {
        announceText(context, context.getString(resourceId));
    }

    /**
     * @param context A local context
     * @param text    The string that should be spoken if accessibility services are available
     */
    public static void announceText(@NonNull Context context, @Nullable String text) {
        // Nothing is sent when accessibility is off, so callers need not check first; null text is
        // dropped silently.
        if (!isAccessibilityEnabled(context) || text == null) {
            return;
        }
        // An announcement event is spoken by the screen reader without moving focus.
        AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        accessibilityEvent.getText().add(text);
        ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).sendAccessibilityEvent(accessibilityEvent);
    }
}
