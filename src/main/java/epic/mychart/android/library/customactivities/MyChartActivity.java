package epic.mychart.android.library.customactivities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.EventHandler;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.LoadingDialog;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.PermissionHelper;

import android.content.pm.PackageManager;

/**
 * Base class of the app's screens. It hosts {@link MyChartFragment}s (as their {@link EventHandler}),
 * shows the loading dialog of {@link epic.mychart.android.library.utilities.ServiceTask}s and their
 * errors, and runs the screen's data life cycle through the hooks below:
 * <ol>
 * <li>{@link #restoreState(Bundle)} with the saved instance state, when there is one;</li>
 * <li>{@link #restoreRetainedData(Object)} with the object {@link #getRetainedData()} kept over a
 * configuration change (null on a first start);</li>
 * <li>{@link #setupViews()};</li>
 * <li>{@link #displayData()} when {@link #isDataLoaded()}, else {@link #loadData()} unless
 * {@link #isLoadingData()}.</li>
 * </ol>
 * {@link #saveState(Bundle)} runs when the instance state is saved.
 */
public abstract class MyChartActivity extends AppCompatActivity implements EventHandler
{
    /**
     * Only results with this code are handled in onRequestPermissionsResult; results with any
     * other code are ignored there.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x5E7;

    private AlertDialog mLoadingDialog;
    private AlertDialog mAlertDialog;
    /**
     * Holds the callback only between a request and its result. A newer request replaces it, so
     * only the latest caller hears the answer.
     */
    private PermissionHelper.PermissionRationaleCallback mPermissionCallback;

    //region Data life cycle hooks

    /**
     * Restores the data kept over a configuration change.
     *
     * @param data The object that {@link #getRetainedData()} returned, or null.
     * @return Whether the screen's data could be restored from it.
     */
    protected abstract boolean restoreRetainedData(Object data);

    /**
     * @return The object to keep over a configuration change, or null.
     */
    protected abstract Object getRetainedData();

    /**
     * Saves the screen's state into the instance state bundle.
     */
    protected abstract void saveState(Bundle outState);

    /**
     * Restores the screen's state from the saved instance state bundle.
     */
    protected abstract void restoreState(Bundle savedInstanceState);

    /**
     * Finds and sets up the views of the screen; runs once the content view is set.
     */
    protected abstract void setupViews();

    /**
     * Starts loading the screen's data.
     */
    protected abstract void loadData();

    /**
     * Shows the loaded data in the views.
     */
    protected abstract void displayData();

    /**
     * @return Whether the screen's data is loaded and can be displayed.
     */
    protected abstract boolean isDataLoaded();

    /**
     * @return Whether the screen's data is being loaded now.
     */
    protected abstract boolean isLoadingData();

    //endregion

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The bundle exists only when the screen is recreated, so a first start skips
        // restoreState.
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        // On a first start this is null. The return value is not used here: isDataLoaded decides
        // what happens next.
        restoreRetainedData(getLastCustomNonConfigurationInstance());
        // By now onCreate has run, so a content view set there is in place for setupViews.
        setupViews();
        // Data that was restored or retained is shown without a new fetch. A load still running is
        // not started a second time.
        if (isDataLoaded())
        {
            displayData();
        }
        else if (!isLoadingData())
        {
            loadData();
        }
    }

    /**
     * @return Whether the screen shows an options menu; a screen that has none returns false.
     */
    protected boolean hasCustomMenu()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A screen returning false from hasCustomMenu shows no options menu.
        return hasCustomMenu() && super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The super call comes first, so the subclass's state is saved into the same bundle as the
        // view state.
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        return getRetainedData();
    }

    @Override
    protected void onDestroy()
    {
        // Open dialogs are dismissed before the window goes away. This keeps a dialog from
        // outliving its screen.
        hideLoadingDialog();
        if (mAlertDialog != null && mAlertDialog.isShowing())
        {
            mAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    //region EventHandler

    /**
     * A hosted fragment has finished: it is taken off the back stack, or the screen closes when it
     * was the last one.
     */
    @Override
    public void finishFragment(MyChartFragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each finished fragment pops one back stack entry. With no entries left, the whole screen
        // closes.
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStack();
        }
        else
        {
            finish();
        }
    }

    /**
     * Hides the loading dialog.
     */
    @Override
    public void hideLoadingDialog()
    {
        if (mLoadingDialog != null)
        {
            if (mLoadingDialog.isShowing())
            {
                mLoadingDialog.dismiss();
            }
            // Nulled so a second call does nothing. It also stops a later showMessageDialog from
            // dismissing an alert it no longer tracks.
            mLoadingDialog = null;
        }
    }

    /**
     * Shows an alert from string resources.
     *
     * @param titleId               The title of the alert.
     * @param messageId             The message of the alert, formatted with the arguments; 0 for none.
     * @param showCallSupportNumber Whether the alert offers to report the error.
     * @param args                  The format arguments of the message.
     */
    @Override
    public void showAlertFromResIds(int titleId, int messageId, boolean showCallSupportNumber, Object... args)
    {
        // A resource id of 0 means no title or no message. The message is formatted with the
        // arguments, e.g. "%1$s" with "A" gives "A".
        showAlert(titleId == 0 ? null : getString(titleId), messageId == 0 ? null : getString(messageId, args), showCallSupportNumber);
    }

    /**
     * Shows the error of a failed service result.
     *
     * @param result The failed result.
     * @param finish Whether the screen closes when the alert is dismissed.
     */
    @Override
    public void handleResult(ServiceResult result, boolean finish)
    {
        handleServiceError(result, finish);
    }

    /**
     * Shows an OK alert with the given title and message.
     */
    @Override
    public void showAlert(String title, String message, boolean canReport)
    {
        showOkAlert(title, message, false);
    }

    /**
     * Shows the message in an alert that the user closes; a fragment's loading message
     * ({@code MyChartFragment.showLoadingDialog}) also closes with {@link #hideLoadingDialog}.
     */
    @Override
    public void showMessage(String message)
    {
        showOkAlert(null, message, false);
        // The message alert is also tracked as the loading dialog, so hideLoadingDialog closes it
        // as well.
        mLoadingDialog = mAlertDialog;
    }

    //endregion

    /**
     * Shows the loading dialog with the given message; an empty message shows the general one.
     */
    public void showMessageDialog(String message)
    {
        // No dialog is shown for a screen that is already finishing.
        if (isFinishing())
        {
            return;
        }
        // Only one loading dialog is shown at a time; an older one is dismissed first.
        hideLoadingDialog();
        String text = (message == null || message.length() == 0) ? getString(R.string.wp_loadingdialog_general) : message;
        mLoadingDialog = new LoadingDialog(this).setLoadingMessage(text).create();
        // The back button cannot close it; only hideLoadingDialog does.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
    }

    /**
     * Hides the loading dialog.
     */
    public void hideProgressDialog()
    {
        hideLoadingDialog();
    }

    /**
     * Shows the error of a failed service result.
     *
     * @param finish Whether the screen closes when the alert is dismissed.
     */
    public void handleResult2(ServiceResult result, boolean finish)
    {
        handleServiceError(result, finish);
    }

    /**
     * Shows the error of a failed web service request. Subclasses can show a more specific error
     * for some results.
     *
     * @param result The failed result, or null when there is none.
     * @param finish Whether the screen closes when the alert is dismissed.
     */
    public void handleServiceError(ServiceResult result, boolean finish)
    {
        hideLoadingDialog();
        showOkAlert(null, getString(R.string.wp_generic_servererror), finish);
    }

    /**
     * Shows an error alert that closes the screen when dismissed.
     *
     * @param messageResId The message, or a value below 1 for the general server error.
     */
    public void showFatalError(int messageResId)
    {
        hideLoadingDialog();
        // For example, 0 or -1 shows the general server error.
        showOkAlert(null, getString(messageResId > 0 ? messageResId : R.string.wp_generic_servererror), true);
    }

    /**
     * Shows a warning alert; the screen stays open.
     */
    public void showWarning(int messageResId)
    {
        hideLoadingDialog();
        showOkAlert(null, getString(messageResId), false);
    }

    /**
     * Shows an error alert with a title.
     *
     * @param finish Whether the screen closes when the alert is dismissed.
     */
    public void showErrorDialog(int messageResId, int titleResId, boolean finish)
    {
        hideLoadingDialog();
        showOkAlert(getString(titleResId), getString(messageResId), finish);
    }

    /**
     * Asks a yes or no question; the answer goes to {@link #onDialogPositive()},
     * {@link #onDialogNegative()} or, when the dialog is cancelled, {@link #onDialogCancel()}.
     *
     * @param args The format arguments of the message.
     */
    public void showConfirmDialog(int messageResId, int titleResId, int yesButtonResId, int noButtonResId, Object... args)
    {
        if (isFinishing())
        {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(getString(messageResId, args))
                .setPositiveButton(yesButtonResId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDialogPositive();
                    }
                })
                .setNegativeButton(noButtonResId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDialogNegative();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onDialogCancel();
                    }
                })
                .show();
    }

    /**
     * The user said yes to {@link #showConfirmDialog}. A screen that asks a question acts on the
     * answer; by default yes only closes the dialog.
     */
    protected void onDialogPositive()
    {
        hideLoadingDialog();
    }

    /**
     * The user said no to {@link #showConfirmDialog}; by default no only closes the dialog.
     */
    protected void onDialogNegative()
    {
        hideLoadingDialog();
    }

    /**
     * The user cancelled the dialog of {@link #showConfirmDialog}, which counts as no.
     */
    protected void onDialogCancel()
    {
        // Cancelling goes through onDialogNegative, so an override of that method covers
        // cancelling too.
        onDialogNegative();
    }

    /**
     * Asks whether to save the changes the user made before leaving; the answer goes to
     * {@link #onSaveChanges()} or {@link #onDiscardChanges()}, and {@link #onSaveDialogDismissed()}
     * follows either way.
     */
    public void showUnsavedChangesDialog(int messageResId, int titleResId, int saveButtonResId, int discardButtonResId)
    {
        if (isFinishing())
        {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(saveButtonResId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onSaveChanges();
                    }
                })
                .setNegativeButton(discardButtonResId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onDiscardChanges();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        onSaveDialogDismissed();
                    }
                })
                .show();
    }

    /**
     * The user chose to save the changes; a screen with changes saves them. By default the screen
     * stays open.
     */
    public void onSaveChanges()
    {
        hideLoadingDialog();
    }

    /**
     * The user chose to drop the changes: the screen closes.
     */
    public void onDiscardChanges()
    {
        finish();
    }

    /**
     * The unsaved changes dialog has closed, after either answer or when cancelled.
     */
    public void onSaveDialogDismissed()
    {
        hideLoadingDialog();
    }

    /**
     * Logs the user out.
     */
    public void logout()
    {
        CurrencyFormatter.logout(this, false, false);
    }

    /**
     * Asks the user for the permissions, and tells the callback how the user answered: all
     * granted, denied with "never ask again", denied, or the request cancelled.
     */
    public void requestPermissions(String[] permissions, PermissionHelper.PermissionRationaleCallback callback)
    {
        mPermissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with no waiting callback are dropped, as are results for other request codes.
        if (requestCode != REQUEST_CODE_PERMISSIONS || mPermissionCallback == null)
        {
            return;
        }
        PermissionHelper.PermissionRationaleCallback callback = mPermissionCallback;
        // Cleared before the callback runs, so it runs only once and may start a new request of
        // its own.
        mPermissionCallback = null;
        // Empty results mean the request was interrupted before the user answered.
        if (grantResults.length == 0)
        {
            callback.onCanceled();
            return;
        }
        boolean allGranted = true;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
                // A denial with no rationale to show is taken as "never ask again"; one such
                // permission is enough.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                {
                    neverAskAgain = true;
                }
            }
        }
        // Precedence: all granted, then "never ask again", then a plain denial.
        if (allGranted)
        {
            callback.onAllowed();
        }
        else if (neverAskAgain)
        {
            callback.onNeverAskAgain();
        }
        else
        {
            callback.onShowError();
        }
    }

    private void showOkAlert(String title, String message, final boolean finishOnDismiss)
    {
        if (isFinishing())
        {
            return;
        }
        // Dismissing the older alert runs its dismiss listener, so an earlier alert that was to
        // close the screen closes it now.
        if (mAlertDialog != null && mAlertDialog.isShowing())
        {
            mAlertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (finishOnDismiss)
                        {
                            finish();
                        }
                    }
                });
        // A null title leaves the alert without a title bar.
        if (title != null)
        {
            builder.setTitle(title);
        }
        mAlertDialog = builder.show();
    }
}
