package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ItemCallback;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a dynamic reorder-able list of added organizations
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements ItemCallback {
    private ReorderableOrganizationListView listView;
    private View loadingView;
    private WebServerListAdapter adapter;
    private final ArrayList<WebServer> preferredServers = new ArrayList<>(); // this is the datastore accessed by the adapter
    private int selectedIndex = 0;
    private int dragPosition = AdapterView.INVALID_POSITION;
    private MenuItem editMenuItem;
    private boolean editMode = false;
    private boolean isFirstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_preferred_providers);

        registerForContextMenu(findViewById(R.id.PreferredProviders_List));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Show the edit menu button
        if (menu.findItem(R.id.myc_preferredprovidersmenu_edit) == null)
        {
            getMenuInflater().inflate(R.menu.wp_preferred_providers, menu);
            editMenuItem = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // A branded app cannot edit a list that only holds its own organization.
        if(MyChartManager.isBrandedApp())
        {
            if(adapter.getCount() == 1)
            {
                WebServer firstWebServer = (WebServer)listView.getItemAtPosition(0);
                if(firstWebServer.getOrgId().equals(getString(R.string.Branding_OrganizationID)))
                {
                    menu.removeItem(R.id.myc_preferredprovidersmenu_edit);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.myc_preferredprovidersmenu_add)
        {
            startAddOrganization();
            return true;
        }
        else if(item.getItemId() == R.id.myc_preferredprovidersmenu_edit)
        {
            toggleEditMode(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the organization picked in the organization list and selects it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                WebServer webServer = intent.getParcelableExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid");
                if (webServer != null)
                {
                    // indexOf depends on WebServer equality, so picking an organization already in
                    // the list selects it at its existing position instead of adding it a second
                    // time.
                    selectedIndex = preferredServers.indexOf(webServer);
                    if (selectedIndex < 0)
                    {
                        // A new organization goes at the end, so its index equals the old size;
                        // for example, with three saved servers it gets index 3.
                        selectedIndex = preferredServers.size();
                        preferredServers.add(webServer);
                        adapter.notifyDataSetChanged();
                        LoginActivity.loginRedirectPending = true;
                    }
                    // The list is saved first, so the RESULT_OK and index set by selectProvider
                    // are the result the caller gets.
                    saveAndSetResult();
                    selectProvider(webServer, selectedIndex);
                }
                supportInvalidateOptionsMenu();
            }
            else
            {
                // With no preferred providers left, reopen the 'add organization' page.
                if (preferredServers != null && preferredServers.size() == 0)
                {
                    startAddOrganization();
                }
            }
        }
    }

    /**
     * A branded app closes this screen unless a custom server list is in use.
     */
    @Override
    protected void onStart()
    {
        // finish only schedules the close, so super.onStart must still run.
        if (MyChartManager.isBrandedApp() && !WebServerPreferences.isCustomServerXml())
        {
            finish();
        }
        super.onStart();
    }

    @Override
    public void onStop()
    {
        if (editMode)
        {
            // Leaving edit mode on stop also saves the list, so a reordering or removal made in
            // edit mode is kept.
            toggleEditMode(editMenuItem);
        }
        super.onStop();
    }

    /**
     * Start the OrganizationList Activity to perform the 'Add organization' function
     */
    public void startAddOrganization()
    {
        Intent intent = new Intent(PreferredProvidersActivity.this, WebServerListActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Allows the adapter to highlight the ability to remove items from the list of preferredServers
     */
    public void toggleEditMode(MenuItem item)
    {
        editMode = !editMode;
        listView.setEditMode(editMode);
        adapter.setEditMode(editMode);

        if (!editMode)
        {
            item.setTitle(R.string.wp_preferredproviders_edit);
            item.setIcon(R.drawable.wp_icon_action_edit);
            saveAndSetResult();
        }
        else
        {
            item.setTitle(R.string.wp_preferredproviders_done);
            item.setIcon(R.drawable.wp_icon_action_accept);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the current order of preferredServers and sets it as this activity's
     * result with a result code of 0.
     */
    private void saveAndSetResult()
    {
        LoginActivity.loginRedirectPending = true;
        WebServerPreferences.saveWebServers(preferredServers);
        // The result code is RESULT_CANCELED even though the list is saved; -1 tells the login
        // screen that no organization was picked.
        setResult(RESULT_CANCELED, LoginActivity.createIntent(PreferredProvidersActivity.this, -1, preferredServers));
    }

    @Override
    protected void loadData()
    {
        final List<String> loadedPreferredServers = WebServerPreferences.getWebServerList(this);

        //If there are no preferred Servers, then open up the AddOrganization screen.
        if (loadedPreferredServers.isEmpty() && isFirstLoad)
        {
            isFirstLoad = false;
            startAddOrganization();
        }
        else
        {
            isFirstLoad = false;
            loadProviders(loadedPreferredServers);
        }
    }

    /**
     * Once the providers are loaded, ensure they are in their correct order.
     */
    private void loadProviders(final List<String> providerIds)
    {
        OrganizationIdHistory.fetchWebServer(this, new OrganizationIdHistory.WebServerCallback() {
            @Override
            public void onSuccess(DataContainer<WebServer> result)
            {
                //Put the webServers in their correct order
                WebServer[] orderedServers = new WebServer[providerIds.size()];

                //Find the order of these servers based on their position in the saved id list.
                for (WebServer currObj : result.getObjects()) {
                    // Servers whose id is missing from the saved list get -1 and are left out.
                    int currObjIndex = providerIds.indexOf(currObj.getOrgId());
                    //If this server is in the saved list, put it at its position in the new array
                    if (currObjIndex >= 0)
                        orderedServers[currObjIndex] = currObj;
                }
                for (WebServer serverRecord : orderedServers)
                {
                    // The contains check stops a repeat load from adding servers the list already
                    // holds, such as ones restored from saved state.
                    if (serverRecord!= null && !preferredServers.contains(serverRecord))
                    {
                        preferredServers.add(serverRecord);
                    }
                }

                // Refresh our preferredServers data browser
                displayData();
            }

            @Override
            public void onError(ServiceResult result)
            {
                handleServiceError(result, false);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.PreferredProviders_List)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Ensure we aren't picking the "+Add" button
            if (info.position >= listView.getCount() - listView.getFooterViewsCount()) {
                return;
            }

            WebServer webServer = adapter.getItem(info.position);
            menu.setHeaderTitle(webServer.getOrgName());

            String orgId = webServer.getOrgId();

            // If they are using a branded app, do not allow for removal of the original organization.
            boolean isInDefaultOrgList = MyChartManager.isBrandedApp() && orgId.equals(getResources().getString(R.string.Branding_OrganizationID));

            // Organizations whose id contains "custom", and a branded app's own organization,
            // cannot be removed; selecting them is always allowed.
            if (!orgId.contains("custom") && !isInDefaultOrgList)
            {
                menu.add(Menu.NONE, 1, 1, R.string.wp_webserver_remove_from_defaults);
            }

            menu.add(Menu.NONE, 2, 2, R.string.wp_webserver_select);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId()) {
            case 1:
                removeProvider(info.position);

                // A branded app leaves edit mode once only one organization is left
                if(editMode && MyChartManager.isBrandedApp())
                {
                    if(adapter.getCount() == 1)
                    {
                        toggleEditMode(editMenuItem);
                    }
                }
                return true;
            case 2:
                selectProvider(adapter.getItem(info.position), info.position);
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes a provider with the given index from this activity's allowed preferredServers list
     *
     * @param providerIndex index of the provider to remove
     */
    private void removeProvider(int providerIndex) {
        if (providerIndex >= 0 && providerIndex < preferredServers.size())
        {
            WebServer removeProvider = preferredServers.get(providerIndex);

            if (removeProvider != null)
            {
                // Clear users data while removing organization
                removeProvider.clearSaveUsername();
                DeviceManager.clearUserCredentials(this, removeProvider.getOrgId());
                DeviceManager.clearUserSession(this, removeProvider.getOrgId());

                //Remove this organization from the internal list
                preferredServers.remove(providerIndex);

                saveAndSetResult();
                adapter.notifyDataSetChanged();

                LoginActivity.loginRedirectPending = true;

                // If we deleted the PrefOrgId, clear it out.
                if (AppPreferences.getStringOrDefault("PrefOrgId", "").equals(removeProvider.getOrgId())) {
                    AppPreferences.setString("PrefOrgId", "");
                }

                // Add them back to the organization picker if there are no servers.
                if (preferredServers.size() == 0) {
                    startAddOrganization();
                }
            }
        }
    }

    @Override
    protected boolean restoreRetainedData(Object savedData) {
        //Do nothing in a this adapter-focused activity
        return false;
    }

    @Override
    protected Object getRetainedData() {
        //Do nothing in a this adapter-focused activity
        return null;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        //Save the current order of the organization list
        outState.putParcelableArrayList("PreferredProvidersActivity#preferredList", preferredServers);
        //Keep track of if we have already determined whether to send the init loading page
        outState.putBoolean("PreferredProvidersActivity#isFirstLoad", isFirstLoad);

    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        //Reload the sorted list of organizations into this activity restoration
        ArrayList<WebServer> orgList = savedInstanceState.getParcelableArrayList("PreferredProvidersActivity#preferredList");

        if(orgList != null)
        {
            preferredServers.clear();
            preferredServers.addAll(orgList);
        }

        //Get the flag on whether to load or display the init loading page
        isFirstLoad = savedInstanceState.getBoolean("PreferredProvidersActivity#isFirstLoad", true);
    }

    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void setupViews()
    {
        listView = (ReorderableOrganizationListView)findViewById(R.id.PreferredProviders_List);
        loadingView = findViewById(R.id.PreferredProviders_Loading);

        // The footer counts as a list row but not as an adapter item, so positions at or past
        // adapter.getCount() are the add button.
        View addOrganizationFooterView = getLayoutInflater().inflate(R.layout.wp_add_organization_list_item, null, false);
        listView.addFooterView(addOrganizationFooterView, null, true);
        if (adapter == null)
        {
            adapter = new WebServerListAdapter(this, preferredServers, false);
        }

        setTitle(R.string.wp_prelogin_selected_organization_list_title);
    }

    /**
     * Selects the provider with the given index from the preferredServers list
     *
     * @param webServer   the web server to select
     * @param serverIndex index of the provider within the preferredServers list
     */
    private void selectProvider(WebServer webServer, int serverIndex)
    {
        // This also ends the screen with RESULT_OK and the chosen index, which the caller uses to
        // start login for that organization.
        AppPreferences.setString("PrefOrgId", webServer.getOrgId());
        setResult(RESULT_OK, LoginActivity.createIntent(
                PreferredProvidersActivity.this, serverIndex, preferredServers));
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    protected void displayData()
    {
        listView.setEditMode(editMode);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) return;

                // Ensure we aren't picking the "+Add" button
                if (position >= adapter.getCount()) {
                    startAddOrganization();
                    return;
                }

                selectProvider(adapter.getItem(position), position);
            }
        });

        // Hide the loading indicator
        loadingView.setVisibility(View.GONE);

        //Set up the ability to rearrange the list items
        listView.setOnDragListener(this);

        //Ensure the most recently selected organization is highlighted
        listView.setSelectionFromTop(selectedIndex, 10);

        //And finally, put this dynamic list into persistent storage
        saveAndSetResult();
    }

    @Override
    protected boolean isDataLoaded() {
        return !preferredServers.isEmpty();
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    protected boolean shouldShowHomeUp()
    {
        return true;
    }

    public void onDeleteItem(View v)
    {
        if (v != null)
        {
            //Check to make sure this view has a parent that is a view
            final ViewParent parent = v.getParent();
            if (parent != null && parent instanceof View)
            {
                removeProvider(listView.getPositionForView((View)parent));

                // A branded app leaves edit mode once only one organization is left
                if (MyChartManager.isBrandedApp() && adapter.getCount() == 1)
                {
                    toggleEditMode(editMenuItem);
                }
            }
        }
    }

    @Override
    public boolean isEnabledAt(int position)
    {
        // If we are a branded App and we are at the 0 index, disallow this (and return false), as we cannot swap the default 0 index.
        if ((MyChartManager.isBrandedApp() && position == 0))
        {
            return false;
        }

        // The dragged row is hidden and tracked until onDrop clears it.
        dragPosition = position;
        adapter.setHiddenServer(position);
        return true;
    }

    @Override
    public void onDragMoved(int position)
    {
        if (position != dragPosition)
        {
            // Each step moves the item by one page change and updates dragPosition, so a long drag
            // becomes a series of moves between neighbouring rows.
            adapter.moveItem(dragPosition, position);
            dragPosition = position;
        }
    }

    @Override
    public void onDrop(int start, int end)
    {
        adapter.clearHiddenServer();
    }
}
