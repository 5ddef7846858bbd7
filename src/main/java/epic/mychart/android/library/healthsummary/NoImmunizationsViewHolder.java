package epic.mychart.android.library.healthsummary;

import android.view.View;

/**
 * ViewHolder class for the notice shown when there are no immunizations.
 */
public class NoImmunizationsViewHolder extends HealthSummaryViewHolder {
    /**
     * Binds nothing itself; the notice layout carries its own content.
     */
    public NoImmunizationsViewHolder(View view) {
        super(view);
    }
}
