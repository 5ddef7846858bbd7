package epic.mychart.android.library.customactivities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A {@link MyChartActivity} with a title bar whose home button steps back, and a content view
 * given by {@link #getLayoutId()}.
 */
public abstract class TitledMyChartActivity extends MyChartActivity
{
    /**
     * The title bar of the screen, or null when the screen has none. {@link #setupActionBar()}
     * styles it.
     */
    protected CustomActionBar customActionBar;

    /**
     * @return The layout resource set as the content view of the screen.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view is set here, before onPostCreate calls setupViews, so the views exist
        // to be found.
        setContentView(getLayoutId());
        ActionBar actionBar = getSupportActionBar();
        // With a theme that has no action bar this is null, and customActionBar stays null.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            customActionBar = new CustomActionBar(actionBar);
        }
        // This runs even when there is no bar, so an override must allow a null customActionBar.
        setupActionBar();
    }

    /**
     * Styles the title bar once the content view is set, before the views are set up: with the
     * organization's colors, the bar is painted in its primary color.
     */
    protected void setupActionBar()
    {
        if (customActionBar != null && CurrencyFormatter.shouldShowCustomActionBar())
        {
            customActionBar.setBackground(ViewUtil.createPrimaryBackground(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Home does the same as the back button rather than opening a parent screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen's title bar. Besides the title it can hold a screen's own controls in a container
     * on its right ({@code R.id.wp_actionbar_right_container}), which is added to the bar the first
     * time {@link #getView()} is asked for.
     */
    public static class CustomActionBar
    {
        private final ActionBar mActionBar;
        private View mView;

        CustomActionBar(ActionBar actionBar)
        {
            mActionBar = actionBar;
        }

        /**
         * @return The custom view of the title bar, holding the right-hand container.
         */
        public View getView()
        {
            // The container is built once, on first use; later calls return the same view.
            if (mView == null)
            {
                LinearLayout container = new LinearLayout(mActionBar.getThemedContext());
                container.setId(R.id.wp_actionbar_right_container);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setGravity(Gravity.CENTER_VERTICAL);
                // Width wraps its children, height fills the bar, and END gravity places the
                // container on the right.
                mActionBar.setCustomView(container, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
                // Without this flag the bar does not show the custom view.
                mActionBar.setDisplayShowCustomEnabled(true);
                mView = container;
            }
            return mView;
        }

        /**
         * Paints the title bar.
         */
        public void setBackground(Drawable background)
        {
            mActionBar.setBackgroundDrawable(background);
        }
    }
}
