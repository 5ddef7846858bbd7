/*
 * Shows a list of organization servers and can narrow it as the user types, using a filter that
 * reads a fixed copy of the full list and writes its result back into the shown list. Queries of
 * two to five digits are matched against server locations via the zip-prefix state table. Any
 * other query is ranked by WebServer.findMatch. moveItem, replaceServers and the hidden-row
 * methods change the shown list or the binder's state, then redraw where needed.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * An adapter used to display a list of WebServer results
 */
public class WebServerListAdapter extends BaseViewHolderAdapter<WebServer> {
    /**
     * The list shown on screen; filtering, moving and replacing all change it in place, and it is
     * the same list handed to the base adapter.
     */
    private final ArrayList<WebServer> servers;
    /**
     * Source list for every filter pass; only filled when filterable, otherwise null, and
     * replaceServers does not touch it.
     */
    private final ArrayList<WebServer> allServers;
    private final Context context;
    private final boolean filterable;
    /**
     * Shared by every row, so edit mode and the hidden org id apply to all rows at once.
     */
    private final WebServerViewBinder viewBinder;
    // Indexed by the first two digits of a zip code
    private static final String[] stateLookup = new String[]{"territories","massachusetts","massachusetts,rhode island","maine,new hampshire",
            "maine","massachusetts,vermont","connecticut,new york",
            "new jersey","new jersey","military","new york","new york",
            "new york","new york","new york","pennsylvania","pennsylvania",
            "pennsylvania","pennsylvania","delaware,pennsylvania",
            "washington dc,maryland,virginia","maryland","virginia",
            "virginia","virginia,west virginia","west virginia",
            "west virginia","north carolina","north carolina",
            "south carolina","georgia","georgia","florida","florida",
            "florida","alabama","alabama","tennessee","mississippi,tennessee",
            "georgia,mississippi","kentucky","kentucky","kentucky","ohio","ohio",
            "ohio","indiana","indiana","michigan","michigan","iowa","iowa",
            "iowa","wisconsin","wisconsin","minnesota","minnesota",
            "south dakota","north dakota","montana","illinois","illinois",
            "illinois","missouri","missouri","missouri","kansas","kansas",
            "nebraska","nebraska","louisiana","arkansas","arkansas,louisiana",
            "oklahoma,texas","oklahoma","texas","texas","texas",
            "texas","texas","colorado","colorado","wyoming","idaho,wyoming","utah","arizona",
            "arizona","new mexico","nevada,new mexico,texas","nevada","california","california",
            "california","california","california","california",
            "california,hawaii","oregon","washington","alaska,washington"};

    //region Constructors
    public WebServerListAdapter(Context context, ArrayList<WebServer> servers, boolean filterable) {
        super(context, R.layout.wp_web_server_list_item, servers);
        // Initializations
        this.servers = servers;
        // Copying here keeps the filter's source intact after publishResults clears the shown
        // list.
        this.allServers = filterable ? new ArrayList<WebServer>(this.servers) : null;
        this.context = context;
        this.filterable = filterable;
        this.viewBinder = new WebServerViewBinder();
    }
    //endregion Constructors

    //region BaseViewHolderAdapter Overrides

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For retrieving the cell view item
        View view = convertView;
        // If a view is not available then get one
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; WebServerViewBinder then finds or creates the row's view
            // holder through its tag.
            view = inflater.inflate(R.layout.wp_web_server_list_item, null);
        }
        // Retrieve server
        WebServer server = servers.get(position);
        // Bind data
        bindView(position, server, view);
        // View
        return view;
    }

    @Override
    protected void bindView(final int position, final WebServer server, View convertView) {
        viewBinder.bindView(convertView, server);
    }

    @Override
    public int getCount() {
        // Counts the filtered or reordered list, not allServers.
        return servers.size();
    }

    @Override
    public Filter getFilter() {
        if(!filterable){
            // A non-filterable adapter has no allServers copy, so no filter is offered.
            return null;
        }

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Initialize the Variables
                FilterResults results = new FilterResults();
                // Keeps insertion order, so the ranking built below survives into the result, and
                // a server already added is not added again.
                LinkedHashSet<WebServer> sortedFilteredValues = new LinkedHashSet<>();
                if(StringUtils.isNullOrEmpty(prefix.toString())){
                    // An empty query restores the full source list in its stored order.
                    sortedFilteredValues.addAll(allServers);
                }else {
                    // The query is trimmed and upper-cased with the US locale before matching.
                    filterByQuery(prefix.toString().trim().toUpperCase(Locale.US), sortedFilteredValues);
                }
                // Return the values
                results.values = sortedFilteredValues;
                results.count = sortedFilteredValues.size();
                return results;
            }

            /**
             * Filter the allServers Collection by query
             * @param query The Filter by Query
             * @param sortedFilteredValues The results of the Filter
             */
            private void filterByQuery(String query, LinkedHashSet<WebServer> sortedFilteredValues){
                int stateCode = -1;
                try {
                    // A non-numeric query leaves stateCode at -1, which routes it to word
                    // matching.
                    stateCode = Integer.parseInt(query);
                }catch (NumberFormatException e){
                    // Just a no op, this will cause it to go into filterByWords
                }
                // Digit queries of length two to five take the zip path, using only the first two
                // digits; for example "02139" parses to 2139, so "02" gives index 2. "7", "123456"
                // and "-12" all fall through to word matching, as does "0" or "00".
                if(stateCode > 0 && query.length() > 1 && query.length() < 6){
                    // Filter by State Code
                    filterByStateCode(Integer.parseInt(query.substring(0, 2)), sortedFilteredValues);
                }else{
                    filterByWords(query, sortedFilteredValues);
                }
            }

            /**
             * Filters the allServers Collection by words
             * @param query The query to filter the words by
             * @param sortedFilteredValues The results of the filter
             */
            private void filterByWords(String query, LinkedHashSet<WebServer> sortedFilteredValues){
                ArrayList<WebServer> exactMatches = new ArrayList<>();
                ArrayList<WebServer> fullMatch = new ArrayList<>();
                ArrayList<WebServer> partialMatches = new ArrayList<>();
                WebServer.MatchType matchType = WebServer.MatchType.NO_MATCH;

                // Each server is placed in one bucket by its match type; NO_MATCH and any other
                // type are dropped.
                for(WebServer webServer : allServers) {
                    matchType = webServer.findMatch(query);
                    switch (matchType){
                        case EXACT_MATCH:
                            exactMatches.add(webServer);
                            break;
                        case FULL_WORD_MATCH:
                            fullMatch.add(webServer);
                            break;
                        case PARTIAL_WORD_MATCH:
                            partialMatches.add(webServer);
                            break;
                    }
                }

                // Adds all the matching values, exact match comes first
                sortedFilteredValues.addAll(exactMatches);
                // Full-word matches follow exact matches, and partial matches come last.
                sortedFilteredValues.addAll(fullMatch);
                sortedFilteredValues.addAll(partialMatches);
            }

            private void filterByStateCode(int stateCode, LinkedHashSet<WebServer> sortedFilteredValues){
                // The table entry may name several states, comma-separated, and any one of them is
                // enough to match.
                String[] stateQueries = stateLookup[stateCode].split(",");
                boolean hasState = false;
                for(WebServer webServer: allServers){
                    hasState = false;
                    // Servers without a location array are never included by a numeric query.
                    if(webServer.getLocationArray() != null){
                        for(String state: webServer.getLocationArray()){
                            // Locations are lower-cased so they compare equal to the lower-case
                            // table names.
                            state = state.toLowerCase(Locale.US);
                            for(String query: stateQueries){
                                if(query.equals(state)){
                                    // Found a Match, add to the values and start with the next WebServer
                                    sortedFilteredValues.add(webServer);
                                    hasState = true;
                                    // Stops at the first matching state so one server is added
                                    // once, then the outer break moves to the next server.
                                    break;
                                }
                            }
                            if(hasState){
                                break; // Move to the next WebServer
                            }
                        }
                    }
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                servers.clear();
                if(results != null && results.values != null) {
                    // The field is final, so results are copied into the existing list instead of
                    // replacing it.
                    servers.addAll((LinkedHashSet<WebServer>)results.values);
                }
                notifyDataSetChanged();
            }
        };
    }
    //endregion

    public void moveItem(int from, int to) {
        // Moves one item by swapping it with each neighbour in turn; for example from 1 to 3 swaps
        // (1,2) then (2,3), so the item lands at 3 and the two items it passed shift up by one.
        // from equal to to does nothing.
        int increment = (from < to ? 1 : -1);
        for (int i = 0; Math.abs(i) < Math.abs(to - from); i += increment) {
            Collections.swap(servers, from + i, from + i + increment);
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean isInEditMode) {
        // Takes effect as rows are next bound; no redraw is requested here.
        viewBinder.setEditMode(isInEditMode);
    }

    // Hides the row of the server at the given position
    public void setHiddenServer(int position) {
        // The binder makes every row with this org id invisible, keeping its space in the list;
        // the position is read from the shown list, not allServers.
        viewBinder.setHiddenOrgId(servers.get(position).getOrgId());
    }

    public void clearHiddenServer() {
        // Resets the binder's hidden id to the value it starts with.
        viewBinder.setHiddenOrgId("");
    }

    public void replaceServers(ArrayList<WebServer> webServerArrayList) {
        servers.clear();
        // Only the shown list changes; a later filter pass still works from allServers.
        servers.addAll(webServerArrayList);
        notifyDataSetChanged();
    }

    public void setOriginalServers(Collection<? extends WebServer> webServerCollection) {
        // Replaces the filter's source without redrawing; the shown list changes only on the next
        // filter pass.
        allServers.clear();
        allServers.addAll(webServerCollection);
    }
}
