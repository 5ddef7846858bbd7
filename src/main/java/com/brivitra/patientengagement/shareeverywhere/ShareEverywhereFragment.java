package com.brivitra.patientengagement.shareeverywhere;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Date;

/**
 * Allows the user to view and start sharing a Share Everywhere token.
 */
@Keep
public class ShareEverywhereFragment extends Fragment
        implements ShareTokenRequestDialog.ShareTokenRequestListener, ShareEverywhereTokenFragment.ShareTokenListener {

    private static final String KEY_PATIENT_CONTEXT = "ShareEverywhereFragment_PatientContext";
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN";
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT";

    private ScrollView _scrollView;
    private LinearLayout _scrollViewContent;
    private BottomButton _requestShareTokenButton;

    private IComponentHost _componentHost;
    private Runnable _pendingShareToken;

    /**
     * The patient context travels in the fragment arguments, so it can be read back after the
     * fragment is recreated.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        Fragment fragment = new ShareEverywhereFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            _componentHost = (IComponentHost) context;
        }
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_sew2_fragment, container, false);

        TextView descriptionText = rootView.findViewById(R.id.wp_share_everywhere_description_text);
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            rootView.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
            // The organization name fills the description format string's argument.
            String firstName = getPatientContext().getOrganization().getDisplayName();
            String formattedDescription = getContext().getString(R.string.wp_share_everywhere_description_text, firstName);
            descriptionText.setText(formattedDescription);
        }

        // Set the extra disclaimer text if defined
        TextView disclaimerText = rootView.findViewById(R.id.wp_custom_disclaimer_text);
        // Like the block above, a missing patient context or organization leaves no disclaimer.
        String disclaimer = getPatientContext() == null || getPatientContext().getOrganization() == null ? null :
                getPatientContext().getOrganization().getCustomString(getActivity(),
                                                                    IPEOrganization.OrganizationCustomString.ShareEverywhereAdditionalText);
        if (StringUtils.isNullOrEmpty(disclaimer)) {
            disclaimerText.setVisibility(View.GONE);
        } else {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(disclaimer);
        }

        _scrollView = rootView.findViewById(R.id.wp_share_everywhere_scroll_view);
        _scrollViewContent = rootView.findViewById(R.id.wp_share_everywhere_scroll_view_content);

        _requestShareTokenButton = rootView.findViewById(R.id.wp_share_everywhere_request_token_button);
        _requestShareTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRequestShareTokenButton();
            }
        });

        // Padding is applied after layout, because before then the button height reads as zero.
        _scrollViewContent.post(new Runnable() {
            @Override
            public void run() {
                updateScrollViewContentPadding(true);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.wp_share_everywhere_activity_title);
        getActivity().setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A share token that arrived while the fragment was paused is shown now.
        if (_pendingShareToken != null) {
            Runnable pendingShareToken = _pendingShareToken;
            _pendingShareToken = null;
            pendingShareToken.run();
        }
    }

    /**
     * Handles a click on the button that requests a share token.
     */
    private void onClickRequestShareTokenButton() {
        // The button stays disabled until the request is confirmed, cancelled, succeeds or fails.
        // This stops a second dialog from opening.
        _requestShareTokenButton.setEnabled(false);

        FragmentManager fm = getChildFragmentManager();
        ShareTokenRequestDialog requestDialog = ShareTokenRequestDialog.newInstance();
        requestDialog.setListener(this);
        requestDialog.show(fm, TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT);
    }

    @Override
    public void onConfirmTokenRequest(final String accessorName) {
        // The loading dialog is dismissed in both the success and error handlers.
        LoadingDialog.showForFragment(this);
        ShareTokenServiceProvider.getService().requestShareToken(getPatientContext(), accessorName)
                                 .setOnCompleteListener(new OnWebServiceCompleteListener() {
                                     @Override
                                     public void onWebServiceComplete(Object webServiceResponse) {
                                         ShareTokenInfo tokenInfo = (ShareTokenInfo) webServiceResponse;
                                         handleTokenInfo(tokenInfo);
                                     }

                                     public void handleTokenInfo(ShareTokenInfo shareTokenInfo) {
                                         onObtainedShareToken(shareTokenInfo.getShareToken(), shareTokenInfo.getExpiration(), accessorName);
                                     }
                                 }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsfe) {
                onFailedToObtainShareToken(wsfe);
            }
        }).execute();
    }

    @Override
    public void onCancelTokenRequest() {
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Completion handler for a request to obtain a new share token.
     * @param shareToken The share token string.
     * @param expirationDate The date and time that the share token will expire.
     * @param accessorName The name of the audience the share token is for.
     */
    public void onObtainedShareToken(String shareToken, Date expirationDate, String accessorName) {
        // When the result arrives while the fragment is not resumed, the token is kept and shown,
        // and the loading dialog dismissed, in onResume.
        if (!isResumed()) {
            _pendingShareToken = () -> onObtainedShareToken(shareToken, expirationDate, accessorName);
            return;
        }
        LoadingDialog.dismissForFragment(this);
        setRequestShareTokenButtonVisible(false);
        addShareTokenFragment(shareToken, expirationDate, accessorName);
    }

    /**
     * Error handler for a request to obtain a new share token.
     */
    public void onFailedToObtainShareToken(WebServiceFailedException wsfe) {
        LoadingDialog.dismissForFragment(this);
        // The host gets the first chance to handle the error; the generic toast shows only when no
        // host handles it.
        if (_componentHost != null) {
            boolean isHandled = _componentHost.handleWebServiceError(wsfe);
            if (!isHandled) {
                showGenericErrorAlert();
            }
        } else {
            showGenericErrorAlert();
        }

        // Re-enabling the button lets the user try the request again.
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Shows a generic server error message to the user.
     */
    private void showGenericErrorAlert() {
        ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    // ShareTokenListener
    @Override
    public void onShareTokenDismissed(String shareToken) {
        // Dismissing and expiring a token both restore the request state in the same way.
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    // ShareTokenListener
    @Override
    public void onShareTokenExpired(String shareToken) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    /**
     * Sets whether the 'Request Token' button is visible with an animation.
     * @param visible {@code true} if the button should be animated to visible,
     * {@code false} if the button should be animated to hidden.
     */
    private void setRequestShareTokenButtonVisible(boolean visible) {
        if (visible) {
            AnimationUtil.showAnimated(getContext(), _requestShareTokenButton, -1L);
        } else {
            AnimationUtil.hideAnimated(getContext(), _requestShareTokenButton, -1L);
        }
        // Bottom padding follows the button's visibility, so content is not hidden behind a
        // visible button.
        updateScrollViewContentPadding(visible);
    }

    /**
     * Sets whether the padding bottom of the {@link #_scrollViewContent} should be increased
     * to accommodate space for the {@link #_requestShareTokenButton} to be visible.
     * @param showPadding True for non-zero padding bottom, false for no padding.
     */
    private void updateScrollViewContentPadding(boolean showPadding) {
        int paddingLeft = 0;
        int paddingTop = 0;
        int paddingRight = 0;
        // Worked example: a 48px button with 16px general padding gives 64px of bottom padding.
        int buttonPadding = _requestShareTokenButton.getHeight()
                            + (int) getContext().getResources().getDimension(R.dimen.wp_general_padding);
        int paddingBottom = showPadding ? buttonPadding : 0;
        _scrollViewContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Adds a child fragment to display and manage a Share Everywhere token.
     * @param shareToken The share token string.
     * @param expirationDate The date and time that the share token will expire.
     * @param accessorName The name of the audience the share token is for.
     */
    private void addShareTokenFragment(String shareToken, Date expirationDate, String accessorName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only an enter animation is set; the exit animation is 0, meaning none.
        transaction.setCustomAnimations(R.anim.wp_in_bottom, 0);
        ShareEverywhereTokenFragment tokenFragment = ShareEverywhereTokenFragment.newInstance(shareToken, expirationDate, accessorName, getPatientContext());
        // When no token fragment is created, the empty transaction is not committed, and the view
        // still scrolls.
        if (tokenFragment != null) {
            tokenFragment.setListener(this);
            transaction.add(R.id.wp_share_everywhere_token_fragment_container, tokenFragment, TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        }
        if (!transaction.isEmpty()) {
            transaction.commit();
        }
        // Scrolling waits for the next layout pass, so the new child is measured first.
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Remove the child fragment that is displaying and managing a Share Everywhere token.
     */
    private void removeShareTokenFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment tokenFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        // Returns early with nothing to remove, so a repeated dismiss does no harm.
        if (tokenFragment == null) {
            return;
        }

        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // The fragment is removed only after the slide-out animation ends, so the animation stays
        // visible.
        Animation slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_out_bottom);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(tokenFragment);
                if (!transaction.isEmpty()) {
                    transaction.commit();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // This assumes the token fragment still has a view.
        tokenFragment.getView().startAnimation(slideOutAnimation);
    }
}
