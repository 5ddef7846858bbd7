package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.ToDoHostFragment;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.util.TodoHelper;

/**
 * ToDoChangeDetailHostFragment is a container that loads in the DetailFragment
 * and sets the activity title while it is shown.
 */
public class ToDoChangeDetailHostFragment extends Fragment {
    /**
     * Argument keys; the patient-context key matches the one ChangesFragment uses, so both read
     * the same kind of bundle entry.
     */
    private static final String TO_DO_CHANGE_BUNDLE_ARG = "ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange";
    private static final String VIEWED_BY_USER_ARG = "ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser";
    private static final String TO_DO_PATIENT_CONTEXT = "ToDo_PatientContext";
    private ToDoChange change;
    private ToDoChangeDetailFragment changeDetailFragment;
    private boolean viewedByUser;

    /**
     * Gets a new ToDoChangeDetailHostFragment for the provided patientContext and change
     *
     * @param patientContext The patientContext for this change
     * @param change         The change for which to show details
     * @param viewedByUser   The viewedByUser value of the change shown in details
     */
    public static Fragment newInstance(PatientContext patientContext, ToDoChange change, boolean viewedByUser) {
        ToDoChangeDetailHostFragment fragment = new ToDoChangeDetailHostFragment();
        Bundle args = new Bundle();
        args.putParcelable(TO_DO_CHANGE_BUNDLE_ARG, change);
        args.putParcelable(TO_DO_PATIENT_CONTEXT, patientContext);
        args.putBoolean(VIEWED_BY_USER_ARG, viewedByUser);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null) {
            if (getArguments().containsKey(TO_DO_PATIENT_CONTEXT)) {
                return getArguments().getParcelable(TO_DO_PATIENT_CONTEXT);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments only while the field is unset; with no bundle, change stays null and
        // viewedByUser stays false.
        if (change == null) {
            Bundle args = getArguments();
            if (args != null) {
                change = args.getParcelable(TO_DO_CHANGE_BUNDLE_ARG);
                viewedByUser = args.getBoolean(VIEWED_BY_USER_ARG);
            }
        }
        // Runs on each creation, including after recreation; showDetailFragment reuses a restored
        // child instead of adding a second copy.
        showDetailFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_todo_change_details_fragment, container, false);
        // Each link of the chain may be absent; without a theme the root keeps the background from
        // its layout.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            root.findViewById(R.id.wp_root).setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set once the activity exists; onStop puts the to-do title back.
        getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().setTitle(TodoHelper.getToDoTitle(getContext()));
        // Looked up by tag in the fragment manager this fragment was added to; if nothing carries
        // that tag, accessibility is left unchanged.
        Fragment frag = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (frag != null && frag instanceof ToDoHostFragment) {
            ((ToDoHostFragment) frag).setAccessibilityVisible(true);
        }
    }

    private void showDetailFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        // The fixed tag lets a child restored after recreation be found and reused.
        changeDetailFragment = (ToDoChangeDetailFragment) childFragmentManager.findFragmentByTag("ToDo.changes.ToDoChangeDetailFragment");
        if (changeDetailFragment == null) {
            changeDetailFragment = ToDoChangeDetailFragment.newInstance(getPatientContext(), change, this.viewedByUser);
        }
        if (!changeDetailFragment.isAdded()) {
            ft.add(R.id.wp_todo_change_details_fragment_layout, changeDetailFragment, "ToDo.changes.ToDoChangeDetailFragment");
        }
        // Commits only when an add was queued; executePendingTransactions applies it at once, so
        // the child is added when this method returns.
        if (!ft.isEmpty()) {
            ft.commit();
            childFragmentManager.executePendingTransactions();
        }
    }
}
