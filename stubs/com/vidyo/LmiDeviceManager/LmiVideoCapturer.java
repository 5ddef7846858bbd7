/*
 * Stand-in for the video SDK's camera capturer (com.vidyo, which no package registry serves).
 * The real one opens the camera for the native video engine; this one keeps only whether the hosting
 * activity is in the foreground, which is when capture may run.
 */
package com.vidyo.LmiDeviceManager;

public final class LmiVideoCapturer {

    private static boolean activityActive;

    private LmiVideoCapturer() {
    }

    public static void onActivityPause() {
        activityActive = false;
    }

    public static void onActivityResume() {
        activityActive = true;
    }
}
