/*
 * Shows a searchable list of organizations and hands the one the user taps back to the caller as
 * this activity's result. onCreate wires the list adapter over the servers field and a text
 * watcher that refilters on every edit. It then reuses a list saved in the instance state or
 * fetches the list through OrganizationIdHistory. Both paths end in onServersLoaded, which fills
 * the adapter and reapplies any search text typed so far. A fetch error shows a dialog that closes
 * the activity when dismissed.
 */
package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the organizations the user can add and lets them search the list. The organization picked
 * is returned to {@link PreferredProvidersActivity} as the result of this activity.
 */
public class WebServerListActivity extends AppCompatActivity {

    /**
     * The extra under which the picked WebServer is returned; PreferredProvidersActivity reads it
     * from the result intent.
     */
    static final String EXTRA_ADD_ORG = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid";
    /**
     * Bundle key under which onSaveInstanceState stores the server list and onCreate reads it
     * back.
     */
    private static final String KEY_SERVERS = "WebServerListActivity#servers";

    /**
     * The list given to the adapter when it is built; onSaveInstanceState saves a copy of whatever
     * it holds.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    private WebServerListAdapter adapter;
    private EditText searchText;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_web_server_list);
        setTitle(R.string.wp_webservers_title);

        ListView listView = findViewById(R.id.WebServerList_List);
        searchText = findViewById(R.id.WebServerList_Search);
        loadingView = findViewById(R.id.WebServerList_Loading);

        adapter = new WebServerListAdapter(this, servers, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is resolved through the adapter, so a tap maps to the item
                // currently shown, and a null item is ignored.
                WebServer server = adapter.getItem(position);
                if (server != null) {
                    onServerSelected(server);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including deleting back to an empty query, so the list
                // always matches the current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An empty saved list is treated like no saved list, so a recreation with nothing saved
        // fetches again instead of showing an empty screen.
        ArrayList<WebServer> savedServers = savedInstanceState == null ? null : savedInstanceState.<WebServer>getParcelableArrayList(KEY_SERVERS);
        if (savedServers != null && !savedServers.isEmpty()) {
            onServersLoaded(savedServers);
        } else {
            loadServers();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_SERVERS, new ArrayList<>(servers));
    }

    private void loadServers() {
        // Stays visible until either onServersLoaded or onError hides it.
        loadingView.setVisibility(View.VISIBLE);
        OrganizationIdHistory.fetchWebServer(this, new OrganizationIdHistory.WebServerCallback() {
            @Override
            public void onSuccess(DataContainer<WebServer> containerWebServers) {
                onServersLoaded(containerWebServers.getObjects());
            }

            @Override
            public void onError(ServiceResult errorResult) {
                loadingView.setVisibility(View.GONE);
                // When the activity is already closing, no dialog is shown, because the user is
                // leaving anyway.
                if (isFinishing()) {
                    return;
                }
                // Dismissing the dialog by any means finishes the activity without calling
                // setResult, so the caller receives RESULT_CANCELED and no organization.
                new AlertDialog.Builder(WebServerListActivity.this)
                        .setMessage(R.string.wp_generic_servererror)
                        .setPositiveButton(R.string.wp_generic_ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    private void onServersLoaded(List<WebServer> loaded) {
        loadingView.setVisibility(View.GONE);
        // The filter keeps its own copy of the full list; it is refreshed so searches cover the
        // loaded servers.
        adapter.setOriginalServers(loaded);
        adapter.replaceServers(new ArrayList<>(loaded));
        // Text typed while the fetch was running is applied to the newly loaded list, so what is
        // shown matches the search box.
        if (searchText.length() > 0) {
            adapter.getFilter().filter(searchText.getText());
        }
    }

    private void onServerSelected(WebServer server) {
        Intent result = new Intent();
        // The WebServer travels as a Parcelable extra, the same type onSaveInstanceState stores in
        // the bundle.
        result.putExtra(EXTRA_ADD_ORG, server);
        setResult(RESULT_OK, result);
        finish();
    }
}
