package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.DataStreamSource;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Task that contacts the MyChart servers in a background thread.
 *
 * @param <T> A result object expected from the submitted task.
 */
public class ServiceTask<T> extends AsyncTask<Object, Integer, T>
{
    /**
     * Flag that, when set, makes background-only ServiceTask objects skip their network calls.
     */
    public static boolean sOffline = false;

    /**
     * The pool is built on first use and copies the core size, max size and keep-alive of
     * AsyncTask's default pool. Because the work queue is an unbounded LinkedBlockingQueue,
     * ThreadPoolExecutor never grows past the core size; extra tasks wait in the queue.
     */
    private static ThreadPoolExecutor sThreadPool = null;
    private static Executor getExecutor()
    {
        if (sThreadPool == null)
        {
            ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
            int corePoolSize = defaultExecutor.getCorePoolSize();
            int maximumPoolSize = defaultExecutor.getMaximumPoolSize();
            long keepAliveTime = defaultExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS);
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
            sThreadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                    TimeUnit.MILLISECONDS, workQueue);
        }
        return sThreadPool;
    }
    /**
     * Each request type carries the method name handed to WebServiceClient when the connection is
     * created.
     */
    private enum RequestType
    {
        GET_OBJECT
        {
            @Override
            String getMethodString()
            {
                return "getObject";
            }
        }, GET_LIST
        {
            @Override
            String getMethodString()
            {
                return "getList";
            }
        }, LOGIN
        {
            @Override
            String getMethodString()
            {
                return "login";
            }
        }, LIBRARY_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "libraryLogin";
            }
        }, TOKEN_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "tokenLogin";
            }
        }, SECONDARY_TOKEN_LOGIN
        {
            @Override
            String getMethodString()
            {
                return "secondaryTokenLogin";
            }
        }, GET
        {
            @Override
            String getMethodString()
            {
                return "get";
            }
        }, GET_PATIENT_ACCESSES
        {
            @Override
            String getMethodString()
            {
                return "getPatientAccesses";
            }
        }, POST
        {
            @Override
            String getMethodString()
            {
                return "post";
            }
        }, POST_BACKGROUND
        {
            @Override
            String getMethodString()
            {
                return "postBackground";
            }
        }, GET_IMAGE_FROM_URL
        {
            @Override
            String getMethodString()
            {
                return "getImageFromUrl";
            }
        }, GET_PHONEBOOK
        {
            @Override
            String getMethodString()
            {
                return "getPhoneBook";
            }
        }, GET_CUSTOM_STRINGS
        {
            @Override
            String getMethodString()
            {
                return "getCustomStrings";
            }
        }, POST_DATA_STREAM
        {
            @Override
            String getMethodString()
            {
                return "postDataStream";
            }
        }, POST_URL
        {
            @Override
            String getMethodString()
            {
                return "postUrl";
            }
        }, GET_URL_WITH_TIMEOUT
        {
            @Override
            String getMethodString()
            {
                return "getUrlWithTimeout";
            }
        }, DOWNLOAD_FILE
        {
            @Override
            String getMethodString()
            {
                return "downloadFile";
            }
        };

        abstract String getMethodString();
    }

    // Initialization variables.
    private final ServiceCallback<T> mCallback;
    private MyChartActivity mActivity;

    // Control variables.
    private boolean mShowLoading = true;
    /**
     * An empty message means onPreExecute substitutes the general loading string when the dialog
     * is shown.
     */
    private String mLoadingMessage = "";

    /**
     * Tells the task which service version to use for execution.
     */
    public enum ServiceVersion
    {
        /**
         * The first version of the MyChart Service. *Note:* This is what's used if nothing else is selected.
         */
        MyChart_2010_Service("")
        , /**
         * The 2011 release of the MyChart Service.
         */
        MyChart_2011_Service("_2011")
        , /**
         * The 2012 release of the MyChart Service.
         */
        MyChart_2012_Service("_2012")
        , /**
         * The 2013 release of the MyChart Service.
         */
        MyChart_2013_Service("_2013")
        , /**
         * The 2014 release of the MyChart Service.
         */
        MyChart_2014_Service("_2014")
        , /**
         * The 2015 release of the MyChart Service.
         */
        MyChart_2015_Service("_2015")
        , /**
         * The 2016 release of the MyChart Service.
         */
        MyChart_2016_Service("_2016")
        , /**
         * The 2017 release of the MyChart Service.
         */
        MyChart_2017_Service("_2017")
        , /**
         * The 2018 release of the MyChart Service.
         */
        MyChart_2018_Service("_2018")
        , /**
         * The 2019 release of the MyChart Service.
         */
        MyChart_2019_Service("_2019");

        private String _value;

        ServiceVersion(String value)
        {
            _value = value;
        }

        public String get()
        {
            return _value;
        }
    }

    // Argument variables.
    private RequestType mRequestType;
    private String mLoginUser;
    private String mPassword;
    private boolean mRememberMe;
    private String mToken;
    private String mPath;
    private String mBody;
    private String mData;
    private String mSecondaryData;
    private String[] mParams;
    private int mAccountIndex;
    private Class<? extends XmlParsable> mEntityClass;
    private Class<T> mResultClass;
    private String mKey;
    private String mUrl;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Tasks use the 2010 service unless setService is called before a request method runs.
     */
    private ServiceVersion mService = ServiceVersion.MyChart_2010_Service;
    private WebServiceClient mConnection;
    private int mTimeoutMs;
    private DataStreamSource mDataStream;
    private HashMap<String, String> mHeaders;
    /**
     * parseOrganizationHeaders appends to this list, so it is created up front and is never null
     * in the shown code.
     */
    private List<OrganizationInfo> mOrganizations = new ArrayList<>();
    /**
     * When true, doInBackground skips the network call if there is no ticket or sOffline is set.
     */
    private boolean mBackgroundOnly = false;

    /**
     * The constructor to initialize the ServiceTask with an activity and a callback.
     *
     * @param activity The Activity that initialized the ServiceTask.
     * @param callback The optional function to be called after the background process is complete and a result object is returned.
     */
    public ServiceTask(MyChartActivity activity, ServiceCallback<T> callback)
    {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * The constructor to initialize the ServiceTask with an activity, callback, and loading message.
     *
     * @param activity    The Activity that instantiated the ServiceTask.
     * @param loadingMsg  The optional text for the loading message. If not specified, the default is displayed.
     * @param callback    The optional function to be called after the background process is complete and a result object is returned.
     */
    public ServiceTask(MyChartActivity activity, String loadingMsg, ServiceCallback<T> callback)
    {
        this.mActivity = activity;
        this.mCallback = callback;
        this.mLoadingMessage = loadingMsg;
    }

    /**
     * The constructor to initialize the ServiceTask with a callback.
     *
     * @param callback The function to be called after the background process is complete and a result object is returned.
     */
    public ServiceTask(ServiceCallback<T> callback)
    {
        this.mCallback = callback;
    }

    /**
     * Sets the ServiceTask to display the loading message while executing the background process.
     *
     * @param showLoading If *true*, displays the loading message. If *false*, does not display the loading message.
     *                    The default is *true*.
     */
    public void setShowLoading(boolean showLoading)
    {
        this.mShowLoading = showLoading;
    }

    /**
     * Sets the ServiceTask to resolve its callback even without a Ticket or while offline.
     *
     * @param backgroundOnly If *true*, the web service request is skipped when there is no Ticket or the app is offline,
     *                       and the callback fires anyway. If *false*, the request is always sent. The default is *false*.
     */
    public void setBackgroundOnly(boolean backgroundOnly)
    {
        this.mBackgroundOnly = backgroundOnly;
    }

    /**
     * Sets the MyChart Service version that the ServiceTask object will use to make web service requests.
     *
     * @param service The @link #ServiceVersion@endlink that will be used to make the web service request.
     */
    public void setService(ServiceVersion service)
    {
        this.mService = service;
    }

    /**
     * Sets up the ServiceTask to make a GetObject request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     * @param data        Additional data to be returned by the request.
     */
    public void getObject(String api, String[] params, Class<? extends XmlParsable> entityClass, String key, String data)
    {
        getObject(api, params, entityClass, key, Session.getLocalUserIndex(), data);
    }

    /**
     * Sets up the ServiceTask to make a GetObject request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     */
    public void getObject(String api, String[] params, Class<? extends XmlParsable> entityClass, String key)
    {
        getObject(api, params, entityClass, key, Session.getLocalUserIndex());
    }

    /**
     * Sets up the ServiceTask to make a GetObject request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     * @param accountIndex     The index of the account the request is for (-1 for none).
     */
    public void getObject(String api, String[] params, Class<? extends XmlParsable> entityClass, String key, int accountIndex)
    {
        getObject(api, params, entityClass, key, accountIndex, null);
    }

    /**
     * Sets up the ServiceTask to make a GetObject request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     * @param accountIndex     The index of the account the request is for (-1 for none).
     * @param data        Additional data to be returned by the request.
     */
    public void getObject(String api, String[] params, Class<? extends XmlParsable> entityClass, String key, int accountIndex, String data)
    {
        mPath = api;
        mParams = params;
        mData = data;
        mEntityClass = entityClass;
        mKey = key;
        mAccountIndex = accountIndex;
        mRequestType = RequestType.GET_OBJECT;

        // Every request method executes the task immediately, so setters such as setShowLoading,
        // setService, setBackgroundOnly and setResultClass must be called first. An AsyncTask may
        // run only once; calling a second request method on the same instance throws an
        // IllegalStateException.
        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a GetList request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     */
    public void getList(String api, String[] params, Class<? extends XmlParsable> entityClass, String key)
    {
        getList(api, params, entityClass, key, Session.getLocalUserIndex());
    }

    /**
     * Sets up the ServiceTask to make a GetList request.
     *
     * @param api         The Web Service API method name to send the request to.
     * @param params      The array of parameters to send.
     * @param entityClass The class used to parse the incoming XML.
     * @param key         The part of the XML that actually contains data.
     * @param accountIndex     The index of the account the request is for (-1 for none).
     */
    public void getList(String api, String[] params, Class<? extends XmlParsable> entityClass, String key, int accountIndex)
    {
        getList(api, params, entityClass, key, accountIndex, false);
    }

    /**
     * When inTheBackground is true, the task runs on the shared pool instead of the default
     * executor.
     */
    public void getList(String api, String[] params, Class<? extends XmlParsable> entityClass, String key, int accountIndex, boolean inTheBackground)
    {
        mPath = api;
        mParams = params;
        mEntityClass = entityClass;
        mKey = key;
        mRequestType = RequestType.GET_LIST;
        mAccountIndex = accountIndex;

        executeRequest(this, inTheBackground);
    }

    /**
     * Sets up the ServiceTask to make a phone book request.
     */
    public void getPhoneBook()
    {
        mRequestType = RequestType.GET_PHONEBOOK;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a web service login request.
     *
     * @param username      The patient username.
     * @param password      The patient password.
     * @param patientId     The optional ID of the patient to show information for. Pass null to select the default patient.
     * @param destinationId The destination id for the patient.
     */
    public void login(String username, String password, String patientId, String destinationId)
    {
        startLogin(username, password, destinationId, true, patientId, RequestType.LOGIN);
    }

    /**
     * Sets up the ServiceTask to make a web service login request for a patient with a library account.
     *
     * @param username      The patient username.
     * @param password      The patient password.
     * @param rememberMe    True to remember the login, false if not.
     * @param patientId     The optional ID of the patient to show information for. Pass null to select the default patient.
     * @param destinationId The destination id for the patient.
     */
    public void libraryLogin(String username, String password, boolean rememberMe, String patientId, String destinationId)
    {
        startLogin(username, password, destinationId, rememberMe, patientId, RequestType.LIBRARY_LOGIN);
    }

    /**
     * Sets up the ServiceTask to make a web service login request with a secondary ticket.
     *
     * @param privateTicket The ticket to reauthenticate with.
     * @param publicTicket  The ticket to be replaced by the new ticket obtained from reauthentication.
     * @param patientId     The optional ID of the patient to show information for. Pass null to select the default patient.
     * @param destinationId The destination id for the patient.
     */
    public void secondaryTokenLogin(String privateTicket, String publicTicket, String patientId, String destinationId)
    {
        startLogin(privateTicket, publicTicket, destinationId, false, patientId, RequestType.SECONDARY_TOKEN_LOGIN);
    }

    /**
     * Sets up the ServiceTask to make a Web Service login request with a token.
     *
     * @param oldTicket     The ticket to reauthenticate with.
     * @param token         The token used for reauthentication.
     * @param patientId     The optional ID of the patient to show information for. Pass null to select the default patient.
     * @param destinationId The destination id for the patient.
     */
    public void tokenLogin(String oldTicket, String token, String patientId, String destinationId)
    {
        startLogin(oldTicket, token, destinationId, false, patientId, RequestType.TOKEN_LOGIN);
    }

    // Starts a login request against the MyChart Patient Gateway.
    private void startLogin(String username, String password, String destinationId, boolean rememberMe, String patientId, RequestType requestType)
    {
        mLoginUser = username;
        mPassword = password;
        mRememberMe = rememberMe;
        // The login fields are reused: destinationId is kept in mToken and patientId in mBody, and
        // doInBackground passes them back in the same order.
        mToken = destinationId;
        mBody = patientId;
        mRequestType = requestType;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a GET request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param accountIndex The index of the account the request is for (-1 for none).
     */
    public void get(String api, int accountIndex)
    {
        get(api, accountIndex, null);
    }

    /**
     * Sets up the ServiceTask to make a GET request.
     *
     * @param api    The Web Service API method name to send the request to.
     * @param params The array of parameters to send.
     */
    public void get(String api, String[] params)
    {
        get(api, Session.getLocalUserIndex(), params);
    }

    /**
     * Sets up the ServiceTask to make a GET request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param accountIndex The index of the account the request is for (-1 for none).
     * @param params  The array of parameters to send.
     */
    public void get(String api, int accountIndex, String[] params)
    {
        mPath = api;
        mAccountIndex = accountIndex;
        mParams = params;
        mRequestType = RequestType.GET;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a getPatientAccesses request.
     */
    public void getPatientAccesses()
    {
        mRequestType = RequestType.GET_PATIENT_ACCESSES;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a getImageFromUrl request.
     *
     * @param url    The URL of the image.
     * @param width  The desired width of the downloaded image.
     * @param height The desired height of the downloaded image.
     */
    public void getImageFromUrl(String url, int width, int height)
    {
        getImageFromUrl(url, width, height, false);
    }

    /**
     * Sets up the ServiceTask to make a getImageFromUrl request.
     *
     * @param url                 The URL of the image.
     * @param width               The desired width of the downloaded image.
     * @param height              The desired height of the downloaded image.
     * @param forceBackgroundTask If true, runs the task on the shared thread pool executor.
     */
    public void getImageFromUrl(String url, int width, int height, boolean forceBackgroundTask)
    {
        mUrl = url;
        mImageWidth = width;
        mImageHeight = height;
        mRequestType = RequestType.GET_IMAGE_FROM_URL;

        executeRequest(this, forceBackgroundTask);
    }

    /**
     * Sets up the ServiceTask to make a getUrlWithTimeout request.
     *
     * @param url       The URL to send the request to.
     * @param timeoutMs The ServiceTask timeout.
     */
    public void getUrlWithTimeout(String url, int timeoutMs)
    {
        mUrl = url;
        mTimeoutMs = timeoutMs;
        mRequestType = RequestType.GET_URL_WITH_TIMEOUT;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api  The Web Service API method name to send the request to.
     * @param body The body of the request to send.
     */
    public void post(String api, String body)
    {
        // -1 is passed as the account index when none is given, and it is forwarded to WebServiceClient
        // unchanged.
        post(api, body, -1);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param body    The body of the request to send.
     * @param accountIndex The index of the account the request is for (-1 for none).
     */
    public void post(String api, String body, int accountIndex)
    {
        post(api, body, accountIndex, false, null);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param body    The body of the request to send.
     * @param accountIndex The index of the account the request is for (-1 for none).
     * @param data    Additional data to be returned by the request.
     */
    public void post(String api, String body, int accountIndex, String data)
    {
        post(api, body, accountIndex, false, data);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api               The Web Service API method name to send the request to.
     * @param body              The body of the request to send.
     * @param accountIndex           The index of the account the request is for (-1 for none).
     * @param forceBackgroundTask If true, runs the task on the shared thread pool executor.
     */
    public void post(String api, String body, int accountIndex, boolean forceBackgroundTask)
    {
        post(api, body, accountIndex, forceBackgroundTask, null);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api               The Web Service API method name to send the request to.
     * @param body              The body of the request to send.
     * @param accountIndex           The index of the account the request is for (-1 for none).
     * @param forceBackgroundTask If true, runs the task on the shared thread pool executor.
     * @param data              Additional data to be returned by the request.
     */
    public void post(String api, String body, int accountIndex, boolean forceBackgroundTask, String data)
    {
        mPath = api;
        mData = data;
        mBody = body;
        mAccountIndex = accountIndex;
        mRequestType = RequestType.POST;

        executeRequest(this, forceBackgroundTask);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api  The Web Service API method name to send the request to.
     * @param body The body of the request to send.
     */
    public void postOnThreadPool(String api, String body)
    {
        postOnThreadPool(api, body, -1);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param body    The body of the request to send.
     * @param accountIndex The index of the account the request is for (-1 for none).
     */
    public void postOnThreadPool(String api, String body, int accountIndex)
    {
        mPath = api;
        mBody = body;
        mAccountIndex = accountIndex;
        mRequestType = RequestType.POST;

        // postOnThreadPool always uses the shared pool, unlike post, which does so only when asked.
        executeRequest(this, true);
    }

    /**
     * Sets up the ServiceTask to make a background POST request on the shared thread pool executor.
     * @param payload    Additional data to include in the call.
     * @param deviceData Device data to include in the call.
     * @param api        Indicates what call to execute
     * @param body       The body of the request to send.
     */
    public void postBackground(String payload, String deviceData, String api, String body) {
        mPath = api;
        mBody = body;
        mRequestType = RequestType.POST_BACKGROUND;
        // The payload goes into mData and the device data into mSecondaryData; postWithDeviceId
        // takes them in that order.
        mData = payload;
        mSecondaryData = deviceData;

        executeRequest(this, true);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param api     The Web Service API method name to send the request to.
     * @param body    The body of the request to send.
     * @param accountIndex The index of the account the request is for (-1 for none).
     */
    public void postSynchronously(String api, String body, int accountIndex)
    {
        mPath = api;
        mBody = body;
        mAccountIndex = accountIndex;
        mRequestType = RequestType.POST;

        // postSynchronously does not execute the task. The request runs synchronously on the calling thread,
        // so no loading dialog appears and no callback fires. It must not be called on the main
        // thread.
        mConnection = new WebServiceClient(mRequestType.getMethodString());
        mConnection.requestService(mPath, mBody, mAccountIndex, mService);
    }

    /**
     * Sets up the ServiceTask to execute the postDataStream method.
     *
     * @param methodName The Web Service API method name to send the request to.
     * @param dataStream The input data stream source.
     * @param accountIndex    The index of the account the request is for (-1 for none).
     */
    public void postDataStream(String methodName, DataStreamSource dataStream, int accountIndex)
    {
        mPath = methodName;
        mDataStream = dataStream;
        mAccountIndex = accountIndex;
        mRequestType = RequestType.POST_DATA_STREAM;

        executeRequest(this, false);
    }

    /**
     * Sets up the ServiceTask to make a POST request.
     *
     * @param url  The URL to send the request to.
     * @param body The body of the request to send.
     */
    public void postUrl(String url, String body)
    {
        mUrl = url;
        mBody = body;
        mRequestType = RequestType.POST_URL;

        executeRequest(this, false);
    }

    public void postUrl(String url, String body, HashMap<String, String> headers)
    {
        // The headers are stored before delegating, because postUrl executes the task immediately.
        mHeaders = headers;
        postUrl(url, body);
    }

    /**
     * Executes the task's web service request.
     *
     * @param params Not used.
     */
    protected T doInBackground(Object... params)
    {
        // The connection is created even on the skip path, because onPostExecute always reads its
        // result holder.
        mConnection = new WebServiceClient(mRequestType.getMethodString());

        // With no ticket or while offline, a background-only task reports success with no response
        // object. Since onPostExecute needs a non-null object for onSuccess, such a task reaches
        // onFailure instead.
        if (mBackgroundOnly && (Session.getTicket() == null || sOffline))
        {
            // Resolve the callback without a web service request.
            mConnection.setRequestSkipped(true);
            return null;
        }
        switch (mRequestType)
        {
            case GET_OBJECT:
            {
                // GET_OBJECT and GET_LIST call fetchParsed with the account index and service in
                // opposite orders, which selects different overloads; keep the argument orders as
                // they are.
                mConnection.fetchParsed(mPath, mParams, mEntityClass, mKey, mAccountIndex, mService);
                break;
            }
            case GET_LIST:
            {
                mConnection.fetchParsed(mPath, mParams, mEntityClass, mKey, mService, mAccountIndex);
                break;
            }
            case GET:
            {
                mConnection.requestService(mPath, mAccountIndex, mParams, mService);
                break;
            }
            case GET_IMAGE_FROM_URL:
            {
                mConnection.loadImage(mUrl, mImageWidth, mImageHeight);
                break;
            }
            case LOGIN:
            {
                mConnection.login(mLoginUser, mPassword, mToken, true, mBody, false);
                break;
            }
            case LIBRARY_LOGIN:
            {
                mConnection.login(mLoginUser, mPassword, mToken, mRememberMe, mBody, false);
                break;
            }
            case SECONDARY_TOKEN_LOGIN:
            {
                mConnection.login(mLoginUser, mPassword, mToken, mRememberMe, mBody, false, true);
                break;
            }
            case TOKEN_LOGIN:
            {
                mConnection.login(mLoginUser, mPassword, mToken, mRememberMe, mBody, false, false);
                break;
            }
            case POST:
            {
                mConnection.requestService(mPath, mBody, mData, mAccountIndex, mService);
                break;
            }
            case POST_BACKGROUND:
            {
                mConnection.postWithDeviceId(mData, mSecondaryData, mPath, mBody, mService);
                break;
            }
            case POST_DATA_STREAM:
            {
                mConnection.postXmlStream(mPath, mDataStream, mAccountIndex, mService);
                break;
            }
            case GET_PHONEBOOK:
            {
                mConnection.loadPhonebook();
                break;
            }
            case GET_CUSTOM_STRINGS:
            {
                mConnection.requestDictionary(mPath, mBody, mService, mParams);
                break;
            }
            case POST_URL:
            {
                mConnection.postXml(mUrl, mBody, mHeaders);
                break;
            }
            case GET_URL_WITH_TIMEOUT:
            {
                mConnection.fetchUrl(mUrl, mTimeoutMs);
                break;
            }
            // This is the last case, so the missing break has no effect. A case added after it
            // would fall through from here.
            case GET_PATIENT_ACCESSES:
            {
                mConnection.loadPatientAccesses();
            }
        }
        // The result always comes back through mConnection's result holder, never through this
        // return value.
        return null;
    }

    /**
     * Displays the loading message.
     */
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (mActivity != null && mShowLoading)
        {
            // An empty message is replaced with the default string before the dialog is shown.
            if (mLoadingMessage == null || mLoadingMessage.length() == 0)
            {
                mLoadingMessage = mActivity.getResources().getString(R.string.wp_loadingdialog_general);
            }
            mActivity.showMessageDialog(mLoadingMessage);
        }
    }

    /**
     * Resolves the result object returned by the web service.
     *
     * @param nullValue Not used.
     */
    protected void onPostExecute(T nullValue)
    {
        // This runs on the main thread after doInBackground, so mConnection is already set.
        ServiceResult result = mConnection.getResultHolder();
        String organizationHeader = result.getLinkStatus();
        T resultObject;
        // Only when setResultClass was given OrganizationGroup is the raw response, which must
        // then be a String, wrapped in a group with the organizations parsed from the link header.
        if (OrganizationGroup.class.equals(mResultClass))
        {
            parseOrganizationHeaders(organizationHeader);
            OrganizationGroup group = new OrganizationGroup();
            group.setName((String)result.getResponseObject());
            group.setOrganizations(getOrganizationsToShow());
            group.setEnabled(result.hasDxrLink());

            result.setResponseObject(group);
        }

        // A successful result with a null response object is treated as a failure.
        if (result.isSuccessful() && result.getResponseObject() != null)
        {
            resultObject = (T)result.getResponseObject();
            // An exception from onSuccess is recorded on the result and retried as a failure. If
            // onFailure also throws, the activity shows the error, provided there is one.
            try
            {
                // Send the result object to the callback for further object processing.
                mCallback.onSuccess(resultObject);
            }
            catch (Throwable e)
            {
                // An exception occurred with the response object.
                // Attempt to handle the result as an error.
                result.setError(e);
                try
                {
                    mCallback.onFailure(result);
                }
                catch (Throwable f)
                {
                    if (mActivity != null)
                    {
                        mActivity.handleResult2(result, true);
                    }
                }
            }
        }
        else
        {
            try
            {
                // An error result was returned. Pass it to the callback.
                mCallback.onFailure(result);
            }
            catch (Throwable e)
            {
                // An error already on the result is kept; the callback's exception is used only
                // when there is none.
                if (!result.hasError())
                {
                    result.setError(e);
                }
                // Display the error to the user.
                if (mActivity != null)
                {
                    mActivity.handleResult2(result, true);
                }
            }
        }

        // The dialog is hidden only after the callbacks run, and only if onPreExecute would have
        // shown it.
        if (mActivity != null && mShowLoading)
        {
            mActivity.hideProgressDialog();
        }
    }

    /**
     * Plain execute() uses AsyncTask's default executor, which runs tasks one at a time. Forced
     * background tasks use the shared pool and can run alongside it.
     */
    private static void executeRequest(ServiceTask task, boolean forceBackgroundTask)
    {
        if (forceBackgroundTask)
        {
            task.executeOnExecutor(getExecutor());
        }
        else
        {
            task.execute();
        }
    }

    /**
     * Method to allow calling methods to set the class type for the result object.
     *
     * @param resultClass the class type to be used for the result object.
     */
    public void setResultClass(Class<T> resultClass)
    {
        mResultClass = resultClass;
    }

    private void parseOrganizationHeaders(String header)
    {
        if (TextHelper.isNullOrEmpty(header))
        {
            mOrganizations.clear();
        }
        else
        {
            // Example: "X-Epic-H2G-CommunityLinkHeader~a~b" yields organizations built from "a"
            // and "b". A header without "~", or with a different first part, clears the list
            // instead.
            String[] orgHeaders = header.split("~", 2);
            if (orgHeaders.length < 2)
            {
                mOrganizations.clear();
            }
            else if (orgHeaders[0].equals("X-Epic-H2G-CommunityLinkHeader"))
            {
                // Entries are appended without clearing first, so they are added to any
                // organizations already in the list.
                String[] orgInfo = orgHeaders[1].split("~");
                for (String oi : orgInfo)
                {

                    mOrganizations.add(new OrganizationInfo(oi));
                }
            }
            else
            {
                mOrganizations.clear();
            }
        }
    }

    /**
     * Gets a List of organizations for this result that should be displayed to the users. Organizations whose link status
     * is Success are left out.
     *
     * @return the list of organizations to show
     */
    public List<OrganizationInfo> getOrganizationsToShow()
    {
        List<OrganizationInfo> organizationsToShow = new ArrayList<>();
        if (mOrganizations == null)
        {
            return organizationsToShow;
        }

        for (OrganizationInfo orgInfo : mOrganizations)
        {
            // Organizations whose link status is Success are left out; every other status is kept.
            if (orgInfo.getLinkStatus() != CommunityUtil.CommunityUpdateResult.Success)
            {
                organizationsToShow.add(orgInfo);
            }
        }
        return organizationsToShow;
    }
}
