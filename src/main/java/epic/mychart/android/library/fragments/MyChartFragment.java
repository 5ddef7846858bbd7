package epic.mychart.android.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.custominterfaces.EventHandler;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Base fragment that forwards finish, failure, loading and alert requests to its host. Each
 * forwarding call is a silent no-op while no host implementing EventHandler is attached.
 */
public class MyChartFragment extends Fragment
{
    private EventHandler _myChartFragmentHost;

    /**
     * Callback method to be invoked when the fragment is attached
     *
     * @param context the context
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host is only captured when the attaching context implements EventHandler. Otherwise
        // it stays null and every forwarding call below does nothing.
        if (context instanceof EventHandler)
        {
            _myChartFragmentHost = (EventHandler)context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the host reference on detach keeps later callbacks from reaching an activity
        // that is no longer attached.
        _myChartFragmentHost = null;
    }

    /**
     * Calls the child class's onPostLoginActivityResult method when the user is logged in.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent object, which can return result data to the caller (various data can be attached to Intent "extras").
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results that arrive while the user is not logged in are dropped here, so subclasses only
        // ever see post-login results.
        if (CurrencyFormatter.isLoggedIn())
        {
            onPostLoginActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Method to call when fragment has finished
     */
    protected void finishFragment()
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.finishFragment(this);
        }
    }

    /**
     * Give the child class a chance to handle an activity result after login
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent object, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * When a web service fails, this method is called. It passes the failed result to the host.
     *  @param result  The request's resulting ServiceResult
     * @param restart A flag indicating to restart the task
     */
    protected final void onWebServiceTaskFailed(ServiceResult result, boolean restart)
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.handleResult(result, restart);
        }
    }

    /**
     * Displays the loading progress dialog.
     *
     * @param message the message to display
     */
    protected final void showLoadingDialog(String message)
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.showMessage(message);
        }
    }

    /**
     * Hides the progress dialog
     */
    protected final void hideLoadingDialog()
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.hideLoadingDialog();
        }
    }

    /**
     * Passes the alert to the host activity to display
     * @param titleId The title of the alert
     * @param messageId The message of the alert
     * @param showCallSupportNumber Whether to show the call support number
     * @param replacements Arguments referenced by the formatted specifiers in the format messageId
    */
    protected final void displayOkAlertForFragment(@StringRes int titleId, @StringRes int messageId, boolean showCallSupportNumber, Object... replacements)
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.showAlertFromResIds(titleId, messageId, showCallSupportNumber, replacements);
        }
    }

    /**
     * Passes the alert to the host activity to display
     * @param title The title of the alert
     * @param message The message of the alert
     * @param showCallSupportNumber Whether to show the call support number
     */
    protected final void displayOkAlertForFragment(String title, String message, boolean showCallSupportNumber)
    {
        if (_myChartFragmentHost != null)
        {
            _myChartFragmentHost.showAlert(title, message, showCallSupportNumber);
        }
    }

    /**
     * Returns the toolbar background, preferring the server accent color when it is fully opaque.
     */
    protected Drawable getToolbarBackgroundDrawable()
    {
        int accentColor = Session.getServerAccentColor();
        // If alpha is not opaque, set to primary color
        if ((accentColor & 0xFF000000) != 0xFF000000)
        {
            accentColor = UiUtil.getThemeColor(getContext(), R.attr.colorPrimary);
        }
        return new ColorDrawable(accentColor);
    }
}
