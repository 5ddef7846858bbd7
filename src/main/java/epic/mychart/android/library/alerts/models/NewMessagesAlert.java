/*
 * Turns a new-messages alert record into display text and an intent into MessagesActivity. The
 * constructor copies the subject, provider name and KEY value from the DummyAlert's AlertInfo
 * once, and the getters return those copies. getDisplayString picks one of four plural resources
 * from two checks, and getActivityIntent opens one message directly only when the count is 1.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * The class for new messages alerts.
 */
public class NewMessagesAlert extends BaseAlert implements IWPNewMessagesAlert {

    private String messageSubject;
    private String providerName;
    private String messageId;

    public NewMessagesAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        messageSubject = dummyAlert.getAlertInfo().getSubject();
        providerName = dummyAlert.getAlertInfo().getProviderName();
        // The KEY field serves as the message id that getActivityIntent passes to
        // createAlertMessageIntent.
        messageId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getMessageSubject() {
        return messageSubject;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getDisplayString(Context context) {
        int alertCount = getCount();
        // Detailed wording needs both subject and provider; if either is null or empty, the
        // count-only strings are used. Example: count 2, empty subject, not proxy gives
        // wp_alerts_newmessage_2010 with quantity 2 and sole argument 2.
        if (TextHelper.isNullOrEmpty(getMessageSubject()) || TextHelper.isNullOrEmpty(getProviderName())) {
            // When CurrencyFormatter.isProxy is true, the _pt variant is used with the patient
            // nickname as its first format argument.
            if (CurrencyFormatter.isProxy(getPatientAccess()))
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt_2010, alertCount, getPatientAccess().getNickname(), alertCount);

            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_2010, alertCount, alertCount);
        }

        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt, alertCount, getPatientAccess().getNickname(), getProviderName(), getMessageSubject(), alertCount);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage, alertCount, getProviderName(), getMessageSubject(), alertCount);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // For any count other than 1, or if createAlertMessageIntent returns null, the general
        // createAlertIntent is used instead.
        Intent intent = null;
        if (getCount() == 1) {
            intent = MessagesActivity.createAlertMessageIntent(context, getMessageId(), this);
        }

        if (intent == null) {
            intent = MessagesActivity.createAlertIntent(context, this);
        }

        return intent;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.MESSAGES_LIST.getBitmap();
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }
}
