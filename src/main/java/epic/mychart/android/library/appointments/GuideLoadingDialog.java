/*
 * Shows a spinner progress dialog while it asks AppointmentService for a visit guide. It polls
 * again while the guide is still being prepared and hands the finished response to a listener.
 * Creating the dialog sends the first request. Each reply comes back through onSuccess or
 * onFailure, which drop it once the fragment is no longer added. handleResponse then delivers a
 * successful response and dismisses, schedules another request, or swaps the spinner for a gray
 * cancel icon and a failure message. retryCount is the only state carried from one request to the
 * next.
 */
package epic.mychart.android.library.appointments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A class for fetching visit guide data and displaying it to the user with a loading spinner and
 * message.
 */
@SuppressWarnings("Deprecation")
public class GuideLoadingDialog extends DialogFragment implements AppointmentService.VisitGuideCallback {
    /**
     * Counts the requests re-sent because the guide was still in progress. It starts at 0 for each
     * new instance and controls both the wait message and when polling gives up.
     */
    private int retryCount = 0;
    /**
     * An explicit receiver for a successful response. When it is null, the hosting activity is
     * used instead if it implements GuideLoadingListener.
     */
    private GuideLoadingListener listener;

    /**
     * Returns a new instance of GuideLoadingDialog
     */
    public static GuideLoadingDialog newInstance() {
        return new GuideLoadingDialog();
    }

    /**
     * Sets a listener for the visit guide response
     */
    public void setListener(GuideLoadingListener listener) {
        this.listener = listener;
    }

    private void loadGuide() {
        // Call the service
        AppointmentService.getVisitGuide(this);
    }

    /**
     * The cast holds because onCreateDialog always builds a ProgressDialog.
     */
    private void setProgressMessage(String message) {
        ProgressDialog progDialog = (ProgressDialog) getDialog();
        progDialog.setMessage(message);
    }

    // Process the visit guide response
    private void handleResponse(GetVisitGuideResponse response) {
        ProgressDialog progDialog = (ProgressDialog) getDialog();
        // The same icon is fetched and tinted gray on every reply, even when it is not shown, so
        // every failure branch below can use it.
        Drawable failedImg = ContextCompat.getDrawable(getActivity(), R.drawable.wp_icon_cancel);
        if (failedImg != null) {
            failedImg.clearColorFilter();
        }
        ViewUtil.tintDrawableColor(failedImg, Color.GRAY);
        // Statuses without a case here leave the dialog unchanged and schedule no further request.
        switch (response.getFileStatus()) {
            case FAILED:
            case INVALID:
                setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                progDialog.setIndeterminateDrawable(failedImg);
                if (failedImg != null) {
                    // Gives the new indeterminate drawable its intrinsic size as its bounds.
                    failedImg.setBounds(0, 0, failedImg.getIntrinsicWidth(), failedImg.getIntrinsicHeight());
                }
                break;
            case SUCCESS:
                // The explicit listener takes priority. The dialog closes only after the listener
                // has been called.
                if (listener != null) {
                    listener.onVisitGuideResponse(response);
                    dismiss();
                } else {
                    // If the activity does not implement GuideLoadingListener, the cast fails and
                    // the dialog shows the failure state instead of closing.
                    try {
                        ((GuideLoadingListener) getActivity()).onVisitGuideResponse(response);
                        dismiss();
                    } catch (ClassCastException ex) {
                        setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                        progDialog.setIndeterminateDrawable(failedImg);
                        if (failedImg != null) {
                            failedImg.setBounds(0, 0, failedImg.getIntrinsicWidth(), failedImg.getIntrinsicHeight());
                        }
                    }
                }
                break;
            case INPROGRESS:
                // Polls at most 30 times. With retryCount 0–15 the initial text is shown, with
                // 16–29 the "taking longer" text, and at 30 polling stops with the failure
                // message. That is about 30 × 300 ms of waiting on top of the service time.
                if (retryCount < 30) {
                    if (retryCount > 15) {
                        setProgressMessage(getString(R.string.wp_pvg_loading_longer));
                    } else {
                        setProgressMessage(getString(R.string.wp_pvg_loading_initialtext));
                    }
                    // The Handler posts to the looper of the thread running handleResponse, so the
                    // next request starts 300 ms later on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the retry if the dialog was dismissed during the delay, so no
                            // request goes out for a closed dialog.
                            if (!isAdded()) {
                                return;
                            }
                            retryCount++;
                            loadGuide();
                        }
                    }, 300);

                } else {
                    setProgressMessage(getString(R.string.wp_pvg_loading_failed));
                    progDialog.setIndeterminateDrawable(failedImg);
                    if (failedImg != null) {
                        failedImg.setBounds(0, 0, failedImg.getIntrinsicWidth(), failedImg.getIntrinsicHeight());
                    }
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.wp_pvg_loading_title);
        progressDialog.setMessage(getString(R.string.wp_pvg_loading_initialtext));
        // The only button simply closes the dialog; a pending retry or a late reply then does
        // nothing.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wp_pvg_loading_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Call the service
        loadGuide();

        return progressDialog;
    }

    @Override
    public void onSuccess(GetVisitGuideResponse response) {
        // A reply can arrive after the fragment has been dismissed. Returning here keeps getDialog
        // and getString from being used on a detached fragment.
        if (!isAdded()) {
            return;
        }
        handleResponse(response);
    }

    @Override
    public void onFailure(ServiceResult error) {
        if (!isAdded()) {
            return;
        }
        // Only the text changes here. The spinner keeps turning and no retry is scheduled, so the
        // user closes the dialog with its button.
        setProgressMessage(getString(R.string.wp_pvg_loading_failed));
    }

   /**
    * Notifies implementer that a visit guide response is available.
    */
   public interface GuideLoadingListener {
        void onVisitGuideResponse(GetVisitGuideResponse response);
    }
}
