package epic.mychart.android.library.messages;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.BrandingStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * A util class for message components.
 */
public final class MessageUtils
{
    /** Returns the first available name for the recipient.  If legal name is available, uses legal name; otherwise falls back to the name.
     * @param recipient Recipient.
     * @return Display name.
     */
    public static String getDisplayName(MessageRecipient recipient)
    {
        String displayName = recipient.getLegalName();
        if (StringUtils.isNullOrEmpty(displayName))
        {
            displayName = recipient.getName();
        }
        return displayName;
    }

    /**
     * Joins the non-empty viewer names with the branded separator; viewers with null or empty
     * names are skipped without leaving a double separator. For example, names A, empty and B give
     * "A" + separator + "B". An empty list gives "".
     */
    public static String buildViewersText(Context context, ArrayList<MessageViewer> viewers){
        String separator = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ListSeparatorPrimary);
        StringBuilder viewersTxt = new StringBuilder();
        boolean isFirst = true;

        for(MessageViewer messageViewer : viewers){
            if(!StringUtils.isNullOrEmpty(messageViewer.getName())) {
                if(!isFirst)
                    viewersTxt.append(separator);
                viewersTxt.append(messageViewer.getName());
                isFirst = false;
            }
        }
        return viewersTxt.toString();
    }

    /**
     * Produces one entry per viewer, in list order, including null or empty names, so indexes line
     * up with the input list.
     */
    public static CharSequence[] toCharSequences(List<MessageViewer> viewers){
        CharSequence[] nameBuffer = new CharSequence[viewers.size()];

        for(int counter = 0; counter < viewers.size(); ++counter)
            nameBuffer[counter] = viewers.get(counter).getName();

        return nameBuffer;
    }
}
