/*
 * Hosts WelcomeFragment in a window without a title bar and reports to the caller how the screen
 * was left. Callers build the launch Intent with createIntent, which packs the patient and
 * now-info parcelables as extras. onCreate reads them back through the private getters and hands
 * them to the fragment. The fragment's DoneListener callback finishes with result 1 and the back
 * button with result 2. A finishing activity leaves with the slide-out animation.
 */
package com.brivitra.patientengagement.mychartnow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.fragments.WelcomeFragment;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Activity that hosts the now welcome screen.
 */

public class MyChartNowWelcomePopupActivity extends FragmentActivity implements WelcomeFragment.DoneListener {
    /**
     * createIntent and the getters share these extra keys, and both sides must use the same string
     * for the values to round-trip.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_NOW_INFO";


    public static Intent createIntent(Context context,
                                      PatientContext patientContext,
                                      NowInfo nowInfo) {

        Intent i = new Intent(context, MyChartNowWelcomePopupActivity.class);
        i.putExtra(KEY_PATIENT_CONTEXT, patientContext);
        i.putExtra(KEY_NOW_INFO, nowInfo);
        return i;
    }

    /**
     * Returns null when the activity was started without the extra, for example from an Intent not
     * built by createIntent.
     */
    private PatientContext getPatientContext() {
        if (getIntent() != null && getIntent().hasExtra(KEY_PATIENT_CONTEXT)) {
            return getIntent().getParcelableExtra(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private NowInfo getNowInfo() {
        if (getIntent() != null && getIntent().hasExtra(KEY_NOW_INFO)) {
            return getIntent().getParcelableExtra(KEY_NOW_INFO);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because Android rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wp_mychart_now_welcome_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction == null) {
            return;
        }

        Fragment fragment = WelcomeFragment.newInstance(getPatientContext(), getNowInfo());
        transaction.add(R.id.welcome_fragment_holder, fragment);
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // The 0 means no enter animation for the screen underneath, so only the exit uses
            // slide_out. It runs only when finishing, so a pause that does not finish keeps the
            // default transitions.
            overridePendingTransition(0, R.anim.slide_out);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(2);
        finish();
    }

    @Override
    public void onDone() {
        setResult(1);
        finish();
    }
}
