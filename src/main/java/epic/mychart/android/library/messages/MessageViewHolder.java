package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

/**
 * A RecyclerView ViewHolder for populating message items.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private MessageHelper.MessageCellListener listener;
    private Message message;

    // Holders....
    private View cellRoot;
    private View unreadView;
    private ProviderImageView providerImage;
    private ImageView taskIcon;
    private ImageView attachmentIcon;
    private TextView fromView;
    private TextView subjectView;
    private TextView bodyView;
    private TextView dateView;
    private ImageView externalIcon;
    private View providerUnreadView;
    private ImageView providerUnreadImage;
    private TextView deleteLeftView;
    private TextView deleteRightView;

    // Cache object for convenience...
    private boolean deleteActionsVisible;

    /**
     * Create a new {@link MessageViewHolder} instance.
     * @param context The {@link Context} to source any strings from.
     * @param cell The {@link View} which can be used for the view to be rendered as.
     * @param listener The {@link MessageHelper.MessageCellListener} that this cell is used for.
     * @param folder The {@link MessageHelper.MessageFolder}.
     */
    MessageViewHolder(Context context, View cell, MessageHelper.MessageCellListener listener, MessageHelper.MessageFolder folder) {
        super(cell);
        this.context = context;
        this.listener = listener;
        this.cellRoot = cell.findViewById(R.id.wp_message_cell_root);
        this.unreadView = cell.findViewById(R.id.wp_unread_view);
        this.providerImage = (ProviderImageView) cell.findViewById(R.id.wp_provider_image);
        this.taskIcon = (ImageView)cell.findViewById(R.id.wp_task_icon_view);
        this.attachmentIcon = (ImageView) cell.findViewById(R.id.wp_attachment_icon_view);
        this.fromView = (TextView)cell.findViewById(R.id.wp_from_view);
        this.subjectView = (TextView)cell.findViewById(R.id.wp_subject_view);
        this.bodyView = (TextView)cell.findViewById(R.id.wp_body_view);
        this.dateView = (TextView)cell.findViewById(R.id.wp_date_view);
        this.externalIcon = (ImageView)cell.findViewById(R.id.wp_external_data_icon);
        this.providerUnreadView = cell.findViewById(R.id.wp_provider_unread_view);
        this.providerUnreadImage = (ImageView) cell.findViewById(R.id.wp_provider_unread_imageview);
        this.deleteLeftView = (TextView) cell.findViewById(R.id.wp_message_delete_cell_left);
        this.deleteRightView = (TextView) cell.findViewById(R.id.wp_message_delete_cell_right);
        cell.setOnClickListener(this);
        cell.setOnLongClickListener(this);
    }

    //region - Accessors
    /**
     * Get the root view to use for the cell.
     * @return The {@link View} which is the root of the cell.
     */
    public View getCellRoot() {
        return cellRoot;
    }

    /**
     * Reset the horizontal position of the current cell view.
     */
    public void resetCellPosition() {
        this.cellRoot.setX(0);
        this.cellRoot.invalidate();
    }
    //endregion

    //region - Mutators
    /**
     * Set if the delete actions should be visible on this view.
     * @param visible `true` if the delete action should be shown, `false` otherwise.
     */
    public void setDeleteActionsVisible(boolean visible) {
        if (visible) {
            // The cached flag skips visibility calls that would change nothing, so repeated swipe
            // updates stay cheap.
            if (deleteActionsVisible) { return; }
            deleteActionsVisible = true;

            // The left view is hidden and the right view shown while the actions are visible; the
            // hidden state swaps the two.
            this.deleteLeftView.setVisibility(View.INVISIBLE);
            this.deleteRightView.setVisibility(View.VISIBLE);
        } else {
            if (!deleteActionsVisible) { return; }
            deleteActionsVisible = false;

            this.deleteLeftView.setVisibility(View.VISIBLE);
            this.deleteRightView.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    /**
     * Bind a {@link Message} for an {@link MessageHelper.MessageFolder#INBOX} folder.
     * @param message The {@link Message} to bind to the view.
     */
    void bindInboxMessage(Message message) {
        // Views are recycled, so every branch sets visibility explicitly rather than relying on
        // the layout defaults.
        providerUnreadView.setVisibility(View.GONE);
        fromView.setText(message.getFrom().buildDisplayText(context));

        if (ProviderPhotoFeature.isEnabled()) {
            providerImage.loadImage(message, message.getFrom().buildDisplayText(context));
            providerImage.setVisibility(View.VISIBLE);
        } else {
            providerImage.setVisibility(View.GONE);
        }

        if (!message.isRead()) {
            UiCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Headline);
            unreadView.setVisibility(View.VISIBLE);
        } else {
            UiCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Body);
            unreadView.setVisibility(View.INVISIBLE);
        }

        if (message.hasIncompleteTask()) {
            taskIcon.setImageResource(R.drawable.wp_task_icon);
            ViewUtil.tintDrawableWithBrand(taskIcon.getDrawable());
            taskIcon.setVisibility(View.VISIBLE);
        } else {
            taskIcon.setVisibility(View.GONE);
        }
        bindMessage(message);
    }

    /**
     * Bind a {@link Message} for an {@link MessageHelper.MessageFolder#SENT} folder.
     * @param message The {@link Message} to bind to the view.
     */
    void bindSentMessage(Message message) {
        unreadView.setVisibility(View.GONE);
        fromView.setText(message.getTo().buildDisplayText(context));

        if (ProviderPhotoFeature.isEnabled()) {
            // The photo is loaded by the recipient's raw name here, where the inbox uses the
            // display name.
            providerImage.loadImage(message, message.getTo().getName());
            providerImage.setVisibility(View.VISIBLE);
        } else {
            providerImage.setVisibility(View.GONE);
        }

        if (!message.isRead()) {
            UiCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Headline);
            providerUnreadView.setVisibility(View.VISIBLE);
            // Sent rows mark unread with the provider indicator tinted white, not the inbox dot.
            providerUnreadImage.setColorFilter(ContextCompat.getColor(context, R.color.wp_White));
        } else {
            UiCompat.setTextAppearanceCompat(context, fromView, R.style.WP_Text_Body);
            providerUnreadView.setVisibility(View.GONE);
        }

        taskIcon.setVisibility(View.GONE);
        bindMessage(message);
    }

    /**
     * Bind the fields that inbox and sent messages have in common.
     * @param message The message to bind.
     */
    private void bindMessage(Message message) {
        this.message = message;
        String subject = message.getSubject();
        // The listener is null here, so only the plain text with links replaced is used and no
        // clicks are attached.
        String body = MessageHelper.linkifyBody(context, message.getBody(), null).toString();
        String date = formatDate(message.getDate());

        if (!TextHelper.isNullOrEmpty(subject)) {
            subjectView.setText(subject);
        } else {
            subjectView.setText(R.string.wp_messages_no_subject);
        }

        if (!StringUtils.isNullOrEmpty(body)) {
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setText("");
            // The empty body view stays visible when provider photos are enabled
            if (!Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PROVIDER_PHOTOS)) {
                bodyView.setVisibility(View.GONE);
            }
        }

        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED) && message.getOrganization().isExternal()) {
            externalIcon.setVisibility(View.VISIBLE);
            externalIcon.setContentDescription(context.getString(R.string.wp_h2g_received_from, message.getOrganization().getOrganizationName()));
        } else {
            externalIcon.setVisibility(View.GONE);
        }

        if (message.hasAttachments()) {
            attachmentIcon.setImageResource(R.drawable.wp_attachments_paperclip);
            ViewUtil.tintDrawableWithBrand(attachmentIcon.getDrawable());
            attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            attachmentIcon.setVisibility(View.GONE);
        }

        dateView.setText(date);
        // The message ID is used as the transition name so a shared-element transition can match
        // this row to the detail view.
        cellRoot.setTransitionName(message.getMessageId());

        // Every bind puts the delete actions back in their visible state and the cell back at x =
        // 0. A recycled row that was swiped open would otherwise reappear shifted.
        deleteLeftView.setVisibility(View.INVISIBLE);
        deleteRightView.setVisibility(View.VISIBLE);
        deleteActionsVisible = true;
        resetCellPosition();
    }

    /**
     * Helper method for formatting the date value for this view.
     * @param date The date to format.
     * @return The formatted date as a string.
     */
    private String formatDate(Date date) {
        DateUtil.DateStyle style = DateUtil.DateStyle.RELATIVE;
        return TextHelper.capitalizeFirst(DateUtil.formatStyled(context, date, style));
    }

    //region - OnClick Handling & Callbacks
    @Override
    public void onClick(View v) {
        // Clicks that arrive before the first bind are ignored, because message is still null
        // then.
        if (message != null && listener != null) {
            listener.onMessageClicked(message, cellRoot);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (message != null && listener != null) {
            listener.onMessageLongClicked(message, this);
            // Returning true consumes the long press, so no click follows it. The press is left
            // unhandled when there is nothing to report.
            return true;
        } else {
            return false;
        }
    }
    //endregion
}
