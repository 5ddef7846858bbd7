package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertHelper;
import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link DialogFragment} that lists the current alerts below the action bar.
 */
public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Filled in onCreateView. The alert rows, the loading layout and the empty layout are all
     * inflated into this container.
     */
    ViewGroup alertContainer;
    /**
     * Set while building rows when a push registration alert is shown, and read in onDismiss. It
     * is never reset for the life of this instance.
     */
    boolean hasPushRegistration;
    private OnAlertSelectedListener listener;

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * Adds a linked patient alert for the accounts returned by {@link AlertHelper#removeDismissedAlerts}.
     */
    public static void prepareAlerts(Context context, List<BaseAlert> alerts) {
        // The returned set holds the account ids that one added alert will name. That alert is
        // appended to the same list the caller passed in.
        Set<Integer> removedAccounts = AlertHelper.removeDismissedAlerts(alerts);
        addLinkedPatientAlerts(context, alerts, removedAccounts);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Any other context fails at attach time,
        // so onClick always has a listener while the fragment is attached.
        if (context instanceof OnAlertSelectedListener) {
            listener = (OnAlertSelectedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + OnAlertSelectedListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WP_Compat_Dialog_Light_Notification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.wp_spr_main_alert_fragment, container, false);
        this.alertContainer = (LinearLayout) v.findViewById(R.id.wp_fragment_main_alert_root);
        // Rows are added before the view is returned, so the content exists when sizeWindow
        // measures it in onResume.
        populateAlertViews();
        return v;
    }

    private void populateAlertViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The loading layout is added ahead of the alert rows, so both can show at once while
        // requests are still pending.
        if (AlertCache.getInstance().hasPendingRequests()) {
            inflater.inflate(R.layout.wp_loading_dialog, this.alertContainer);
        }

        List<BaseAlert> alerts = getAlerts();
        // Emptiness is checked before filtering. If every alert is dropped later for empty text,
        // neither rows nor the empty layout are added.
        if (!alerts.isEmpty()) {
            populateAlerts(inflater, this.alertContainer, alerts);
        } else {
            inflater.inflate(R.layout.wp_spr_main_alert_empty_fragment, this.alertContainer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sized here rather than in onCreateView because the dialog window and its content both
        // exist by resume.
        sizeWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        //if a push registration alert was shown, update the account for it once the alerts dialog is dismissed
        if (hasPushRegistration) {
            AlertCache.getInstance().clearAlertsOfType(getActivity(), Session.getCurrentPatientAccess(), AlertType.PUSH_NOTIFICATION_REGISTRATION);
        }
    }

    @Override
    public void onClick(View v) {

        // The tag is set on every row by AlertItemView. Only rows that were given this listener
        // can reach this method.
        BaseAlert selectedAlert = (BaseAlert) v.getTag(AlertItemView.alertTagKey);

        //Web-only alerts are opened in the web browser
        if (selectedAlert.getType() == AlertType.WEB_ONLY) {

            launchWebAlerts();
            return;
        }

        int patientIndex = selectedAlert.getPatientIndex();

        Intent intent = selectedAlert.getActivityIntent(getContext());
        if (intent != null) {
            // A negative index marks a server-level alert, which selects patient 0. Otherwise the
            // patient is switched only when it differs from the current local user.
            if (patientIndex < 0) {
                listener.onAlertSelected(0);
            } else if (Session.getLocalUserIndex() != patientIndex) {
                listener.onAlertSelected(selectedAlert.getPatientIndex());
            }
            // When the alert has no intent, nothing happens and the dialog stays open.
            startActivity(intent);
            dismiss();
        }
    }

    /**
     * Populates the alert view for each alert that is not dismissed.
     * @param inflater {@link LayoutInflater} that is used to inflate the alert view.
     * @param container the {@link ViewGroup} that is used to contain the resulting alert views.
     * @param alerts list of {@link BaseAlert} data to be shown in the alert views.
     */
    private void populateAlerts(LayoutInflater inflater, ViewGroup container, List<BaseAlert> alerts) {
        // This runs before the text filter, so a count alert added here is also dropped if its
        // display string is empty.
        prepareAlerts(getContext(), alerts);

        // if alert text is null or empty, then skip that alert
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert alert = alerts.get(i);
            if (StringUtils.isNullOrEmpty(alert.getDisplayString(getContext()))) {
                alerts.remove(i);
            }
        }

        // Don't add views if there is no alerts left
        if (alerts.isEmpty()) {
            return;
        }

        for (BaseAlert a : alerts) {
            AlertItemView itemView = new AlertItemView(getContext(), inflater, container, a, this);
            container.addView(itemView.getView());

            //search if there is any push registration alert
            if (a.getType() == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
                hasPushRegistration = true;
            }
        }
    }

    /**
     * Adds one linked patient alert naming the given accounts.
     * @param context context used to get patients name
     * @param alerts the list of {@link BaseAlert} data to add more alerts into
     * @param removedAccounts the account ids to name in the added alert
     */
    private static void addLinkedPatientAlerts(Context context, List<BaseAlert> alerts, Set<Integer> removedAccounts) {
        // No count alert is added when no account was removed, or when alerts are disabled.
        if (removedAccounts.isEmpty() || !AlertLoader.isAlertsEnabled()) {
            return;
        }

        List<String> removedAccountNames = new ArrayList<>();
        for (int removedId : removedAccounts) {
            PatientAccess patientAccess = Session.getPatientAccess(removedId);
            // Accounts with allowed service areas use the refusal text from PatientNames; all
            // others use the nickname.
            String accountName = patientAccess.hasAllowedServiceAreas() ? PatientNames.getRefusalText(context, patientAccess, true) : patientAccess.getNickname();
            removedAccountNames.add(accountName);
        }

        // Index -1 makes this a server-level alert. It gets the server accent color bar, and
        // selecting it switches to patient 0.
        alerts.add(AlertHelper.createCountAlert(context, removedAccountNames, -1));
    }


    private List<BaseAlert> getAlerts() {
        // Grab our list of alerts
        AlertCache cache = AlertCache.getInstance();
        return cache.getAllAlerts();
    }

    private void sizeWindow() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        float actionBarSize = ViewUtil.getDimensionValue(getContext(), android.R.attr.actionBarSize);
        float minTouchable = getResources().getDimension(R.dimen.wp_general_mintouchable);
        Point displaySize = getDisplaySize();
        // These values are upper bounds for measuring. Example: a 1080x1920 display with a 168
        // action bar, 48 min-touchable and a 63 status bar gives bounds of 1032 x 1641. The window
        // may end up smaller.
        Point windowSize = measureWindow(computeWidth(displaySize, minTouchable), computeHeight(displaySize, actionBarSize, minTouchable));
        params.width = windowSize.x;
        params.height = windowSize.y;
        // The window is anchored to the top of the start edge, which is the right edge when the
        // layout is right-to-left.
        if (!getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            params.gravity = Gravity.LEFT | Gravity.TOP;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;    // remove background dim
        // The window starts just below the action bar. The height bound already subtracts this
        // offset.
        params.y = Math.round(actionBarSize);          // explicitly offset dialog y to keep it from hiding behind action bar
        window.setAttributes(params);
    }

    private int computeWidth(Point displaySize, float extra) {
        return Math.round(displaySize.x - extra);
    }
    private int computeHeight(Point displaySize, float actionBarSize, float extra) {
        int statusBarH = getStatusBarHeight();
        return Math.round(displaySize.y - actionBarSize - extra - statusBarH);
    }

    private Point getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point;
    }

    // Measures the dialog within the given bounds; the bounds are returned if measuring fails
    private Point measureWindow(int width, int height) {
        Point resultPoint = new Point();
        resultPoint.y = height;
        resultPoint.x = width;
        try {
            View root = getDialog().getWindow().getDecorView();
            // AT_MOST lets the dialog shrink to its content instead of filling the bounds.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);

            getChildFragmentManager().executePendingTransactions();
            root.measure(widthSpec, heightSpec);

            resultPoint.y = root.getMeasuredHeight();
            resultPoint.x = root.getMeasuredWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultPoint;
    }

    // Height of the system status bar, or 0 if the resource is not found
    private int getStatusBarHeight() {
        int result = 0;
        // The status bar height is looked up by resource name. An id of 0 means it was not found
        // and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;

    }

    private void launchWebAlerts() {
        String modeValue = "";
        Map<String, String> contextVars = Collections.emptyMap();
        // Opens the main web page in the browser. Home alerts are flagged for refresh because they
        // may change while the user is on the web.
        WebLoginHelper.createLoginUrl("localeawaremainpage", modeValue, contextVars, 0, new WebLoginHelper.UrlCreationCallback() {
            @Override
            public void onUrlCreated(WebLoginHelper.LoginTokenData data) {
                WebUtil.openUrl(getActivity(), data.getRedirectUrl());
                Session.setRefreshAllHomeAlerts(true);
                dismiss();
            }

            @Override
            public void onUrlCreationFailed(ServiceResult serviceResult) {
                // On failure the user sees a toast and the dialog stays open.
                Toast.makeText(getContext(), R.string.wp_error_cannot_launch_web, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Implemented by the host activity to switch to the patient of a selected alert.
     */
    public interface OnAlertSelectedListener {
        //Select the patient at the given index
        void onAlertSelected(int index);
    }
}
