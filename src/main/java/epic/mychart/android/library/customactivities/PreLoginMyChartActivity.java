package epic.mychart.android.library.customactivities;

/**
 * Base class of the screens shown before the user has logged in (splash, login, terms and
 * conditions, server selection). They run the same data life cycle as every
 * {@link MyChartActivity} and set their content views themselves.
 */
public abstract class PreLoginMyChartActivity extends MyChartActivity
{
}
