package com.brivitra.patientengagement.problemlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;
import com.brivitra.patientengagement.problemlist.viewholder.ProblemCellViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.ProblemViewHolder;
import com.brivitra.patientengagement.problemlist.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The {@link RecyclerView.Adapter} for the problem list which provides separate
 * {@link ProblemViewHolder}s for the "principal problem" and remaining "other problems".
 */
public class ProblemListAdapter extends RecyclerView.Adapter<ProblemViewHolder> {
    /**
     * The int values are what getItemViewType returns and onCreateViewHolder maps back through
     * fromInt, so the two must stay in step.
     */
    private enum CellType {
        SECTION_HEADER(1),
        PROBLEM_CARD_CELL(2);

        private final int value;

        CellType(int valueIn) {
            value = valueIn;
        }

        /**
         * Any value other than 1 or 2 throws IllegalArgumentException.
         */
        public static CellType fromInt(int val) {
            switch (val) {
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return PROBLEM_CARD_CELL;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    private enum HeaderType {
        PRINCIPAL_PROBLEM,
        OTHER_PROBLEMS,
        ONLY_OTHER_PROBLEMS,
    }

    private EncounterSpecificProblem principalProblem;
    private List<EncounterSpecificProblem> otherProblems;
    // items in the list - contains both EncounterSpecificProblem's and strings for headers
    private List<Object> items = new ArrayList<>();

    private final IPETheme theme;
    private Fragment fragment;
    private IComponentHost host;
    private EncounterContext encounterContext;

    public ProblemListAdapter(Context context, EncounterContext encounterContext, List<EncounterSpecificProblem> problems, IPETheme theme, IComponentHost host, Fragment fragment) {
        this.theme = theme;
        this.fragment = fragment;
        this.host = host;
        this.encounterContext = encounterContext;

        // Builds the item list right away, so getItemCount is valid before any later setProblems
        // call.
        setProblems(context, problems);
    }

    /**
     * Sorts the passed in list of {@link EncounterSpecificProblem}s in ascending order by name.
     */
    private void sortProblems(List<EncounterSpecificProblem> problems) {
        Collections.sort(problems, new Comparator<EncounterSpecificProblem>() {
            @Override
            public int compare(EncounterSpecificProblem lhs, EncounterSpecificProblem rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    /**
     * Splits the collection of {@link EncounterSpecificProblem}s into "principal" and "other" groups and sets the headers
     *  text based on the type
     * @param problems The collection of encounter specific problems
     */
    public void setProblems(Context context, List<EncounterSpecificProblem> problems) {
        // Returning here keeps the previous items, so the list shows stale or empty content rather
        // than failing.
        if (context == null) {
            // without a context the header titles cannot be resolved
            return;
        }

        if(encounterContext == null) {
            // unable to fill without the encounterContext since it is needed to set the patients name
            return;
        }

        splitProblems(problems);

        // Item order is principal header, principal problem, other header, then the sorted others;
        // getItemViewType relies on this layout by position.
        items = new ArrayList<>();
        if (principalProblem != null) {
            items.add(getHeaderTitle(context, HeaderType.PRINCIPAL_PROBLEM));
            items.add(principalProblem);

            // With a principal problem and no others, the list is just two items: header and
            // problem.
            if (otherProblems != null && !otherProblems.isEmpty()) {
                // if there is a principal problem there are two sections
                items.add(getHeaderTitle(context, HeaderType.OTHER_PROBLEMS));
            }
        } else if (otherProblems != null && !otherProblems.isEmpty()) {
            // there are only other problems, show the single header
            items.add(getHeaderTitle(context, HeaderType.ONLY_OTHER_PROBLEMS));
        }
        // An empty otherProblems adds nothing, so with no problems at all the list stays empty.
        if (otherProblems != null) {
            items.addAll(otherProblems);
        }
    }

    private String getHeaderTitle(Context context, HeaderType headerType) {
        String text = "";
        switch (headerType) {
            case PRINCIPAL_PROBLEM:
                // For a proxy, the patient's nickname goes into the title; without a patient it
                // uses the plain title.
                if(encounterContext.isPatientSwitched() && encounterContext.getPatient() != null) {
                    text = StringUtils.formatString(context, R.string.wp_problem_list_header_title_principal_problem_proxy, encounterContext.getPatient().getNickname());
                } else {
                    text = context.getString(R.string.wp_problem_list_header_title_principal_problem);
                }
                break;
            case OTHER_PROBLEMS:
                text = context.getString(R.string.wp_problem_list_header_title_other_problems);
                break;
            case ONLY_OTHER_PROBLEMS:
                text = context.getString(R.string.wp_problem_list_header_title_only_other_problems);
                break;
        }


        // Titles are upper-cased except in right-to-left layouts, where the text is returned as
        // is.
        if (context.getResources() != null && context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
            return text;
        } else {
            return text.toUpperCase();
        }
    }

    /**
     * A null list leaves principalProblem and otherProblems as they were. principalProblem is
     * never cleared, so a later call without a principal keeps the earlier one; if several are
     * principal, the last one wins.
     */
    private void splitProblems(List<EncounterSpecificProblem> problems) {
        if (problems == null) {
            return;
        }

        List<EncounterSpecificProblem> others = new ArrayList<>();
        for (EncounterSpecificProblem problem : problems) {
            if (problem.isPrincipal()) {
                principalProblem = problem;
            } else {
                others.add(problem);
            }
        }

        // Sorting by name throws if any name is null.
        sortProblems(others);
        otherProblems = others;
    }

    /**
     * Type is chosen by position alone: 0 is always a header, and 2 is the "other problems" header
     * when a principal exists. With principal and no others, size is 2, so position 2 never
     * occurs.
     */
    @Override
    public int getItemViewType(int position) {
        // determine the cell type based on position
        switch (position) {
            case 0:
                // always bind the header to position 0
                return CellType.SECTION_HEADER.value;
            // Falls through to default on purpose when there is no principal problem.
            case 2:
                // if there is a principal problem bind the header in position 2, otherwise fall through to a problem cell
                if (principalProblem != null) {
                    return CellType.SECTION_HEADER.value;
                }
            default:
                return CellType.PROBLEM_CARD_CELL.value;
        }
    }

    @Override
    public ProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ProblemViewHolder viewHolder;

        switch(CellType.fromInt(viewType)) {
            case SECTION_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_sectionheader, parent, false);
                viewHolder = new SectionHeaderViewHolder(view, theme, parent.getContext());
                break;
            case PROBLEM_CARD_CELL:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_cell, parent, false);
                viewHolder = new ProblemCellViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ProblemViewHolder holder, int position) {
        // Guards against binding when setProblems returned early and items is empty.
        if (items.isEmpty()) {
            return;
        }

        String title = "";
        Object item = items.get(position);
        if (item instanceof String) {
            title = (String) item;
        } else if (item instanceof EncounterSpecificProblem) {
            EncounterSpecificProblem problem = (EncounterSpecificProblem) item;
            title = problem.getName();
            // Education is bound only when the problem has a source; the click listener and
            // visibility set in bindEducation are not reset here, so a recycled cell may keep
            // them.
            if(problem.hasEducationSource()) {
                holder.bindEducation(problem, host, encounterContext, fragment);
            }
        }

        holder.bindTitle(title);

        // Position 2 with a principal problem is the "other problems" header, which gets extra
        // space above it.
        if (position == 2 && principalProblem != null && holder instanceof SectionHeaderViewHolder) {
            // this is the header for other problems so add the padding above it
            ((SectionHeaderViewHolder)holder).applyTopPadding();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
