package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * A screen that hosts the fragment of a component and serves as its {@link IComponentHost}.
 * <p>
 * A fragment cannot travel in an intent, so {@link #makeIntent} keeps it under a key that the
 * intent carries, until the screen it starts takes it. Once shown, the fragment manager keeps it
 * over configuration changes.
 */
public class ComponentActivity extends MyChartActivity implements IComponentHost
{
    private static final String EXTRA_FRAGMENT_KEY = ".components.ComponentActivity#EXTRA_FRAGMENT_KEY";
    private static final String EXTRA_HIDE_ACTION_BAR = ".components.ComponentActivity#EXTRA_HIDE_ACTION_BAR";
    private static final String EXTRA_CLOSE_ON_BACK = ".components.ComponentActivity#EXTRA_CLOSE_ON_BACK";
    /** The fragment's arguments, which a feature may replace in the intent (To Do's link filters). */
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "fragmentArguments";
    private static final String TAG_COMPONENT = ".components.ComponentActivity#TAG_COMPONENT";

    /**
     * The fragments waiting for the screen that an intent will start, by their key.
     */
    private static final Map<String, Fragment> sPendingFragments = new HashMap<>();

    private FrameLayout mContainer;
    private ProgressBar mProgress;

    /**
     * Creates an intent that shows the fragment in a new component screen.
     */
    public static Intent makeIntent(Context context, Fragment fragment)
    {
        return makeIntent(context, fragment, false, false);
    }

    /**
     * Creates an intent that shows the fragment in a new component screen.
     *
     * @param context       The context to start from.
     * @param fragment      The component's fragment.
     * @param hideActionBar Whether the screen shows no title bar, leaving it to the fragment.
     * @param closeOnBack   Whether back closes the screen at once, even after drilling down.
     */
    public static Intent makeIntent(Context context, Fragment fragment, boolean hideActionBar, boolean closeOnBack)
    {
        String key = UUID.randomUUID().toString();
        synchronized (sPendingFragments)
        {
            sPendingFragments.put(key, fragment);
        }
        Intent intent = new Intent(context, ComponentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_KEY, key);
        intent.putExtra(EXTRA_HIDE_ACTION_BAR, hideActionBar);
        intent.putExtra(EXTRA_CLOSE_ON_BACK, closeOnBack);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragment.getArguments());
        return intent;
    }

    /**
     * Adds a string argument to the fragment that the intent will show.
     *
     * @param intent An intent made by {@link #makeIntent}; any other intent is left alone.
     */
    public static void putFragmentArgument(Intent intent, String key, String value)
    {
        if (intent == null)
        {
            return;
        }
        Fragment fragment;
        synchronized (sPendingFragments)
        {
            fragment = sPendingFragments.get(intent.getStringExtra(EXTRA_FRAGMENT_KEY));
        }
        if (fragment == null)
        {
            return;
        }
        Bundle arguments = fragment.getArguments();
        if (arguments == null)
        {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putString(key, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mContainer = new FrameLayout(this);
        mContainer.setId(R.id.wp_component_container);
        root.addView(mContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The frame that a component's own screens are placed in, above its host fragment.
        FrameLayout componentFrame = new FrameLayout(this);
        componentFrame.setId(R.id.wp_component_frame);
        root.addView(componentFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(this);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;
        root.addView(mProgress, progressParams);
        setContentView(root);
        // The title bar's layout keeps the window insets to itself; the component's screens that lay
        // themselves out around the system bars (the home page waits for them) are handed them too.
        root.post(() -> {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null)
            {
                root.dispatchApplyWindowInsets(insets);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (getIntent().getBooleanExtra(EXTRA_HIDE_ACTION_BAR, false))
            {
                actionBar.hide();
            }
            else
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        String key = getIntent().getStringExtra(EXTRA_FRAGMENT_KEY);
        Fragment fragment;
        synchronized (sPendingFragments)
        {
            fragment = sPendingFragments.remove(key);
        }
        if (savedInstanceState == null)
        {
            if (fragment == null)
            {
                // The fragment was lost with the process that made the intent.
                finish();
                return;
            }
            Bundle arguments = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
            if (arguments != null)
            {
                fragment.setArguments(arguments);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_component_container, fragment, TAG_COMPONENT)
                    .commit();
        }
    }

    //region MyChartActivity: the hosted fragment loads and keeps its own data

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected void saveState(Bundle outState)
    {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void setupViews()
    {
    }

    @Override
    protected void loadData()
    {
    }

    @Override
    protected void displayData()
    {
    }

    @Override
    protected boolean isDataLoaded()
    {
        return true;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (getIntent().getBooleanExtra(EXTRA_CLOSE_ON_BACK, false))
        {
            finish();
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.wp_component_container);
        if (current instanceof IComponentFragment && ((IComponentFragment)current).handleBackPressed())
        {
            return;
        }
        super.onBackPressed();
    }

    //region IComponentHost

    @Override
    public void navigateTo(Fragment fragmentToReplace, NavigationType navigationType)
    {
        navigateWithTransitions(fragmentToReplace, navigationType, null);
    }

    /**
     * Shows the next screen of the component: drilled down on the back stack, in place of the
     * current one, in a new component screen, or as a dialog over the current one.
     */
    @Override
    public void navigateWithTransitions(Fragment fragmentToReplace, NavigationType navigationType, Pair<View, String>[] sharedElements)
    {
        switch (navigationType)
        {
            case ALERT:
            case INFORMATION_POPOVER:
                if (fragmentToReplace instanceof DialogFragment)
                {
                    ((DialogFragment)fragmentToReplace).show(getSupportFragmentManager(), null);
                    return;
                }
                startActivity(makeIntent(this, fragmentToReplace));
                return;
            case NEW_WORKFLOW:
                startActivity(makeIntent(this, fragmentToReplace));
                return;
            case REPLACEMENT:
            case DRILLDOWN:
            default:
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (sharedElements != null)
                {
                    for (Pair<View, String> sharedElement : sharedElements)
                    {
                        transaction.addSharedElement(sharedElement.first, sharedElement.second);
                    }
                }
                // A component that placed its screens in the frame above its host goes on there.
                int target = getSupportFragmentManager().findFragmentById(R.id.wp_component_frame) != null
                        ? R.id.wp_component_frame : R.id.wp_component_container;
                transaction.replace(target, fragmentToReplace, TAG_COMPONENT);
                if (navigationType == NavigationType.DRILLDOWN)
                {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
        }
    }

    @Override
    public void setComponentTitle(String title)
    {
        setTitle(title);
    }

    /**
     * Shows the error; the screen closes when it is dismissed.
     *
     * @return Always consumed by the screen.
     */
    @Override
    public boolean handleWebServiceError(WebServiceFailedException webServiceFailedException)
    {
        setProgressVisible(false);
        if (!isFinishing())
        {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.wp_generic_servererror)
                    .setPositiveButton(R.string.wp_generic_ok, null)
                    .setOnDismissListener(dialog -> finish())
                    .show();
        }
        return isWebServiceErrorHandled(webServiceFailedException);
    }

    @Override
    public void setProgressVisible(boolean isVisible)
    {
        mProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Every error that reaches {@link #handleWebServiceError} is shown by the screen, as long as
     * the screen is still open.
     */
    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException e)
    {
        return !isFinishing();
    }

    /**
     * A hosted fragment passes its own id to be closed: a drilled-down screen goes back to the one
     * before it, and the component's first screen closes this screen.
     */
    @Override
    public void showMessageResource(int resourceId)
    {
        if (getSupportFragmentManager().findFragmentById(resourceId) != null)
        {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getSupportFragmentManager().popBackStack();
            }
            else
            {
                finish();
            }
        }
    }

    //endregion
}
