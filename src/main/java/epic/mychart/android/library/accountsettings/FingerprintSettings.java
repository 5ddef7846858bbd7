package epic.mychart.android.library.accountsettings;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceManager;

/**
 * Settings for logging in with a fingerprint.
 */
public final class FingerprintSettings
{
    /**
     * Private so the class is never instantiated; it holds static members only.
     */
    private FingerprintSettings()
    {
    }

    /**
     * Whether fingerprint login can be used for the given server on this device: the server must
     * allow secondary login, the device must have fingerprint hardware, and fingerprint login must
     * have been turned on for the server's organization.
     *
     * @param context The context to use.
     * @param server  The WebServer of the organization.
     * @return true if fingerprint login is enabled.
     */
    public static boolean isEnabled(Context context, WebServer server)
    {
        // The checks short-circuit in this order, so the fingerprint hardware is only queried when
        // the server allows secondary login, and the stored setting is only read when hardware
        // exists.
        return !server.isSecondaryLoginDisabled()
                && FingerprintManagerCompat.from(context).isHardwareDetected()
                && DeviceManager.isFingerprintEnabled(server.getOrgId());
    }
}
