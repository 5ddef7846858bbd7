/*
 * Tests the education titles list two ways. One case loads titles from a local portal through the
 * view model and binds every adapter row the way a RecyclerView would, then checks the visible
 * order. The other feeds parsed titles straight into the adapter in grouped mode and checks the
 * header and row view types. Both rely on setTitles ordering titles by assigned time, newest
 * first, with an undated title last.
 */
package com.brivitra.patientengagement.education.titles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.education.models.ElementList;
import com.brivitra.patientengagement.education.models.ElementState;
import epic.mychart.android.library.utilities.CorePortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EducationTitlesTest {

    /**
     * The titles are listed out of order: the undated one comes first and the completed one is
     * older than the open one, so only sorting can produce the expected order.
     */
    private static final String TITLES = "["
            + "{\"ElementId\":\"E3\",\"DisplayName\":\"Undated Leaflet\"},"
            + "{\"ElementId\":\"E1\",\"DisplayName\":\"Heart Health\",\"TitleAssignedAt\":\"2030-03-01T10:00:00Z\",\"IsTitleComplete\":true},"
            + "{\"ElementId\":\"E2\",\"DisplayName\":\"Diabetes Basics\",\"TitleAssignedAt\":\"2030-03-05T10:00:00Z\"}"
            + "]";

    @Test
    public void educationListsThePatientsTitlesNewestFirst() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2018Features>4096</Available2018Features>", "EDUCATIONLIST");
            Context context = RuntimeEnvironment.getApplication();
            // The reply nests the shared array under PatientEducationList.ChildEducationElements,
            // the shape the view model reads.
            portal.publish("rest_2018/0/Education/GetEducationTitles", "application/json",
                    "{\"PatientEducationList\":{\"ChildEducationElements\":" + TITLES + "}}");

            // as the titles fragment asks its model and fills its list
            final ElementList[] loaded = new ElementList[1];
            // A one-slot array lets the lambda store the loaded value. observeForever needs no
            // lifecycle owner, and idleUntil keeps running pending work until the value arrives.
            new TitlesViewModel().getPatientTitles(Session.getPatientContext()).observeForever(value -> loaded[0] = value);
            CorePortal.idleUntil(() -> loaded[0] != null);
            // Null constructor arguments are enough because no row is clicked. Passing false gives
            // the flat list without the group headers that true adds in the second test.
            TitlesAdapter adapter = new TitlesAdapter(null, null);
            adapter.setTitles(loaded[0].getElements(), false);

            FrameLayout parent = new FrameLayout(context);
            List<String> shown = new ArrayList<>();
            // Creates and binds each position with its own view type, as RecyclerView would, then
            // collects all the text in the row's view.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                shown.add(CorePortal.texts(holder.itemView));
            }
            // The recorded portal requests serve as the failure message, so a short list shows
            // what was fetched.
            assertEquals(CorePortal.requests(portal), 3, shown.size());
            assertTrue(shown.toString(), shown.get(0).contains("Diabetes Basics"));
            assertTrue(shown.toString(), shown.get(1).contains("Heart Health"));
            assertTrue(shown.toString(), shown.get(2).contains("Undated Leaflet"));
        }
    }

    @Test
    public void encounterTitlesAreGroupedInProgressBeforeCompleted() {
        // Puts a newer completed title ahead of the shared three by splicing it before the shared
        // array's contents, with substring dropping that array's opening bracket.
        List<ElementState> titles = new ArrayList<>(Arrays.asList(GsonUtil.getGson().fromJson("["
                + "{\"ElementId\":\"E4\",\"DisplayName\":\"Walking Plan\",\"TitleAssignedAt\":\"2030-03-07T10:00:00Z\",\"IsTitleComplete\":true},"
                + TITLES.substring(1), ElementState[].class)));
        TitlesAdapter adapter = new TitlesAdapter(null, null);

        // Grouped mode puts the open titles under one header and the completed titles under
        // another, each group newest first.
        adapter.setTitles(titles, true);

        // in-progress header, Diabetes (5 Mar), Undated; completed header, Walking (7 Mar), Heart (1 Mar)
        assertEquals(6, adapter.getItemCount());
        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // Types 0 and 2 are the two headers, and types 1 and 3 are the rows under each.
        assertEquals("[0, 1, 1, 2, 3, 3]", Arrays.toString(types));

        // With only the completed title there is no in-progress header at all, so an empty group
        // gets no header.
        adapter.setTitles(new ArrayList<>(titles.subList(0, 1)), true);
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(0));
    }
}
