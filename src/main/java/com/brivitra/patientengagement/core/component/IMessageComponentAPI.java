package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * The MessageComponentAPI contains methods necessary for obtaining information from the Message Component
 */
public interface IMessageComponentAPI extends IComponentAPI{
    /**
     * Describes a message recipient; getMessageIntent accepts one as orgContext, or null for no
     * organization.
     */
    interface IMessageProvider {
        String getId();
        String getName();
        /**
         * End date of the provider's out-of-contact period.
         */
        Date getOutOfContactEndDate();
        String getPhotoUrl();
        String getPcpType();
        boolean isPcp();
    }

    /**
     * Gets the intent for Messaging. Allows the ability to know which organization to attach the Message to
     * @param patientContext The patient context
     * @param context The context to launch
     * @param orgContext An IMessageProvider or null
     * @return The Intent to launch
     */
    Intent getMessageIntent(PatientContext patientContext, Context context, IMessageProvider orgContext);

    /**
     * Gets the intent for composing a message. Allows passing provider and message details.
     * @param patientContext The Patient Context
     * @param context The context to launch
     * @param providerName Name of the provider
     * @param providerId Provider Contact Id
     * @param providerContactDepartmentId ID of the department the provider is associated with
     * @param providerContactDepartmentName  Name of the department the provider is associated with
     * @param oocStartDate start date for the out of contact period
     * @param canSendUrgentMessage True if the user is allowed to send urgent messages, false otherwise
     * @param messageId ID of the message to reply/forward/edit
     * @param subject The subject of the message
     * @param messageBody The body of the message
     * @return The Intent to launch
     */
    Intent getComposeMessageIntent(PatientContext patientContext, Context context, String providerName, String providerId,
                                          String providerContactDepartmentId, String providerContactDepartmentName,
                                          String oocStartDate, boolean checkPcd, boolean canRespondWithAttachments,
                                          boolean canCarbonCopyOthers, boolean canSendUrgentMessage, String messageId,
                                          boolean replyWithAttachment, String subject, String messageBody);

    /** Checks to see if we have access to Messaging
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getMessageAccess(final PatientContext patientContext);

}
