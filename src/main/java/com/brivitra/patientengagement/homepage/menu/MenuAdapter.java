/*
 * Turns menu model sections, or search-result rows, into sticky-header sections for a
 * RecyclerView, each with one header and a list of rows. MenuView calls setMenuItems for the full
 * menu and setSearchResults for filtered rows. Both wrap their data in MenuListSection objects and
 * replace the base adapter's section list through setSections. Each section binds its header and
 * row views with the shared person and sends row clicks to the HomePageMenuHandler given at
 * construction. onCreateViewHolder maps the view-type ids that sections report back to the header
 * or row layout.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.stickyheader.StickyHeaderAdapter;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuRow;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView.RowItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuAdapter extends StickyHeaderAdapter {
    /**
     * Handed to every MenuListSection this adapter creates, so all row clicks in every section
     * reach this one handler.
     */
    private HomePageMenuHandler callback;
    private IPEPerson person;

    /**
     * Package-private, so it is built from within this package, as MenuView does; the context goes
     * to the sticky-header base class.
     */
    MenuAdapter(Context context, HomePageMenuHandler callback, IPEPerson person) {
        super(context);

        this.callback = callback;
        this.person = person;
    }

    /**
     * This constructor leaves callback and person null, and every section built afterwards carries
     * those nulls.
     */
    @Deprecated
    public MenuAdapter() { super(); }

    /**
     * Maps the int view types exchanged with RecyclerView to the two layouts; UNKNOWN (-1) stands
     * for any id that matches neither.
     */
    private enum MenuViewType {
        UNKNOWN(-1),
        HEADER(0),
        ROW(1);

        private int _viewId;
        MenuViewType(int viewId) { _viewId = viewId; }

        public int getViewId() { return _viewId; }

        /**
         * Linear scan over the constants: 1 gives ROW, 0 gives HEADER, and any other value, such
         * as 5, gives UNKNOWN, which onCreateViewHolder rejects.
         */
        public static MenuViewType fromViewId(int val) {
            for (MenuViewType t : MenuViewType.values()) {
                if (t.getViewId() == val) return t;
            }
            return UNKNOWN;
        }
    }

    /**
     * Holds no extra state; binding works directly on itemView, cast to the header or row view
     * class.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        MenuViewHolder(View itemView) { super(itemView); }
    }

    /**
     * Represents one section within the menu; it contains a header and a list of rows.
     */
    public static class MenuListSection extends Section {
        private HomePageMenuHandler callback;

        private MenuHeaderView.HeaderItem header;
        /**
         * May be null, which is how the no-results section in setSearchResults is built;
         * getItemCount treats that as zero rows.
         */
        private List<MenuRowView.RowItem> rows;
        private IPEPerson person;

        MenuListSection(MenuHeaderView.HeaderItem header, List<MenuRowView.RowItem> rows, HomePageMenuHandler callback, IPEPerson person) {
            this.header = header;
            this.rows = rows;
            this.callback = callback;
            this.person = person;
        }

        @Override
        public int getItemCount() {
            // With null rows the count is 0, so the section shows only its header, because
            // showHeaderWhenEmpty returns true.
            return rows != null ? rows.size() : 0;
        }

        @Override
        public int getItemViewType(int index) {
            // Every item inside a section is a row; the header reports its type separately through
            // getHeaderViewType.
            return MenuViewType.ROW.getViewId();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int index) {
            // Views of any other class are left untouched and get no click listener.
            if (holder.itemView instanceof MenuRowView) {
                final RowItem rowItem = rows.get(index);

                MenuRowView rowView = (MenuRowView) holder.itemView;
                // The second argument is true only for the final row; with 3 rows it is true at
                // index 2 and false at 0 and 1.
                rowView.bind(rowItem, index == getItemCount() - 1, person);

                // The listener is replaced on each bind, so a recycled view opens the row it
                // currently shows, not the one it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.handleMenuItem(view.getContext(), null, rowItem.getActionRequest());
                    }
                });
            }
        }

        @Override
        public int getHeaderViewType() {
            return MenuViewType.HEADER.getViewId();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // The base class binds first, then the header view gets this section's header item and
            // the person.
            super.onBindHeaderViewHolder(holder);
            if (holder.itemView instanceof MenuHeaderView) {
                ((MenuHeaderView)holder.itemView).bind(header, person);
            }
        }

        @Override
        public void onHeaderViewAttached(View view) {
            // Binds the floating sticky header the same way as the inline header, so it shows this
            // section's title while its rows scroll past.
            super.onHeaderViewAttached(view);
            if (view instanceof MenuHeaderView) {
                ((MenuHeaderView)view).bind(header, person);
            }
        }

        @Override
        public boolean hasHeader() {
            // Every section has a header, including the header-only no-results section.
            return true;
        }

        @Override
        public boolean showHeaderWhenEmpty() {
            return true;
        }
    }

    /**
     * The model section itself is used as the header. Row titles come from getTitle(), and
     * subtitles are always null.
     */
    void setMenuItems(List<com.brivitra.patientengagement.homepage.menu.data.model.MenuSection> sectionsList) {
        //Wrap model->view
        List<Section> menuSections = new ArrayList<>();
        // Each model section becomes one MenuListSection, in the order of the given list.
        for (com.brivitra.patientengagement.homepage.menu.data.model.MenuSection section : sectionsList) {

            List<MenuRowView.RowItem> menuRows = new ArrayList<>();
            // Each ActionRequest is wrapped in a RowItem that reads from it on demand; the image
            // source is fetched per call with the caller's context.
            for (final ActionRequest i : section.getItems()) {
                menuRows.add(new RowItem() {
                    @Override
                    public CharSequence getTitle() {
                        return i.getTitle();
                    }

                    @Override
                    public CharSequence getSubtitle() { return null; }

                    @Override
                    public IImageDataSource getImageSource(Context context) {
                        return getActionRequest().getImageDataSource(context);
                    }

                    @Override
                    public ActionRequest getActionRequest() {
                        return i;
                    }
                });
            }
            menuSections.add(new MenuListSection(section, menuRows, callback, person));
        }

        // Replaces the whole section list, so switching back from search results restores the full
        // menu.
        setSections(menuSections);
    }

    public void setSearchResults(Context context, List<MenuRow> searchResultsList) {
        //Wrap model->view
        List<Section> searchResultsSection = new ArrayList<>();

        // A null or empty list gives a single section with the no-results string as its header and
        // null rows.
        if (searchResultsList == null || searchResultsList.size() == 0) {
            //Add no results found row
            final String noResults = context.getResources().getString(R.string.wp_home_menu_search_no_results_found);
            MenuHeaderView.HeaderItem noResultsFoundHeader = new MenuHeaderView.HeaderItem() {
                @Override
                public CharSequence getTitle() {
                    return noResults;
                }
            };
            searchResultsSection.add(new MenuListSection(noResultsFoundHeader, null, callback, person));
        } else {
            //Search results has at least 1 search result
            List<MenuRow> menuSections = sortByHeader(searchResultsList);
            // Seeds the first group; get(0) is reached only when the list has at least one row.
            MenuHeaderView.HeaderItem currentHeader = menuSections.get(0).getHeader();
            List<RowItem> rows = new ArrayList<>();
            for (MenuRow menuRow : menuSections) {
                // The rows were sorted so that equal headers sit next to each other, so one pass
                // builds the groups. Example: headers A, B, A sort to A, A, B and give sections A
                // (2 rows) and B (1 row).
                if (MenuHeaderView.isSameHeader(menuRow.getHeader(), currentHeader)) {
                    rows.add(menuRow);
                } else {
                    //Create new section since header is different
                    searchResultsSection.add(new MenuListSection(currentHeader, rows, callback, person));
                    //Reset fields with the new section
                    rows = new ArrayList<>();
                    // The row that breaks the run opens the next group under its own header.
                    currentHeader = menuRow.getHeader();
                    rows.add(menuRow);
                }
            }
            //Add last section
            searchResultsSection.add(new MenuListSection(currentHeader, rows, callback, person));
        }

        // Always holds at least one section, whether rows were found or not.
        setSections(searchResultsSection);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // Unknown ids fall through to the default branch and throw.
        MenuViewType type = MenuViewType.fromViewId(viewType);
        switch (type) {
            case HEADER:
                view = inflater.inflate(R.layout.wp_hmp_menu_header, viewGroup, false);
                return new MenuViewHolder(view);
            case ROW:
                view = inflater.inflate(R.layout.wp_hmp_menu_row, viewGroup, false);
                return new MenuViewHolder(view);
            default:
                throw new RuntimeException("Invalid Menu View Type");
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With no parent passed, the layout's root layout_ attributes are not applied to the
        // returned view.
        return inflater.inflate(R.layout.wp_hmp_menu_header, null, false /* attachToRoot */);
    }

    /**
     * The sticky header's content is bound by MenuListSection.onHeaderViewAttached, so nothing is
     * done here.
     */
    @Override
    protected void bindHeaderView(int sectionIndex, View headerView) {
        // nothing to bind
    }

    /*
     * Sorts the given MenuRows in place so that rows with the same header are grouped,
     * in the order their headers first appear, and returns the same list
     */
    private static List<MenuRow> sortByHeader(List<MenuRow> menuSectionsList) {
        // Collects the distinct lowercased header titles in the order they first appear; this list
        // defines the group order.
        final List<String> headers = new ArrayList<>();
        for (MenuRow s : menuSectionsList) {
            String currentHeaderTitle = s.getHeader().getTitle().toString().toLowerCase();
            if (!headers.contains(currentHeaderTitle)) {
                headers.add(currentHeaderTitle);
            }
        }
        // Collections.sort is stable, so rows under the same header keep their original relative
        // order.
        Collections.sort(menuSectionsList, new Comparator()  {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRows((MenuRow) o1, (MenuRow) o2);
            }

            public int compareRows(MenuRow m1, MenuRow m2) {
                String m1T = m1.getHeader().getTitle().toString().toLowerCase();
                String m2T = m2.getHeader().getTitle().toString().toLowerCase();
                int pos1 = headers.indexOf(m1T);
                int pos2 = headers.indexOf(m2T);
                // Rows rank by their header's position in headers. Example: titles Labs, Care,
                // labs give headers [labs, care] with positions 0, 1, 0, so the order becomes
                // Labs, labs, Care.
                return pos1 < pos2 ? -1 : (pos1 == pos2 ? 0 : 1);
            }
        });
        // The same list that was passed in, now reordered.
        return menuSectionsList;
    }
}
