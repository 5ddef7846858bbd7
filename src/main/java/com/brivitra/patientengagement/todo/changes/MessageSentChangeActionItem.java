/*
 * Produces the title, detail and icon for a row that describes a sent message, feeding
 * ChangeActionItem.bind.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;

/**
 * Builds views based on MessageSentChangeActions.
 */
public class MessageSentChangeActionItem extends ChangeActionItem<MessageSentChangeAction> {

    public MessageSentChangeActionItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, MessageSentChangeAction action) {
        // isMessageSent tells whether the message went to a specific provider, and it is unboxed here.
        boolean sentToSpecificProvider = action.isMessageSent();
        if (sentToSpecificProvider) {
            // An empty provider name falls back to a default recipient title string, which is then
            // formatted into the recipient title just like a real name.
            String providerName = action.getEscalationProvider().getName().toString();
            if (StringUtils.isNullOrEmpty(providerName)) {
                providerName = context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_title);
            }
            return context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_title,
                    providerName);
        } else {
            return context.getResources().getString(R.string.wp_todo_change_message_sent_title);
        }
    }

    @Override
    public String getDetail(Context context, MessageSentChangeAction action) {
        boolean sentToSpecificProvider = action.isMessageSent();
        if (sentToSpecificProvider) {
            // The name object is passed to the format call as is, not through toString as in
            // getTitle.
            return context.getResources().getString(R.string.wp_todo_change_message_sent_detail, action.getEscalationProvider().getName());
        }
        // Returning null when no specific provider was messaged makes bind hide the detail line.
        return null;
    }

    @Override
    public Drawable getIcon(Context context, MessageSentChangeAction action) {
        return context.getDrawable(R.drawable.wp_icon_message_sent);
    }
}
