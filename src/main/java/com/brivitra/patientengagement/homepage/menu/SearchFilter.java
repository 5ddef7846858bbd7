/*
 * Watches the search-bar text, delays the search on a Handler, and matches the normalized query
 * against each shortcut's name and keywords in the configured sections. Each edit cancels the
 * pending search and schedules a new one: it runs at once for empty text and after 200 ms
 * otherwise. The scheduled runnable calls search and passes the list to the ResultsCallback. A
 * null result means there is no query to run, while an empty list means nothing matched. Each
 * matching shortcut becomes one MenuRow whose text bolds every occurrence of the term.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuRow;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used to filter search results for matching strings
 */
public class SearchFilter implements TextWatcher {
    public interface ResultsCallback {
        void onResultsChanged(List<MenuRow> searchResults);
    }

    private ResultsCallback callback;
    private List<MenuSection> menuItems;
    /**
     * Bound to the looper of the thread that creates the filter, so searches and callbacks run on
     * that thread.
     */
    private Handler handler = new Handler();

    /**
     * The most recently scheduled search, kept so the next edit can cancel it.
     */
    private Runnable pendingSearch;

    void setCallback(ResultsCallback callback) {
        this.callback = callback;
    }

    public void setMenuItems(List<MenuSection> menuItems) {
        this.menuItems = menuItems;
    }

    public List<MenuRow> search(String searchTerm) {
        if (StringUtils.isNullOrEmpty(searchTerm)) {
            return null;
        }
        String searchStr = normalize(searchTerm);
        // Normalizing can empty the query; for example, a query made only of characters outside
        // ASCII becomes empty and returns null.
        if (StringUtils.isNullOrEmpty(searchStr)) {
            return null;
        } else {
            List<String> searchTerms = new ArrayList<>();
            searchTerms.add(searchStr);
            return matchItems(searchTerms);
        }
    }

    public List<MenuRow> matchItems(List<String> searchTerms) {
        if (menuItems == null) {
            return null;
        }
        List<MenuRow> results = new ArrayList<>();
        // Sections and their items are walked in order, so results keep menu order before the
        // adapter groups them by header.
        for (MenuSection section : menuItems) {
            for (MenuShortcut shortcut : section.getItems()) {
                List<String> searchStrings = new ArrayList<>();
                // The name is checked before the keywords, so a match on the name takes
                // precedence.
                searchStrings.add(shortcut.getName());
                if (shortcut.getKeywords() != null) {
                    searchStrings.addAll(Arrays.asList(shortcut.getKeywords()));
                }

                boolean matchFound = false;
                // Both loops stop at the first match, so each shortcut gives at most one row.
                for (int i = 0; i < searchStrings.size() && !matchFound; i++) {
                    String searchString = searchStrings.get(i);
                    for (int j = 0; j < searchTerms.size() && !matchFound; j++) {
                        String searchTerm = searchTerms.get(j);
                        // The candidate is normalized and lowercased, and the term is lowercased,
                        // so matching ignores case and accents.
                        String searchStringNormalized = normalize(searchString).toLowerCase();
                        if (searchStringNormalized.contains(searchTerm.toLowerCase())) {
                            // Bolding works on the original, un-normalized candidate text.
                            CharSequence boldFoundSearchTerm = highlightMatches(searchString, searchTerm);

                            CharSequence line1 = boldFoundSearchTerm;
                            CharSequence line2 = null;
                            //When the match isn't the shortcut name itself, show the name with the match below it
                            if (!boldFoundSearchTerm.toString().equalsIgnoreCase(shortcut.getName())) {
                                line1 = shortcut.getName();
                                line2 = boldFoundSearchTerm;
                            }

                            results.add(new MenuRow(shortcut,
                                    section,
                                    line1,
                                    line2,
                                    shortcut.getIconDescriptor())
                            );
                            matchFound = true;
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Replaces all accented characters with their plain counterparts
     */
    private String normalize(String str) {
        // NFD splits accented letters into a base letter plus combining marks, and the next line
        // removes every non-ASCII character, including those marks.
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[^\\p{ASCII}]", "");
        return str;
    }

    public CharSequence highlightMatches(String fromSearchString, String searchTerm) {
        Spannable wordToSpan = new SpannableString(fromSearchString);
        boolean found;
        if (StringUtils.isNullOrEmpty(searchTerm)) {
            return  wordToSpan;
        } else {
            int startPos = 0;
            do {
                found = false;
                // Case-insensitive search starting at startPos, which then moves past each match,
                // so matches never overlap. Example: aaaa with aa bolds characters 0 to 2 and 2 to
                // 4.
                int index = fromSearchString.toLowerCase().indexOf(searchTerm.toLowerCase(), startPos);
                if (index != -1) {
                    found = true;
                    wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchTerm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPos = index + searchTerm.length();
                }
            } while (found);
            return wordToSpan;
        }
    }

    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    public void onTextChanged(final CharSequence text, int start, int before, int count) {
        // Drops the search scheduled by the previous edit if it has not run yet.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }

        // Captures the text as it was at this edit.
        pendingSearch = new Runnable() {
            @Override
            public void run() {
                // With no callback set, the scheduled search does nothing.
                if (callback != null) {
                    List<MenuRow> searchResults = search(text.toString());
                    callback.onResultsChanged(searchResults);
                }
            }
        };

        // Empty text is still posted rather than run inline, so results always arrive from the
        // handler's queue.
        if (StringUtils.isNullOrEmpty(text)) {
            //Run immediately when the search is cleared
            handler.post(pendingSearch);
        } else {
            // Wait 200ms before running the search, so it isn't run for every typed character
            handler.postDelayed(pendingSearch, 200);
        }
    }

    public void afterTextChanged(Editable s) {
    }
}
