package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.ArrayList;

/**
 * PagerAdapter that displays background images and input fields
 * based on the WebServer at the current position.
 */
public class ServerPagerAdapter extends PagerAdapter
{
    private final LoginActivity activity;
    private final LoginItemHandler itemBinder;
    private final ArrayList<WebServer> servers;
    private final LayoutInflater inflater;
    /**
     * Live page views keyed by position. Only positions the pager has instantiated and not yet
     * destroyed are present, so lookups may return null.
     */
    private final SparseArray<View> views;

    @Override
    public CharSequence getPageTitle(int position)
    {
        return getServerName(position);
    }

    public ServerPagerAdapter(LoginActivity activity, ArrayList<WebServer> servers)
    {
        this.activity = activity;
        this.servers = servers;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemBinder = new LoginItemHandler(activity);
        views = new SparseArray<>();
    }

    @Override
    public int getCount()
    {
        return servers != null ? servers.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the view itself as the page key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final WebServer server = servers.get(position);
        final View loginItemView = inflater.inflate(R.layout.wp_login_item, container, false);
        itemBinder.populateLoginItem(loginItemView, server, position);
        container.addView(loginItemView);
        // Added here and removed in destroyItem, so this map tracks the pager's live pages.
        views.put(position, loginItemView);

        // Checked on every instantiation until didShowOnboarding reports true. Branded apps never
        // show it.
        if (!SwitchOrganizationOnboardingView.didShowOnboarding() && !MyChartManager.isBrandedApp()) {
            activity.showSwitchOnboarding();
        }

        return loginItemView;
    }

    /**
     * Returns the name of an organization at the specified index.
     *
     * @param index the index of the organization name to retrieve
     * @return the name of the server
     */
    public String getServerName(int index)
    {
        return servers.get(index).getOrgName();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View itemView = (View) object;
        container.removeView(itemView);
        // Detaches the item's text watcher before the view is dropped.
        itemBinder.removeTextWatcher(itemView);
        views.remove(position);
    }

    public void clearItemPassword(int position) {
        View view = views.get(position);
        itemBinder.clearPassword(view);
    }

    public void setItemFieldsEnabled(int position, boolean enabled) {
        View view = views.get(position);
        itemBinder.setFieldsEnabled(view, enabled);
    }

    public void setItemAccessibilityImportant(int position, boolean important) {
        View view = views.get(position);
        itemBinder.setAccessibilityImportant(view, important);
    }

    public void setItemRememberUserVisible(int position, boolean visible) {
        View view = views.get(position);
        itemBinder.setRememberUserVisible(view, visible);
    }

    public void setItemRememberUserChecked(int position, WebServer server) {
        View view = views.get(position);
        itemBinder.setRememberUserChecked(view, server);
    }

    public void scrollAdjacentItemsToUsername(boolean scroll, int currentIndex) {
        // Out-of-range positions and positions without a live view are ignored.
        if (currentIndex < 0 || currentIndex >= servers.size()) {
            return;
        }

        View view = views.get(currentIndex);
        if (view == null) {
            return;
        }

        // Updates the current page and its immediate neighbours; neighbours without a live view
        // are skipped.
        itemBinder.scrollToUsername(view, servers.get(currentIndex), scroll);

        if (currentIndex > 0) {
            View previousView = views.get(currentIndex - 1);
            if (previousView != null) {
                itemBinder.scrollToUsername(previousView, servers.get(currentIndex - 1), scroll);
            }
        }

        if (currentIndex < servers.size() - 1) {
            View nextView = views.get(currentIndex + 1);
            if (nextView != null) {
                itemBinder.scrollToUsername(nextView, servers.get(currentIndex + 1), scroll);
            }
        }
    }

    /**
     * Checks whether the item at the given position has a back navigation.
     *
     * @param index the position of the server on the view pager that is being verified
     * @return the item handler's result for a valid position, {@code false} otherwise
     */
    public boolean hasItemBackNavigation(int index) {
        if (isValidPosition(index)) {
            return itemBinder.hasBackNavigation(views.get(index), servers.get(index));
        }

        return false;
    }

    /**
     * Lets the item at the given position handle a back press.
     *
     * @param index the position of the server on the view pager that is being verified
     * @return the item handler's result for a valid position, {@code false} otherwise
     */
    public boolean handleItemBackPressed(int index) {
        if (isValidPosition(index)) {
            return itemBinder.handleBackPressed(views.get(index), servers.get(index));
        }

        return false;
    }

    /**
     * Animates the web view of the item at the given position back.
     *
     * @param index the position of the server on the view pager that is being targeted
     */
    public void animateItemWebViewBack(int index) {
        if (isValidPosition(index)) {
            itemBinder.animateWebViewBack(views.get(index));
        }
    }

    /**
     * Get if the server has a back navigation pending
     * @param index the position of the server on the view pager that is being viewed
     * @return the item handler's result for a valid position, {@code false} otherwise
     */
    public boolean isItemBackPending(int index) {
        if (isValidPosition(index)) {
            return itemBinder.isBackPending(views.get(index), servers.get(index));
        }

        return false;
    }

    /**
     * Toggle the selected server based on the current state
     *
     * @param index the position of the server on the view pager that is being changed
     */
    public void navigateItemBack(int index) {
        if (isValidPosition(index)) {
            View view = views.get(index);
            WebServer server = servers.get(index);

            // An active item is hidden. goBackToStart runs only when the item is not active and
            // hasItemBackNavigation allows it.
            if (isItemBackPending(index)) {
                animateItemWebViewBack(index);
            } else if (hasItemBackNavigation(index)) {
               itemBinder.goBackToStart(view, server);
            }
        }
    }

    public void resetBackgrounds(int position) {
        // Resets the background of every live page, not only the given one, then applies
        // orientation to that position.
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            ImageView background = view.findViewById(R.id.wp_Loginitem_Background_ImageView);
            background.setImageResource(R.drawable.branding_login_background);
        }

        // Does nothing if the position has no live view.
        applyItemOrientation(position);
    }

    public void applyItemOrientation(int index) {
        if (isValidPosition(index)) {
            View view = views.get(index);
            itemBinder.applyOrientation(view);
        }
    }

    // Makes the view pager recreate every item when the data set changes.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private boolean isValidPosition(int index)
    {
        // A position is valid only if it is within servers and has a live view. A position beyond
        // servers fails even if an old view is still cached.
        return index >= 0 && views.indexOfKey(index) > -1 && index < servers.size();
    }
}
