package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods that handle message viewers and attachments.
 */
public final class AttachmentHandler {

    /**
     * Get a list of MessageViewer objects by a given list
     */
    public static ArrayList<MessageViewer> getMessageViewers(Context context, List<MessageViewer> viewers, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting, String userWpr, String patientWpr) {
        // The confidentiality setting is null here. Null never equals UNSPECIFIED or YES, so
        // visibility is SPECIFIC_NAMES only for ALL_VIEWERS and HIDE otherwise.
        return resolveViewers(context, viewers, messageViewerSetting, null, userWpr, patientWpr);
    }

    /**
     * Get a list of MessageViewer objects by a given list and confidentiality setting
     */
    public static ArrayList<MessageViewer> getMessageViewers(Context context, List<MessageViewer> viewers, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String userWpr, String patientWpr) {
        return resolveViewers(context, viewers, messageViewerSetting, confidentialitySetting, userWpr, patientWpr);
    }

    /**
     * Create a list of all the users to display who had access to the message, in order
     * to show that list to the patient.
     * @param viewers the list of MessageViewer objects to choose from
     * @param messageViewerSetting viewer setting of the message
     * @return list of viewers to show
     */
    private static ArrayList<MessageViewer> resolveViewers(Context context, List<MessageViewer> viewers, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String userWpr, String patientWpr) {
        // An empty user WPR falls back to the signed-in user's account, so the "myself" entry
        // always has an id.
        if (TextHelper.isNullOrEmpty(userWpr)) {
            userWpr = Session.getUser().getAccountId();
        }
        GetMessageViewersResponse.ViewerVisibility visibility =
                resolveViewerVisibility(confidentialitySetting, messageViewerSetting);

        ArrayList<MessageViewer> viewersToShow = new ArrayList<>();

        switch (visibility) {
            case GENERIC:
                // The GENERIC list is ordered as "myself", then the proxy if found, then the "*"
                // placeholder standing for everyone else with access.
                viewersToShow.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), userWpr));
                if (Session.isCurrentProxy()) {
                    // An empty patient WPR defaults to the current patient access account.
                    if (TextHelper.isNullOrEmpty(patientWpr)) {
                        patientWpr = Session.getCurrentPatientAccess().getAccountId();
                    }
                    for (MessageViewer viewer : viewers) {
                        // Only the first viewer matching the patient WPR is added; if none matches,
                        // no proxy entry appears.
                        if (viewer.getObjectId().equals(patientWpr)) {
                            viewersToShow.add(new MessageViewer(viewer.getName(), patientWpr));
                            break;
                        }
                    }
                }
                // The "*" object id is later expanded by buildViewersString into the individual
                // child viewers.
                viewersToShow.add(new MessageViewer(context.getString(R.string.wp_msgs_viewers_others_with_access), "*"));
                break;
            case SPECIFIC_NAMES:
                // Server order is kept; only the owner's own entry is relabelled as "myself".
                for (MessageViewer viewer : viewers) {
                    if (viewer.getObjectId().equals(userWpr)) {
                        viewersToShow.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), userWpr));
                    } else {
                        viewersToShow.add(viewer);
                    }
                }
                break;
            case HIDE:
                // Leave the list blank
                break;
        }
        return viewersToShow;
    }

    /**
     * Null settings match neither UNSPECIFIED case, so a null confidentiality setting combined
     * with anything other than ALL_VIEWERS gives HIDE.
     */
    public static GetMessageViewersResponse.ViewerVisibility resolveViewerVisibility(GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting) {
        // Heuristic for deciding which list to show:
        // 1. If all viewers are allowed, then show the literal list of users.
        // 2. Else if neither the viewer setting nor the confidentiality setting is specified, then show the literal list.
        // 3. Else if the message was marked confidential and no viewers are allowed, show generic users.
        // 4. Else don't show the list.
        if (messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.ALL_VIEWERS ||
                (messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED && confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED)) {
            return GetMessageViewersResponse.ViewerVisibility.SPECIFIC_NAMES;
        } else if (confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.YES && messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.NO_VIEWERS) {
            return GetMessageViewersResponse.ViewerVisibility.GENERIC;
        } else {
            return GetMessageViewersResponse.ViewerVisibility.HIDE;
        }
    }

    /**
     * @param allowedViewers list of allowed users
     * @param allChildViewers list of all possible viewers
     * @param userWpr account id left out when "*" is expanded; defaults to the user's account id
     * @param patientWpr account id left out when "*" is expanded; defaults to the current patient's account id
     * @return the effective viewer list
     */
    public static String buildViewersString(ArrayList<MessageViewer> allowedViewers, ArrayList<MessageViewer> allChildViewers, String userWpr, String patientWpr) {
        // An empty user WPR defaults to the user's account so that account is left out when "*" is
        // expanded.
        if (TextHelper.isNullOrEmpty(userWpr)) {
            userWpr = Session.getUser().getAccountId();
        }
        if (TextHelper.isNullOrEmpty(patientWpr)) {
            // With no current patient access this stays null, which matches no object id, so no
            // extra account is excluded.
            patientWpr = (Session.getCurrentPatientAccess() == null) ? null : Session.getCurrentPatientAccess().getAccountId();
        }

        // Default list of allowed viewers is all the child's viewers if none are specifically listed
        if (allowedViewers.size() == 0) {
            allowedViewers = allChildViewers;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < allowedViewers.size(); i++) {
            MessageViewer viewer = allowedViewers.get(i);
            // Ids are joined with "|" and duplicates are not removed. For example, allowed [A, *]
            // with children [A, B, P] and userWpr P gives "A|A|B".
            if (!viewer.getObjectId().equals("*")) {
                if (builder.length() != 0) {
                    builder.append("|");
                }
                builder.append(viewer.getObjectId());
            } else {
                // Add all proxies except userWpr and patientWpr
                for (MessageViewer proxyViewer : allChildViewers) {
                    if (!proxyViewer.getObjectId().equals(userWpr) && !proxyViewer.getObjectId().equals(patientWpr)) {
                        if (builder.length() != 0) {
                            builder.append("|");
                        }
                        builder.append(proxyViewer.getObjectId());
                    }
                }
            }
        }
        return builder.toString();
    }

    public static Intent createAttachmentIntent(Attachment attachment, Context context) {
        // Only IMAGE, VIDEO and PDF have viewers; any other type yields null, which openAttachment
        // handles.
        switch (attachment.getType()) {
            case IMAGE:
                return PhotoViewerActivity.createIntent(context, attachment.getPath(), true, true,
                    attachment.getDcsId(), attachment.getFileName(), attachment.getLabel());
            case VIDEO:
                return VideoPlayerActivity.createIntent(context, attachment.getPath(), true, true,
                    attachment.getDcsId());
            case PDF:
                return PdfViewerActivity.createIntent(context, attachment.getData(),
                    attachment.getLabel(), true, true, attachment.getDcsId());
            default:
                return null;
        }
    }

    public static void openAttachment(final Attachment attachment, final Context context) {
        Intent intent = createAttachmentIntent(attachment, context);

        if (intent != null) {
            context.startActivity(intent);
        } else if (!(context instanceof MyChartActivity)) {
            ToastUtil.makeText(context,
                R.string.wp_generic_error,
                Toast.LENGTH_SHORT).show();
        } else {
            DialogHelper.showYesNoDialogFromResIds(
                context,
                0,
                R.string.wp_unable_to_preview_download,
                R.string.wp_generic_yes,
                R.string.wp_generic_no,
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        ActivityUtil.saveAttachment((MyChartActivity) context,
                            attachment.getLabel(),
                            attachment.getFileExtension(),
                            attachment.getData(),
                            new ActivityUtil.DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    // The download is recorded only after a successful save; a
                                    // failed save shows a toast instead.
                                    CurrencyFormatter.recordDownload(attachment
                                        .getDcsId());
                                }

                                @Override
                                public void onFailure() {
                                    ToastUtil.makeText(
                                        context,
                                        R.string.wp_file_download_error,
                                        Toast.LENGTH_SHORT).show();
                                }
                            });
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }
                });
        }
    }
}
