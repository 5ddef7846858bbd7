/*
 * Holds the observable display state of one collapsible section of appointment rows, generic over
 * the row view model type. Subclasses fill state in bind. reset collapses the section and clears
 * its subtitle and rows but keeps the title. state starts null, so reset does nothing until a
 * subclass has set a SectionState.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to represent a section of appointments
 */
public abstract class AppointmentSectionViewModel<RowViewModelType> {

    /**
     * Observers receive a SectionState; the value is null until bind sets one.
     */
    public final PEChangeObservable<SectionState<RowViewModelType>> state = new PEChangeObservable<>(null);

    public abstract void bind(Appointment appointment);

    public void reset() {
        SectionState<RowViewModelType> innerState = state.getValue();
        if (innerState == null) {
            return;
        }
        // The existing SectionState is changed in place and then set again, so observers are
        // handed the updated object.
        innerState.setCollapsed(true);
        innerState.setSubtitle(null);
        innerState.setRows(new ArrayList<RowViewModelType>());
        state.setValue(innerState);
    }

    /**
     * Title and subtitle are kept as TextProviders and resolved against a Context only when read;
     * the getters return null when none is set.
     */
    public static final class SectionState<RowViewModelType> {
        private TextProvider title;
        private TextProvider subtitle;
        private List<RowViewModelType> rows = new ArrayList<>();
        private boolean collapsed;

        public String getTitle(Context context) {
            return title == null ? null : title.getText(context);
        }

        public void setTitle(TextProvider title) {
            this.title = title;
        }

        public String getSubtitle(Context context) {
            return subtitle == null ? null : subtitle.getText(context);
        }

        public void setSubtitle(TextProvider subtitle) {
            this.subtitle = subtitle;
        }

        public List<RowViewModelType> getRows() {
            return rows;
        }

        public void setRows(List<RowViewModelType> rows) {
            this.rows = rows;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }
    }
}
