package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.KeystoreCrypto;
import epic.mychart.android.library.utilities.TextHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Dialog that prompts user to scan their fingerprint if it is available.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintLoginDialog extends DialogFragment
{
    /**
     * Argument key used to store the WebServer in the fragment's arguments bundle.
     */
    private static final String KEY_WEBSERVER = "epic.mychart.android.library.prelogin$webServer";
    private static final String KEY_PROMPT_TEXT = "epic.mychart.android.library.prelogin$promptText";
    /**
     * Property name used by ObjectAnimator. The error image's X translation is animated by name,
     * so this must remain a valid View property name.
     */
    private static final String FINGERPRINT_ERROR_VIEW = "translationX";

    private TextView messageTextView;
    private LinearLayout initialLayout;
    private LinearLayout errorLayout;
    private TextView errorTextView;
    private ImageView errorImage;
    private FingerprintPromptListener listener;
    private FingerprintAuthenticator fingerprintAuthenticator;

    private WebServer webServer;
    private String promptText;
    /**
     * True while the listener comes from the host context. A non-null listener passed to
     * setListener sets this to false, so that listener survives detach.
     */
    private boolean clearListenerOnDetach = true;

    /**
     * Creates a new {@link FingerprintLoginDialog}.
     * @param context the context of the activity
     * @param webServer the webServer that is being logged in to. Used for building the CryptoObject
     * @param promptText the message to show, or an empty value for the default message
     * @return An instance of {@code FingerprintLoginDialog} ready to be shown
     */
    public static FingerprintLoginDialog newInstance(Context context, WebServer webServer, String promptText) {
        FingerprintLoginDialog fingerprintPrompt = new FingerprintLoginDialog();
        // The values go into the arguments bundle so they come back when the fragment is
        // recreated. onCreate reads them from there.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBSERVER, webServer);
        bundle.putString(KEY_PROMPT_TEXT, promptText);
        fingerprintPrompt.setArguments(bundle);
        return fingerprintPrompt;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A listener given through setListener takes precedence. Otherwise the host context must
        // implement the interface, or attaching fails. Because the instance is retained, this runs
        // again for every new host activity.
        if (listener == null) {
            if (context instanceof FingerprintPromptListener) {
                listener = (FingerprintPromptListener) context;
            } else {
                throw new ClassCastException(context.toString() + " must implement " + FingerprintPromptListener.class.getName() + " or setListener must be called.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops a listener that came from the context, so the retained fragment does not keep the
        // old activity. The next onAttach takes it again from the new context.
        if (clearListenerOnDetach) {
            this.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            webServer = arguments.getParcelable(KEY_WEBSERVER);
            // Missing prompt text becomes "", so onCreateDialog falls back to the default message.
            promptText = arguments.getString(KEY_PROMPT_TEXT, "");
        }

        // Creates the authenticator only if there is none yet. The retained instance keeps it
        // across dialog recreation.
        initFingerprintAuthenticator(getContext());

        // Keep this dialog's state across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.wp_fingerprint_login_prompt, null);

        messageTextView = view.findViewById(R.id.wp_fingerprint_login_message);
        initialLayout = view.findViewById(R.id.wp_fingerprint_login_initial);
        errorLayout = view.findViewById(R.id.wp_fingerprint_login_error_reading);
        errorImage = view.findViewById(R.id.wp_fingerprint_login_error_reading_image);
        errorTextView = view.findViewById(R.id.wp_fingerprint_login_error_reading_textView);

        // If the prompt text is empty, set it to the default prompt text.
        if (TextHelper.isNullOrEmpty(promptText)) {
            // Only the default message needs webServer, so it must be non-null at this point.
            promptText = getString(R.string.wp_fingerprint_login_popup_message, webServer.getDisplayName());
        }
        messageTextView.setText(promptText);

        Dialog dialog = new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.wp_fingerprint_login_popup_title)
                .setNegativeButton(R.string.wp_fingerprint_login_popup_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismiss();
                    }
                })
                .setView(view)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Crypto and scanning start only once the dialog is visible. If the cipher cannot
                // be set up, the dialog closes and the listener is told to prompt for a password.
                if (!initCrypto()) {
                    dismiss();
                    listener.onFingerprintResult(true);
                }
            }
        });

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (fingerprintAuthenticator != null) {
            // cancel(true) reaches onCancelled(true), which dismisses the dialog. As a result,
            // pausing also closes the prompt.
            fingerprintAuthenticator.cancel(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismissed();

        if (fingerprintAuthenticator != null) {
            // cancel(false) stops scanning without onCancelled calling dismiss again.
            fingerprintAuthenticator.cancel(false);
        }
    }

    private void initFingerprintAuthenticator(Context context) {
        if (fingerprintAuthenticator == null) {
            fingerprintAuthenticator = new FingerprintAuthenticator(context.getSystemService(FingerprintManager.class), context, new FingerprintAuthenticator.FingerprintCallback() {
                @Override
                public void onAuthenticated() {
                    handleFingerprintAuthenticated();
                }

                @Override
                public void onError(int errorCode) {
                    handleFingerprintError(errorCode);
                }

                @Override
                public void onCancelled(boolean user) {
                    if (user) {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Handle a recognized fingerprint.
     */
    private void handleFingerprintAuthenticated()
    {
        dismiss();
        listener.onFingerprintAuthenticated();
    }

    /**
     * Handle an error from authentication.
     * @param errorCode the fingerprint error code, or -1 for a failed reading
     */
    private void handleFingerprintError(int errorCode)
    {
        // Lockout ends fingerprint login with false. Any other code, including -1 for a rejected
        // or unavailable reading, switches to the error layout and leaves the dialog open.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
        {
            dismiss();
            listener.onFingerprintResult(false);
        }
        else
        {
            initialLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            // Focusing the error text and announcing the message lets screen readers report the
            // failure.
            errorTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            errorTextView.announceForAccessibility(getString(R.string.wp_fingerprint_login_error_message));

            float fingerPrintErrorTremorTranslation_px = 25f;
            // Damped shake: 0, then ±25 px twice, ±15, ±6, and back to 0. It runs for 1000 ms in
            // total and ends at rest.
            ObjectAnimator anim = ObjectAnimator.ofFloat(errorImage, FINGERPRINT_ERROR_VIEW, 0f, fingerPrintErrorTremorTranslation_px, -fingerPrintErrorTremorTranslation_px, fingerPrintErrorTremorTranslation_px, -fingerPrintErrorTremorTranslation_px, 15f, -15f, 6f, -6f, 0f);
            anim.setDuration(1000L);
            anim.start();
            listener.onErrorShown();
        }
    }

    /**
     * Initialize the cipher and start fingerprint authentication with it.
     * @return false if the cipher could not be set up
     */
    private boolean initCrypto()
    {
        // webServer can still be null here if onCreate found no arguments.
        if (webServer == null) {
            // Recover the webServer from the arguments if it was not set yet
            webServer = getArguments().getParcelable(KEY_WEBSERVER);
        }

        if (fingerprintAuthenticator == null) {
            initFingerprintAuthenticator(getContext());
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            KeyStore keyStore = KeystoreCrypto.getKeyStore();

            // KeyStore methods throw KeyStoreException until load is called; null loads it without
            // parameters.
            keyStore.load(null);

            // Prefer the existing key alias and fall back to the current one
            SecretKey fingerPrintSecKey = (SecretKey) keyStore.getKey(KeystoreCrypto.getExistingKeyAlias(webServer.getOrgId()), null);
            if(fingerPrintSecKey == null) {
                fingerPrintSecKey = (SecretKey) keyStore.getKey(KeystoreCrypto.getKeyAlias(webServer.getOrgId()), null);
            }

            // Encrypt mode with no IV lets the provider generate one. A keystore key invalidated
            // by new enrollment throws KeyPermanentlyInvalidatedException, a subclass of
            // InvalidKeyException, so that case also returns false.
            cipher.init(Cipher.ENCRYPT_MODE, fingerPrintSecKey);
            FingerprintManager.CryptoObject fingerprintCryptoObject = new FingerprintManager.CryptoObject(cipher);

            // Results arrive through the callbacks set in initFingerprintAuthenticator, including
            // onError(-1) when fingerprint is unavailable.
            fingerprintAuthenticator.authenticate(fingerprintCryptoObject);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableKeyException | KeyStoreException | IOException | CertificateException | InvalidKeyException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Set the listener that will be notified about an event that occurs with the Fingerprint dialog
     * @param listener the listener that will be notified
     */
    public void setListener(FingerprintPromptListener listener) {
        this.listener = listener;
        // An explicit listener is kept across detach. Passing null restores the default of
        // clearing it on detach and re-reading it from the context.
        clearListenerOnDetach = listener == null;
    }

    /**
     * Interface used to notify listeners of events that occur with this dialog.
     */
    public interface FingerprintPromptListener
    {
        /**
         * Called when the fingerprint is recognized
         */
        void onFingerprintAuthenticated();

        /**
         * Called when fingerprint login cannot go on
         * @param shouldPromptPassword true when the cipher could not be set up, false after a lockout
         */
        void onFingerprintResult(boolean shouldPromptPassword);

        /**
         * Called when a fingerprint reading error is shown
         */
        void onErrorShown();

        /**
         * Called when the dialog is dismissed
         */
        void onDismissed();
    }
}
