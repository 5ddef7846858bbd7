/*
 * Callbacks the sticky header decoration uses to map list positions to sections, get and bind the
 * single header view, and report where it is drawn or cleared.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.view.View;

interface IStickyHeaderDelegate {

    int getSectionIndexForItem(int position);

    View getStickyHeaderView(Context context, int sectionIndex);

    void clearHeader();

    void showHeader(int sectionIndex, int headerHeight, View headerView);

    void bindStickyHeader(View headerView, int sectionIndex);

    boolean sectionHasHeader(int sectionIndex);
}
