package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TlsSocketFactory;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticationRequest;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.DeviceAuthenticateRequest;
import epic.mychart.android.library.general.PasswordAuthenticateRequest;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsState;
import epic.mychart.android.library.general.TokenAuthenticationRequest;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.WebServerPreferences;
import epic.mychart.android.library.springboard.SpringboardDataCache;
import epic.mychart.android.library.utilities.BitmapSampler.SampledBitmap;
import epic.mychart.android.library.utilities.ServiceTask.ServiceVersion;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Makes calls to the web services using HttpURLConnection.
 * <p/>
 * The results of each call are stored in the result holder.
 */
public final class WebServiceClient
{
    private final ServiceResult resultHolder = new ServiceResult();

    /**
     * Gets the result holder that will be populated with the data
     * from the next response from the web service
     *
     * @return The resultHolder to be populated
     */
    public ServiceResult getResultHolder()
    {
        return resultHolder;
    }

    /**
     * Constructor.
     *
     * @param method The method name of the resultHolder.
     */
    public WebServiceClient(final String method)
    {
        resultHolder.setMethod(method);
    }

    /**
     * Gets a response from the web service.
     * <br/><br/>
     * The xml response is stored in the resultHolder.
     *
     * @param action The method to call.
     */
    final void requestService(final String action, final int accountIndex, final String[] subPaths, final ServiceVersion version)
    {
        fetchUrl(buildUrl(action, accountIndex, subPaths, version), true);
    }

    private void requestService(final String action, final int accountIndex, final ServiceVersion version)
    {
        requestService(action, accountIndex, null, version);
    }

    /**
     * Gets a response from the web service for a specific URL.
     * <br/><br/>
     * The xml response is stored in the resultHolder.
     *
     * @param url       the url to connect to
     * @param timeoutMs the desired timeout in milliseconds, or a negative value for the default
     */
    private void fetchUrl(final URL url, final boolean requiresAuthorization, int timeoutMs)
    {
        // buildUrl returns null on a malformed URL and has already recorded the error, so nothing
        // more is set here.
        if (url == null)
        {
            return;
        }

        if (timeoutMs < 0)
        {
            // Any negative timeout becomes 30000 ms.
            timeoutMs = 30000;
        }
        HttpURLConnection request = openConnection(url, requiresAuthorization, timeoutMs);
        if (request != null)
        {
            try
            {
                request.setDoInput(true);
                request.setDoOutput(false);
                finishConnection(request);
            }
            catch (Throwable t)
            {
                resultHolder.setError(t);
            }
            finally
            {
                request.disconnect();
            }
        }
    }

    private void fetchUrl(final URL url, final boolean requiresAuthorization)
    {
        fetchUrl(url, requiresAuthorization, 30000);
    }

    /**
     * Gets a response from the web service for a specific URL with a desired timeout
     *
     * @param url       the url to connect to
     * @param timeoutMs the desired timeout in milliseconds
     */
    void fetchUrl(final String url, final int timeoutMs)
    {
        try
        {
            fetchUrl(new URL(url), false, timeoutMs);

        }
        catch (MalformedURLException e)
        {
            resultHolder.setError(e);
        }
    }

    /**
     * Fetch a web service from a specific url with the default timeout period
     *
     * @param url the url to connect to
     */
    private void fetchDefault(final String url)
    {
        fetchUrl(url, -1);
    }

    /**
     * Posts a message to the web service.
     * <br/><br/>
     * The xml response is stored in the resultHolder.
     *
     * @param action The method to call.
     */
    final void requestService(final String action, final String message, final int accountIndex, final ServiceVersion serviceVersion)
    {
        requestService(action, message, null, accountIndex, serviceVersion);
    }

    /**
     * Posts a message to the web service.
     * <p/>
     * The xml response is stored in the resultHolder.
     *
     * @param action The method to call.
     */
    final void requestService(final String action, final String message, final String alternateURL, final int accountIndex, final ServiceVersion version)
    {
        URL url = buildUrl(alternateURL, action, accountIndex, null, version);
        postXml(url, message, true, null);
    }

    /**
     * Posts the xml to the alternateUrl/action with the X-Epic-DeviceID header.
     *
     * @param alternateUrl the web service url.
     * @param deviceId     the mobile devices unique id
     * @param action       the name of the action
     * @param xml          the XML to send
     * @param version      the MyChart service version
     */
    public final void postWithDeviceId(final String alternateUrl, final String deviceId, final String action, final String xml, final ServiceVersion version)
    {
        URL url = buildUrl(alternateUrl, action, -1, null, version);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Epic-DeviceID", deviceId);
        // Device-id posts allow 300000 ms, which is five minutes, instead of the usual 30000 ms.
        postXml(url, xml, false, headers, 300000);
    }

    /**
     * Posts the XML to the supplied endpoint.
     */
    private void postXml(final URL url, final String xml, final boolean requiresAuthorization, final Map<String, String> headers)
    {
        postXml(url, xml, requiresAuthorization, headers, 30000);
    }

    /**
     * Posts the XML to the supplied endpoint.
     */
    private void postXml(final URL url, final String xml, final boolean requiresAuthorization, final Map<String, String> headers, int timeoutMs)
    {
        HttpURLConnection request = openConnection(url, requiresAuthorization, timeoutMs);
        if (request != null)
        {
            DataOutputStream writer = null;
            try
            {
                request.setDoInput(true);
                request.setDoOutput(true);
                // A chunk length of 0 requests the default chunk size, so the body is streamed
                // rather than buffered to compute a length.
                request.setChunkedStreamingMode(0);

                request.setRequestProperty("Content-Type", "text/xml");

                if (headers != null)
                {
                    for (Map.Entry<String, String> entry : headers.entrySet())
                    {
                        request.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // The method and headers must be set before getOutputStream, because that call
                // connects and later changes throw.
                request.setRequestMethod("POST");

                // Post the xml to the web service
                writer = new DataOutputStream(request.getOutputStream());
                writer.write(TextHelper.encodeToBytes(xml));

                finishConnection(request);

            }
            catch (Throwable t)
            {
                resultHolder.setError(t);
            }
            finally
            {
                IOUtils.closeQuietly(writer);
                request.disconnect();
            }
        }
    }

    /**
     * Posts the XML to the supplied URL given as a String
     */
    final void postXml(final String urlStr, final String xml, final HashMap<String, String> headers)
    {
        try
        {
            final URL url = new URL(urlStr);
            postXml(url, xml, false, headers);
        }
        catch (MalformedURLException e)
        {
            resultHolder.setError(e);
        }
    }

    /**
     * Posts the xml data stream to the supplied url. The inputStreamSource generates the data as needed.
     *
     * @param url               the webservice endpoint url
     * @param inputStreamSource the source of the data stream.
     * @param accountIndex       the MyChart account index
     * @param serviceVersion    the MyChart service version
     */
    void postXmlStream(final String url, final DataStreamSource inputStreamSource, final int accountIndex, final ServiceVersion serviceVersion)
    {
        HttpURLConnection request;
        try
        {
            // A null URL from buildUrl fails inside openConnection, which records the error and
            // returns null.
            request = openConnection(buildUrl(url, accountIndex, null, serviceVersion), true);
        }
        catch (Exception e)
        {
            resultHolder.setError(e);
            return;
        }

        if (request != null)
        {
            DataOutputStream writer = null;
            try
            {
                request.setDoInput(true);
                request.setDoOutput(true);
                request.setChunkedStreamingMode(0);
                request.setRequestMethod("POST");
                request.setRequestProperty("Content-Type", "text/xml");
                // Post the xml to the web service
                try
                {
                    writer = new DataOutputStream(request.getOutputStream());
                    inputStreamSource.writeTo(writer);
                }
                catch (Throwable t)
                {
                    resultHolder.setError(t);
                }
                finally
                {
                    IOUtils.closeQuietly(writer);
                }

                // The response is read even if writing the stream failed
                finishConnection(request);
            }
            catch (Throwable t)
            {
                resultHolder.setError(t);
            }
            finally
            {
                request.disconnect();
            }
        }

    }

    /**
     * Iterate through a list of endpoints (in order) until one succeeds or they all fail.
     */
    private void tryEndpoints(final String[] endpoints)
    {
        int i = 0;
        boolean success = false;
        if (endpoints == null)
        {
            return;
        }

        // The loop body runs before the length check, so at least one endpoint is always tried. An
        // empty array fails on index 0 and must not be passed.
        do
        {
            // Each attempt starts from a reset holder, so the holder ends up reflecting only the
            // last endpoint tried, whether it succeeded or not.
            resultHolder.reset();
            fetchDefault(endpoints[i]);
            // Stops at the first endpoint whose response counts as successful; later endpoints are
            // not contacted.
            success = resultHolder.isSuccessful();
            ++i;
        }
        while (!success && i < endpoints.length);
    }

    /**
     * Loads an image from the given url. If the image cannot be loaded or sampled, then an error will be set on the result holder.
     *
     * @param url       the url to load the image from.
     * @param maxWidth  the max width that will trigger sub-sampling (0 for full-size image).
     * @param maxHeight the max height that will trigger sub-sampling (0 for full-size image).
     */
    final void loadImage(final String url, final int maxWidth, final int maxHeight)
    {
        loadImage(url, maxWidth, maxHeight, null);
    }

    /**
     * Loads an image from the given url. If the image cannot be loaded or sampled, then an error will be set on the result holder.
     *
     * @param url       the url to load the image from.
     * @param maxWidth  the max width that will trigger sub-sampling (0 for full-size image).
     * @param maxHeight the max height that will trigger sub-sampling (0 for full-size image).
     */
    private void loadImage(final String url, final int maxWidth, final int maxHeight, final SampledBitmap previous)
    {
        loadImage(url, maxWidth, maxHeight, previous, false);
    }

    /**
     * Loads an image from the given url. If the image cannot be loaded or sampled, then an error will be set on the result holder.
     *
     * @param urlString the url to load the image from.
     * @param maxWidth  the max width that will trigger sub-sampling (0 for full-size image).
     * @param maxHeight the max height that will trigger sub-sampling (0 for full-size image).
     * @param previous  the previous attempt to load the image (for partially sampled previews).
     * @param nested    whether this invocation was called from within this method.
     */
    private void loadImage(final String urlString, final int maxWidth, final int maxHeight, final SampledBitmap previous, final boolean nested)
    {
        // Stays the previous attempt if loading fails before decoding
        SampledBitmap result = previous;

        resultHolder.setUrl(urlString);

        // Create the URL request
        URL url;
        HttpURLConnection request = null;
        BufferedInputStream input = null;
        try
        {
            url = new URL(urlString);

            // ~~~~ Make and format the request header
            request = (HttpURLConnection) url.openConnection();
            applySslFactory(request);
            request.setDoInput(true);
            request.setConnectTimeout(30000);
            addCommonHeaders(request);

            // ~~~~ Make the request and read the response
            request.connect();

            // Reads through a 16384-byte buffer.
            input = new BufferedInputStream(request.getInputStream(), 16384); //+16K buffer

            // The stream is consumed exactly once here, so a retry must open a new connection
            // rather than reuse this one.
            result = BitmapSampler.decodeSampled(input, maxWidth, maxHeight, previous);

            if (result == null)
            {
                throw new Exception("Image could not be decoded");
            }
            else if (result.hasBitmap())
            {
                resultHolder.setResponseObject(result.getBitmap());
                resultHolder.setBody("goodResult", true);
            }
        }
        catch (MalformedURLException e)
        {
            resultHolder.setError(e);
            // A malformed URL returns before the retry check, so it is never retried.
            return;
        }
        catch (Exception e)
        {
            resultHolder.setError(e);
        }
        finally
        {
            IOUtils.closeQuietly(input);

            if (request != null)
            {
                request.disconnect();
            }
        }

        // A result that was sampled but produced no bitmap gets one more attempt, seeded with that
        // result. The nested flag caps this at two attempts in total.
        if (result != null && result.isSampled() && !result.hasBitmap())
        {
            // If we are sampled all the way down, but still have nothing on our first attempt, lets try again
            // this time using the un-sampled bitmap (previous) to try to decide our sample sizes for next time.
            if (nested)
            {
                resultHolder.setError(new Exception("Image could not be decoded"));
            }
            else
            {
                loadImage(urlString, maxWidth, maxHeight, result, true);
            }
        }
    }

    /**
     * Loads the phone book from either a user choice on preferences, the cached copy or from the web.
     */
    final void loadPhonebook()
    {
        boolean tryParse = true;
        String xml = "";
        long inst = 0;

        String key;
        if (WebServerPreferences.isCustomServerXml())
        {
            key = AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer);
        }
        else
        {
            key = AppPreferences.getDefaultString(MyChartManager.sPrefKeyPhoneBook);
        }

        // If the phone book is not stale, use the cached phone book.
        if (StringUtils.isNullOrEmpty(key) && !isPhonebookStale())
        {
            xml = AppPreferences.getStringOrDefault("Preference_Phonebook_XML", ""); // Hidden system preference.
            resultHolder.setBody(xml, true);
            resultHolder.setUrl("epicmychart://utilies/DataConnector/getPhonebook");
        }
        // An empty body means either no cache was used or the cache was empty, so the phone book
        // is downloaded.
        if (StringUtils.isNullOrEmpty(resultHolder.getResponseBody()))
        {
            loadPhonebookFrom(key);
            xml = resultHolder.getResponseBody();
            if (!resultHolder.isSuccessful() || resultHolder.hasError() || TextHelper.isNullOrEmpty(xml))
            {
                return;
            }
            // The timestamp is taken only for a fresh download. A cached body leaves tryParse
            // false, so the cache is not rewritten with a new expiry.
            inst = new Date().getTime();
        }
        else
        {
            tryParse = false;
        }

        // Could have not loaded phone book if no web service is available and there is no
        // saved phone book or a user phone book has been chosen.
        if (StringUtils.isNullOrEmpty(resultHolder.getResponseBody()))
        {
            return;
        }

        try
        {
            XmlPullParser parser = XmlUtils.createParser(resultHolder.getResponseBody());
            DataContainer<WebServer> servers = XmlUtils.readTypedList(parser, "WebServer", "ArrayOfWebServer", WebServer.class);
            resultHolder.setResponseObject(servers);
        }
        catch (XmlPullParserException e)
        {
            resultHolder.setError(e);
            return;
        }

        // Pull information from the web server results
        applyServerSettings();

        // We do not want to store the phonebook if the user has made a selection.
        if (tryParse && StringUtils.isNullOrEmpty(key))
        {
            AppPreferences.setString("Preference_Phonebook_XML", resultHolder.getResponseBody());
            // Cached phone book expires after one hour
            AppPreferences.setLong("Preference_Phonebook_Inst", inst + 3600000L);

        }
    }

    /**
     * Logs in a user.
     *
     * @param user                the user's username
     * @param pass                the user's password
     * @param enterpriseId        the enterprise id for the user
     * @param isLoginAuth         boolean to check whether to use Login Service or authentication service
     * @param samlVendorName      SAML vendor name.
     * @param alreadyRedirected   Boolean to indicate whether we got a home redirect message already
     */
    public final void login(final String user, final String pass, final String enterpriseId, final boolean isLoginAuth, final String samlVendorName, boolean alreadyRedirected)
    {
        login(user, pass, enterpriseId, isLoginAuth, samlVendorName, alreadyRedirected, false);
    }


    /**
 * Logs in a user.
 *
 * @param user                the user's username
 * @param pass                the user's password
 * @param enterpriseId        the enterprise id for the user
 * @param isLoginAuth         boolean to check whether to use Login Service or authentication service
 * @param samlVendorName      SAML vendor name.
 * @param alreadyRedirected   whether the redirect message has already occurred
 * @param isDeviceRegistration whether this login is the login that occurs from the device registration process
 */
    public final void login(final String user, final String pass, final String enterpriseId, final boolean isLoginAuth, final String samlVendorName, boolean alreadyRedirected, boolean isDeviceRegistration)
    {
        String request;
        URL url;
        ServiceVersion version;
        String action;

        try
        {
            //this will build the correct request message based on whether we are using the login service or
            //the authentication service.
            AuthenticationRequest requestWrapper;
            if (isLoginAuth)
            {
                requestWrapper = new PasswordAuthenticateRequest(user, pass, enterpriseId);
                version = ServiceVersion.MyChart_2010_Service;
                action = "authenticate";
            }
            else if (!isDeviceRegistration)
            {
                requestWrapper = new TokenAuthenticationRequest(user, pass, enterpriseId);
                version = ServiceVersion.MyChart_2016_Service;
                action = "token/authenticate";
            }
            else
            {
                requestWrapper = new DeviceAuthenticateRequest(user, pass, enterpriseId);
                version = ServiceVersion.MyChart_2015_Service;
                action = "auth/device/authenticate";
            }

            request = requestWrapper.buildRequest(version);
            url = buildUrl(action, -1, null, version);
        }
        catch (Exception e)
        {
            resultHolder.setResponseObject(AuthenticationService.LoginResult.LoginServerError);
            resultHolder.setError(e);
            return;
        }

        boolean userIsLoggedInWithSaml;

        // Store the enterprise id.
        Session.put("keep_websitename", enterpriseId);
        postXml(url, request, false, null);

        //for saml and non-epic server errors, get the error string
        if (!resultHolder.isSuccessful())
        {
            resultHolder.setResponseObject(loginError());
            return;
        }

        // Validate the request.
        String xml = resultHolder.getResponseBody();
        if (StringUtils.isNullOrEmpty(xml))
        {
            resultHolder.setResponseObject(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        // ~~~~ Response is good, parse the ticket information.
        AuthenticateResponse response = XmlUtils.parseObject(xml, "AuthenticateResponse", AuthenticateResponse.class);
        if (response != null)
        {
            // Set to host if we are being pushed to another web server
            if (response.getLoginStatus() == AuthenticationService.LoginResult.RedirectToHome && !alreadyRedirected)
            {
                // The redirect home URL is stored before the retry so that buildUrl for the second
                // attempt resolves against it.
                MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());
                // The retry passes alreadyRedirected as true, so at most one redirect is followed.
                // It passes isDeviceRegistration through, so the second attempt keeps the same
                // request type.
                login(user, pass, enterpriseId, isLoginAuth, samlVendorName, true, isDeviceRegistration);
                return;
            }

            // Error
            if (response.getLoginStatus() != AuthenticationService.LoginResult.Success && response.getLoginStatus() != AuthenticationService.LoginResult.PasswordExpired)
            {
                if (response.getLoginStatus() == AuthenticationService.LoginResult.Failed)
                {
                    WebServer organization = MyChartManager.getOrganization();
                    //if server is configured to have web-based password reset
                    if (response.canRedirectToPasswordReset())
                    {
                        if (!StringUtils.isNullOrEmpty(organization.getPasswordRecoveryUrl()))
                        {
                            resultHolder.setResponseObject(AuthenticationService.LoginResult.MaxAttemptsExceededCanResetPassword);
                        }
                        else
                        {
                            //returned a blank setting so we don't have an endpoint to redirect to
                            resultHolder.setResponseObject(AuthenticationService.LoginResult.MaxAttemptsExceededCannotResetPassword);
                        }
                    }
                    //if server is not configured to have web-based password reset
                    else
                    {
                        //unsuccesful attempts exceeded for this particular patient
                        if (response.isMaxPasswordResetTriesReached())
                        {
                            resultHolder.setResponseObject(AuthenticationService.LoginResult.IncorrectPasswordCannotResetPassword);
                        }
                        else
                        {
                            //not a failed max-tries issue -- it was just an incorrect password. handle as usual
                            resultHolder.setResponseObject(response.getLoginStatus());
                        }
                    }
                }
                else
                {
                    resultHolder.setResponseObject(response.getLoginStatus());
                }
                return;
            }

            // The password is expired and the password services feature is not available, so return the status as an error.
            if (response.getLoginStatus() == AuthenticationService.LoginResult.PasswordExpired && (response.getAvailable2017Features() & AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES.getValue()) != AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES.getValue())
            {

                resultHolder.setResponseObject(response.getLoginStatus());
                return;
            }

            // Read Only - the user must not be able to log in.
            if (response.isReadOnlyServer())
            {
                resultHolder.setResponseObject(AuthenticationService.LoginResult.ReadOnlyServer);
                return;
            }

            if (!alreadyRedirected)
            {
                MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());
            }

            response.updateToken();

            // ~~~~ Cache into session, regardless of current state
            Session.clear(); // Throw out old info
            // A successful login marks the service layer as online again.
            ServiceTask.sOffline = false;
            Session.put("keep_user", response);
            Session.put("keep_auditLog", new AuditLog());

            Session.put("keep_sPatientUsername", user);
            userIsLoggedInWithSaml = isDeviceRegistration || isLoginAuth;
            // The stored flag is the negation of userIsLoggedInWithSaml, and isLoggedInWithSaml is
            // checked right after, so both lines must change together.
            Session.put("keep_userloggedinwithsaml", !userIsLoggedInWithSaml);

            if (Session.isLoggedInWithSaml())
            {
                WebServer.setSamlLogin(samlVendorName);
            }

            Session.put("keep_communityconsentstatus", response.getCommunityConsentStatus());
            Session.put("keep_websitename", enterpriseId);

            // storeSession reads Session.getUser(), so the user must be put before this call.
            storeSession(response, samlVendorName);
        }
        else
        {
            resultHolder.setResponseObject(AuthenticationService.LoginResult.LoginServerError);
        }
    }

    /**
     * Gets a list of the logged-in patient's patient accesses.  This list includes the logged-in patient as well as any proxy
     * accesses.
     *
     * @post adds the list of patient accesses to the session and sets the login result on the result holder.
     */
    public final void loadPatientAccesses()
    {
        List<PatientAccess> accesses = new ArrayList<>();
        AuthenticateResponse loginInfo = Session.getUser();
        if (loginInfo == null)
        {
            // The "NULLACCESS" and "NOACCESS" bodies act as markers for a missing session user and
            // for no accesses.
            resultHolder.setBody("NULLACCESS", true);
            resultHolder.setResponseObject(AuthenticationService.LoginResult.LoginServerError);
            return;
        }

        // If the patient is a patient, add it to the list of accesses.
        if (loginInfo.isPatient())
        {
            PatientAccess patientAccess;

            patientAccess = new PatientAccess(loginInfo);
            accesses.add(patientAccess);
        }


        // See if the user has been granted proxy access.
        String xml = null;
        if (loginInfo.getEnabledFeatures().contains("PROXYACCESS"))
        {
            resultHolder.reset();
            requestService("patientAccesses", -1, ServiceTask.ServiceVersion.MyChart_2010_Service);
            if (!resultHolder.isSuccessful())
            {
                resultHolder.setResponseObject(loginError());
                return;
            }
            xml = resultHolder.getResponseBody();
            if (StringUtils.isNullOrEmpty(xml))
            {
                resultHolder.setResponseObject(AuthenticationService.LoginResult.LoginServerError);
                return;
            }

            accesses.addAll(XmlUtils.parseListFromString(xml, "PatientAccess", PatientAccess.class).getObjects());
        }

        // At this point, the user has no access. The user needs to know.
        if (accesses.size() == 0)
        {
            resultHolder.setBody("NOACCESS", true);
            resultHolder.setResponseObject(AuthenticationService.LoginResult.NoPatientAccess);
            return;
        }

        // Store an AccountID in each access object.
        List<String> urls = new ArrayList<>();
        int index = 0;
        for (PatientAccess access : accesses)
        {
            String accountID;

            // If the accountID is blank, request it from the server.
            if (access.getAccountId().length() == 0)
            {
                //iLocalUserIndex is the index of the patient account that is being viewed by the user.
                //Set temporarily to this access during loop because the next server call looks for patientInformation of access account
                //specified in iLocalUserIndex.
                Session.put("iLocalUserIndex", index);

                resultHolder.reset();
                requestService("patientInformation", index, ServiceTask.ServiceVersion.MyChart_2010_Service);
                xml = resultHolder.getResponseBody();
                if (resultHolder.isSuccessful() && !StringUtils.isNullOrEmpty(xml))
                {
                    accountID = XmlUtils.getElementText(xml, "AccountID");
                }
                else
                {
                    // When the lookup fails, a placeholder id is used instead. For example, index
                    // 2 gives "tempWPR2".
                    accountID = "tempWPR" + index;
                    resultHolder.setBody(accountID, true);
                }

                access.setAccountId(accountID);
            }

            // Capture the home url of the access to store it for the duration of the session.
            urls.add(access.getHomeUrl());

            // Every position is equivalent to the index in our list.
            access.setPosition(index);

            if (!PersonalizeHelper.hasPreferencesEditAccess())
            {
                access.setNickname(ViewUtil.getStoredString(access.getAccountId()));
            }

            // Iterate the index.
            ++index;
        }

        //After calling the relevant web service for patient accesses, we'll have the home URLs.
        //Call MyChartManager to set the home URLs so we have access to them on the Accounts page.
        MyChartManager.setHomeUrls(urls);

        // Set index to 0 if we are not a proxy.
        if (!Session.isUserProxy())
        {
            // A non-proxy user starts on index 0. A proxy user starts at -1, meaning no account is
            // selected yet.
            index = 0;
        }
        else
        {
            index = -1;
        }

        Session.put("iLocalUserIndex", index);
        Session.put("keep_sPatientAccess", accesses);

        // Set our data in the new ContextProvider
        ContextProvider.getInstance().setOrganization(Session.getServer());

        List<IPEUser> users = new ArrayList<>();
        users.add(Session.getUser());
        ContextProvider.getInstance().setUsers(Session.getServer(), users);

        List patients = new ArrayList<>();
        patients.addAll(accesses);
        ContextProvider.getInstance().setPatients(Session.getServer(), Session.getUser(), patients);

        // Set our base URL in the new UrlProvider
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());

        // Set the result holder body to "SUCCESS" to signal that the accesses were loaded.
        resultHolder.setBody("SUCCESS", true);

        resultHolder.setResponseObject(AuthenticationService.LoginResult.Success);

    }

    /**
     * Fetch an xml result and parse it into a single POJO. It is the
     * responsibility of the caller to pass in a valid rootName and class object.
     *
     * @param action         the webservice action
     * @param alternateUrl   extra path values to add to the end of the URL
     * @param clazz          the java class of the POJO
     * @param rootName       the name of the root xml element
     * @param accountIndex    the MyChart account index
     * @param serviceVersion the MyChart service version
     */
    public final <T extends XmlParsable> void fetchParsed(final String action, final String[] alternateUrl, final Class<T> clazz, final String rootName, final int accountIndex, final ServiceVersion serviceVersion)
    {
        requestService(action, accountIndex, alternateUrl, serviceVersion);
        parseResponse(clazz, rootName);
    }

    /**
     * Parses the response body into a single POJO.
     */
    private <T extends XmlParsable> void parseResponse(final Class<T> clazz, final String rootElement)
    {
        String xml = resultHolder.getResponseBody();
        if (!resultHolder.isSuccessful() || StringUtils.isNullOrEmpty(xml))
        {
            // We have no xml do nothing
            return;
        }
        resultHolder.setResponseObject(XmlUtils.parseObject(xml, rootElement, clazz));
    }

    /**
     * Fetch an xml result and parse it into a list of POJOs. It is the responsibility of the
     * caller to pass in a valid rootName and class object.
     *
     * @param action         the webservice action
     * @param alternateUrl   extra path values to add to the end of the URL
     * @param clazz          the java class of the POJOs
     * @param rootName       the name of the root xml element
     * @param serviceVersion the MyChart service version
     * @param accountIndex    the MyChart account index
     */
    public final <T extends XmlParsable> void fetchParsed(final String action, final String[] alternateUrl, final Class<T> clazz, final String rootName, final ServiceVersion serviceVersion, final int accountIndex)
    {
        requestService(action, accountIndex, alternateUrl, serviceVersion);
        String xml = resultHolder.getResponseBody();
        if (StringUtils.isNullOrEmpty(xml) || !resultHolder.isSuccessful())
        {
            return;
        }

        resultHolder.setResponseObject(XmlUtils.parseListFromString(xml, rootName, clazz));
    }

    /**
     * Reads an xml dictionary, and stores any values associated with keys requested from the server.
     *
     * @param action         the webservice action
     * @param key            associated with the root name of the dictionary
     * @param serviceVersion the MyChart service version
     * @param alternateUrl   extra path values to add to the end of the URL
     */
    void requestDictionary(final String action, final String key, final ServiceVersion serviceVersion, final String[] alternateUrl)
    {
        requestService(action, -1, alternateUrl, serviceVersion);

        String xml = resultHolder.getResponseBody();

        if (!resultHolder.isSuccessful() || StringUtils.isNullOrEmpty(xml))
        {
            // We have no xml do nothing
            return;
        }

        XmlUtils.readChildMapFromString("dict", "key", "string", xml, BrandingStrings.getStrings(key));
    }

    /**
     * loadBranding - manages the loading of a string with the html style sheets for the locale
     * being used. If a locale style cannot be found, it will attempt to load en-US.
     * Passes the string and the locale on to BrandingColors.
     *
     * @param url the link to the web server
     */
    void loadBranding(final String url)
    {
        String locale = LocaleUtil.getLocaleTag();
        String style = loadBrandingCss(url, locale);
        // The en-US fallback happens at most once, and only when the device locale is something
        // other than en-US.
        if (StringUtils.isNullOrEmpty(style) && !StringUtils.areEqual("en-US", locale))
        {
            locale = "en-US";
            style = loadBrandingCss(url, locale);
        }

        BrandingColors.load(url, style, locale);
    }

    private String loadBrandingCss(final String url, final String locale)
    {
        URL brandingUrl = null;
        try
        {
            brandingUrl = new URL(url + locale + "/styles/brandingsettings.css");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        if (brandingUrl != null)
        {
            fetchUrl(brandingUrl, true);
        }
        String style = resultHolder.getResponseBody();
        if (!resultHolder.isSuccessful() || StringUtils.isNullOrEmpty(style))
        {
            // Both a failed request and an empty stylesheet are returned as null, which triggers
            // the fallback.
            return null;
        }
        return style;
    }

    /**
     * Completes caches and updates that should be done following a successful login prior to returning to the caller.
     *
     * @param authResponse  The login result (login status, tokens, and company info).
     * @param dictionaryKey The string key to use to retrieve the string dictionary from the server.
     */
    private void storeSession(final AuthenticateResponse authResponse, final String dictionaryKey)
    {
        Session.put("login_status", authResponse.getLoginStatus());
        Session.getUser().setLoggedIn(false);
        Session.put("keep_sTicket", authResponse.getToken());
        // The showterms value is upper-cased in Locale.US and passed to TermsState.valueOf. A value that
        // names no constant throws IllegalArgumentException, and a null value throws
        // NullPointerException.
        Session.put("keep_login_termsconditions", TermsState.valueOf(authResponse.getShowTerms().toUpperCase(Locale.US)));

        Session.put("Keep_allowRxRefill", authResponse.allowsRxRefill());

        Session.put("keep_features2011", authResponse.getAvailable2011Features());
        Session.put("keep_features2012", authResponse.getAvailable2012Features());
        Session.put("keep_features2013", authResponse.getAvailable2013Features());
        Session.put("keep_features2014", authResponse.getAvailable2014Features());
        Session.put("keep_features2015", authResponse.getAvailable2015Features());
        Session.put("keep_features2016", authResponse.getAvailable2016Features());
        Session.put("keep_features2017", authResponse.getAvailable2017Features());
        Session.put("keep_features2018", authResponse.getAvailable2018Features());
        Session.put("keep_features2019", authResponse.getAvailable2019Features());
        Session.put("keep_features2020", authResponse.getAvailable2020Features());

        Session.put("keep_showNonProductionWarning", authResponse.isShownNonProductionWarning());
        Session.put("keep_finlandEnv", authResponse.isFinlandEnv());

        if (authResponse.getTwoFactorStatus() != null)
        {
            Session.put("keep_status", authResponse.getTwoFactorStatus());
            Session.put("keep_allowed", authResponse.getTwoFactorAllowedDestinations());
            Session.put("keep_trusted", authResponse.getAllowTrustedDevices());
        }

        if (authResponse.getAuthMethod() == null)
        {
            // Without an auth method, the NoEncryption value is stored as a string. This is the
            // method that getAuthToken appends.
            Session.put("keep_selectedMethod", String.valueOf(EncryptionHelper.EncryptionType.NoEncryption.getValue()));
        }
        else
        {
            Session.put("keep_selectedMethod", String.valueOf(authResponse.getAuthMethod().getValue()));
        }

        IdleTimerManager.setTimeoutMillis(authResponse.getDeviceTimeout());

        ChartCache.setTimeoutMillis(authResponse.getTicketTimeout());

        SpringboardDataCache.clearAll();
        AlertCache.getInstance().clear();

        // ~~~~ Get the lang dictionary and options.
        ServiceVersion version = ServiceVersion.MyChart_2010_Service;
        String[] url = null;
        // When a locale is set, the dictionary comes from the 2011 service with the locale tag as
        // an extra path segment.
        if (LocaleUtil.isLocaleSet())
        {
            version = ServiceVersion.MyChart_2011_Service;
            url = new String[]{LocaleUtil.getLocaleTag()};
        }

        if (!StringUtils.isNullOrEmpty(authResponse.getMyChartBrandingConfigurationUrl()))
        {
            // The holder is reset before each follow-up call so that a branding failure does not
            // leak into the dictionary request.
            resultHolder.reset();
            loadBranding(authResponse.getMyChartBrandingConfigurationUrl());
        }

        resultHolder.reset();
        requestDictionary("customStrings", dictionaryKey, version, url);
        // Success is set regardless of whether branding or the dictionary loaded, because login
        // has already succeeded by this point.
        resultHolder.reset();
        resultHolder.setBody("SUCCESS", true);
        resultHolder.setResponseObject(AuthenticationService.LoginResult.Success);

    }

    /**
     * Returns true if the phone book is stale.
     */
    private boolean isPhonebookStale()
    {
        // Every staleness check also deletes the stored phone book URL preference.
        AppPreferences.removeSysPreference("Preference_Phonebook_URL");
        // With no stored expiry the default of 0 is the epoch, so a first run always counts as
        // stale.
        Long inst = AppPreferences.getLongOrDefault("Preference_Phonebook_Inst", 0);
        Date exp = new Date(inst);
        Date now = new Date();
        return (now.after(exp));
    }

    /**
     * Loads the orginfo.xml from the web server into the result holder.
     * Will walk the chain of default servers if we cannot connect. If a URL is stored in
     * the preferences, only that URL is used.
     * <br/><br/>
     * Note the result from the last service entered into the result holder.
     */
    private void loadPhonebookFrom(final String urlSource)
    {
        // Is our XML specified by preferences?
        if (!StringUtils.isNullOrEmpty(urlSource))
        {
            // If so, we need not follow thru with the code below.
            String[] urlSingle = new String[]{urlSource};
            // A source taken from preferences is the only endpoint tried; the default servers are
            // skipped.
            tryEndpoints(urlSingle);
            return;
        }

        // These are the well known default servers.
        final String[] endpoints = new String[]{"https://directory2.example/mychart/orginfo.xml", "https://directory1.example/mychart/orginfo.xml",
        };

        // The default servers are tried in array order until one succeeds.
        tryEndpoints(endpoints);
    }

    /**
     * Opens an http connection to a web service
     *
     * @return an http connection to the url, or null if it could not be opened
     */
    private HttpURLConnection openConnection(final URL url, final boolean requiresAuthorization)
    {
        return openConnection(url, requiresAuthorization, 30000);
    }

    /**
     * Opens an http connection to a web service
     *
     * @return an http connection to the url, or null if it could not be opened
     */
    private HttpURLConnection openConnection(final URL url, final boolean requiresAuthorization, int timeoutMs)
    {
        HttpURLConnection conn = null;
        try
        {

            // Http host connection
            conn = (HttpURLConnection) url.openConnection();
            // The socket factory has to be applied before the connection is made to take effect.
            applySslFactory(conn);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            if (requiresAuthorization)
            {
                addAuthHeaders(conn);
            }
            else
            {
                addCommonHeaders(conn);
            }
        }
        catch (Throwable t)
        {
            resultHolder.setError(t);
        }
        // Null is returned only if openConnection itself threw. A failure after that point returns
        // the partly configured connection with an error already recorded.
        return conn;
    }

    /**
     * Figures out what problem occured in logging in.
     *
     * @return The login error.
     */
    private AuthenticationService.LoginResult loginError()
    {
        AuthenticationService.LoginResult loginResult = AuthenticationService.LoginResult.LoginServerError;

        // Security errors map to SecurityException; every other failure is reported as
        // LoginServerError.
        if (resultHolder.isSecurityError())
        {
            loginResult = AuthenticationService.LoginResult.SecurityException;
        }

        return loginResult;
    }

    /**
     * Builds the URL for a web service call
     *
     * @param action         The name of the web service.
     * @param accountIndex    The index of the account (optional, -1 for none).
     * @param subPaths       An array of extra values to add to the end of the URL.
     * @param serviceVersion The MyChart service version.
     * @return The URL, or null if it is malformed.
     */
    private URL buildUrl(final String action, final int accountIndex, final String[] subPaths, final ServiceVersion serviceVersion)
    {
        return buildUrl(null, action, accountIndex, subPaths, serviceVersion);
    }

    /**
     * Builds the URL for a web service call
     *
     * @param alternateUrl   An alternate host URL (optional).
     * @param action         The name of the web service.
     * @param accountIndex    The index of the account (optional, -1 for none).
     * @param subPaths       An array of extra values to add to the end of the URL.
     * @param serviceVersion The MyChart service version.
     * @return The URL, or null if it is malformed.
     */
    private URL buildUrl(final String alternateUrl, final String action, final int accountIndex, final String[] subPaths, final ServiceVersion serviceVersion)
    {
        String base;
        String baseFound = alternateUrl;
        if (TextHelper.isNullOrEmpty(baseFound))
        {
            // A non-negative index selects that account's web-service URL; -1 selects the default.
            if (accountIndex > -1)
            {
                baseFound = MyChartManager.getUrlForWebServices(accountIndex);
            }
            else
            {
                baseFound = MyChartManager.getUrlForWebServices();
            }
        }
        base = formatUrl(baseFound, action, accountIndex, serviceVersion);

        resultHolder.setUrl(base);

        // Sub-paths are appended after the URL recorded on the result holder, so the recorded URL
        // never includes them.
        String finalUrl = base + joinPath(subPaths);
        URL url = null;
        try
        {
            url = new URL(finalUrl);
        }
        catch (MalformedURLException e)
        {
            resultHolder.setError(e);
        }
        return url;
    }

    /**
     * Formats the URL from the given parameters.
     *
     * @param base           The host URL.
     * @param action         The name of the web service.
     * @param accountIndex    The index of the account (-1 for none).
     * @param serviceVersion The MyChart service version.
     */
    private String formatUrl(final String base, final String action, final int accountIndex, final ServiceVersion serviceVersion)
    {
        String url;
        if (accountIndex > -1)
        {
            // With an account index the path gains an index segment. For example, base "B",
            // version string "V", index 2 and action "x" give "BV/2/x"; without an index the
            // result is "BV/x". The base must already end with whatever separator the version
            // string expects.
            url = String.format(Locale.US, "%s%s/%d/%s", base, serviceVersion.get(), accountIndex, action);
        }
        else
        {
            url = String.format(Locale.US, "%s%s/%s", base, serviceVersion.get(), action);
        }
        return url;
    }

    /**
     * Loads the data from a response from the server into the resultHolder.
     *
     * @param thisRequest The request sent to server.
     */
    private void finishConnection(final HttpURLConnection thisRequest)
    {
        resultHolder.parseResponse(thisRequest, true);
    }

    /**
     * Joins the path parameters for a MyChart GET request from an array of Strings.
     *
     * @param subPaths The array of path parameters to join into a single String.
     * @return The single String with all path parameters.
     */
    private String joinPath(final String[] subPaths)
    {
        if (subPaths != null)
        {
            StringBuilder sb = new StringBuilder();
            for (String string : subPaths)
            {
                // Empty segments are skipped, so {"a", "", "b"} joins to "/a/b". A null element
                // would throw here, so callers must not pass null entries.
                if (string.length() > 0)
                {
                    sb.append("/");
                    sb.append(string);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Adds the authorization and common headers to the request.
     *
     * @param thisRequest the request to the web service.
     */
    private void addAuthHeaders(final HttpURLConnection thisRequest)
    {
        addAuthorization(thisRequest);
        addCommonHeaders(thisRequest);
    }


    private void addCommonHeaders(final HttpURLConnection thisRequest)
    {
        thisRequest.setRequestProperty("User-Agent", CurrencyFormatter.getUserAgent());
        thisRequest.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Example Health's MyChart is strictly prohibited.");
        thisRequest.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocaleTag());
        thisRequest.setRequestProperty("X-Epic-WebsiteName", Session.getWebsiteName());
    }

    /**
     * Adds the Authorization header if the session has a ticket
     *
     * @param thisRequest the request to the web service
     */

    private void addAuthorization(final HttpURLConnection thisRequest)
    {
        if (Session.getTicket() != null)
        {
            // The header is sent only when a ticket exists. Before login, authorized requests
            // carry just the common headers.
            thisRequest.setRequestProperty("Authorization", "MyChart " + getAuthToken());
        }
    }

    /**
     * Builds the auth token needed to access the host.
     *
     * @return The token, or null if there is no ticket.
     */
    public static String getAuthToken()
    {
        String token = null;
        String ticket = Session.getTicket();
        String method = Session.getSelectedMethod();
        if (ticket != null)
        {
            // The token has the form username:ticket:method, for example "u:t:0".
            token = String.format("%s:%s:%s", Session.getPatientUsername(), ticket, method);
        }
        return token;
    }

    /**
     * Applies settings found in the DataContainer returned by the web service.
     */
    private void applyServerSettings()
    {
        // Set host information.
        String reportaddress = "";
        HashMap<String, Object> keysAndValues = ((DataContainer) resultHolder.getResponseObject()).getExtras();

        if (keysAndValues.containsKey("ReportAddress"))
        {
            reportaddress = (String) keysAndValues.get("ReportAddress");
        }
        // An absent or empty ReportAddress falls back to the built-in report address.
        AppPreferences.setString("Preference_Report_Address", StringUtils.isNullOrEmpty(reportaddress) ? "https://directory2.example/mychart/web/Report" : reportaddress);

        int duration;
        if (keysAndValues.containsKey("ConnectionTestTimeout"))
        {
            // An unparsable ConnectionTestTimeout keeps 500 ms. -1 marks an absent key and is also
            // stored as 500.
            duration = 500;
            try
            {
                duration = Integer.parseInt((String) keysAndValues.get("ConnectionTestTimeout"));
            }
            catch (Exception e)
            {
                // Keep the default timeout
            }
        }
        else
        {
            duration = -1;
        }

        AppPreferences.setInt("ConnectionTestTimeout", duration == -1 ? 500 : duration);
    }


    private void applySslFactory(final HttpURLConnection connection)
    {
        if (connection instanceof HttpsURLConnection)
        {
            TlsSocketFactory factory = TlsSocketFactory.getInstance();
            if (factory != null)
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
        }
    }

    /**
     * Marks the result holder's request as skipped, or not.
     *
     * @param skipped
     */
    public void setRequestSkipped(boolean skipped)
    {
        resultHolder.setH2gEnabled(skipped);
    }
}
