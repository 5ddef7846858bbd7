package epic.mychart.android.library.api.general;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.Locale;

/**
 * This class defines the public interface for a Library integration.
 */
public class WPAPIMyChartLibrary extends MyChartManager {
    private Class<? extends Activity> mainActivityClass = null;
    private Class<? extends Activity> idleTimeoutActivityClass = null;
    private boolean idleTimeoutActivityClassSet = false;
    private WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback appointmentArrivalCallback;

    private WPAPIMyChartLibrary() {
    }

    /**
     * Returns the WPAPIMyChartLibrary instance only if the library has been initialized.
     *
     * @return The WPAPIMyChartLibrary instance, if it has been initialized. Null if has not been initialized.
     */
    public static WPAPIMyChartLibrary getMyChartLibrary() {
        //We MUST have already called WPAPIMyChartLibrary.initializeMyChartLibrary()
        if (sMyChartManager != null && sMyChartManager instanceof WPAPIMyChartLibrary) {
            return (WPAPIMyChartLibrary)sMyChartManager;
        } else {
            return null;
        }
    }

    /**
     * Initializes the library. This must be called once, before any other use of the library.
     *
     * @param app The instance of <code>Application</code> that the library is initialized with.
     * @throws java.lang.Exception The exception that is thrown if the initializer is called twice.
     */
    public static void initializeMyChartLibrary(Application app) throws Exception {
        // Initialization is one-time; a second call throws instead of replacing the manager.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }
        // The static manager is assigned before init runs, so it is already set if init fails
        // partway.
        sMyChartManager = new WPAPIMyChartLibrary();
        sMyChartManager.init(app);
    }

    /**
     * Returns true if taking screenshots is allowed in the application.
     */
    public static boolean isScreenshotEnabled() throws Exception {
        // The static getMyChartManager call is declared to throw, which is why this method and
        // setScreenshotEnabled declare Exception.
        return getMyChartManager().isScreenshotEnabledInternal();
    }

    /**
     * Can enable or disable screenshots.
     * @param activity The current activity.
     * @param enabled Indicate whether or not to enable screenshots in the library
     */
    public static void setScreenshotEnabled(Activity activity, boolean enabled) throws Exception {
        getMyChartManager().setScreenshotEnabledInternal(activity, enabled);
    }

    /**
     * Sets the Activity that is started as the main activity of the library.
     *
     * @param mainActivityClass The class of the activity to start.
     */
    public void setMainActivityClass(Class<? extends Activity> mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    /**
     * Returns an Intent for the main activity class if one was set, otherwise the default main activity Intent.
     */
    @Override
    protected Intent getMainActivityIntent(Context context, boolean refreshOrgList, IPEPerson defaultPerson) {
        // A custom main activity takes precedence and is started without the refreshOrgList or
        // defaultPerson arguments.
        if (mainActivityClass != null) {
            return new Intent(context, mainActivityClass);
        }
        return super.getMainActivityIntent(context, refreshOrgList, defaultPerson);
    }

    /**
     * Sets the Activity that is started when the user has timed out due to being idle for too long.
     *
     * @param idleTimeoutActivityClass The class of the activity to start when the user timed out.
     */
    public void setIdleTimeoutActivityClass(Class<? extends Activity> idleTimeoutActivityClass) {
        this.idleTimeoutActivityClass = idleTimeoutActivityClass;
        // A separate flag is used so that setting null explicitly is kept and returned instead of
        // falling back to the default.
        idleTimeoutActivityClassSet = true;
    }

    /**
     * Removes any Activity class set using setIdleTimeoutActivityClass(), so that the default idle timeout
     * Activity is used again.
     */
    public void useDefaultIdleTimeoutActivityClass() {
        // Clearing the flag is what restores the default; setting the class to null alone would
        // not.
        this.idleTimeoutActivityClass = null;
        this.idleTimeoutActivityClassSet = false;
    }

    /**
     * Returns the activity class set using setIdleTimeoutActivityClass, or the default one if none was set.
     *
     * @return The activity class to start when idle timeout occurs.
     */
    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        // When the flag is set, the stored class is returned as it is, even if it is null.
        if (idleTimeoutActivityClassSet) {
            return idleTimeoutActivityClass;
        }
        return super.getIdleTimeoutActivityClass();
    }

    /**
     * This method allows you to supply your own appointment arrival callback.
     *
     * @param callback An object that implements IWPAppointmentArrivalCallback.
     */
    public void setAppointmentArrivalCallback(WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback callback) {
        this.appointmentArrivalCallback = callback;
    }

    /**
     * Returns the callback set using setAppointmentArrivalCallback, or the default one if none was set.
     */
    @Override
    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback(){
        // A null callback falls back to the default one, so passing null restores default
        // behaviour.
        if(appointmentArrivalCallback != null){
            return appointmentArrivalCallback;
        }
        return super.getAppointmentArrivalCallback();
    }

    /**
     * Call this to change the locale only for the text of MyChart.
     *
     * @param context The activity's context.
     * @param override An override to have the text of MyChart presented in the specified locale instead of the default
     *                 device-specified locale.
     */
    public void setLanguageLocaleOverride(Context context, Locale override){
        setLanguageLocaleOverrideInternal(context, override);
    }

    /**
     * Call this to change the locale only for the formatting (dates, measurements, etc.) of MyChart.
     *
     * @param context The activity's context.
     * @param override An override to format data in the specified locale instead of the default device-specified
     *                 locale.
     */
    public void setFormatterLocaleOverride(Context context, Locale override){
        setFormatterLocaleOverrideInternal(context, override);
    }

    /**
     * Call this to obtain the value that has been set using {@link WPAPIMyChartLibrary#setLanguageLocaleOverride(Context, Locale)}
     *
     * @return      The language locale override.
     */
    public Locale getLanguageLocaleOverride(){
        return getLanguageLocaleOverrideInternal();
    }

    /**
     * Call this to obtain the value that has been set using {@link WPAPIMyChartLibrary#setFormatterLocaleOverride(Context, Locale)}
     *
     * @return      The formatter locale override.
     */
    public Locale getFormatterLocaleOverride(){
        return getFormatterLocaleOverrideInternal();
    }

    /**
     * Returns the language locale used by MyChart.
     *
     * @return      The current language locale.
     */
    public Locale getMyChartLanguageLocale() {
        return getMyChartLanguageLocaleInternal();
    }

    /**
     * Returns the formatter locale used by MyChart.
     *
     * @return      The current formatter locale.
     */
    public Locale getMyChartFormatterLocale() {
        return getMyChartFormatterLocaleInternal();
    }
}
