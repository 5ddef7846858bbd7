package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Displays a list of recent statements and opens the PDF of the selected one.
 */
public class RecentStatementActivity extends TitledMyChartActivity
{
    private ArrayList<Statement> statements;
    private StatementListAdapter adapter;
    private Statement selectedStatement;
    private int selectedIndex;
    private boolean loaded, loadFromWeb, statementsAvailable, hasUnviewable;
    private BillSummary.BillingAccountType summaryType;
    private String firstStatementAccountId;
    private String accountId;
    private String accountIdType;
    private final Set<String> readStatementIds = new HashSet<>();

    /**
     * Reads the statements, or the account to load them for, from the intent extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The mode flag decides which extras are read: web mode reads only the account keys,
            // list mode only the statements.
            loadFromWeb = extras.getBoolean("ShouldLoadStatementsFromWeb", false);

            if(loadFromWeb)
            {
                accountId = extras.getString("AccountID");
                accountIdType = extras.getString("AccountIdType");
            }
            else
            {
                statements = extras.getParcelableArrayList("Statements");
                hasUnviewable = extras.getBoolean("HasUnviewableStatements");
                if(statements != null && statements.size() > 0) {
                    // The first statement's account ID and type stand for the whole list;
                    // setupViews uses the type to decide whether statements can be opened.
                    firstStatementAccountId = statements.get(0).getAccountId();
                    summaryType = statements.get(0).getAccountType();
                }
            }
        }
    }

    /**
     * The layout used by this activity.
     * @return The layout used by this activity.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_bil_recent_statements;
    }

    /**
     * Callback actions to perform once the details of the bill have been fetched from the web server.
     */
    private BillingRequests.BillDetailCallback detailCallback = new BillingRequests.BillDetailCallback()
    {
        @Override
        public void onSuccess(BillDetail result)
        {
            // Store the returned details in the class instance
            statements = result.getStatements().getObjects();
            hasUnviewable = result.getUnviewableStatementsAvailable();
            if(statements != null)
            {
                // An empty list still populates the view; only a missing key or type on the first
                // statement is reported as a load error.
                if(statements.size()  > 0) {
                    firstStatementAccountId = statements.get(0).getAccountId();
                    summaryType = statements.get(0).getAccountType();
                    if(firstStatementAccountId == null || summaryType == null)
                    {
                        // The error is reported but the list is still populated.
                        handleServiceError(null, true);
                    }
                }
                // Have the activity populate its views with the returned details
                populateList();
            }
            else
            {
                handleServiceError(null, true);
            }
        }

        @Override
        public void onError(ServiceResult result)
        {
            handleServiceError(result, true);
        }
    };

    @Override
    protected void loadData()
    {
        if(loadFromWeb)
        {
            // With loadFromWeb set, statements arrive asynchronously and populateList runs from
            // the callback.
            BillingRequests.fetchBillDetails(detailCallback, true, "000", 0, accountId, accountIdType);
        }
        else
        {
            // The key and type are only set when the intent carried a non-empty list, so an empty
            // or missing list reports an error here.
            if((firstStatementAccountId == null || summaryType == null)) {
                handleServiceError(null, true);
            }
            // Runs even after the error above for an empty list; a null list from the intent is
            // not populated, since populateList reads statements.size().
            if(statements != null)
            {
                populateList();
            }
        }
    }

    /**
     * Populates the list view and autoloads the PDF if there is only one statement.
     */
    private void populateList()
    {

        //Don't setup the list if there's only one statement and no unviewable link
        if(statements.size() == 1 && !hasUnviewable && statementsAvailable)
        {
            selectedIndex = 0;
            selectedStatement = statements.get(0);
        }
        else
        {
            setupList(statementsAvailable);
        }

        if(hasUnviewable)
        {
            TextView nonPdfStatement = (TextView)findViewById(R.id.RecentStatements_NonPDFAvailable);
            nonPdfStatement.setVisibility(View.VISIBLE);
            nonPdfStatement.setText(R.string.wp_billing_morewebstatements);
        }

        // The same test is repeated so the PDF opens only after the note about unviewable
        // statements is set up.
        if(statements.size() == 1 && !hasUnviewable && statementsAvailable)
        {
            openStatement(selectedStatement);
        }

        loaded = true;
    }

    /**
     * Opens a PDF for the selected statement.
     * @param statement The statement whose PDF will be opened.
     */
    private void openStatement(Statement statement)
    {
        // Request code 1 is what onActivityResult checks for.
        startActivityForResult(BillingStatementPdfActivity.createIntent(this, statement), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1)
        {
            // A result of 1 means the statement was viewed
            if(resultCode == 1)
            {
                markViewed();
            }
            else
            {
                finishIfSingle();
            }
        }
    }

    /**
     * Marks the selected statement as viewed.
     */
    private void markViewed()
    {
        if(statements != null)
        {
            // selectedIndex is set either by the auto-open path or by the list click, before the
            // PDF is opened.
            statements.get(selectedIndex).setViewed(true);
            if(readStatementIds != null) {
                // The bill number is collected so finish() can hand back the IDs read here.
                readStatementIds.add(statements.get(selectedIndex).getBillNumber());
            }
        }
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        finishIfSingle();
    }

    /**
     * If there is only one statement, this activity will be closed when a statement is closed.
     */
    private void finishIfSingle()
    {
        //it was automatically opened, don't show the list
        if(statements != null && statements.size() == 1 && !hasUnviewable)
        {
            finish();
        }
    }

    /**
     * Initializes the UI elements in the activity.
     */
    @Override
    protected void setupViews()
    {
        setTitle(getString(R.string.wp_billing_recentstatementstitle));
        findViewById(R.id.RecentStatements_Container).setBackgroundColor(Session.getServerSenaryColor());

        statementsAvailable = true;
        // PB accounts need the PBSTMTDTL patient flag; without it statementsAvailable is false and
        // populateList always builds the list.
        if(summaryType == BillSummary.BillingAccountType.PB && !Session.hasPatientFlag("PBSTMTDTL", Session.getPatient()))
        {
            statementsAvailable = false;
        }
    }

    /**
     * Sets up the list view and the adapter.
     */
    private void setupList(boolean shouldSelectStatements)
    {
        adapter = new StatementListAdapter(this, R.layout.wp_bil_recent_statement_list_item, statements, shouldSelectStatements);

        // Find the list view
        ListView listView = (ListView) findViewById(R.id.RecentStatments_HeaderList);

        // Set the adapter and item click listener
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedIndex = position;
                selectedStatement = statements.get(position);
                openStatement(selectedStatement);
            }
        });

        loaded = true;
    }

    /**
     * Refreshes the list once the data is available.
     */
    @Override
    protected void displayData()
    {
        if(statements.size() > 0 && adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        return loaded;
    }

    /**
     * Returns the IDs of the statements read in this activity to the caller.
     */
    @Override
    public void finish()
    {
        Intent intent = getIntent();
        // Always sets RESULT_OK with the read IDs, including an empty array when nothing was
        // opened.
        intent.putExtra("readIDs", readStatementIds.toArray(new String[readStatementIds.size()]));
        setResult(RESULT_OK, intent);

        super.finish();
    }

    /**
     * Creates an intent for the statement activity which fetches the statements from the web server.
     * @param context Android context.
     * @param accountId The internal account ID for the bill.
     * @return The constructed intent.
     */
    public static Intent createWebIntent(Context context, String accountId, String accountIdType)
    {
        Intent intent = new Intent(context, RecentStatementActivity.class);
        intent.putExtra("ShouldLoadStatementsFromWeb", true);
        intent.putExtra("AccountID", accountId);
        intent.putExtra("AccountIdType", accountIdType);
        return intent;
    }

    /**
     * Creates an intent for the statement activity.
     * @param context Android context.
     * @param statements List of statements to display.
     * @param hasUnviewable Whether or not to show a note that more statements are available.
     * @return The constructed intent.
     */
    public static Intent createIntent(Context context, ArrayList<Statement> statements, boolean hasUnviewable)
    {
        Intent intent = new Intent(context, RecentStatementActivity.class);

        intent.putExtra("ShouldLoadStatementsFromWeb", false);
        intent.putExtra("Statements", statements);
        intent.putExtra("HasUnviewableStatements", hasUnviewable);

        return intent;
    }

    /**
     * Restores the passed in state to this activiy.
     * @param state The previous state to restore.
     */
    @Override
    protected boolean restoreRetainedData(Object state)
    {
        // Nothing is kept across recreation; statements are read again from the intent or the
        // server.
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void saveState(Bundle savedInstanceState)
    {
    }

    /**
     * @return Whether the statements are being loaded now; the load runs within loadData.
     */
    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    /**
     * @return The data kept over a configuration change; none.
     */
    @Override
    protected Object getRetainedData()
    {
        return null;
    }
}
