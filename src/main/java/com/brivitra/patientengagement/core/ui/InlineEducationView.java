package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A View that can be placed in layouts for displaying inline education buttons
 */
public class InlineEducationView extends FrameLayout implements LoadingDialog.LoadingDialogListener {


    //Start Constructors
    public InlineEducationView(Context context) {
        super(context);
        // Every constructor builds the icon child right away, so infoButton is never null once
        // construction returns. The bind methods still have to run before the tint or description
        // can be set.
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupView(context);
    }
    //End Constructors

    //<editor-fold desc="Instance Variables">
    private final int iconSizeDp = 25;
    private ImageView infoButton;
    private IInlineEducationSource educationSource;
    private Fragment parentFragment;
    private FragmentActivity parentActivity;
    private IComponentHost componentHost;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private boolean awaitingResponse; // if we are waiting on a response for the web service
    //</editor-fold>

    /**
     * Binds a value source to the view and has setup and preparing for use
     * !Must be called prior to use of view
     * @param inlineEducationSource is the source of the education information
     * @param patientContext is the context to be used for webservice calls
     * @param parentFragment is the fragment the view is hosted in
     * @param componentHost is used to navigate to the education content
     */
    public void bindWithFragment(IInlineEducationSource inlineEducationSource, IComponentHost componentHost,
                        PatientContext patientContext, EncounterContext encounterContext, Fragment parentFragment) {
        // Binding to a fragment clears any activity bound earlier. Only one host is ever set, and
        // every lookup below tries the fragment first.
        this.educationSource = inlineEducationSource;
        this.componentHost = componentHost;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.parentFragment = parentFragment;
        this.parentActivity = null;
        updateIconTint();
        updateContentDescription();
    }

    /**
     * Binds a value source to the view and has setup and preparing for use
     * !Must be called prior to use of view
     * @param inlineEducationSource is the source of the education information
     * @param patientContext is the context to be used for webservice calls
     * @param parentActivity is the activity the view is hosted in
     * @param componentHost is used to navigate to the education content
     */
    public void bindWithActivity(IInlineEducationSource inlineEducationSource, IComponentHost componentHost,
                                 PatientContext patientContext, EncounterContext encounterContext, FragmentActivity parentActivity) {
        // Binding to an activity clears any fragment bound earlier, so a rebind moves the view to
        // the new host.
        this.educationSource = inlineEducationSource;
        this.componentHost = componentHost;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.parentActivity = parentActivity;
        this.parentFragment = null;
        updateIconTint();
        updateContentDescription();
    }

    /**
     * Updates the color of the icon to be the color of the context
     */
    public void updateIconTint() {
        // patientContext must be non-null here. Calling this before a bind method throws, because
        // the constructors never set it.
        if (this.patientContext.getOrganization() != null && this.patientContext.getOrganization().getTheme() != null) {
            infoButton.setColorFilter(patientContext.getOrganization().getTheme().getBrandColor());
        } else {
            // Gray is used when there is no organization or no theme, so the icon still shows up.
            infoButton.setColorFilter(Color.GRAY);
        }
    }

    private void updateContentDescription() {
        String accessibilityNodeInfoText = null;
        // A type with no case here leaves the description null. getAccessibilityText then throws
        // when it calls toString on it.
        switch (educationSource.getType()) {
            case DIAGNOSES:
                accessibilityNodeInfoText = getContext().getString(R.string.wp_inline_education_view_diagnosis);
                break;
            case MEDICATIONS:
                accessibilityNodeInfoText = getContext().getString(R.string.wp_inline_education_view_medication);
                break;
            case LAB_RESULTS:
                accessibilityNodeInfoText = getContext().getString(R.string.wp_inline_education_view_test_result);
                break;
            case PROCEDURES:
                accessibilityNodeInfoText = getContext().getString(R.string.wp_inline_education_view_procedure);
                break;
        }
        infoButton.setContentDescription(accessibilityNodeInfoText);
    }

    public String getAccessibilityText() {
        // This throws if no content description was ever set, which happens when the view is
        // unbound or the type is unmatched.
        return infoButton.getContentDescription().toString();
    }

    public Fragment getParentFragment() {
        return this.parentFragment;
    }

    public FragmentActivity getParentActivity() {
        return this.parentActivity;
    }

    /**
     * Creates and configures the view if it is not being inflated
     */
    private void setupView(Context context) {

        // The icon is a fixed 25dp square centred in the frame, whatever size the frame itself is.
        int imageSize = (int) UiUtil.convertDpToPixel(context, iconSizeDp);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageSize, imageSize);
        imageParams.gravity = Gravity.CENTER;

        infoButton = new ImageView(context);
        infoButton.setLayoutParams(imageParams);
        infoButton.setImageResource(R.drawable.info_button);

        // Add all the layers
        this.addView(infoButton);
    }

    /**
     * Requests the educational material from the server and shows a progress dialog if provided a fragment manager
     */
    public void loadEducation() {
        final String type = educationSource.getType().getINI();
        final String key = educationSource.getKey();
        //Cannot send web service with an invalid encounter
        if (encounterContext != null && encounterContext.getEncounter() == null) {
            showServerError();
            return;
        }

        // Make sure we have the fragment manager to use.
        final FragmentManager fragmentManager;
        // The fragment's manager is null once the fragment is detached, so this falls back to the
        // activity. With no host at all, nothing is shown and nothing is sent.
        if (this.parentFragment != null && this.parentFragment.getFragmentManager() != null) {
            fragmentManager = this.parentFragment.getFragmentManager();
        } else if (this.parentActivity != null) {
            fragmentManager = this.parentActivity.getSupportFragmentManager();
        } else {
            return;
        }
        //Show the dialog while loading
        LoadingDialog.showForManager(fragmentManager, this);
        // The flag goes up after the dialog is shown. Dismissing an older dialog inside
        // showForManager can call onDismiss and clear the flag, so setting it first would lose
        // it.
        awaitingResponse = true; // set the flag that we are in the process of fetching

        // Build the context dictionary for the request
        ContextDictionary contextDictionary = new ContextDictionary();
        // Add our base to the request
        contextDictionary.addItem(type, key);

        // This is captured for the dialog listener, because inside the anonymous class "this" is
        // the listener itself.
        InlineEducationView inlineEducationView = this;
        requestEducation(
                this.patientContext,
                encounterContext,
                contextDictionary,
                new OnWebServiceCompleteListener<WebUrl>() {
                    public void onWebServiceComplete(WebUrl webUrl) {
                        // If no longer waiting on a response, don't launch web view
                        if (!awaitingResponse) {
                            return;
                        }

                        // Dismissing the dialog calls onDismiss, which clears awaitingResponse.
                        // That is fine because the flag was already checked above.
                        LoadingDialog.dismissDialog(fragmentManager);
                        if (webUrl.isWellFormed()) {
                            if (webUrl.isDomainWhitelisted()) {
                                WebViewHostFragment webViewHostFragment = WebViewHostFragment.newInstance(webUrl);
                                componentHost.navigateTo(webViewHostFragment, NavigationType.DRILLDOWN);
                            } else {
                                // Display a prompt dialog which leads the user to the fullscreen browser.
                                ExternalJumpDialogFragment dialog = ExternalJumpDialogFragment.newInstance(ExternalJumpDialogFragment.Action.LAUNCH_APP, webUrl.getUri(), null);
                                // The listener holds this view only weakly, so a dialog that
                                // outlives the view cannot keep it alive.
                                dialog.setListener(new InlineEducationViewDiaglogListener(inlineEducationView));

                                // Set any applicable targets.  These can come from a fragment or not.  Some may have neither
                                if (InlineEducationView.this.parentFragment != null) {
                                    dialog.setTargetFragment(InlineEducationView.this.parentFragment, 0);
                                }

                                // Only show when a fragment manager is available
                                if (InlineEducationView.this.getFragmentManager() != null) {
                                    dialog.show(InlineEducationView.this.getFragmentManager(), null);
                                }
                            }
                        } else {
                            showServerError();
                        }
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        LoadingDialog.dismissDialog(fragmentManager);
                        showServerError();
                    }
                }
        );
    }

    private void requestEducation(PatientContext patientContext,
                                  EncounterContext encounterContext,
                                  ContextDictionary contextDictionary,
                                  OnWebServiceCompleteListener<WebUrl> handler,
                                  OnWebServiceErrorListener onErrorListener) {
        // Requests tied to an encounter send its CSN and UCI as well. loadEducation has already
        // made sure getEncounter() is non-null here.
        if (encounterContext != null) {
            GeneratedInlineEducationWebServiceAPI.getInstance()
                    .createEncounterService(encounterContext)
                    .addParameter("InlineEducationType", educationSource.getType().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getItems())
                    .addParameter("NowEncounterCSN", encounterContext.getEncounter().getContactSerialNumber())
                    .addParameter("NowEncounterUCI", encounterContext.getEncounter().getUniqueContactIdentifier())
                    .setOnCompleteListener(handler)
                    .setOnErrorListener(onErrorListener)
                    .execute();
        } else {
            GeneratedInlineEducationWebServiceAPI.getInstance()
                    .createPatientService(patientContext)
                    .addParameter("InlineEducationType", educationSource.getType().getValue())
                    .addParameter("ContextDictionary", contextDictionary.getItems())
                    .setOnCompleteListener(handler)
                    .setOnErrorListener(onErrorListener)
                    .execute();
        }
    }

    /**
     * Gets a fragment manager.  Prioritize fragment if available
     * @return a valid fragment manager or null
     */
    private FragmentManager getFragmentManager() {
        if (this.parentFragment != null) {
            // Unlike the check in loadEducation, this can return null while a detached fragment is
            // still bound. It does not fall back to the activity.
            return this.parentFragment.getFragmentManager();
        } else if (this.parentActivity != null) {
            return this.parentActivity.getSupportFragmentManager();
        } else {
            return null;
        }
    }

    /**
     * Gets a package manager from the host.  Fragment takes precedence
     * @return a valid manager or null if neither is set
     */
    private PackageManager getPackageManager() {
        if (this.parentFragment != null && this.parentFragment.getActivity() != null) {
            return this.parentFragment.getActivity().getPackageManager();
        } else if (this.parentActivity != null) {
            return this.parentActivity.getPackageManager();
        } else {
            return null;
        }
    }

    /**
     * Displays a server error to the end user
     */
    private void showServerError() {
        // Go for the fragment context first
        if (parentFragment != null && parentFragment.getContext() != null) {
            Toast.makeText(parentFragment.getContext(),
                               R.string.wp_generic_servererror,
                               Toast.LENGTH_SHORT).show();
        } else if (parentActivity != null) {
            Toast.makeText(parentActivity,
                               R.string.wp_generic_servererror,
                               Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On cancel out of a loading dialog
     */
    @Override
    public void onCancel() {
        // They don't need it anymore
        awaitingResponse = false;
    }

    /**
     * On a dismiss of a loading dialog
     */
    @Override
    public void onDismiss() {
        // Every dismissal, including the programmatic one on success, drops the pending request.
        // Any response that arrives later is ignored.
        awaitingResponse = false;
    }

    @Override
    public void onPositiveClick() {
        // The dialog we show has no actions
    }

    @Override
    public void onNegativeClick() {
        // The dialog we show has no actions
    }

    /**
     * Static private class for handling the dialog events
     */
    private static class InlineEducationViewDiaglogListener implements ExternalJumpDialogFragment.Listener {
        // Weak reference to the hosting view
        private final WeakReference<InlineEducationView> viewRef;
        InlineEducationViewDiaglogListener(InlineEducationView inlineEducationView) {
            this.viewRef = new WeakReference<>(inlineEducationView);
        }

        @Override
        public void onActionRequested(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
            InlineEducationView view = viewRef.get();
            if (view == null) {
                // The view is gone
                return;
            }
            Fragment parentFragment = view.getParentFragment();
            FragmentActivity parentActivity = view.getParentActivity();

            // There is nothing to launch with no URI, or with no host reachable by any route.
            if (uri == null || (parentFragment == null && view.getFragmentManager() == null && parentActivity == null && view.getPackageManager() == null)) {
                // Nothing to do here
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The only flag is FLAG_ACTIVITY_NEW_TASK, so the link opens in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Do we have a place to launch this?
            List<ResolveInfo> resolveInfoList = null;
            if (view.getPackageManager() != null) {
                resolveInfoList = view.getPackageManager().queryIntentActivities(intent, 0);
            }
            // An empty match list means no installed app can view the URI. Only a fragment host
            // shows the missing-app toast; an activity host fails without any message.
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                if (parentFragment != null && parentFragment.getActivity() != null) {
                    parentFragment.getActivity().startActivity(intent);
                } else if (parentActivity != null) {
                    parentActivity.startActivity(intent);
                }
            } else { // Don't have the app
                // Show error
                if (parentFragment != null && parentFragment.getActivity() != null) {
                    Toast.makeText(parentFragment.getActivity(),
                            R.string.wp_generic_missingapplicationbrowser,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onLaunchUri(Uri uri) {
            //do nothing
        }
    }

    /**
     * Utility for building up the context dictionary we want to pass that should reduce errors
     */
    private class ContextDictionary {
        /**
         * Every item built by this dictionary carries the same fixed type value.
         */
        private final String type = "1";
        private final List<ContextItem> items;

        private ContextDictionary() {
            this.items = new ArrayList<>();
        }

        private void addItem(String section, String value) {
            items.add(new ContextItem(type, section, value));
        }

        private List<ContextItem> getItems() {
            return items;
        }

        private class ContextItem {
            // The name will look like EducationKeyINI^<section>
            @SerializedName("Type")
            private String type;
            @SerializedName("Name")
            private String name;
            @SerializedName("Value")
            private String value;

            private ContextItem(String type, String section, String value) {
                this.type = type;
                // For example, a section of "X" gives the name "EducationKeyINI^X".
                this.name = "EducationKeyINI^" + section;
                this.value = value;
            }
        }
    }
}
