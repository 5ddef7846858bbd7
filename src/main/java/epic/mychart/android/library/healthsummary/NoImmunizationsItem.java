package epic.mychart.android.library.healthsummary;

/**
 * Fake item to hold info about not having immunizations
 */
public class NoImmunizationsItem extends HealthSummaryItem {

}
