package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import epic.mychart.android.library.utilities.PermissionHelper;

/**
 * Runs one FingerprintManager scan at a time and forwards its results to a FingerprintCallback.
 * The code -1 stands for both a rejected reading and unavailable fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback
{
    private final FingerprintManager fingerprintManager;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    private Context context;

    /**
     * @param fingerprintManager the {@link FingerprintManager} to use for fingerprint authentication
     * @param callback callback to send authentication results to
     */
    FingerprintAuthenticator(FingerprintManager fingerprintManager, Context context, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Check to see if fingerprint authentication is available and set up.
     *
     * @return true if this device supports fingerprint authentication, false otherwise
     */
    public boolean isFingerprintAvailable() {
        // Checked first because FingerprintManager does not exist below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        if (!PermissionHelper.isPermissionGranted(context, Manifest.permission.USE_FINGERPRINT))
            return false;

        // Requires both a sensor and at least one enrolled fingerprint.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Initiate fingerprint authentication.
     *
     * @param cryptoObject the {@link FingerprintManager.CryptoObject} to use for authentication
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            // Unavailability is reported with -1, the same code as a rejected reading.
            callback.onError(-1);
            return;
        }

        // Uses a fresh signal for each attempt. cancelled is reset so that a cancel of an earlier
        // attempt does not hide a CANCELED error from this one.
        cancellationSignal = new CancellationSignal();
        cancelled = false;

        // No callback is sent if this check fails.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return;

        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Cancel fingerprint authentication.
     *
     * @param user passed on to {@link FingerprintCallback#onCancelled(boolean)}
     */
    public void cancel(boolean user) {
        // The signal is cleared so a repeated cancel does not cancel it twice. onCancelled still
        // fires on every call, even with no scan running.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        cancelled = true;
        callback.onCancelled(user);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Ignore the cancel error that follows our own cancel
        if (cancelled && errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            return;
        callback.onError(errorCode);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help messages are not forwarded to the callback.
        super.onAuthenticationHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger does not end the scan, so the user can try again.
        callback.onError(-1);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated();
    }

    /**
     * Callback for {@link FingerprintAuthenticator}
     */
    public interface FingerprintCallback {

        /**
         * Called when fingerprint authentication succeeds.
         */
        void onAuthenticated();

        /**
         * Called on fingerprint error.
         *
         * @param errorCode the error code
         */
        void onError(int errorCode);

        /**
         * Called when fingerprint authentication is cancelled.
         *
         * @param user the value passed to {@link FingerprintAuthenticator#cancel(boolean)}
         */
        void onCancelled(boolean user);
    }

}
