package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.ResumeAppActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;

@SuppressWarnings("unused")
public class NotificationHelper {

    /**
     * Shows a notification with the given title and message.
     *
     * @param context         The context to use for the notification.
     * @param title           The title for the notification.
     * @param message         The message for the notification.
     * @param notificationID  The ID of the notification, for 'update'. Any unique number should be used to identify this notification.
     * @param activityIntent  The intent that will run upon the user tapping the notification.
     * @param pendingIntentFlags The flag for the types of things that can be done with this intent. This can be a selection of 1 or more
     *                        of {@link PendingIntent#FLAG_CANCEL_CURRENT},
     *                        {@link PendingIntent#FLAG_NO_CREATE},
     *                        {@link PendingIntent#FLAG_ONE_SHOT},
     *                        {@link PendingIntent#FLAG_UPDATE_CURRENT}, and
     *                        {@link Intent#FILL_IN_DATA}
     */
    public static void showNotificationWithIntent(Context context,
                                                  String title,
                                                  String message,
                                                  int notificationID,
                                                  Intent activityIntent,
                                                  int pendingIntentFlags) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        postNotification(
                context,
                activityIntent,
                title,
                message,
                soundUri,
                true,
                notificationID,
                pendingIntentFlags,
                false,
                getGeneralChannelId(context));
    }

    /**
     * Shows a simple notification with a title and message. Intent will vary depending on wprID
     *
     * @param context        A context for retrieving resources and system managers.
     * @param title          The title of the notification.
     * @param message        The message of the notification.
     * @param notificationID A number to associate with the request to display the notification.
     * @param wprID          The ID that represents which WPR drawer page should be opened on notification tap.
     * @param pendingIntentFlags The flag for the types of things that can be done with this intent. This can be a selection of 1 or more
     *                        of {@link PendingIntent#FLAG_CANCEL_CURRENT},
     *                        {@link PendingIntent#FLAG_NO_CREATE},
     *                        {@link PendingIntent#FLAG_ONE_SHOT},
     *                        {@link PendingIntent#FLAG_UPDATE_CURRENT}, and
     *                        {@link Intent#FILL_IN_DATA}
     */
    public static void showSimpleNotification(final Context context,
                                              final String title,
                                              final String message,
                                              final int notificationID,
                                              final String wprID,
                                              final int pendingIntentFlags) {
        // An empty deep link means the tap target is chosen by wprID alone.
        showNotificationWithUrl(context, title, message, notificationID, "", wprID, pendingIntentFlags);
    }

    /**
     * Shows a simple notification with a title and message. Intent will vary depending on wprID
     *
     * @param context        A context for retrieving resources and system managers.
     * @param title          The title of the notification.
     * @param message        The message of the notification.
     * @param notificationID A number to associate with the request to display the notification.
     * @param deeplinkURL    The url associated with mychart
     * @param wprID          The ID that represents which WPR drawer page should be opened on notification tap.
     * @param pendingIntentFlags The flag for the types of things that can be done with this intent. This can be a selection of 1 or more
     *                        of {@link PendingIntent#FLAG_CANCEL_CURRENT},
     *                        {@link PendingIntent#FLAG_NO_CREATE},
     *                        {@link PendingIntent#FLAG_ONE_SHOT},
     *                        {@link PendingIntent#FLAG_UPDATE_CURRENT}, and
     *                        {@link Intent#FILL_IN_DATA}
     */
    public static void showNotificationWithUrl(final Context context,
                                               final String title,
                                               final String message,
                                               final int notificationID,
                                               final String deeplinkURL,
                                               final String wprID,
                                               final int pendingIntentFlags) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = CropIntentFactory.getNotificationIntent(context, wprID, deeplinkURL);
        postNotification(
                context,
                intent,
                title,
                message,
                soundUri,
                true,
                notificationID,
                pendingIntentFlags,
                false,
                getGeneralChannelId(context));
    }

    /**
     * Shows a notification for a video visit. Uses the title and message from the resource file.
     *
     * @param context A context for retrieving resources and system managers.
     */
    public static void showVideoVisitNotification(Context context) {
        Intent intent = CropIntentFactory.getVideoVisitIntent(context);
        String title = MyChartManager.getApplicationName(context);
        String message = context.getResources().getString(R.string.wp_videovisit_backgroundmsg);
        String channel = NotificationHelper.getVideoChannelId(context);
        // Video notifications are ongoing and silent. They share one fixed id, so each new post
        // replaces the last one.
        NotificationHelper.postNotification(context,
                                                 intent,
                                                 title,
                                                 message,
                                                 null,
                                                 true,
                                                 R.id.wp_VideoCallNotification,
                                                 PendingIntent.FLAG_CANCEL_CURRENT,
                                                 true,
                                                 channel);
    }

    /**
     * Shows a notification for a telehealth waiting room.
     *
     * @param context     A context for retrieving resources and system managers.
     * @param appointment The telehealth Appointment someone is waiting for.
     */
    public static void showWaitingRoomNotification(Context context, Appointment appointment) {
        Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appointment);
        String title = MyChartManager.getApplicationName(context);
        String message = context.getResources().getString(R.string.wp_videovisit_waitroom_backgroundmsg);
        String channel = NotificationHelper.getVideoChannelId(context);
        // Uses the same id as the video visit notification, so the two replace each other.
        postNotification(context,
                         intent,
                         title,
                         message,
                         null,
                         true,
                         R.id.wp_VideoCallNotification,
                         PendingIntent.FLAG_CANCEL_CURRENT,
                         true,
                         channel);
    }

    /**
     * Shows a todo notification.
     *
     * @param context          The context to use for the notification.
     * @param title            The title for the notification.
     * @param message          The message for the notification.
     * @param notificationID   The ID of the notification, for 'update'. Any unique number should be used to identify this notification.
     * @param deeplinkURL      The url associated with mychart
     * @param wprID            The ID that represents which WPR drawer page should be opened on notification tap.
     * @param pendingIntentFlags  The flag for the types of things that can be done with this intent. This can be a selection of 1 or more
     *                         of {@link PendingIntent#FLAG_CANCEL_CURRENT},
     *                         {@link PendingIntent#FLAG_NO_CREATE},
     *                         {@link PendingIntent#FLAG_ONE_SHOT},
     *                         {@link PendingIntent#FLAG_UPDATE_CURRENT}, and
     *                         {@link Intent#FILL_IN_DATA}
     */
    public static void showTodoNotification(Context context,
                                            String title,
                                            String message,
                                            int notificationID,
                                            String deeplinkURL,
                                            String wprID,
                                            int pendingIntentFlags) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent contentIntent = CropIntentFactory.getNotificationIntent(context, wprID, deeplinkURL);
        postNotification(
                context,
                contentIntent,
                title,
                message,
                soundUri,
                true,
                notificationID,
                pendingIntentFlags,
                false,
                getTodoChannelId(context));

    }

    /**
     * Shows a notification for a Google Fit reauthentication.
     *
     * @param context A context for retrieving resources and system managers.
     */
    public static void showGoogleFitReauthNotification(Context context) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The fixed id 50000 means each reauth notification replaces the previous one.
        postNotification(context,
                         new Intent(context, ResumeAppActivity.class),
                         MyChartManager.getApplicationName(context),
                         context.getString(R.string.wp_google_fit_reauthentication_message),
                         soundUri,
                         true,
                         50000,
                         PendingIntent.FLAG_CANCEL_CURRENT,
                         false,
                         getGeneralChannelId(context));
    }

    /**
     * Creates and returns a notification for geofences.
     *
     * @param context - application context.
     * @return Notification that can be used with the Android Notification Manager.
     */
    public static Notification createGeofenceNotification(Context context) {
        // Returns null below Android 8.0 or when the manager is missing, so callers must check for
        // null before using the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null) {
            return null;
        }

        final String CHANNEL_ID = "wp_build_geofence_notification_channel";
        // Channel settings cannot be changed once a channel exists, so edits to these values only
        // apply on installs where the channel has not been created yet.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            String channelName =
                    context.getString(R.string.wp_geofence_notification_category_name);
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, channelName,
                                            NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            manager.createNotificationChannel(notificationChannel);
        }

        String appName = MyChartManager.getApplicationName(context);
        String title = context.getString(R.string.wp_geofence_set_up_title);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(appName)
                .setContentText(title)
                .setSmallIcon(R.drawable.branding_notification_icon)
                .setTicker(title)
                .build();
    }

    /**
     * Updates community updates notification based on instance type (SUCCESS, ERROR, SUCCESS+ERROR).
     *
     * @param appName       - Application name used in the notification message.
     * @param successOrgs   - Organization Names that successfully updated their orgId, separated by ','. Pass null for no organization successfully updated case.
     * @param errorOrgs     - Organization Names that failed to update their orgId, separated by ','. Pass null for all organizations successfully updated case.
     * @param customizedMsg - Community specific customized message.
     * @param wprId         - The ID that represents which WPR drawer page should be opened on notification tap.
     * @param deeplinkUrl   - The url associated with mychart.
     */
    public static void showCommunityUpdateNotification(final Context context,
                                                       final String appName,
                                                       final String successOrgs,
                                                       final String errorOrgs,
                                                       final String customizedMsg,
                                                       final String wprId,
                                                       final String deeplinkUrl) {
        // No notification case: Both SUCCESS & ERROR parameters are empty.
        boolean isSuccessOrgsExists = !StringUtils.isNullOrEmpty(successOrgs);
        boolean isErrorOrgsExists = !StringUtils.isNullOrEmpty(errorOrgs);
        // Nothing is posted when neither list has content.
        if (!isSuccessOrgsExists && !isErrorOrgsExists) {
            return;
        }

        // Prepare Intent to send upon notification click based on success of multiple organizations or only one.
        Intent intent = new Intent(context, NotificationActivity.class);

        // Preparing message based on instance type.
        String applicationName = MyChartManager.getApplicationName(context);
        String message;
        if (isSuccessOrgsExists && !isErrorOrgsExists) {
            message =
                    context.getString(
                            R.string.wp_community_update_complete_notification_title,
                            appName,
                            successOrgs,
                            customizedMsg,
                            context.getString(R.string.wp_community_tap_view_view_message));
            // Only a single successful organisation (no comma in the list) gets deep-link extras.
            // Several organisations just open NotificationActivity.
            if (!successOrgs.contains(",")) {
                // Case where only one organization is successfully updated
                intent.putExtra("H2GPPAsynNotifications", true);
                intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid", wprId);
                intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl", deeplinkUrl);
                // Session.getServer() is dereferenced without a check, so a missing server session
                // throws here.
                intent.putExtra("customerID", Session.getServer().getOrgId());
            }
        } else if (!isSuccessOrgsExists) {
            // ERROR org case only add errored organization name and customized message.
            message =
                    context.getString(
                            R.string.wp_community_update_complete_with_error_notification_title,
                            appName,
                            errorOrgs,
                            customizedMsg,
                            context.getString(R.string.wp_community_tap_view_view_message));
        } else {
            // Both SUCCESS & ERROR case add both successful organization and errored organization
            // name, and customized message.
            message =
                    context.getString(
                            R.string
                                    .wp_community_update_complete_with_success_and_error_notification_title,
                            appName,
                            successOrgs,
                            errorOrgs,
                            customizedMsg,
                            context.getString(R.string.wp_community_tap_view_view_message));
        }

        // Posting a new community update notification
        String uri = Long.valueOf(System.currentTimeMillis() / 1000).toString();

        postNotification(
                context,
                intent,
                applicationName,
                message,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                true,
                Integer.parseInt(String.valueOf(50002) + uri.substring(uri.length() - 5,
                                                                       uri.length() - 1)),
                PendingIntent.FLAG_CANCEL_CURRENT,
                false,
                NotificationHelper.getGeneralChannelId(context));
    }

    /**
     * private helper for posting a notification
     */
    private static void postNotification(Context context,
                                         Intent intent,
                                         String title,
                                         String message,
                                         Uri ringtoneUri,
                                         boolean autoCancel,
                                         int notificationId,
                                         int pendingIntentFlags,
                                         boolean ongoing,
                                         String channel) {
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.branding_notification_icon);
        builder.setSound(ringtoneUri);
        builder.setContentTitle(title);
        builder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(autoCancel);
        builder.setOngoing(ongoing);
        // The notification id is also used as the PendingIntent request code, so two notifications
        // with different ids do not overwrite each other's intents.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent,
                        pendingIntentFlags);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the notification is dropped silently.
        if (manager != null) {
            manager.notify(notificationId, notification);
        }
    }

    /**
     * Creating the channel is idempotent: an existing channel is reused as it stands.
     */
    private static String getGeneralChannelId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return "";
        }

        final String CHANNEL_ID = "wp_general_notification_channel";
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            String channelName = context.getString(R.string.wp_general_notification_category_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            manager.createNotificationChannel(notificationChannel);
        }
        return CHANNEL_ID;
    }

    /**
     * Low importance keeps video notifications silent and without heads-up.
     */
    private static String getVideoChannelId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return "";
        }

        final String CHANNEL_ID = "wp_vidyo_notification_channel";
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            String channelName = context.getString(R.string.wp_videovisit_notification_category_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            manager.createNotificationChannel(notificationChannel);
        }
        return CHANNEL_ID;
    }

    private static String getTodoChannelId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return "";
        }

        final String CHANNEL_ID = "wp_todo_notification_channel";
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            String channelName = context.getString(R.string.wp_todo_notification_category_name);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            manager.createNotificationChannel(notificationChannel);
        }
        return CHANNEL_ID;
    }
}
