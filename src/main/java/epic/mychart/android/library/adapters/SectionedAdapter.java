/*
 * Joins several child adapters into one list and puts a header row in front of each section. Each
 * section takes its child's count plus one positions. Every position lookup walks the sections in
 * the order they were added, subtracting those sizes until the position falls inside one. Position
 * 0 of a section is its header, and later positions map to the child position minus one.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that supports multiple sections with separators and header rows
 * between sections.
 */
public class SectionedAdapter extends BaseAdapter {
    /**
     * The LinkedHashMap keeps sections in the order they were added, which every position walk
     * relies on; the keys are section titles.
     */
    private final Map<String, BaseAdapter> sectionAdapters;
    private final List<String> sectionTitles;
    /**
     * Organizations per section title; a header shows its icon only when its title has a non-empty
     * list here.
     */
    private final Map<String, List<OrganizationInfo>> organizations;
    /**
     * When true, all item rows report one shared view type; when false, each child's view types
     * stay distinct.
     */
    private final boolean showHeaders;
    private Context context;

    public SectionedAdapter(Context context, boolean showHeaders) {
        this.context = context;
        sectionTitles = new ArrayList<>();
        sectionAdapters = new LinkedHashMap<>(2);
        this.showHeaders = showHeaders;
        organizations = new LinkedHashMap<>();
    }

    public SectionedAdapter(Context context) {
        this(context, true);
    }

    /**
     * A repeated title replaces the earlier adapter in the map but adds a second entry to the
     * title list.
     */
    public void addSection(String sectionTitle, BaseAdapter sectionAdapter) {
        sectionAdapters.put(sectionTitle, sectionAdapter);
        sectionTitles.add(sectionTitle);
    }

    @Override
    public int getCount() {
        // Each section adds one for its header even when its adapter is empty, so sections of 2
        // and 3 items give 7.
        int total = 0;
        for (Adapter adapter : sectionAdapters.values())
            total += adapter.getCount() + 1;
        return total;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are never enabled; item rows defer to the child's isEnabled, and positions past
        // the end return false.
        for (String sectionTitle : sectionAdapters.keySet()) {
            if (position == 0)
                return false;

            BaseAdapter adapter = sectionAdapters.get(sectionTitle);
            int size = adapter.getCount() + 1;
            if (position < size)
                return adapter.isEnabled(position - 1);
            position -= size;
        }
        return false;
    }

    @Override
    public Object getItem(int position) {
        // With sections of 2 and 3 items, position 5 skips the first 3 positions, leaving 2, which
        // is item 1 of the second section; header positions return the title.
        for (String sectionTitle : sectionAdapters.keySet()) {
            if (position == 0)
                return sectionTitle;

            Adapter adapter = sectionAdapters.get(sectionTitle);
            int size = adapter.getCount() + 1;
            if (position < size)
                return adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts the sections passed so the header can look up its title by index in
        // sectionTitles.
        int sectionPosition = 0;
        for (BaseAdapter currentAdapter : sectionAdapters.values()) {
            if (position == 0)
                return createSectionHeader(convertView, parent, sectionPosition);

            int adapterSize = currentAdapter.getCount() + 1;
            if (position < adapterSize)
                return currentAdapter.getView(position - 1, convertView, parent);
            position -= adapterSize;
            sectionPosition++;
        }
        return null;
    }

    private View createSectionHeader(View convertView, ViewGroup parent, int sectionPosition) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        // convertView is not reused for headers; a new header view is inflated each time.
        view = (LinearLayout) inflater.inflate(R.layout.wp_section_header, parent, false);

        String sectionTitle = sectionTitles.get(sectionPosition);
        TextView sectionTitleTextView = (TextView) view.findViewById(R.id.wp_section_header_title);
        sectionTitleTextView.setText(sectionTitle);

        if (organizations.get(sectionTitle) != null && organizations.get(sectionTitle).size() > 0) {
            ImageView icon = (ImageView) view.findViewById(R.id.wp_section_header_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setColorFilter(Session.getServerQuaternaryColor());
            icon.setOnClickListener(clickedView -> showOrganizationPopup(sectionTitle, clickedView));
        }

        boolean isRightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        if (isRightToLeft)
            sectionTitleTextView.setTextDirection(View.TEXT_DIRECTION_RTL);

        ViewUtil.applyBrandStyle(sectionTitleTextView);

        return view;
    }

    private void showOrganizationPopup(String sectionTitle, View view) {
        String dialogTitle;
        dialogTitle = context.getString(R.string.wp_community_apt_popup_title);

        // Requires the context given to the constructor to be a FragmentActivity, or this cast
        // throws.
        FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
        OrganizationInfoDialog.newInstance(organizations.get(sectionTitle), dialogTitle)
                .show(fragmentManager, "OrganizationInfoPopup");
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0. Without shared types, a section's types start after those of earlier
        // sections: if the first child has 2 types and the second has 1, they map to 1–2 and 3,
        // and getViewTypeCount gives 4.
        int typeOffset = 1;
        for (BaseAdapter currentAdapter : sectionAdapters.values()) {
            if (position == 0)
                return 0;

            int adapterSize = currentAdapter.getCount() + 1;
            if (position < adapterSize) {
                return showHeaders ? 1 : typeOffset + currentAdapter.getItemViewType(position - 1);
            }
            position -= adapterSize;
            typeOffset += currentAdapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        if (showHeaders)
            return 2;

        int total = 1;
        for (BaseAdapter currentAdapter : sectionAdapters.values())
            total += currentAdapter.getViewTypeCount();
        return total;
    }

    @Override
    public boolean isEmpty() {
        // Depends only on the sections added, so sections whose adapters have no items still make
        // this false.
        return sectionTitles.isEmpty();
    }

    public void clear() {
        sectionTitles.clear();
        sectionAdapters.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        // Forwards the refresh to each child adapter, then to this adapter's own observers.
        for (BaseAdapter currentAdapter : sectionAdapters.values()) {
            currentAdapter.notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    public boolean hasStableIds() {
        return false;
    }
}
