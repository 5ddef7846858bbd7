/*
 * Shows one campaign card from a parcelled CampaignCard and turns its taps into navigation, audit
 * calls and dismissal. newInstance stores the card in the arguments, onCreate reads it back, and
 * onCreateView binds each view before running one setup method per section; each setup method
 * hides its section when the card has nothing to show there. Info and action taps open a URL, a
 * detail screen or web scheduling, then report the click to CampaignService; a completed action
 * also notifies the listener and broadcasts a refresh. The listener comes from the host activity
 * or parent fragment in onAttach and is told when the card is dismissed. An open dismiss dialog is
 * shown again after the fragment is re-created.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageIdentity;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * CampaignCardFragment is a fragment which backs a campaign card, specified by a CampaignCard object
 */
public class CampaignCardFragment extends MyChartFragment {
    /**
     * Callbacks to the host. onAttach requires the activity or the parent fragment to implement
     * this interface.
     */
    public interface CampaignCardFragmentListener {
        /**
         * Called only after an action link has launched and its click has been audited.
         */
        void onActionCompleted();
        /**
         * Receives this fragment, before the dismissal request is posted to the server.
         */
        void onCardDismissed(CampaignCardFragment campaignCard);
    }

    /**
     * Argument key under which newInstance stores the parcelled card.
     */
    private static final String ARG_CAMPAIGN = ".springboard.WPPatientCampaignFragment#ARG_CAMPAIGN";
    /**
     * Saved-state key recording whether the dismiss confirmation dialog was open, so
     * onActivityCreated can reopen it.
     */
    private static final String DISMISS_DIALOG_VISIBLE = ".springboard.WPPatientCampaignFragment#DISMISS_DIALOG_VISIBLE";

    /**
     * Read from the arguments in onCreate. onCreateView, every setup method and every click
     * handler read it.
     */
    private CampaignCard campaign;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private CampaignCardFragmentListener listener;

    /**
     * Set to true once the confirmation dialog is shown. Each of the dialog's three callbacks sets
     * it back to false. It is written to saved state so the dialog survives re-creation.
     */
    private boolean dismissDialogVisible;

    private TextView cardTextView;
    private TextView infoLinkView;
    private RelativeLayout actionStatusLayout;
    private ImageView actionStatusIcon;
    private TextView actionStatusText;
    private View actionSeparator;
    private RelativeLayout actionLinkLayout;
    private ImageView actionLinkIcon;
    private TextView actionLinkText;
    private TextView lastVisitedText;
    private ImageView cardImage;
    private ImageView dismissButton;

    /**
     * The card goes in the arguments bundle rather than a field, because the framework re-creates
     * fragments through the no-argument constructor and hands the saved arguments back.
     */
    public static CampaignCardFragment newInstance(CampaignCard campaign) {
        CampaignCardFragment fragment = new CampaignCardFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_CAMPAIGN, campaign);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * CampaignsFragment uses this when a card is dismissed, to find which CampaignCard to drop
     * from its lists.
     */
    public CampaignCard getCampaign() {
        return campaign;
    }

    //region Lifecycle functions
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // If no arguments were set, campaign stays null.
            campaign = arguments.getParcelable(ARG_CAMPAIGN);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is checked first, then the parent fragment. If neither implements the
        // interface, attaching throws IllegalArgumentException, so this fragment can only live
        // under a host that does.
        if (context instanceof CampaignCardFragmentListener) {
            listener = (CampaignCardFragmentListener) context;
        } else if (getParentFragment() instanceof CampaignCardFragmentListener) {
            listener = (CampaignCardFragmentListener) getParentFragment();
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its host.
        listener = null;
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.wp_spr_patient_campaigns_item_fragment, container, false);

        // Fill in the title
        TextView cardTitle = view.findViewById(R.id.wp_campaigncardlistitem_title);
        cardTitle.setText(campaign.getTitle());

        // Add the image
        cardImage = view.findViewById(R.id.wp_campaigncardlistitem_image);
        // Each view field is looked up before its setup method runs, because every setup method
        // reads the field just assigned.
        loadCardImage();


        // Add the dismiss button
        dismissButton = view.findViewById(R.id.wp_campaigncardlistitem_dismiss);
        setupDismissButton();

        // Do setup of the card content
        cardTextView = view.findViewById(R.id.wp_campaigncardlistitem_text);
        setupCardText();

        infoLinkView = view.findViewById(R.id.wp_campaigncardlistitem_infoLink);
        setupInfoLink();

        actionStatusLayout = view.findViewById(R.id.wp_campaigncardlistitem_actionStatus);
        actionStatusIcon = view.findViewById(R.id.wp_campaigncardlistitem_actionStatusIcon);
        actionStatusText = view.findViewById(R.id.wp_campaigncardlistitem_actionStatusText);
        // The status row is set up before the action link. Both sections react to the scheduled
        // and requested flags, but in opposite ways: status shows, link hides.
        setupActionStatus();

        actionSeparator = view.findViewById(R.id.wp_campaigncardlistitem_action_separator);
        actionLinkLayout = view.findViewById(R.id.wp_campaigncardlistitem_action_link);
        actionLinkIcon = view.findViewById(R.id.wp_campaigncardlistitem_action_link_icon);
        actionLinkText = view.findViewById(R.id.wp_campaigncardlistitem_action_link_text);
        setupActionLink();

        lastVisitedText = view.findViewById(R.id.wp_campaigncardlistitem_action_link_last_visited_text);
        // Runs last. It depends only on the visited flag and not on what setupActionLink decided.
        setupLastVisited();

        return view;
    }

    /**
     * If ImageLoader reports the card as loadable, the image loads asynchronously and the callback
     * fills the view later. A load error, or a card with nothing to load, collapses the view with
     * GONE so no blank space remains.
     */
    private void loadCardImage() {
        if (ImageLoader.isLoadable(campaign)) {
            ImageLoader.loadImage(getActivity(), campaign, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable drawable, ImageIdentity identity) {
                    // May run after onCreateView has returned, so it writes to the cardImage field
                    // rather than a local.
                    cardImage.setImageDrawable(drawable);
                }

                @Override
                public void onImageError(ImageIdentity identity) {
                    cardImage.setVisibility(View.GONE);
                }
            });
        } else {
            cardImage.setVisibility(View.GONE);
        }
    }

    private void setupDismissButton() {
        // The dismiss icon is tinted gray. A tap only starts confirmDismiss, which may ask before
        // anything is removed.
        ViewUtil.tintDrawableColor(dismissButton.getDrawable(), Color.GRAY);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDismiss(campaign);
            }
        });
    }

    private void setupCardText() {
        String cardText = campaign.getText();

        // An empty text collapses the view with GONE instead of leaving an empty line.
        if (!cardText.isEmpty()) {
            cardTextView.setText(cardText);
        } else {
            cardTextView.setVisibility(View.GONE);
        }
    }

    private void setupInfoLink() {
        // The link appears only when the card has an info button. Its label and the server accent
        // color come from that button and the session.
        CampaignButton infoButton = campaign.getButtonWithInfo();

        if (infoButton != null) {
            infoLinkView.setVisibility(View.VISIBLE);
            infoLinkView.setText(infoButton.getLabel());
            infoLinkView.setTextColor(Session.getServerAccentColor());
            infoLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoLinkClicked(campaign);
                }
            });
        } else {
            infoLinkView.setVisibility(View.GONE);
        }
    }

    private void setupActionStatus() {
        // Defaults are empty text, the complete icon and a hidden row. Scheduled is checked before
        // requested, so a card with both flags set shows the scheduled text. The icon is the same
        // in either case.
        String statusText = "";
        int icon = R.drawable.wp_icon_prep_step_complete;
        boolean showStatus = false;

        if (campaign.isWasScheduled()) {
            showStatus = true;
            statusText = getContext().getString(R.string.wp_campaign_action_status_scheduled);
        } else if (campaign.isWasRequested()) {
            showStatus = true;
            statusText = getContext().getString(R.string.wp_campaign_action_status_requested);
        }

        if (showStatus) {
            actionStatusLayout.setVisibility(View.VISIBLE);
            actionStatusIcon.setImageResource(icon);
            actionStatusText.setText(statusText);
        } else {
            actionStatusLayout.setVisibility(View.GONE);
        }
    }

    private void setupActionLink() {
        // Cards already scheduled or requested show no action link
        if (campaign.isScheduledOrRequested()) {
            hideActionLink();
            return;
        }

        // Past this point the card is neither scheduled nor requested.
        CampaignButton actionButton = campaign.getButtonWithAction();
        if (actionButton != null) {
            actionSeparator.setVisibility(View.VISIBLE);
            actionLinkLayout.setVisibility(View.VISIBLE);
            actionLinkText.setTextColor(Session.getServerAccentColor());
            actionLinkText.setText(actionButton.getLabel());

            // The layout was made visible just above. The switch may hide it again: for scheduling
            // when web scheduling is off, or for any other button type. The tint check below reads
            // the result of this switch.
            switch (actionButton.getActionButtonType()) {
                case HYPERLINK:
                    actionLinkIcon.setImageResource(R.drawable.wp_icon_openurl);
                    break;
                case SCHEDULING:
                    if (AppointmentService.isWebSchedulingEnabled()) {
                        actionLinkIcon.setImageResource(R.drawable.wp_icon_action_schedule);
                    } else {
                        hideActionLink();
                    }
                    break;
                default:
                    hideActionLink();
                    break;
            }

            // Tint the icon only if we are showing it
            if (actionLinkLayout.getVisibility() == View.VISIBLE) {
                ViewUtil.tintDrawableWithBrand(actionLinkIcon.getDrawable());
            }

            // The click listener is attached even when the switch hid the layout; a GONE view
            // receives no taps.
            actionLinkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionLinkClicked(campaign);
                }
            });
        } else {
            hideActionLink();
        }
    }

    private void setupLastVisited() {
        // The last-visited line depends only on wasHyperlinkVisited, independent of whether the
        // action link itself is shown.
        if (campaign.wasHyperlinkVisited()) {
            lastVisitedText.setVisibility(View.VISIBLE);
            // The last-clicked date is formatted by DateUtil and then inserted into the localized
            // last-visited format string.
            String date = DateUtil.formatDate(getContext(), campaign.getActionLinkLastClickedDate());
            lastVisitedText.setText(String.format(getContext().getString(R.string.wp_campaign_action_last_visited), date));
        } else {
            lastVisitedText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the separator together with the link, so no separator is left above an empty area.
     */
    private void hideActionLink() {
        actionSeparator.setVisibility(View.GONE);
        actionLinkLayout.setVisibility(View.GONE);
    }

    /**
     * The audit call runs only when a branch reaches the break. A hyperlink that openUrl rejects
     * returns first and is not audited. A popup is audited even when no intent was built. Other
     * button types return without auditing. Any exception, such as a card with no info button,
     * ends in a generic server-error snackbar if the view still exists.
     */
    private void onInfoLinkClicked(CampaignCard campaign) {
        if (campaign != null) {
            try {
                CampaignButton infoButton = campaign.getButtonWithInfo();
                switch (infoButton.getInfoButtonType()) {
                    case HYPERLINK:
                        // Only the scheme is lowercased before the URL is opened; path and query
                        // keep their case.
                        String url = Uri.parse(infoButton.getDestinationUrl()).normalizeScheme().toString();
                        if (!openUrl(url)) {
                            return;
                        }
                        break;
                    case POPUP:
                        // Opens CampaignDetailActivity for this card with request code 0.
                        Intent infoIntent = CampaignDetailActivity.createIntent(getContext(), campaign);
                        if (infoIntent != null) {
                            startActivityForResult(infoIntent, 0);
                        }
                        break;
                    default:
                        return;
                }

                CampaignService.auditCampaign(campaign.getCampaignId(), CampaignService.AuditAction.INFOLINKCLICK);
            } catch (Exception e) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * completed starts as true. For a hyperlink it takes openUrl's result. For scheduling it stays
     * true once an intent is launched, and a null intent returns early. Other types return. Only a
     * completed action is audited, reported to the listener and followed by the refresh broadcast.
     */
    private void onActionLinkClicked(CampaignCard campaign) {
        if (campaign != null) {
            try {
                boolean completed = true;

                CampaignButton actionButton = campaign.getButtonWithAction();
                switch (actionButton.getActionButtonType()) {
                    case HYPERLINK:
                        String url = Uri.parse(actionButton.getDestinationUrl()).normalizeScheme().toString();
                        completed = openUrl(url);
                        break;
                    case SCHEDULING:
                        Intent intent = WebSchedulingActivity.createCampaignIntent(getContext(), campaign);
                        if (intent != null) {
                            startActivityForResult(intent, 0);
                        } else {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                if (completed) {
                    CampaignService.auditCampaign(campaign.getCampaignId(), CampaignService.AuditAction.ACTIONLINKCLICK);
                    // In CampaignsFragment this removes the whole campaigns fragment.
                    listener.onActionCompleted();

                    // Refresh the list of campaigns
                    Intent updateIntent = new Intent("WPCampaigns.PatientCampaignsRefresh");
                    updateIntent.putExtra("patient_intent_index_key", Session.getCurrentPatientAccess().getIndex());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);
                }
            } catch (Exception e) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Also called from onActivityCreated to reopen the dialog after re-creation. The dialog text
     * depends on the action type: scheduling and hyperlink each have their own message.
     */
    private void confirmDismiss(CampaignCard campaign) {
        CampaignButton actionButton = campaign.getButtonWithAction();

        // Ask the user to confirm unless the card was scheduled or requested or its hyperlink action visited
        if (!campaign.isScheduledOrRequested() &&
            !campaign.wasHyperlinkVisited() &&
            actionButton != null) {
            String cardTitle = campaign.getTitle();
            String message = "";

            // For any other action type, the dialog is shown with an empty message.
            if (actionButton.getActionButtonType() == CampaignButton.ActionButtonType.SCHEDULING) {
                message = getString(R.string.wp_schedcampaign_removal_confirm_msg);
            } else if (actionButton.getActionButtonType() == CampaignButton.ActionButtonType.HYPERLINK) {
                message = getString(R.string.wp_hyperlinkcampaign_removal_confirm_msg);
            }

            DialogHelper.YesNoListener listener = new DialogHelper.YesNoListener() {
                /**
                 * Being called when user clicks on the "Yes" Button for a dialog
                 */
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // The card is dismissed before the flag is cleared. Cancelling or closing the
                    // dialog only clears the flag.
                    dismissCard();
                    dismissDialogVisible = false;
                }

                /**
                 * Being called when user clicks on the "No" Button for a dialog
                 */
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    dismissDialogVisible = false;
                }

                /**
                 * Being called when the dialog is dismissed
                 */
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissDialogVisible = false;
                }
            };

            DialogHelper.showYesNoDialog(getContext(), cardTitle, message, getString(R.string.wp_campaign_removal_confirm_action), getString(R.string.wp_campaign_removal_cancel_action), listener);
            // Set after the dialog is shown and saved in onSaveInstanceState. A rotation while the
            // dialog is open therefore reopens it.
            dismissDialogVisible = true;
        } else {
            dismissCard();
        }
    }

    /**
     * Call the listener to notify that this card is dismissed, and dismiss the campaign
     */
    private void dismissCard() {
        // The listener is notified before the server request is posted. With CampaignsFragment as
        // listener, this starts the card's disappear animation.
        listener.onCardDismissed(this);
        // Call service to mark the campaign dismissed
        CampaignService.dismissCampaign(campaign.getCampaignId());
    }

    //region Lifecycle functions
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Only the dialog flag is saved. The card itself is restored from the arguments.
            outState.putBoolean(DISMISS_DIALOG_VISIBLE, dismissDialogVisible);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // The flag is restored first; confirmDismiss then shows the dialog again and sets it
            // to true once more.
            dismissDialogVisible = savedInstanceState.getBoolean(DISMISS_DIALOG_VISIBLE);

            if (dismissDialogVisible) {
                confirmDismiss(campaign);
            }
        }
    }
    //endregion

    public boolean isVisibleOnScreen() {
        // Returns true only when the view exists and some part of it is visible on screen
        // according to getGlobalVisibleRect. The rectangle is scratch space and its contents are
        // not used.
        Rect scrollBounds = new Rect();
        View view = getView();
        return view != null && view.getGlobalVisibleRect(scrollBounds);
    }

    private boolean openUrl(String url) {
        // Throw error that relative URLs aren't supported if there is no scheme.
        String scheme = Uri.parse(url).getScheme();
        if (TextHelper.isNullOrEmpty(scheme)) {
            Toast.makeText(getContext(), getString(R.string.wp_campaign_relative_url_error), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Launch as a deep link if possible
        if (DeepLinkManager.isDeepLink(url)) {
            // Deep links are launched inside the app through DeepLinkManager instead of as an
            // external intent.
            DeepLinkManager.LaunchResult result = DeepLinkManager.launchUrl(getContext(), url, null);
            if (result != DeepLinkManager.LaunchResult.LaunchSuccess) {
                String errorMessage = DeepLinkManager.getLaunchFailureMessage(getContext(), result);
                if (!TextHelper.isNullOrEmpty(errorMessage)) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            Intent intent = IntentUtil.createIntentForUrl(url);
            if (intent != null) {
                startActivityForResult(intent, 0);
            }
        }
        return true;
    }
}
