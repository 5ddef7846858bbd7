/*
 * Fragment that loads and shows the horizontal timeline. newInstance stores the encounter context
 * and delegate as Parcelable arguments. onCreateView reads the delegate back and builds the
 * adapter, and onViewCreated wires the RecyclerView, shows the spinner and asks the delegate to
 * load sections. On success it shows an empty-schedule message, or measures card heights,
 * refreshes the list and scrolls to the first upcoming event. On failure the component host may
 * handle the error; otherwise a generic server message is shown.
 */
package com.brivitra.patientengagement.happeningsoon.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

public class TimelineWidgetFragment extends Fragment {
    /**
     * Bundle keys for the arguments written by newInstance; only the delegate key is read back in
     * this class.
     */
    private final static String m_fragmentStateEncounterContextKey = ".happeningSoon.TimelineWidgetFragment#EncounterContext";
    private final static String m_fragmentStateDelegateKey = ".happeningSoon.TimelineWidgetFragment#Delegate";

    private TimelineAdapter adapter;
    private View loadingView;
    private RecyclerView recyclerView;
    private TextView errorLabel;
    private ITimelineDelegate delegate;
    private ViewGroup container;

    public TimelineWidgetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment TimelineWidgetFragment.
     */
    public static TimelineWidgetFragment newInstance(EncounterContext currentEncounterContext, ITimelineDelegate delegate) {
        // Both values go into the Bundle as Parcelables, so the delegate must be Parcelable to be
        // passed this way.
        TimelineWidgetFragment fragment = new TimelineWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(m_fragmentStateEncounterContextKey, currentEncounterContext);
        args.putParcelable(m_fragmentStateDelegateKey, delegate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A parent fragment takes precedence over the hosting context. The result is null when neither
     * implements IComponentHost, and the lookup runs again on every call.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_widget_fragment, container, false);
        // The inflation parent is kept so that onLoadSuccess can measure cards against it.
        this.container = container;
        Bundle args = getArguments();
        // Arguments are required; a fragment created without newInstance fails here.
        if (args == null) {
            throw new IllegalStateException("No delegate for the Timeline Widget");
        } else {
            this.delegate = (ITimelineDelegate) args.getParcelable(m_fragmentStateDelegateKey);
        }
        // The host is resolved once for the adapter and may be null; the adapter passes it to
        // onEventSelected when a card is tapped.
        adapter = new TimelineAdapter(delegate, getComponentHost(), getContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.timeline_loading);
        errorLabel = (TextView) view.findViewById(R.id.timeline_error_label);

        recyclerView = (RecyclerView) view.findViewById(R.id.timeline_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The spinner stays visible and the list stays hidden until a load callback fires.
        showLoading();
        hideRecycler();
        loadData();
    }

    private void loadData() {
        // The first Runnable is run on success and the second on failure.
        delegate.loadSections(new Runnable() {
            @Override
            public void run() {
                onLoadSuccess();
            }
        },
        new Runnable() {
            @Override
            public void run() {
                onLoadError();
            }
        }, getContext());
    }

    private void onLoadError() {
        hideLoading();
        // With no host the method returns after hiding the spinner and shows no message. A host
        // returning true has taken over the error. The null is cast to select the
        // WebServiceFailedException overload.
        if (getComponentHost() == null ||
                getComponentHost().handleWebServiceError((WebServiceFailedException) null)) {
            return;
        }
        if (getContext() != null) {
            showMessage(getContext().getString(R.string.wp_generic_servererror));
        }
    }

    private void onLoadSuccess() {
        hideLoading();
        // The list is made visible even for an empty schedule; the message then appears in the
        // error label.
        showRecycler();
        if (delegate.getSections() == null || delegate.getSections().size() <= 0) {
            if (getContext() != null) {
                showMessage(getString(R.string.wp_happening_soon_empty_schedule));
            }
        } else {
            hideError();
            // Heights are measured before notifyDataSetChanged so that every bound card receives
            // the final maximum height.
            adapter.measureItemHeights(container);
            refreshAdapter();
            scrollToUpcoming();
        }
    }

    private void refreshAdapter() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void scrollToUpcoming() {
        if (delegate == null || delegate.getSections() == null) {
            return;
        }
        ArrayList<TimelineSection> sections = delegate.getSections();
        if (sections.size() <= 0) {
            return;
        }

        // Example: past sections with 2 and 3 events followed by an upcoming one give index 5, the
        // upcoming section's first event. If every section is past, index equals the total event
        // count.
        int index = 0;

        // Skips every event in the leading run of past sections; the first upcoming or null
        // section ends the run, and its first event becomes the scroll target.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i) != null && sections.get(i).isPast()) {
                index += sections.get(i).getEvents().size();
            } else {
                break;
            }
        }

        LinearLayoutManager horizontalLayoutManagaer = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (getContext() != null && getContext().getResources() != null) {
            // The target card is placed 60dp from the start edge, converted to pixels.
            horizontalLayoutManagaer.scrollToPositionWithOffset(index, (int) UiUtil.dpToPx(getContext(), 60));
        }
    }

    /**
     * The same label carries both the error text and the empty-schedule text.
     */
    private void showMessage(String message) {
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(message);
    }

    private void hideError() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void hideRecycler() {
        recyclerView.setVisibility(View.GONE);
    }

    private void showRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
    }
}
