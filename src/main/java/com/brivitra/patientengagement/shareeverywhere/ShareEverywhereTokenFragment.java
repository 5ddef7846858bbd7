package com.brivitra.patientengagement.shareeverywhere;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fragment which displays the active share everywhere token and the expiration details.
 */
public class ShareEverywhereTokenFragment extends Fragment {

    /**
     * Both callbacks pass back the token this fragment was created with, so the receiver can tell
     * which token ended.
     */
    public interface ShareTokenListener {
        void onShareTokenDismissed(String token);
        void onShareTokenExpired(String token);
    }

    // Key used for share token to be passed in as an argument
    static final String ARG_SHARE_TOKEN =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_SHARE_TOKEN";

    // Key used for expiration datetime to be passed in as an argument
    static final String ARG_EXPIRATION =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_EXPIRATION";

    // Key used for the accessor name/email to be passed in as an argument
    static final String ARG_ACCESSOR_NAME =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_ACCESSOR_NAME";

    // Key used for patient context to be passed in as an argument
    static final String ARG_PATIENT_CONTEXT =
            ".shareeverywhere.ShareEverywhereTokenFragment#ARG_PATIENT_CONTEXT";

    private ShareTokenListener listener;
    private PatientContext patientContext;
    private CountDownTimer countDownTimer;
    private String shareToken;
    private Date expiration;
    private String accessorName;

    /**
     * Creates a new instance of this fragment with the relevant share token and expiration info.
     * @param shareToken The currently active share token
     * @param expiration The expiration time of the share token
     * @param patientContext The current patient context
     * @return The newly created fragment
     */
    public static ShareEverywhereTokenFragment newInstance(String shareToken, Date expiration, String accessorName, PatientContext patientContext) {
        ShareEverywhereTokenFragment fragment = new ShareEverywhereTokenFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TOKEN, shareToken);
        args.putSerializable(ARG_EXPIRATION, expiration);
        args.putString(ARG_ACCESSOR_NAME, accessorName);
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets the listener this fragment should use when the token is dismissed or time expires.
     */
    public void setListener(ShareTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments every field stays null, and onCreateView and startExpirationTimer then
        // dereference patientContext and expiration, so newInstance is the expected way to build
        // this fragment.
        if (args == null) {
            return;
        }

        // Fields are filled from arguments only while still null, so a value already set on this
        // instance is kept when onCreate runs again.
        if (shareToken == null) {
            shareToken = args.getString(ARG_SHARE_TOKEN);
        }

        if (expiration == null) {
            expiration = (Date) args.getSerializable(ARG_EXPIRATION);
        }

        if (accessorName == null) {
            accessorName = args.getString(ARG_ACCESSOR_NAME);
        }

        if (patientContext == null) {
            patientContext = args.getParcelable(ARG_PATIENT_CONTEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_token_fragment, container, false);

        // The background is themed only when an organization exists, and the close button tint
        // below uses the same check.
        if (patientContext.getOrganization() != null) {
            view.setBackgroundColor(patientContext.getOrganization().getTheme().getBackgroundColor());
        }


        TextView instructions = view.findViewById(R.id.wp_share_everywhere_token_instructions);
        instructions.setText(buildInstructions());
        TextView tokenView = view.findViewById(R.id.wp_share_everywhere_share_token);
        tokenView.setText(shareToken);

        //Set color of the close button text and icon based on the theme
        ImageView closeIcon = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_icon);
        TextView closeTitle = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_title);
        if (patientContext.getOrganization() != null) {
            UiUtil.tintDrawable(closeIcon.getDrawable(),patientContext.getOrganization().getTheme().getTintColor());
            closeTitle.setTextColor(patientContext.getOrganization().getTheme().getTintColor());
        }

        LinearLayout dismissContainer = view.findViewById(R.id.wp_share_everywhere_dismiss_token_button);
        dismissContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Have the title be focused for accessibility
        final TextView titleView = getView().findViewById(R.id.wp_share_everywhere_token_title);
        // Posting defers the focus event until the view is laid out and attached, so accessibility
        // services can receive it.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is rebuilt from the wall clock on every resume, so time spent paused still
        // counts against the expiration.
        startExpirationTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops ticks from calling getView or getContext after the view goes
        // away.
        cancelExpirationTimer();
    }

    /**
     * Call when the user presses the dismiss close button to alert the listener.
     */
    public void dismiss() {
        // Dismissal does nothing by itself; the listener decides how to remove the fragment.
        if (listener != null) {
            listener.onShareTokenDismissed(shareToken);
        }
    }

    /**
     * Generates the instruction text with the website URL colored and bolded.
     * @return The formatted text as {@link SpannableStringBuilder}
     */
    private SpannableStringBuilder buildInstructions() {
        String fullInstructions = "";
        if (getContext() != null) {
            String placeHolder = "www.token-access.example";
            fullInstructions = StringUtils.getString(getContext(), R.string.wp_share_everywhere_active_token_instructions, accessorName, placeHolder);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(fullInstructions);

        // The span range depends on finding this exact text; it must match the placeholder passed
        // into the string resource.
        int fromIndex = fullInstructions.indexOf("www.token-access.example");
        int toIndex = fromIndex + "www.token-access.example".length();
        // getContext is called here without the null check used above, so this method must only
        // run while the fragment is attached.
        int colorCode = getContext().getResources().getColor(R.color.wp_share_everywhere_token_card_color);
        builder.setSpan(new ForegroundColorSpan(colorCode), fromIndex, toIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), fromIndex, toIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Retrieve the current time and calculate when the expiration time has been reached in order
     * to initialize the start time and set up the countdown timer to count down until expiration.
     */
    private void startExpirationTimer() {
        Date current = new Date();
        // Can be zero or negative when the token has already expired; the timer then finishes at
        // once and reports expiry, while the label shows the negative remainder.
        final long millisUntilFinish = expiration.getTime() - current.getTime();
        updateExpirationText(millisUntilFinish);

        // The tick interval is 1000 ms, so the label refreshes about once a second; the final tick
        // may be skipped, leaving the last shown second before onFinish runs.
        countDownTimer = new CountDownTimer(millisUntilFinish, TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)) {
            @Override
            public void onTick(long millisUntilFinish) {
                updateExpirationText(millisUntilFinish);
            }

            @Override
            public void onFinish() {
                // onFinish reports expiry only when a listener is set, so a token that expires
                // before setListener is called is never reported.
                if (listener != null) {
                    listener.onShareTokenExpired(shareToken);
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Cancels any active countdown timer.
     */
    private void cancelExpirationTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     *  Update the expiration text string by parsing the given milliseconds into minutes and seconds.
     * @param millis The time remaining in milliseconds.
     */
    private void updateExpirationText(long millis) {
        // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes));

        // Locale.US keeps the digits ASCII whatever the device locale is.
        final String formattedTime = String.format(Locale.US, "%d:%02d", minutes, seconds);
        final String expirationText = getContext().getString(R.string.wp_share_everywhere_token_expiration, formattedTime);

        TextView expirationView = getView().findViewById(R.id.wp_share_everywhere_share_token_expiration);
        expirationView.setText(expirationText);
    }
}
