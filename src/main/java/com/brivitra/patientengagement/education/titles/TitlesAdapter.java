/*
 * Turns a list of education titles into the rows of a RecyclerView. setTitles stores the list and
 * rebuilds a flat list of TitleItem rows, each tagged with an ItemType. getItemViewType exposes
 * that tag's int, onCreateViewHolder maps the int back to a holder class, and onBindViewHolder
 * casts the holder by the row's type and fills it. For a patient every title becomes a plain row.
 * For an encounter the titles are split into an in-progress section and a complete section, each
 * with its own header and sorted newest first.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.ElementState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TitlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnTitleClickListener {
        void onTitleClick(ElementState elementState);
    }

    /**
     * Flat row list rebuilt by buildItems; every adapter position indexes directly into it.
     */
    private List<TitleItem> items = new ArrayList<>();
    /**
     * The list last passed to setTitles; for patients, buildItems sorts this same list in place.
     */
    private List<ElementState> titles;

    private final OnTitleClickListener listener;
    private final IPETheme theme;

    TitlesAdapter(OnTitleClickListener listener, IPETheme theme) {
        this.listener = listener;
        this.theme = theme;
    }

    /**
     * notifyDataSetChanged comes after buildItems, so the view rereads counts and types only once
     * the new rows exist.
     */
    void setTitles(List<ElementState> titles, boolean isEncounter) {
        this.titles = titles;
        buildItems(isEncounter);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemType type = ItemType.fromInt(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Both header types share one layout and holder class. UNKNOWN falls through to the
        // default branch and gets an incomplete-title row.
        switch(type){
            case INCOMPLETE_TITLES_HEADER:
                case COMPLETE_TITLES_HEADER:
                    TextView headerView = (TextView)inflater.inflate(R.layout.wp_education_titles_sectionheader, parent,false);
                    return new SectionHeaderViewHolder(headerView, theme);

                case COMPLETE_TITLE:
                    View view = inflater.inflate(R.layout.wp_education_titles_completetitle, parent, false);
                    return new CompletedTitleViewHolder(view, theme);

                default:
                    view = inflater.inflate(R.layout.wp_education_titles_incompletetitle, parent, false);
                    return new IncompleteTitleViewHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position beyond the current rows leaves the holder untouched.
        if(items == null || items.size() <= position){
            return;
        }
        TitleItem itemBeingBound = items.get(position);

        // Each cast relies on getItemViewType having reported the same type for this position when
        // the holder was created. UNKNOWN has no case here, so nothing is bound.
        switch(itemBeingBound.getType()) {
            case INCOMPLETE_TITLES_HEADER:
                ((SectionHeaderViewHolder)holder).setTitleRes(R.string.wp_education_titles_section_header_InProgress);
                break;
            case COMPLETE_TITLES_HEADER:
                ((SectionHeaderViewHolder)holder).setTitleRes(R.string.wp_education_titles_section_header_Complete);
                break;

            case COMPLETE_TITLE:
                ((CompletedTitleViewHolder)holder).bind(itemBeingBound.getTitle(), listener);
                break;

            case INCOMPLETE_TITLE:
                ((IncompleteTitleViewHolder)holder).bind(itemBeingBound.getTitle(), listener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null row list or an out-of-range position reports UNKNOWN, which is -1.
        return items != null && items.size() > position ? items.get(position).getType().value : ItemType.UNKNOWN.value;
    }

    private void buildItems(boolean isEncounter) {
        items.clear();

        // A null or empty list leaves no rows, so getItemCount returns zero.
        if(titles == null || titles.size() == 0){
            return;
        }

        // If item is for a patient then add all titles with no header
        if(!isEncounter){
            // This reorders the caller's list itself rather than a copy.
            Collections.sort(titles, new DateComparator());

            for(ElementState title : titles){
                items.add(new TitleItem(ItemType.INCOMPLETE_TITLE, title));
            }

            return;
        }

        ArrayList<ElementState> completeTitles = new ArrayList<>();
        ArrayList<ElementState> incompleteTitles = new ArrayList<>();

        for(ElementState title : titles){
            if(title.isTitleComplete()){
                completeTitles.add(title);
            }
            else{
                incompleteTitles.add(title);
            }
        }

        DateComparator comparator = new DateComparator();
        Collections.sort(completeTitles, comparator);
        Collections.sort(incompleteTitles, comparator);

        // A section and its header appear only when the section has at least one title, so an
        // encounter with only completed titles starts with the Complete header. Example: three
        // titles, one of them complete, give five rows: header, two incomplete titles, header, one
        // complete title.
        if(incompleteTitles.size() > 0){
            items.add(new TitleItem(ItemType.INCOMPLETE_TITLES_HEADER, null));

            for(ElementState title : incompleteTitles){
                items.add(new TitleItem(ItemType.INCOMPLETE_TITLE, title));
            }
        }

        if(completeTitles.size() > 0){
            items.add(new TitleItem(ItemType.COMPLETE_TITLES_HEADER, null));

            for(ElementState title : completeTitles){
                items.add(new TitleItem(ItemType.COMPLETE_TITLE, title));
            }
        }
    }

    /**
     * One row of the list: a type plus its title, where header rows carry a null title.
     */
    private class TitleItem {
        private ItemType type;
        private ElementState title;

        TitleItem(ItemType type, ElementState title) {
            this.type = type;
            this.title = title;
        }

        ItemType getType() {
            return type;
        }

        ElementState getTitle() {
            return title;
        }
    }

    /**
     * The int values are the RecyclerView view types, and fromInt must stay in step with them.
     */
    private enum ItemType {
        INCOMPLETE_TITLES_HEADER(0),
        INCOMPLETE_TITLE(1),
        COMPLETE_TITLES_HEADER(2),
        COMPLETE_TITLE(3),
        UNKNOWN(-1);

        private final int value;

        ItemType(int value) {
            this.value = value;
        }

        static ItemType fromInt(int value) {
            switch (value) {
                case 0:
                    return INCOMPLETE_TITLES_HEADER;

                case 1:
                    return INCOMPLETE_TITLE;

                case 2:
                    return COMPLETE_TITLES_HEADER;

                case 3:
                    return COMPLETE_TITLE;

                default:
                    return UNKNOWN;
            }
        }
    }

    private class DateComparator implements Comparator<ElementState>
    {
        @Override
        public int compare(ElementState e1, ElementState e2) {
            return compareDates(e1, e2);
        }

        public int compareDates(ElementState e1, ElementState e2)
        {
            // A missing date becomes the earliest possible date, so in descending order titles
            // without a date sort after all dated ones. Two missing dates compare equal. Example:
            // assigned times 5, null and 9 sort as 9, 5, null.
            Date e1Date = e1.getTitleAssignedAt() == null ? new Date(Long.MIN_VALUE) : e1.getTitleAssignedAt();
            Date e2Date = e2.getTitleAssignedAt() == null ? new Date(Long.MIN_VALUE) : e2.getTitleAssignedAt();

            return e2Date.compareTo(e1Date); // Descending order
        }
    }
}
