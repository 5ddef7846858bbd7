/*
 * Fills the content of the welcome popup for a Now encounter: a greeting, a welcome header, the
 * onboarding message, themed footer images, a header animation and a done button. The popup
 * activity is started by openWelcomePopup, and the fragment reads its patient context and
 * encounter data from its arguments. Pressing done notifies the attached context when that context
 * implements DoneListener, and the listener reference is cleared again on detach.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Welcome message to be shown on the MyChartNowWelcomePopupActivity.
 */
public class WelcomeFragment extends Fragment
{
    /**
     * Bundle keys for the two parcelables that newInstance stores and the getters read back.
     */
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";

    private TextView greetingLabel;
    private TextView welcomeLabel;
    private GifView headerAnimation;
    /**
     * Set only when the attached context implements DoneListener; otherwise the done button does
     * nothing.
     */
    private DoneListener doneListener;

    /**
     * @param patientContext the context the use with the workflow.
     * @param nowInfo        An NowInfo object containing data for the current Now encounter.
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext, @NonNull NowInfo nowInfo)
    {
        // Both objects travel in the arguments bundle, so they are still available after the
        // fragment manager recreates the fragment.
        Fragment f = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        f.setArguments(args);
        return f;
    }

    /**
     * Presents the Welcome popup over the provided Fragment.
     *
     * @param fragment The fragment that potentially should be popped up over.
     */
    public static void openWelcomePopup(Fragment fragment, PatientContext context, NowInfo nowInfo, int requestCode)
    {
        // Without a fragment, a patient context or a signed-in user, no popup is opened.
        if(fragment == null || context == null || context.getUser() == null)
        {
            return;
        }

        // The result comes back to this fragment's onActivityResult with the same requestCode.
        fragment.startActivityForResult(MyChartNowWelcomePopupActivity.createIntent(fragment.getContext(), context, nowInfo), requestCode);

        if(fragment.getActivity() != null)
        {
            // Slides the popup in and uses 0, meaning no animation, for the screen being covered.
            fragment.getActivity().overridePendingTransition(R.anim.slide_in, 0);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof DoneListener)
        {
            doneListener = (DoneListener)context;
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared before super so that a click arriving after detach finds no listener.
        doneListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        // Frees the header GIF before the base class finishes destruction.
        if (headerAnimation != null)
        {
            headerAnimation.release();
        }

        super.onDestroy();
    }

    private NowInfo getNowInfo()
    {
        // Parses the bundle on every call; the result is null when there are no arguments or the
        // key is absent.
        return (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) ? getArguments()
                .<NowInfo>getParcelable(KEY_NOW_INFO) : null;
    }

    private PatientContext getPatientContext()
    {
        return (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) ? getArguments()
                .<PatientContext>getParcelable(KEY_PATIENT_CONTEXT) : null;
    }

    @Nullable
    private NowEncounter getEncounter()
    {
        // Null whenever the NowInfo argument is missing.
        return getNowInfo() != null ? getNowInfo().getEncounter() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);

        greetingLabel = (TextView)rootView.findViewById(R.id.greetingLabel);
        welcomeLabel = (TextView)rootView.findViewById(R.id.welcomeLabel);
        TextView onboardingHeaderLabel = (TextView)rootView.findViewById(R.id.onboardingLabel);
        Button doneButton = (Button)rootView.findViewById(R.id.doneButton);

        NowInfo nowInfo = getNowInfo();
        NowEncounter encounter = getEncounter();
        PatientContext patientContext = getPatientContext();

        // If any of the three is missing, the layout is returned with nothing bound and the done
        // button has no click handler.
        if (encounter == null || patientContext == null || nowInfo == null)
        {
            return rootView;
        }

        // Only a null greeting hides the label; an empty sequence leaves it visible with empty
        // text.
        CharSequence formattedGreeting = encounter.getWelcomeGreeting(getContext(), patientContext);

        if (formattedGreeting != null)
        {
            greetingLabel.setText(formattedGreeting);
            greetingLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            greetingLabel.setVisibility(View.GONE);
        }

        CharSequence formattedWelcomeMessage = encounter.getWelcomeHeader(getContext(), patientContext);

        if (formattedWelcomeMessage != null)
        {
            welcomeLabel.setText(formattedWelcomeMessage);
            welcomeLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            welcomeLabel.setVisibility(View.GONE);
        }

        // Runs after both labels are assigned, because applyTheme recolors them.
        applyTheme(patientContext, rootView);

        onboardingHeaderLabel.setText(nowInfo.getOnboardingMessage());

        // The visible text is upper-cased, while the content description keeps the original casing
        // for accessibility services.
        doneButton.setText(getString(R.string.wp_now_welcome_button_label).toUpperCase());
        doneButton.setContentDescription(getString(R.string.wp_now_welcome_button_label));
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (doneListener != null)
                {
                    doneListener.onDone();
                }
            }
        });

        ((ImageView)rootView.findViewById(R.id.footerImageLeft)).setImageResource(nowInfo
                .getTheme()
                .getFooterImageLeft());

        ((ImageView)rootView.findViewById(R.id.footerImageRight)).setImageResource(nowInfo
                .getTheme()
                .getFooterImageRight());

        // The same resource id is preloaded and then played, so playback starts from the already
        // loaded animation.
        int gif = nowInfo.getTheme().getWelcomeHeaderAnimation();

        headerAnimation = (GifView)rootView.findViewById(R.id.headerRevealAnimation);
        headerAnimation.preload(new int[]{gif});
        headerAnimation.playGif(gif, 0);

        return rootView;
    }

    private void applyTheme(PatientContext patientContext, View fragmentRoot)
    {
        // Without an organization or theme the root background and label colors stay as the layout
        // defines them.
        IPETheme theme = null;

        if (patientContext.getOrganization() != null)
        {
            theme = patientContext.getOrganization().getTheme();
        }

        if (theme == null)
        {
            return;
        }

        fragmentRoot.setBackgroundColor(theme.getBackgroundColor());
        greetingLabel.setTextColor(theme.getTextColor());
        welcomeLabel.setTextColor(theme.getTextColor());
    }

    /**
     * Interface to notify the host that the Welcome popup should be closed.
     */
    public interface DoneListener
    {
        /**
         * Called when the user presses the done button; the implementing host closes the popup.
         */
        void onDone();
    }
}
