package epic.mychart.android.library.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.WebServer;
import portal.PortalServer;

/**
 * The tests' one way to sign in: signs a patient in through the app's own sign-in flow
 * (AuthenticationService.libraryLogin) against the portal stand-in, whose web services are under {@code rest/};
 * and the waits and looks the tests share.
 */
public final class CorePortal {

    /**
     * Only static helpers; no instances.
     */
    private CorePortal() {
    }

    /** The organization "North Clinic"; its web services are on the stand-in under rest/ (rest/authenticate...). */
    public static WebServer organization(PortalServer portal) {
        // getUrl() is joined with no separator, so it is taken to end in a slash; the
        // organization's URL is then "<url>rest".
        return XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                + portal.getUrl() + "rest</url></WebServer></ArrayOfWebServer>", "WebServer", WebServer.class).getObjects().get(0);
    }

    /**
     * Makes the stand-in answer a sign-in of "Pat Doe" (account WPR1, a patient, idle timeout one minute, ticket
     * timeout twenty minutes) with the status (a LoginResult name, e.g. Success or Failed), and the organization's
     * wording (rest/customStrings) with an empty list. {@code answer} holds more elements of the answer, which win
     * over the ones before (feature bits such as {@code <Available2017Features>64</Available2017Features>},
     * {@code <IsCareCompanionEnrolled>true</IsCareCompanionEnrolled>}, {@code <ShowTerms>NEWTERMS</ShowTerms>});
     * {@code enabledFeatures} are the account's security points.
     */
    public static void publishSignIn(PortalServer portal, String status, String answer, String... enabledFeatures) {
        // Each security point becomes one <string> element.
        StringBuilder features = new StringBuilder();
        for (String feature : enabledFeatures) {
            features.append("<string>").append(feature).append("</string>");
        }
        portal.publish("rest/authenticate", "text/xml", "<AuthenticateResponse>"
                + "<Status>" + status + "</Status><Ticket>TICKET1</Ticket><AccountID>WPR1</AccountID><Name>Pat Doe</Name>"
                + "<IsPatient>true</IsPatient><ShowTerms>DONOTSHOW</ShowTerms>"
                + "<DeviceTimeout>1</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "<EnabledFeatures>" + features + "</EnabledFeatures>" + answer
                + "</AuthenticateResponse>");
        // An empty dictionary: no custom wording overrides.
        portal.publish("rest/customStrings", "text/xml", "<dict></dict>");
    }

    /** Signs in as {@link #signIn(PortalServer, String, String, String...)} does, with no more answer and no security points. */
    public static PatientContext signIn(PortalServer portal, String patientAccesses) throws Exception {
        // No extra answer elements and no security points.
        return signIn(portal, patientAccesses, "");
    }

    /**
     * Signs in the patient that {@link #publishSignIn} describes. {@code patientAccesses} is the portal's list of
     * the accounts the user may also open (PatientAccess elements; the user then has PROXYACCESS), or null for none.
     *
     * @return the context of the user's own patient record
     */
    public static PatientContext signIn(PortalServer portal, String patientAccesses, String answer, String... enabledFeatures) throws Exception {
        // Non-null patientAccesses adds a PROXYACCESS EnabledFeatures element to the answer.
        publishSignIn(portal, "Success", answer + (patientAccesses == null ? ""
                : "<EnabledFeatures><string>PROXYACCESS</string></EnabledFeatures>"), enabledFeatures);
        if (patientAccesses != null) {
            // Published only for proxy users; the caller's elements are wrapped in
            // ArrayOfPatientAccess.
            portal.publish("rest/patientAccesses", "text/xml", "<ArrayOfPatientAccess>" + patientAccesses + "</ArrayOfPatientAccess>");
        }
        // MIN_VALUE marks "no result yet", as it equals neither RESULT_OK (-1) nor RESULT_CANCELED
        // (0); arrays let the anonymous host write back.
        final int[] result = {Integer.MIN_VALUE};
        final Intent[] data = new Intent[1];
        AuthenticationService.LoginActivityHost host = new AuthenticationService.LoginActivityHost() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                // Any extra screen during sign-in fails at once instead of waiting out the
                // timeout.
                throw new AssertionError("sign-in asked for another screen: " + intent);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                result[0] = resultCode;
                data[0] = intent;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                // This host offers no fragment manager.
                return null;
            }
        };
        // The user accepts the licence agreement that the app's start shows first.
        Robolectric.buildActivity(EulaActivity.class).setup().get().findViewById(R.id.EULA_Accept).performClick();
        // The result comes back through host.onActivityResult.
        AuthenticationService.libraryLogin(host, "pat", "secret", organization(portal), 7);
        // If no result arrives within idleUntil's rounds, result stays MIN_VALUE and the check
        // below throws with the request log.
        idleUntil(() -> result[0] != Integer.MIN_VALUE);
        if (result[0] != Activity.RESULT_OK) {
            throw new AssertionError("sign-in failed: " + result[0] + " " + AuthenticationService.parseLoginResult(data[0]) + "\n" + requests(portal));
        }
        return Session.getPatientContext();
    }

    /**
     * Loads the signed-in patient's current (bedside) encounter "CSN7" through the now component, as the
     * patient screen does, with the given activities, and returns its context.
     */
    public static EncounterContext nowEncounter(PortalServer portal, String... activities) throws InterruptedException {
        // A comma goes before every entry but the first; each activity is both Name and Activity,
        // e.g. ("A","B") gives {"Name":"A","Activity":"A"},{"Name":"B","Activity":"B"}. Names are
        // inserted unescaped, so they must not contain quotes.
        StringBuilder features = new StringBuilder();
        for (String activity : activities) {
            features.append(features.length() == 0 ? "" : ",").append("{\"Name\":\"").append(activity).append("\",\"Activity\":\"").append(activity).append("\"}");
        }
        portal.publish("rest_2018/0/Now/GetCurrentContext", "application/json", "{\"Encounter\":{"
                + "\"NowContextID\":\"1\",\"ContactSerialNumber\":\"CSN7\",\"UniqueContactIdentifier\":\"UCI7\","
                + "\"Features\":[" + features + "]}}");
        final PatientContext patient = Session.getPatientContext();
        // An array so the callback can set it.
        final boolean[] loaded = {false};
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class)
                .loadActivities(patient, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                    @Override
                    public void myChartNowActivitiesLoaded(List<String> loadedActivities) {
                        loaded[0] = true;
                    }

                    @Override
                    public void myChartNowActivitiesError(int errorCode) {
                        // A load error fails the test instead of waiting out idleUntil.
                        throw new AssertionError("the current encounter did not load: " + requests(portal));
                    }
                });
        idleUntil(() -> loaded[0]);
        // The bedside context is looked up by CSN7, the serial number published above.
        return ContextProvider.getInstance().getBedsideContext(patient.getOrganization(), patient.getUser(), patient.getPatient(), "CSN7");
    }

    /** The value written to a parcel and read back, as Android hands it to another screen. */
    public static <T extends Parcelable> T throughAParcel(T value) {
        // Data position is reset to 0 before reading; the value's class loader lets the reader
        // find its creator. The result is the object read back, not the one passed in.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T passed = parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return passed;
    }

    /** Every visible text under the view, in layout order, joined by " | ". */
    public static String texts(View view) {
        // Hidden or gone views give nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each TextView adds its text plus " | ", even when empty, e.g. "A | B | ".
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " | " : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The visible text view under root whose text or hint is the given text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact match on text or hint, not a substring.
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || (((TextView) root).getHint() != null && text.contentEquals(((TextView) root).getHint())))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The requests the portal received, one "METHOD path?query" a line, with POST bodies. */
    public static String requests(PortalServer portal) {
        StringBuilder out = new StringBuilder();
        for (PortalServer.Request request : portal.getRequests()) {
            // "?query" is added only when a query exists.
            out.append(request.method).append(' ').append(request.path).append(request.query == null ? "" : "?" + request.query);
            if (request.body != null && !request.body.isEmpty()) {
                out.append(' ').append(request.body);
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** The first request the portal received whose path ends with the given end, or null. */
    public static PortalServer.Request request(PortalServer portal, String pathEnd) {
        // The first in the order the portal received them.
        return portal.getRequests().stream().filter(r -> r.path.endsWith(pathEnd)).findFirst().orElse(null);
    }

    /** Lets the app's background requests finish and their results reach the main thread. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // The sleep gives background threads real time; idleFor moves the main looper's clock
            // 50 ms and runs what is due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Idles until the condition holds, at most a thousand rounds; returns whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, at least 10 s of real sleep and 50 s of looper time. The condition
        // is checked before each round, and a timeout returns false instead of throwing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        return condition.getAsBoolean();
    }

    /** Idles until the screen shows the text. */
    public static void idleUntilShown(View screen, String text) throws InterruptedException {
        // Substring match on the joined texts, so part of a longer text also counts.
        idleUntil(() -> texts(screen).contains(text));
    }
}
