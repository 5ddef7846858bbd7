/*
 * Shows one education title page by page in an embedded web view, with back and forward buttons, a
 * seek bar, a page label and a contents menu item. The page list comes from BookViewModel, scoped
 * to this fragment. The title summary comes from TitlesViewModel, scoped to the activity. Only
 * when both have arrived does showBookIfReady hide the spinner and load the page at currentIndex,
 * and the web view's first refresh then turns navigation on. Result links from a page record a
 * read status on the current page and recompute title completion; for encounters they also queue
 * the status in a StatusSyncer, which is flushed in onPause and onDetach.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.brivitra.patientengagement.education.webview.ExternalWebViewFragment;
import com.brivitra.patientengagement.education.models.EducationChapter;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.ElementList;
import com.brivitra.patientengagement.education.models.ElementState;
import com.brivitra.patientengagement.education.models.StatusEntry;
import com.brivitra.patientengagement.education.titles.TitlesViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that displays an education book one page at a time
 */
public class BookFragment extends Fragment implements TableOfContentsFragment.TableOfContentsHost {
    private static final String KEY_TITLE_ID = "BookFragment.KEY_TITLE_ID";
    private static final String KEY_PATIENT_CONTEXT = "BookFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "BookFragment.KEY_ENCOUNTER_CONTEXT";
    /**
     * Saved-state key for currentIndex, so a recreated fragment reopens the page the user was on
     * rather than the summary's stored index.
     */
    private static final String KEY_CURRENT_INDEX = "BookFragment.KEY_CURRENT_INDEX";
    /**
     * Tag that showContents uses to add the contents sheet and that refreshContents uses to find
     * it again.
     */
    private static final String TABLE_OF_CONTENTS_SHEET_TAG = "TableOfContents";
    private IComponentHost componentHost;
    private String titleId;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private View loadingView;
    private View controlsHolder;
    private TextView pageIndexText;
    private SeekBar seekBar;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private EducationChapter book;
    private ElementState bookSummary;
    /**
     * -1 means no page chosen yet; resetPageState fills it from the summary or falls back to 0.
     */
    private int currentIndex = -1;
    private MyChartWebViewFragment webViewFragment;
    /**
     * Cleared on each resume and page reset so that only the first web view refresh afterwards
     * shows the controls and enables navigation.
     */
    private boolean pageLoaded = false;
    /**
     * Created only for encounters, so patient-only books never send status updates.
     */
    private StatusSyncer statusSyncer;
    private MenuItem contentsMenuItem;


    /**
     * Only the element id is stored; the summary itself is found again by id in the activity's
     * title list once that list is observed.
     */
    public static BookFragment newInstanceForPatient(ElementState titleElement, PatientContext patientContext) {
        BookFragment frag = new BookFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, titleElement.getElementId());
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        frag.setArguments(args);
        return frag;
    }

    public static BookFragment newInstanceForEncounter(ElementState bookSummary, EncounterContext encounterContext) {
        BookFragment frag = new BookFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, bookSummary.getElementId());
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        } else {
            // The host is needed for titles, navigation and error handling, so attaching to any
            // other context fails at once.
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A restored index wins over the summary's index, because resetPageState only reads the
        // summary while currentIndex is still negative.
        if(savedInstanceState != null) {
            this.currentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX, -1);
        }
        Bundle args = getArguments();
        if(args != null){
            this.titleId = args.getString(KEY_TITLE_ID);
            this.patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            this.encounterContext = args.getParcelable(KEY_ENCOUNTER_CONTEXT);
            // bookSummary is set only by the title list observer, which starts in onResume, so
            // here the title is set only if this instance already holds a summary.
            if(componentHost != null && this.bookSummary != null) {
                componentHost.setComponentTitle(bookSummary.getDisplayName());
            }
            if(encounterContext != null) {
                statusSyncer = new StatusSyncer(encounterContext);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_book_fragment, container, false);

        controlsHolder = view.findViewById(R.id.wp_education_book_controlsholder);
        backButton = (ImageButton) view.findViewById(R.id.wp_education_book_pageflipbackbutton);
        forwardButton = (ImageButton) view.findViewById(R.id.wp_education_book_pageflipforwardbutton);
        pageIndexText = (TextView) view.findViewById(R.id.wp_education_book_pageindex);
        seekBar = (SeekBar) view.findViewById(R.id.wp_education_book_seekbar);
        loadingView = view.findViewById(R.id.wp_education_book_loading);
        // The web view is a child fragment declared in the layout; the callbacks route its page
        // loads, refreshes and link taps back into this fragment.
        webViewFragment = (MyChartWebViewFragment) getChildFragmentManager().findFragmentById(R.id.wp_education_book_webviewfragment);
        if(webViewFragment != null) {
            webViewFragment.setManager(new WebViewCallbacks());
        }

        if(getActiveContext() != null && getActiveContext().getOrganization() != null ) {
            IPETheme theme = getActiveContext().getOrganization().getTheme();
            if(theme != null) {
                // Grab the theme colors to apply them to our seek bar and our navigation controls
                int primaryColor = theme.getPrimaryColor();
                //The navigation controls will be transparent if they are disabled
                int primaryColorTransparent = ColorUtils.setAlphaComponent(primaryColor, 128);

                // ColorStateList uses the first state set that matches, so the disabled entry must
                // stay paired with the transparent color at the same position in colors.
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_enabled}, // disabled
                        new int[] {android.R.attr.state_enabled}, // enabled
                };

                int[] colors = new int[] {
                        primaryColorTransparent, primaryColor
                };

                // Apply the tint to both buttons using ColorStateList so that they turn transparent when disabled
                ColorStateList primaryColorStateList = new ColorStateList(states, colors);
                backButton.setImageTintList(primaryColorStateList);
                forwardButton.setImageTintList(primaryColorStateList);

                //Tint seekbar progress bar with the fill and the thumb to always be in the fill color
                seekBar.getProgressDrawable().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousPage();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextPage();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                //Only respond to changes initiated by the user
                if(b) {
                    //set our current page index text
                    //note that the data is refreshed after the user lets go, and they can drag back and forth for a long time to get back to the right page.
                    showPage(seekBar.getProgress(), false);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //When the user has completed their drag, refresh the data to navigate
                if(seekBar.getProgress() != currentIndex){
                    // goToPage also rejects the current index and out-of-range values, so
                    // releasing on the loaded page does nothing.
                    goToPage(seekBar.getProgress());
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the item is missing keeps the menu from getting a second contents
        // entry when it is built again.
        if(menu.findItem(R.id.wp_education_book_menu_contents) == null) {
            inflater.inflate(R.menu.wp_education_book_menu, menu);
        }
        contentsMenuItem = menu.findItem(R.id.wp_education_book_menu_contents);
        // This only sets the starting state; setControlsVisible and setNavigationEnabled change
        // the item's visibility and enabled state later.
        if(book != null && book.getPointElements().size() >= 1) {
            contentsMenuItem.setVisible(true);
        } else {
            contentsMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh load cycle: the spinner stays up and navigation stays off
        // until the web view reports its first refresh.
        pageLoaded = false;
        loadingView.setVisibility(View.VISIBLE);
        setControlsVisible(true);
        observeData();
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.wp_education_book_menu_contents) {
            showContents();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_INDEX, currentIndex);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flush any statuses, and pause any media
        if(statusSyncer != null) {
            // flushNow reschedules itself while a batch is still being sent, so statuses recorded
            // just before pausing are sent later.
            statusSyncer.flushNow();
        }
        if(webViewFragment != null) {
            // Asks the page's script to pause any playing media while the fragment is not in the
            // foreground.
            webViewFragment.evaluateScript("$$WP.Education.Utilities.PauseMedia()", null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Kill the webview if the user navigates out of this page
        if(webViewFragment != null) {
            webViewFragment.stopLoading();
        }
        // Try to flush the status update one last time once we're done with the fragment
        if(statusSyncer != null) {
            // flushOnce does not reschedule, so if a send is already in flight, statuses still
            // pending at this point stay unsent.
            statusSyncer.flushOnce();
        }
    }

    // TableOfContentsFragment.TableOfContentsHost implementation
    @Override
    public ElementState getRoot() {
        return bookSummary;
    }

    @Override
    public EducationChapter getBook() {
        return book;
    }

    @Override
    public void onPageSelected(String pageId) {
        // Pages are matched by element key; an unknown key gives null and leaves the current page
        // as it is.
        Integer index = findPageIndex(pageId);
        if(index != null) {
            goToPage(index);
        }
        // Reloads the open contents sheet so that it reflects the page just chosen.
        refreshContents();
    }

    /**
     * Book and summary arrive from separate LiveData sources in either order; each setter tries to
     * show, and only the second one to arrive gets past the null check.
     */
    private void setBook(EducationChapter book) {
        this.book = book;
        showBookIfReady();
    }

    private void setBookSummary(ElementState bookSummary) {
        this.bookSummary = bookSummary;
        showBookIfReady();
    }

    private void showBookIfReady() {
        if(book == null || bookSummary == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        // This also runs whenever either source posts a new value, which reloads the current page
        // and turns navigation off until the next refresh.
        resetPageState();
    }

    private void goToPreviousPage() {
        if(currentIndex > 0) {
            goToPage(currentIndex - 1);
        }
    }

    private void goToNextPage() {
        if(book != null && currentIndex < book.getPointElements().size() - 1) {
            goToPage(currentIndex + 1);
        }
    }

    private void showPage(int index, boolean animateProgress) {
        // With no book or at most one page, the page controls are hidden because there is nothing
        // to navigate.
        if(book == null || book.getPointElements().size() <= 1) {
            setControlsVisible(true);
        } else {
            setControlsVisible(false);
            setNavigationEnabled(true);
            // The seek bar runs from 0 to pages minus one; for example, with 5 pages max is 4, and
            // index 2 shows "3" of "5".
            seekBar.setMax(book.getPointElements().size() - 1);
            if(animateProgress) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Progress follows currentIndex, the loaded page, while the label uses index,
                    // so during a drag only the label follows the thumb.
                    seekBar.setProgress(currentIndex, true);
                } else {
                    seekBar.setProgress(currentIndex);
                }
            }
            Context context = getContext();
            if(context != null) {
                String currentString = String.format(Locale.getDefault(), "%d", index+1); //do not show zero index
                String totalString = String.format(Locale.getDefault(), "%d", book.getPointElements().size());
                pageIndexText.setText(context.getString(R.string.wp_education_book_navigation_current_page_number_label, currentString, totalString));
            }
        }
    }

    private void setControlsVisible(boolean show) {
        if(controlsHolder != null) {
            // true hides the controls holder and also hides the contents item; false shows the
            // controls and the contents item.
            controlsHolder.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if(contentsMenuItem != null) {
            contentsMenuItem.setVisible(!show);
        }
    }

    private void setNavigationEnabled(boolean enabled) {
        if(seekBar != null){
            seekBar.setEnabled(enabled);
        }
        if(forwardButton != null) {
            if(enabled) {
                if(book != null) {
                    // Forward is enabled only before the last page; with 5 pages and currentIndex
                    // 4 it is disabled. Back is enabled only after the first page.
                    forwardButton.setEnabled(currentIndex < book.getPointElements().size() - 1);
                } else {
                    forwardButton.setEnabled(false);
                }
            } else {
                forwardButton.setEnabled(false);
            }
        }
        if(backButton != null) {
            if(enabled) {
                backButton.setEnabled(currentIndex > 0);
            } else {
                backButton.setEnabled(false);
            }
        }
        if(contentsMenuItem != null) {
            contentsMenuItem.setEnabled(enabled);
        }
    }

    private void handleServiceError(WebServiceFailedException e) {
        // A toast appears only when the host does not take care of the error itself and the
        // fragment still has an activity.
        if((componentHost == null || !componentHost.isWebServiceErrorHandled(e)) && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }

    }

    private void resetPageState() {
        pageLoaded = false;
        // Navigation stays off until refreshFragment runs for the new page, so taps cannot change
        // pages while it is still loading.
        setNavigationEnabled(false);
        // The saved index is used first, then the summary's stored index, then page 0.
        if(currentIndex < 0 && bookSummary != null) {
            //Book summary has the most recent index
            currentIndex = bookSummary.getIndex();
        }
        if(currentIndex < 0) {
            currentIndex = 0;
        }
        // getCurrentPage returns null when the index is past the end of the page list;
        // loadPageWebView then does nothing and the spinner stays.
        loadPageWebView(getCurrentPage());
    }

    private void loadPageWebView(EducationElement targetElement) {
        PatientContext activeContext = getActiveContext();
        if(activeContext == null || targetElement == null) {
            return;
        }

        String readState = ReadStatus.getStatusCode(targetElement.getReadState());
        List<Parameter> parameterList = new ArrayList<>();
        parameterList.add(new Parameter("iedID", targetElement.getElementId()));
        // The button style depends only on whether the book was opened for an encounter, and
        // PointStatus carries the page's current read state to the page.
        parameterList.add(new Parameter("ResponseButtonStyle", encounterContext == null ? "0" : "2"));
        parameterList.add(new Parameter("PointStatus", readState));
        MyChartWebArgs args = new MyChartWebArgs(activeContext, activeContext, "patienteducation", parameterList);
        // Setting new args on the web view fragment is what loads the page; the spinner is hidden
        // again in refreshFragment.
        webViewFragment.setArgs(args);

    }

    private void goToPage(int index) {
        // Same-index and out-of-range requests are dropped here, so callers do not have to check
        // bounds.
        if(index == currentIndex || index < 0 || book == null || index >= book.getPointElements().size()) {
            return;
        }
        currentIndex = index;
        EducationElement currentPage = getCurrentPage();
        if(currentPage == null) {
            return;
        }
        if(webViewFragment != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadPageWebView(currentPage);
        }
        if(bookSummary != null) {
            //Store the index so the current page is remembered as the most recent one
            bookSummary.setIndex(index);
        }
        showPage(index, true);
    }

    private void showContents() {
        if(bookSummary == null) {
            return;
        }
        // Show the table of contents
        TableOfContentsFragment contents;
        if(encounterContext != null) {
            // The sheet gets the encounter context with true for encounters, or the patient
            // context with false, matching how the book was loaded.
            contents = TableOfContentsFragment.newInstance(encounterContext, true);
        } else {
            contents = TableOfContentsFragment.newInstance(patientContext, false);
        }

        contents.show(getChildFragmentManager(), TABLE_OF_CONTENTS_SHEET_TAG);
    }

    private void refreshContents() {
        TableOfContentsFragment contents = (TableOfContentsFragment)getChildFragmentManager().findFragmentByTag(TABLE_OF_CONTENTS_SHEET_TAG);
        if(contents != null) {
            contents.loadItems();
        }
    }

    private void showContentsIfNeeded() {
        // Only show the first time a book launches and only for encounters and only for multipoint
        if(encounterContext != null) {
            EducationChapter currentBook = getBook();
            // The contents sheet opens on its own only for an encounter book with more than one
            // page that has no stored index and no recorded progress.
            if (bookSummary != null && currentBook != null && bookSummary.getIndex() < 0 && !currentBook.hasProgress() && currentBook.getPointElements().size() > 1) {
                showContents();
            }
        }
    }

    private void observeData() {
        if(getActivity() != null){
            // The titles model is scoped to the activity, so this fragment shares the title list
            // already loaded for the titles screen; its errors use the same toast handling.
            ViewModelProviders.of(getActivity())
                    .get(TitlesViewModel.class)
                    .setErrorListener(new TitlesViewModel.ErrorListener() {
                        @Override
                        public void onServiceError(WebServiceFailedException e) {
                            handleServiceError(e);
                        }
                    });
            observeBookCollection();
        }

        // BookViewModel is scoped to this fragment, so the book survives recreation and is not
        // fetched again on each resume.
        ViewModelProviders.of(this)
                .get(BookViewModel.class)
                .setErrorListener(new BookViewModel.ErrorListener() {
                    @Override
                    public void onError(WebServiceFailedException e) {
                        handleServiceError(e);
                    }
                });
        observeBook();
    }

    private void observeBook() {
        LiveData<EducationChapter> data = null;
        BookViewModel model = ViewModelProviders.of(this)
                .get(BookViewModel.class);

        if(encounterContext != null) {
            // The first call to either getter creates the LiveData and starts the request; later
            // calls return the same LiveData without loading again.
            data = model.getBookForEncounter(titleId, encounterContext);
        } else if(patientContext != null) {
            data = model.getBookForPatient(titleId, patientContext);
        }

        if(data != null) {
            data.observe(this, bookObserver);
            // A value that was loaded earlier is applied right away rather than waiting for the
            // observer.
            if(data.getValue() != null) {
                setBook(data.getValue());
            }
        }
    }

    private void observeBookCollection() {
        if(getActivity() == null) {
            return;
        }
        LiveData<ElementList> list = null;
        TitlesViewModel collection = ViewModelProviders.of(getActivity())
                .get(TitlesViewModel.class);

        if(encounterContext != null) {
            list = collection.getEncounterTitles(encounterContext);
        } else if(patientContext != null) {
            list = collection.getPatientTitles(patientContext);
        }

        if(list != null) {
            list.observe(this, collectionObserver);
            if(list.getValue() != null) {
                // findElement may return a summary or null; with null, showBookIfReady keeps
                // waiting and the spinner stays.
                setBookSummary(list.getValue().findElement(titleId));
            }
        }
    }

    /**
     * The encounter context, which this method returns as a PatientContext, takes precedence, so
     * encounter books use it for web args and deep links.
     */
    private PatientContext getActiveContext() {
        if(encounterContext != null){
            return encounterContext;
        } else if(patientContext != null) {
            return patientContext;
        }
        return null;
    }

    private final Observer<EducationChapter> bookObserver = new Observer<EducationChapter>(){
        public void onChanged(@Nullable EducationChapter book){
            handleBook(book);
        }

        private void handleBook(EducationChapter book) {
            // Null book values are ignored, so an empty post never clears a book that is already
            // shown.
            if(book != null) {
                setBook(book);
            }
        }
    };

    private final Observer<ElementList> collectionObserver = new Observer<ElementList>() {
        @Override
        public void onChanged(@Nullable ElementList elementList) {
            handleCollection(elementList);
        }

        private void handleCollection(ElementList elementList) {
            if(elementList != null) {
                setBookSummary(elementList.findElement(titleId));
            }
        }
    };

    // This will capture state changes in each page
    private boolean handleResultUri(Uri action){
        // Opaque URIs have no query part, and Uri.getQueryParameter throws on them, so they are
        // rejected first.
        if(!action.isHierarchical()){
            return false;
        }

        String actionString = action.getQueryParameter("result");

        // The result query value maps case-insensitively as understand to Done, questions to
        // Question and read to Read; any other value is left unhandled.
        if("understand".equalsIgnoreCase(actionString)){
            recordStatus(ReadStatus.Done);
            return true;
        } else if("questions".equalsIgnoreCase(actionString)){
            recordStatus(ReadStatus.Question);
            return true;
        } else if("read".equalsIgnoreCase(actionString)){
            recordStatus(ReadStatus.Read);
            return true;
        }
        return false;
    }

    private void recordStatus(ReadStatus status) {
        EducationElement currentPage = getCurrentPage();
        if(currentPage != null) {
            // Update the status in the payload, and queue it for syncing if there is a status syncer
            StatusEntry entry = new StatusEntry(status, new Date());
            // The new entry is added to the page's own status list, so the page holds it even when
            // nothing is synced.
            currentPage.getStatusList().add(entry);
            if(statusSyncer != null) {
                // StatusSyncer drops a status that matches the one already being sent or already
                // sent for that page. It sends at once when more than 20 are pending; otherwise it
                // sends after 5 seconds without new statuses.
                statusSyncer.recordStatus(status, currentPage);
            }

            updateCompletion();
        }
    }

    private void updateCompletion() {
        // If any pages are not marked done, the title is incomplete, otherwise it is complete
        if(book != null && bookSummary != null) {
            // The title is complete only if every page's read state is Done, and a missing state
            // counts as Unread; for example, Done, Done, Read gives incomplete. An empty page list
            // counts as complete.
            for(EducationElement element : book.getPointElements()) {
                ReadStatus status = element.getReadState() == null ? ReadStatus.Unread : element.getReadState();
                if(status != ReadStatus.Done) {
                    bookSummary.setTitleComplete(false);
                    return;
                }
            }
            bookSummary.setTitleComplete(true);
        }
    }

    private EducationElement getCurrentPage() {
        if(book == null) {
            return null;
        }
        List<EducationElement> pages = book.getPointElements();
        // Returns null when currentIndex is at or beyond the list size, or when the list is null.
        if(pages != null && pages.size() > currentIndex) {
            return pages.get(currentIndex);
        }

        return null;
    }

    private Integer findPageIndex(String pageId) {
        if(book != null) {
            List<EducationElement> pages = book.getPointElements();
            for (int i = 0; i < pages.size(); i++) {
                // Compares element keys, which may differ from the element id that loadPageWebView
                // sends to the page.
                if (StringUtils.isEqual(pages.get(i).getElementKey(), pageId)) {
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * Receives the web view's link taps, navigation starts and refreshes, and turns them into
     * status updates, deep links, external pages or spinner changes.
     */
    private class WebViewCallbacks extends MyChartWebViewFragmentManager {
        WebViewCallbacks(){}

        @Override
        public boolean handleUri(final MyChartWebViewFragment fragment, Uri uri, boolean isWorkflow) {
            if(isWorkflow) {
                // Workflow URIs carry page results and are handled only through handleResultUri,
                // which returns false for anything it does not recognize.
                return handleResultUri(uri);
            } else if(uri.getScheme().startsWith("epichttp") && getActiveContext() != null) {
                // handle epichttp links
                String orgId = null;
                if (ContextProvider.getInstance().getOrganizationContext() != null
                        && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                    orgId = ContextProvider.getInstance().getOrganizationContext().getOrganization().getOrganizationId();
                }
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class)
                        .handleDeepLink(fragment.getContext(), getActiveContext().getPatient(), uri.toString(), orgId);
                return true;
            } else if (componentHost != null && webViewFragment != null && webViewFragment.getAllowedHosts() != null) {
                // create and show external web view fragment
                ExternalWebViewFragment extWebViewFrag = ExternalWebViewFragment.newInstance(uri, new ArrayList<>(webViewFragment.getAllowedHosts()));
                extWebViewFrag.setListener(new ExternalWebViewFragment.DismissListener() {
                    @Override
                    public void onDismiss() {
                    showServerError(fragment);
                }});
                componentHost.navigateTo(extWebViewFrag, NavigationType.DRILLDOWN);
                return true;
            } else {
                // Returns false when no handler applies, including when there is no host or
                // allowed-host list.
                return false;
            }
        }

        @Override
        public void onNavigated(MyChartWebViewFragment fragment, String uri){

            if(loadingView != null) {
                // Every navigation inside the web view brings the spinner back until the next
                // refresh.
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void refreshFragment(MyChartWebViewFragment fragment){
            if(loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            //On the first load of the page, show the navigation and enable it
            if(!pageLoaded) {
                pageLoaded = true;
                showPage(currentIndex, true);
                setNavigationEnabled(true);
                showContentsIfNeeded();
            }
        }

        @Override
        public void closeFragment(MyChartWebViewFragment fragment){

        }
    }
}
