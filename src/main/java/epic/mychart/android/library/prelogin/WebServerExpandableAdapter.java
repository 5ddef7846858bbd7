package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An adapter used to display a list of WebServer results grouped by an identifier
 */
public class WebServerExpandableAdapter extends BaseExpandableListAdapter {
    // A list of the Servers, each child list corresponds to a group header
    private final List<ArrayList<WebServer>> serversByGroup;
    // A List of the group names
    private final List<String> groupNames;
    private final Context context;
    private final WebServerViewBinder viewBinder;
    private final int layoutResId;
    //region Constructors
    public WebServerExpandableAdapter(Context context, Map<String, ? extends List<WebServer>> serversGroupMap) {
        // Initializations
        this.serversByGroup = new ArrayList<>();
        this.groupNames = new ArrayList<>();
        this.context = context;
        this.layoutResId = R.layout.wp_web_server_list_item;
        this.viewBinder = new WebServerViewBinder();

        // Sort the group names
        ArrayList<String> sortedKeys = new ArrayList<>(serversGroupMap.keySet());
        // Group headers are ordered with the device locale's collation rather than plain string
        // order, so accented and mixed-case names sort where a reader of that language expects
        // them.
        Collator compare = Collator.getInstance(Locale.getDefault());
        compare.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // SECONDARY strength treats accents as different but ignores case, so "clinic" and
        // "Clinic" compare equal and keep their map iteration order after the stable sort.
        compare.setStrength(Collator.SECONDARY);
        Collections.sort(sortedKeys, compare);

        // For each group name
        for (String group : sortedKeys) {
            // For each server in the group
            List<WebServer> serverList = serversGroupMap.get(group);
            // Groups with no servers are dropped entirely, so groupNames and serversByGroup always
            // have the same size and every header has at least one child.
            if (!serverList.isEmpty()) {
                // Insert new list of servers
                int index = serversByGroup.size();
                serversByGroup.add(new ArrayList<WebServer>());
                // Insert the group name
                groupNames.add(group);
                // Add the servers to this new list
                for (WebServer ws : serverList) {
                    // A fresh list is built per group so later changes to the caller's map lists
                    // do not alter the adapter's data.
                    serversByGroup.get(index).add(ws);
                }
            }
        }
    }
    //endregion
    //region BaseExpandableListAdapter
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return serversByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from hashCode, so two equal servers share an id; hasStableIds returns false, so
        // the list does not rely on these being unique.
        return serversByGroup.get(groupPosition).get(childPosition).hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Initializations - for views and data
        View view = convertView;
        LayoutInflater inflater;
        // If a view is not available then get one
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so root layout parameters in the item layout are ignored;
            // child rows reuse the same binder as the flat list adapter.
            view = inflater.inflate(layoutResId, null);
        }
        // Retrieve child
        WebServer ws = serversByGroup.get(groupPosition).get(childPosition);
        // Bind data
        viewBinder.bindView(view, ws);
        // View
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return serversByGroup.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupNames.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Initializations - for views and data
        View view = convertView;
        TextView groupName;
        LayoutInflater inflater;
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_expandable_list_group, parent, false);
            groupName = (TextView) view.findViewById(R.id.ExpandableListGroup_Title);
            // The title TextView is cached in the tag so recycled headers skip the findViewById
            // lookup; the tag is read back below for both new and recycled views.
            view.setTag(groupName);
        }
        // retrieve the header view
        groupName = (TextView) view.getTag();
        // Bind data
        groupName.setText(groupNames.get(groupPosition));
        // Check Language
        if(this.context.getResources().getBoolean(R.bool.wp_is_right_to_left)){
            // Only right-to-left resources change the gravity, and nothing resets it, so a
            // recycled header keeps whatever gravity its layout or an earlier bind gave it.
            groupName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        // View
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    //endregion BaseExpandableListAdapter
}
