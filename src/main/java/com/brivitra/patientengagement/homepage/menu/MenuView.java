/*
 * Builds the menu overlay: it inflates the layout, drops empty sections and shows the rest through
 * a MenuAdapter in a RecyclerView, together with a title, a search bar, a clear button and a
 * cancel button. Text typed in the search bar goes to a SearchFilter, which reports back through
 * onResultsChanged. A null result restores the full menu, and any list switches the adapter to
 * grouped search results. The adapter, the filter and the initial display share one filtered list
 * of sections. Row clicks reach the MenuCallback through the adapter, and the cancel button
 * reaches it through onCancel.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuRow;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines an object that consumes the top-level menu contents and handles search queries from the user
 */
public class MenuView extends FrameLayout implements View.OnTouchListener, SearchFilter.ResultsCallback {
    private MenuAdapter adapter;
    private MenuCallback callback;
    private UserContext userContext;
    /**
     * Holds only non-empty sections and is shared by reference with both the adapter and the
     * search filter.
     */
    private List<MenuSection> menuItems;

    private EditText searchBar;
    private ImageView clearSearchButton;
    /**
     * Created with this view, so the filter's Handler belongs to the thread that constructs the
     * view, and delayed searches run on that thread.
     */
    private SearchFilter searchFilter = new SearchFilter();

    private FrameLayout rootView;
    private LinearLayout mainContainer;
    private RecyclerView recyclerView;
    private TextView titleView;
    private IPEPerson person;

    public MenuView(Context context, UserContext userContext, IPEPerson person, MenuSection[] menuItems,
                    String menuTitle, MenuCallback callback) {
        super(context);

        this.userContext = userContext;
        this.person = person;
        // Also passed to the adapter, so row clicks go to the same handler as cancel.
        this.callback = callback;

        //We won't allow touch events inside (outside) the menu to propagate
        this.setOnTouchListener(this);

        // Sections that are null, have null items, or have no items are skipped. Example: A (3
        // items), null, B (0 items) leaves only A.
        this.menuItems = new ArrayList<>();
        for (MenuSection section : menuItems) {
            if (section == null || section.getItems() == null || section.getItems().length <= 0) {
                continue;
            }
            this.menuItems.add(section);

        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, then added with match-parent params so it fills this
        // FrameLayout.
        rootView = (FrameLayout) inflater.inflate(R.layout.wp_hmp_menu_view, null);

        addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = (TextView) rootView.findViewById(R.id.wp_menu_title);
        titleView.setText(menuTitle);
        // Title text color comes from the person.
        titleView.setTextColor(person.getTextColor(getContext()));

        searchBar = (EditText) rootView.findViewById(R.id.wp_menu_search_bar);
        searchBar.setHint(getResources().getString(R.string.wp_home_menu_search_the_menu));

        // Tint the search icon with the selected person's color.
        Drawable d = getResources().getDrawable(R.drawable.wp_ic_search);
        // getSelectedPerson returns the field set earlier in this constructor, so person must be
        // assigned before this line.
        UiUtil.tintDrawable(d, getSelectedPerson().getColor(getContext()));
        ((ImageView) rootView.findViewById(R.id.wp_search_icon)).setImageDrawable(d);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.wp_menu_recycler_view);

        TextView cancelButton = (TextView) rootView.findViewById(R.id.wp_menu_cancel_button);
        // The cancel button uses the organization theme's THEMED_LINK color, not the person's
        // color.
        cancelButton.setTextColor(userContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.THEMED_LINK));

        // Builds the adapter first; setupSearchBar then connects the filter whose results go to
        // that adapter.
        setupRecyclerView();

        setupSearchBar();

        //When the user clicks cancel, we inform the callback through onCancel()
        cancelButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // MenuView.this refers to the field holding the menu callback given to the
                        // constructor.
                        MenuView.this.callback.onCancel();
                    }
                }
        );
    }

    /**
     * Clears the sticky header kept by the adapter; if no adapter exists yet, nothing happens.
     */
    public void reset() {
        if (adapter != null) {
            adapter.clearHeader();
        }
    }

    /**
     * This is used to prevent touches to the menu from propagating to the views behind it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch that reaches this view, so views underneath never
        // receive it.
        return true;
    }

    private void setupRecyclerView() {
        /* Make sure the edge animation has a color that matches what we'd expect it to be. */
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                // Starts from the default edge effect and only recolors it to wp_Grey.
                EdgeEffect effect = super.createEdgeEffect(view, direction);
                effect.setColor(getContext().getResources().getColor(R.color.wp_Grey));
                return effect;
            }
        });

        mainContainer = (LinearLayout) rootView.findViewById(R.id.wp_main_container);
        // Portrait clips the container to a rounded rectangle with radius wp_general_margin.
        // Landscape gives it a white background and a top margin of the inset adjustment.
        if (HomePageDimens.isPortrait()) {
            ViewOutlineProvider provider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    float cornerRadius = getContext().getResources().getDimension(R.dimen.wp_general_margin);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            };
            mainContainer.setOutlineProvider(provider);
            mainContainer.setClipToOutline(true);
        } else {
            mainContainer.setBackgroundColor(getResources().getColor(R.color.wp_White));
            // The cast to FrameLayout.LayoutParams relies on the container's parent in the
            // inflated layout being a FrameLayout.
            MarginLayoutParams marginParams = (MarginLayoutParams) mainContainer.getLayoutParams();
            ((FrameLayout.LayoutParams) marginParams).setMargins(0,
                    HomePageDimens.getTopInsetAdjustment(getContext()),
                    0,0);
            mainContainer.setLayoutParams(marginParams);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new MenuAdapter(getContext(), callback, person);
        recyclerView.setAdapter(adapter);

        // The full menu is shown until the first search result arrives.
        adapter.setMenuItems(menuItems);
    }

    private void setupSearchBar() {
        //Hook up search filter
        searchFilter.setMenuItems(menuItems);
        searchFilter.setCallback(this);
        // The filter is one of two text watchers; the second one only toggles the clear button.
        searchBar.addTextChangedListener(searchFilter);
        searchBar.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Search or Enter hides the keyboard and consumes the key event. All other keys
                // return false and are passed on.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // hide the keyboard on search
                    InputMethodManager imm = (InputMethodManager) getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBar.getApplicationWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        clearSearchButton = (ImageView) rootView.findViewById(R.id.wp_menu_clear_search);
        // Hidden at the start because the search bar is empty.
        clearSearchButton.setVisibility(View.GONE);

        // Show the clear button only while the search bar has text
        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the bar's current text, so the button shows whenever any character is
                // present.
                if (searchBar.getText().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
            }
        });
        Drawable clearIcon = getResources().getDrawable(R.drawable.action_x);
        UiUtil.tintDrawable(clearIcon, getResources().getColor(R.color.wp_VeryLightGrey));
        clearSearchButton.setImageDrawable(clearIcon);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Setting empty text fires the filter's immediate search, which returns null, and
                // onResultsChanged then restores the full menu.
                clearSearch();
            }
        });
    }

    public void announceTitle() {
        // Send the focus event to the title view after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 50 ms after the call, on the thread that called announceTitle.
                titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

        }, 50);
    }

    /**
     * Return the person that this view is configured for
     */
    public IPEPerson getSelectedPerson() {
        return person;
    }

    public void clearSearch() {
        // Triggers both text watchers, which hide the clear button and restore the full menu.
        searchBar.setText("");
    }

    @Override
    public void onResultsChanged(List<MenuRow> results) {
        // Null means there was nothing to search, such as empty text. An empty list means nothing
        // matched, and setSearchResults then shows the no-results header.
        if (results == null) {
            adapter.setMenuItems(menuItems);
        } else {
            adapter.setSearchResults(getContext(), results);
        }
    }
}
