package epic.mychart.android.library.api.messages;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A set of methods used for interacting with messages.
 */
public final class WPAPIMessages {
    private WPAPIMessages() {
    }

    /**
     * Returns a value describing if showing message list currently allowed.
     *
     * @return An enum representing whether showing message list currently allowed.
     */
    public static WPAccessResult accessResultForMessageList() {
        // Authentication is checked first, so a signed-out user always gets NOT_AUTHENTICATED,
        // whatever the server or security state.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Server support is checked before security, so a server lacking the feature reports
        // MISSING_SERVER_UPDATE even when security is also off.
        if (!SpringboardFeature.MESSAGES_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.MESSAGES_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent to start MessagesActivity.
     *
     * @param context The Context to be used when creating the intent.
     * @return An intent to start MessagesActivity.
     */
    public static Intent makeMessageListIntent(Context context) {
        // Returns null rather than throwing when access is denied. Callers must null-check and can
        // call accessResultForMessageList to learn why.
        if (WPAPIMessages.accessResultForMessageList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The activity class comes from the springboard feature rather than being fixed here, so
        // the list screen follows whatever MESSAGES_LIST maps to.
        return new Intent(context, SpringboardFeature.MESSAGES_LIST.getActivityClass());
    }

    /**
     * Returns a value describing if showing message details currently allowed.
     *
     * @return An enum representing whether showing message details currently allowed.
     */
    public static WPAccessResult accessResultForMessageDetails() {
        // Details share the message list's gate. A change to the list checks changes details
        // access too.
        return accessResultForMessageList();
    }

    /**
     * Creates an intent to start MessagesActivity with the message specified by {@code messageId} to display.
     *
     * @param context   The Context to be used when creating the intent.
     * @param messageId A String containing the ID of the message that is to be displayed.
     * @return An intent used to start MessagesActivity with the message specified by {@code messageId} to display.
     */
    public static Intent makeMessageDetailsIntent(Context context, String messageId) {
        // This goes through accessResultForMessageDetails rather than the list check directly, so
        // the details gate can diverge later without touching this method.
        if (WPAPIMessages.accessResultForMessageDetails() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return MessagesActivity.createMessageIntent(context, messageId);
    }

    /**
     * Returns a value describing if sending messages to provider currently allowed.
     *
     * @return An enum representing whether sending messages to provider currently allowed.
     */
    public static WPAccessResult accessResultForComposeMessage() {
        // Same order as the list check: authentication, then server support, then security.
        // Medical advice composing is gated by GET_MEDICAL_ADVICE, not MESSAGES_LIST, so a user
        // may be able to read messages but not compose them, or the reverse.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.GET_MEDICAL_ADVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.GET_MEDICAL_ADVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns a value describing if sending messages to customer service currently allowed.
     *
     * @return An enum representing whether sending messages to customer service currently allowed.
     */
    public static WPAccessResult accessResultForComposeCustomerServiceMessage() {
        // Customer service composing is gated separately by GET_CUSTOMER_SERVICE, independent of
        // the medical advice and message list checks.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.GET_CUSTOMER_SERVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.GET_CUSTOMER_SERVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent to start ComposeActivity and open to send a Medical Advice message.
     *
     * @param context The Context to be used when creating the intent.
     * @return An intent to start ComposeActivity.
     */
    public static Intent makeComposeMessageIntent(Context context) {
        // Both medical advice overloads share accessResultForComposeMessage. Null means composing
        // is not allowed right now.
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
    }

    /**
     * Creates an intent to start ComposeActivity to send the message to the specified provider.
     *
     * @param context The Context to be used when creating the intent.
     * @param provider The provider that will receive the message.
     * @return An intent to start ComposeActivity for a composing a medical advice message.
     */
    public static Intent makeComposeMessageIntent(Context context, IWPProvider provider) {
        // The provider variant uses the same medical advice gate as the plain overload, so any
        // provider is reachable only when general medical advice composing is allowed.
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return ComposeActivity.createProviderIntent(context, provider);
    }

    /**
     * Creates an intent to start ComposeActivity and open to send a Customer Service message.
     *
     * @param context The Context to be used when creating the intent.
     * @return An intent to start ComposeActivity.
     */
    public static Intent makeComposeCustomerServiceMessageIntent(Context context) {
        // Uses the customer service gate, not the medical advice one, matching the message type
        // created below.
        if (accessResultForComposeCustomerServiceMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService);
    }
}
