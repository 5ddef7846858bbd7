/*
 * Keeps one background web session logged in for a user and patient, through a process-wide
 * instance created lazily. Public static calls turn requests into WebSessionEvents. enqueueEvent
 * runs these one at a time, holding the running one in pendingEvent and the rest in eventQueue.
 * Each handler's completion callback calls processNextEvent, which starts the next event or, once
 * the queue is empty, notifies the whenReady listeners. Handlers load pages in a hidden WebView,
 * get urls from web-service requests, and judge success from the last path segment of the finished
 * page. After a successful login a keep-alive is posted 30 seconds out and re-posted after each
 * fully successful keep-alive; resetSession tears all of this down.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton class used to keep a given MyChart web session logged in.
 * This feature must be enabled on a per organization basis, otherwise no features will happen.
 */
public class WebSessionManager {

    /**
     * Shared instance; startSession nulls it so the next getInstance call builds a manager with
     * empty state.
     */
    private static WebSessionManager instance = null;

    /**
     * A non-null currentUser is what isSessionActive reports as an active session;
     * setCurrentContext sets both fields together.
     */
    private UserContext currentUser = null;
    private PatientContext currentPatient = null;
    /**
     * The event whose handler is running; null means the dispatcher is idle, and the next enqueued
     * event starts at once.
     */
    private WebSessionEvent pendingEvent = null;
    /**
     * Events waiting behind pendingEvent, run in order; consecutive SWITCH_CONTEXT entries at the
     * tail collapse to the newest.
     */
    private LinkedList<WebSessionEvent> eventQueue = new LinkedList<>();
    /**
     * Callers waiting for the queue to drain; held weakly, so a listener that has been collected
     * is dropped without being called.
     */
    private List<WeakReference<IWebSessionEventListener>> listeners = new ArrayList<>();
    /**
     * True while a 2-second timeout for delayed listeners is posted, so only one is posted per
     * wait.
     */
    private boolean listenerScheduled = false;
    /**
     * Set by suspendSession. While true, no keep-alive is scheduled and page loads by mode fail at
     * once; loads given an explicit url still run.
     */
    private boolean keepAlivePaused = false;
    /**
     * Application context stored by scheduleKeepAlive and read later by the keep-alive runnable
     * and by resumeSession.
     */
    private WeakReference<Context> contextRef;
    /**
     * Logout url fetched by fetchLogoutUrl; while it is null, activateSession queues a
     * SET_UP_LOGOUT to fetch it. It is cleared when a new login begins or the context changes.
     */
    private String redirectUrl;
    /**
     * The single hidden WebView in use; each page load destroys the previous one and replaces it,
     * which lets web-service callbacks tell when their view is out of date.
     */
    private WebView webView;

    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // scheduleKeepAlive always sets contextRef before posting this runnable.
            Context context = contextRef.get();
            IPEUser user = (currentUser != null) ? currentUser.getUser() : null;
            if(user == null)
                return;

            // A keep-alive is queued only while the app context is alive, a session exists and the
            // user has not disabled keep-alive; otherwise nothing is re-posted, and the chain
            // stops until something schedules it again.
            if (context != null && isSessionActive() && !user.isKeepAliveDisabled()) {
                WebSessionManager.this.enqueueEvent(context, WebSessionEvent.createKeepAlive(currentUser, currentPatient));
            }
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 2 seconds after the first delayed listener registers, unless the queue drains
            // first. resetSession then drops the session and notifies the waiting listeners with
            // true.
            resetSession();
        }
    };
    /**
     * Created with no looper argument, so it uses the looper of the thread that first builds the
     * manager; all keep-alive and timeout posts run there.
     */
    private Handler handler = new Handler();

    private WebSessionManager() {
    }

    /**
     * Creates the manager on first use, including after startSession has cleared it.
     */
    private static WebSessionManager getInstance() {
        if (instance == null) {
            instance = new WebSessionManager();
        }
        return instance;
    }

    /**
     * Begins keeping the given UserContext/PatientContext session alive if the org supports it
     *
     * @param context context this session is created in
     * @param userContext user context for this session
     * @param patientContext patient context for this session
     */
    public static void startSession(final Context context, final UserContext userContext, final PatientContext patientContext) {
        // Dropping the instance discards the old queue, listeners, contexts and WebView reference;
        // the cookie callback below builds the new manager.
        instance = null;
        //clear cookies to start out with the fresh session
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                // The INIT_SESSION event is queued only after cookies are cleared, so the login
                // page starts with no cookies from a prior session. enqueueEvent drops the event
                // if the organization lacks the direct url feature.
                WebSessionManager.getInstance().enqueueEvent(context, WebSessionEvent.createInitSession(userContext, patientContext));
            }
        });
    }

    /**
     * Ends a session if active
     *
     * @param context context this session is created in
     */
    public static void endSession(Context context) {
        // Nothing is queued without an active session. The cleanup uses the stored contexts, so
        // the logout targets the session that is actually open.
        if (isSessionActive()) {
            getInstance().enqueueEvent(context, WebSessionEvent.createCleanupSession(getInstance().currentUser, getInstance().currentPatient));
        }
    }

    /**
     * Signals to listeners when the current session context is ready
     *
     * @param responder the listener to receive the response
     */
    public static void whenReady(IWebSessionEventListener responder) {
        // If the queue is idle, the responder is called at once with true; otherwise it waits,
        // with no timeout, until processNextEvent finds the queue empty.
        getInstance().registerListener(responder, false);
    }

    /**
     * Switches context to specified UserContext/PatientContext session if the org supports it (effectively a start call)
     *
     * @param context context this session is created in
     * @param userContext user context for this session
     * @param patientContext patient context for this session
     */
    public static void switchContext(Context context, UserContext userContext, PatientContext patientContext) {
        // Queued even with no active session; the handler then logs in fresh, because the given
        // contexts differ from the empty current ones.
        getInstance().enqueueEvent(context, WebSessionEvent.createSwitchContext(userContext, patientContext));
    }

    /**
     * Determines if a session is currently active and being maintained
     *
     * @return true if there is an active keep alive web session in existence
     */
    public static boolean isSessionActive() {
        // Only currentUser is checked; a patient without a user does not count as a session.
        return getInstance().currentUser != null;
    }

    /**
     * Checks whether the active session already belongs to the given user and patient
     *
     * @param userContext    user to check
     * @param patientContext patient to check
     * @return true if a supported session is active and matches the given user and patient
     */
    static boolean isEventNeeded(UserContext userContext, PatientContext patientContext,boolean ignoreEvent) {
        //if ignoring then an event is never needed
        if(ignoreEvent)
            return false;

        // Returns true only when the organization supports direct urls, a session is active, and
        // that session's user and patient match the ones given. Example: with user U and patient P
        // active, (U, P) gives true and (U, Q) gives false.
        if (!supportsDirectUrl(userContext))
            return false;

        if (!isSessionActive())
            return false;

        return !getInstance().isContextChanged(userContext,patientContext);
    }

    /**
     * Checks whether the active session belongs to the given user
     *
     * @param userContext user to check
     * @return true if a session is active and was started for the given user
     */
    public static boolean hasSession(UserContext userContext) {
        // A null user never matches. Only the user is compared; the patient is ignored.
        if (userContext == null || !isSessionActive())
            return false;

        return userContext.matchesUserContext(getInstance().currentUser);
    }

    /**
     * Determine the active user context for current session
     *
     * @return current user context
     */
    public static UserContext getCurrentUser() {
        return getInstance().currentUser;
    }

    /**
     * Determine the active patient context for the current session
     *
     * @return current patient context
     */
    public static PatientContext getCurrentPatient() {
        return getInstance().currentPatient;
    }

    /**
     * Signals to listeners when the current session context is ready; only performs logic when a session is currently being activated
     * If a session needs to be activated, this method also starts a 2-second timer after which the session is reset.
     *
     * @param responder the listener to receive the response
     */
    public static void whenReadyDelayed(IWebSessionEventListener responder) {
        // The true flag arms timeoutRunnable, so a queue still busy after 2 seconds resets the
        // session instead of leaving the responder waiting.
        getInstance().registerListener(responder, true);
    }

    /**
     * Signals to stop sending keep alive calls
     */
    public static void suspendSession() {
        // Also cancels a posted keep-alive. Queued events still run, but handlers that need a page
        // or a logout url by mode fail while paused.
        getInstance().suspendKeepAlive();
    }

    /**
     * Signals to re-enable keep alive calls
     */
    public static void resumeSession() {
        // Posts a keep-alive 30 seconds out using the last stored context; does nothing if no
        // context was ever stored.
        getInstance().resumeKeepAlive();
    }

    /**
     * Makes the given user context and patient context the current session and schedules keep alive calls
     *
     * @param context current app context
     * @param userContext new user
     * @param patientContext new patient
     */
    public static void activateSession(Context context, UserContext userContext, PatientContext patientContext) {
        // Unlike startSession, no login page is loaded here; the contexts are taken as already
        // logged in.
        getInstance().activateSessionContext(context, userContext, patientContext);
    }

    /**
     * Ends the current session if the given user context or patient context differ from it
     *
     * @param context current app context
     * @param userContext new user
     * @param patientContext new patient
     */
    public static void endSessionIfContextChanged(Context context, UserContext userContext, PatientContext patientContext) {
        // Queues a cleanup only when a session exists and the given pair differs from it; the
        // cleanup uses the old contexts.
        getInstance().endSessionIfChanged(context, userContext, patientContext);
    }

    /**
     * Determines if the organization supports direct url
     *
     * @param organizationContext context to check
     * @return true if direct url is supported, otherwise false
     */
    public static boolean supportsDirectUrl(OrganizationContext organizationContext) {
        // A null context or null organization counts as unsupported, which makes enqueueEvent drop
        // every event for that user.
        if(organizationContext == null)
            return false;

        IPEOrganization organization = organizationContext.getOrganization();
        if(organization != null)
            return organization.supportsFeature(SupportedFeature.MO_DIRECT_URL);
        else
            return false;
    }

    private synchronized void enqueueEvent(Context context, WebSessionEvent event) {
        // An event whose user's organization lacks MO_DIRECT_URL is dropped; nothing is queued or
        // run.
        if(!supportsDirectUrl(event.getUserContext())) {
            return;
        }
        // With nothing running, the event starts immediately; its handler's callback later clears
        // pendingEvent through processNextEvent.
        if (pendingEvent == null) {
            pendingEvent = event;
            dispatchEvent(context);
        } else {
            // A new switch replaces a switch still waiting at the tail, so only the newest target
            // is switched to. Example: [KEEP_ALIVE, SWITCH(A)] plus SWITCH(B) becomes [KEEP_ALIVE,
            // SWITCH(B)]. A switch that is already running is not affected.
            if (eventQueue.size() > 0 && eventQueue.getLast().getType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT
                    && event.getType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                eventQueue.removeLast();
            }
            eventQueue.addLast(event);
        }
    }

    private synchronized void processNextEvent(Context context) {
        // Runs when a handler reports back. It clears the running event, cancels the
        // delayed-listener timeout, and resets the flag so a later delayed listener can post the
        // timeout again.
        pendingEvent = null;
        handler.removeCallbacks(timeoutRunnable);
        listenerScheduled = false;
        // Listeners are notified only once the queue is empty, and always with true, whatever the
        // handlers reported.
        if (eventQueue.size() > 0) {
            pendingEvent = eventQueue.removeFirst();
            dispatchEvent(context);
        } else {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        //Need to iterate backwards, in order to remove weak references from the listener list
        //While still leaving the items in the list until they receive the result.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            // Each entry is removed as it is visited, so every listener fires at most once;
            // collected references are dropped without a call.
            IWebSessionEventListener listener = listeners.get(i).get();
            listeners.remove(i);
            if (listener != null) {
                listener.onResult(true);
            }
        }
    }

    private void dispatchEvent(final Context context) {
        // Every handler gets this responder, and calling it advances the queue whatever the
        // success value. A handler that never calls it leaves pendingEvent set, and later events
        // wait until a reset.
        IWebSessionEventListener responder = new IWebSessionEventListener() {
            @Override
            public void onResult(boolean success) {
                processNextEvent(context);
            }
        };

        UserContext userContext = pendingEvent.getUserContext();
        PatientContext patientContext = pendingEvent.getPatientContext();

        // Each event type maps to exactly one handler; SET_UP_LOGOUT needs no Context because it
        // only calls a web service.
        switch (pendingEvent.getType()) {
            case INIT_SESSION:
                initSession(context, userContext, patientContext, responder);
                break;
            case SWITCH_CONTEXT:
                switchSessionContext(context, userContext, patientContext, responder);
                break;
            case CLEANUP_SESSION:
                logout(context, userContext, patientContext, responder, false);
                break;
            case KEEP_ALIVE:
                keepSessionAlive(context, userContext, patientContext, responder);
                break;
            case SET_UP_LOGOUT:
                fetchLogoutUrl(userContext, patientContext, responder);
                break;
        }

    }

    private synchronized void registerListener(IWebSessionEventListener responder, boolean useTimeoutScheduling) {
        // An idle manager answers at once and registers nothing.
        if (pendingEvent == null && eventQueue.size() == 0) {
            responder.onResult(true);
        } else {
            // Held weakly, so the caller must keep its own reference; otherwise the listener may
            // be collected and never called.
            listeners.add(new WeakReference<>(responder));

            // Only the first delayed listener in a wait posts the timeout; plain whenReady
            // listeners never do.
            if (!listenerScheduled && useTimeoutScheduling) {
                listenerScheduled = true;
                handler.postDelayed(timeoutRunnable, 2000);
            }
        }
    }

    /**
     * Destroys the WebView, which makes pending web-service callbacks ignore their replies. It
     * then forgets the contexts and cached urls, stops keep-alive, empties the queue and tells
     * waiting listeners true.
     */
    private synchronized void resetSession() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        setCurrentContext(null, null);
        handler.removeCallbacks(keepAliveRunnable);
        pendingEvent = null;
        eventQueue.clear();
        notifyListeners();
        listenerScheduled = false;
        handler.removeCallbacks(timeoutRunnable);
    }

    private synchronized void suspendKeepAlive() {
        keepAlivePaused = true;
        handler.removeCallbacks(keepAliveRunnable);
    }

    private synchronized void resumeKeepAlive() {
        keepAlivePaused = false;
        if (contextRef != null) {
            scheduleKeepAlive(contextRef.get());
        }
    }

    private synchronized void activateSessionContext(final Context context, final UserContext userContext, final PatientContext patientContext) {
        // Stores the contexts directly; if they differ from the current ones, the cached logout
        // and direct urls are cleared first.
        setCurrentContext(userContext, patientContext);

        // Fetches the logout url only when none is cached; a changed context has just cleared it.
        if(redirectUrl == null) {
            enqueueEvent(context, WebSessionEvent.createSetUpLogout(userContext, patientContext));
        }
        scheduleKeepAlive(context);
    }

    private synchronized void endSessionIfChanged(Context context, UserContext userContext, PatientContext patientContext) {
        if (isSessionActive()) {
           if (isContextChanged(userContext, patientContext)) {
                enqueueEvent(context, WebSessionEvent.createCleanupSession(currentUser, currentPatient));
            }
        }
    }

    private void initSession(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener responder) {
        // A new login starts with no cached urls, so every mode fetches a fresh direct url from
        // the web service.
        redirectUrl = null;
        WebSessionModeEnum.clearCachedDirectUrls();
        // Uses useDirectUrl false, so the page url comes from a login-token request and may be
        // posted as SSO form data.
        loadSession(context, userContext, patientContext, WebSessionModeEnum.INIT_MODE, false, new IWebSessionEventListener() {
            @Override
            public void onResult(boolean success) {
                // Any keep-alive from a previous session is cancelled first. On success the
                // logout-url fetch is queued behind this still-pending event, so it runs after
                // this one completes.
                handler.removeCallbacks(keepAliveRunnable);
                if (success) {
                    setCurrentContext(userContext, patientContext);
                    enqueueEvent(context, WebSessionEvent.createSetUpLogout(currentUser, currentPatient));
                    scheduleKeepAlive(context);
                } else {
                    // A failed login leaves no active session, so later keep-alive and cleanup
                    // calls do nothing.
                    setCurrentContext((UserContext)null, (PatientContext) null);
                }
                if (responder != null) {
                    responder.onResult(success);
                }
            }
        });
    }

    private void scheduleKeepAlive(final Context context) {
        handler.removeCallbacks(keepAliveRunnable);

        if (context != null) {
            // An Activity is swapped for its application context before the weak reference is
            // stored.
            Context appContext = context instanceof Activity ? context.getApplicationContext() : context;
            contextRef = new WeakReference<>(appContext);
            // One keep-alive is posted 30 * 1000 ms out; any earlier one was removed above, so at
            // most one is pending.
            handler.postDelayed(keepAliveRunnable, 30 * 1000);
        }
    }

    private void logout(final Context context, UserContext userContext, PatientContext patientContext, final IWebSessionEventListener responder, boolean skipCommunityLogout) {
        handler.removeCallbacks(keepAliveRunnable);

        ArrayList<Parameter> parameters = new ArrayList<>();
        // skipCommunityLogout=1 is sent only for the logout that comes before a context switch; a
        // plain cleanup sends no extra parameters.
        if (skipCommunityLogout) {
            parameters.add(new Parameter("skipCommunityLogout","1"));
        }
        // Uses the direct-url path. The responder gets true only if the page finishes on a success
        // segment of the LOGOUT mode.
        loadSessionPage(context, userContext, patientContext, WebSessionModeEnum.LOGOUT, true, new IWebSessionEventListener() {
            @Override
            public void onResult(boolean success) {
                if (responder != null) {
                    responder.onResult(success);
                }
            }
        }, null, parameters);
        // The contexts are cleared at once, before the logout page finishes, so isSessionActive is
        // false while the logout is still loading.
        setCurrentContext((UserContext)null, (PatientContext)null);
    }

    private void setCurrentContext(UserContext userContext, PatientContext patientContext) {
        // The cached logout and direct urls belong to one context, so they are discarded when
        // clearing or when the new pair differs; setting the same pair again keeps them.
        if (userContext == null || isContextChanged(userContext, patientContext)) {
            currentUser = null;
            currentPatient = null;

            //null the cached direct url
            redirectUrl = null;
            WebSessionModeEnum.clearCachedDirectUrls();
        }

        this.currentUser = userContext;
        this.currentPatient = patientContext;
    }

    private void switchSessionContext(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener responder) {
        // With the same user and patient there is nothing to do and success is reported. Otherwise
        // the current session is logged out, skipping the community logout, and then the new one
        // is logged in; only the login result is passed on.
        if (isContextChanged(userContext, patientContext)) {
            if (currentUser != null) {
                logout(context, currentUser, currentPatient, new IWebSessionEventListener() {
                    @Override
                    public void onResult(boolean success) {
                        initSession(context, userContext, patientContext, new IWebSessionEventListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (responder != null) {
                                    responder.onResult(success);
                                }
                            }
                        });
                    }
                },true);
            } else {
                // With no current user there is nothing to log out, so the login starts directly.
                final IWebSessionEventListener finalResponder = responder;
                initSession(context, userContext, patientContext, new IWebSessionEventListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (finalResponder != null) {
                            finalResponder.onResult(success);
                        }
                    }
                });
            }
        } else {
            if (responder != null) {
                responder.onResult(true);
            }
        }
    }

    private void keepSessionAlive(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener responder) {
        if (isSessionActive()) {
            // Two pages load in order, and the second, KEEP_ALIVE_ASP, starts only after the first
            // succeeds.
            loadSession(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE, true, new IWebSessionEventListener() {

                @Override
                public void onResult(boolean successFirstPass) {
                    // Both keep-alive pages must succeed. If the first pass fails, the responder
                    // is told so at once and the queue goes on.
                    if (successFirstPass) {
                        loadSession(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE_ASP, true, new IWebSessionEventListener() {
                            @Override
                            public void onResult(boolean successSecondPass) {
                                if (successSecondPass) {
                                    // Only a fully successful pass posts the next keep-alive, so
                                    // one failure ends the periodic chain until something
                                    // schedules it again.
                                    scheduleKeepAlive(contextRef.get());
                                }
                                if (responder != null) {
                                    responder.onResult(successSecondPass);
                                }
                            }
                        });
                    } else if (responder != null) {
                        responder.onResult(false);
                    }
                }
            });
        }
        else{
            // With no session there is nothing to keep alive; reporting true just lets the queue
            // move on.
            if(responder != null)
                responder.onResult(true);
        }

    }

    private void fetchLogoutUrl(UserContext userContext, PatientContext patientContext, final IWebSessionEventListener listener) {
        // While paused, no logout url is fetched, and redirectUrl stays null, so the next
        // activateSession queues another attempt.
        if(keepAlivePaused) {
            listener.onResult(false);
            return;
        }

        IWebService<GetMyChartUrlResponse> getMyChartUrlRequest = WebSessionWebServiceAPIHelper.createMyChartUrl(new MyChartWebArgs(userContext, patientContext, WebSessionModeEnum.LOGOUT.getMode(), new ArrayList<Parameter>()));

        if(getMyChartUrlRequest != null) {
            getMyChartUrlRequest.setOnCompleteListener(new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object sender) {
                    // Only a non-empty redirect url is stored; an empty one leaves any earlier
                    // value in place and reports failure.
                    if(!StringUtils.isNullOrEmpty(((GetMyChartUrlResponse)sender).getRedirectUrl())) {
                        redirectUrl = ((GetMyChartUrlResponse)sender).getRedirectUrl();
                        listener.onResult(true);
                    }
                    else {
                        listener.onResult(false);
                    }
                }
            })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    listener.onResult(false);
                }
            })
                .execute();
        }
        else {
            // A request that cannot be built counts as a failure.
            listener.onResult(false);
        }
    }

    private void loadSession(final Context context, final UserContext userContext, final PatientContext patientContext, final WebSessionModeEnum mode, final boolean useDirectUrl, final IWebSessionEventListener responder) {
        // Passes no explicit url and no extra parameters, so the page url is taken from the mode's
        // cache or fetched.
        loadSessionPage(context, userContext, patientContext, mode, useDirectUrl, responder, null, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadSessionPage(final Context context, final UserContext userContext, final PatientContext patientContext, final WebSessionModeEnum mode, final boolean useDirectUrl, final IWebSessionEventListener responder, String url, final ArrayList<Parameter> additionalParams) {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without the user's session, this returns before any page loads, and the caller sees a
        // failure.
        if (!api.hasPendingDeepLink()) {
            responder.onResult(false);
            return;
        }

        // Only one WebView lives at a time: the previous one is stopped and destroyed, and it is
        // no longer webView, so its web-service callbacks load nothing.
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Exception e) {
                //exceptions are ignored while discarding the old webview
            }
            webView = null;
        }

        // Built on the application context. This view becomes webView, and the callbacks below
        // compare against it to detect that it has been replaced.
        final WebView view = new WebView(context.getApplicationContext());
        webView = view;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // LOAD_NO_CACHE makes each load go to the network rather than use a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Guards the responder so it is called at most once per view, whether the first signal
            // is an HTTP error or a finished page.
            private boolean finished = false;
            // Url of the latest started page; HTTP errors are judged only against its path.
            private String startedUrl = null;

            private void finish(boolean result) {
                if (!finished && responder != null) {
                    finished = true;
                    responder.onResult(result);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only an error on the started page's path counts.
                if (startedUrl == null || request.getUrl() == null || request.getUrl().getPath() == null || !request.getUrl().getPath().equalsIgnoreCase(Uri.parse(startedUrl).getPath())) {
                    //only check errors for actual started urls in order to prevent false failures from subresources as well as error page failures
                    return;
                }
                // Only 404 and 500 on that page fail the load; other status codes leave the
                // outcome to onPageFinished.
                if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500) {
                    finish(false);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                this.startedUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //all other failure cases are by induction from the defined success state
                Uri uri = Uri.parse(url);
                // Success requires the finished url's last path segment to match one of the mode's
                // success segments, ignoring case; anything else is a failure. Example: with
                // success segment "done", a url ending "/a/DONE" succeeds and one ending
                // "/a/other" fails.
                boolean success = false;
                boolean ignore = false;
                if (uri != null) {
                    if (mode.getLastPathSegments() != null) {
                        for(String segment : mode.getLastPathSegments()) {
                            if (matchesLastSegment(uri, segment)) {
                                success = true;
                            }
                        }
                    }

                    // A finished page whose last segment is on the ignore list counts as an
                    // intermediate step: no result is reported, and the view stays alive to load
                    // the next page.
                    if (mode.getIgnorePathSegments() != null) {
                        for (String segment : mode.getIgnorePathSegments()) {
                            if (matchesLastSegment(uri, segment)) {
                                ignore = true;
                                break;
                            }
                        }
                    }

                    if (!ignore) {
                        finish(success);
                        // The view is destroyed after the first page that decides the outcome, so
                        // no further pages load in it.
                        view.destroy();
                    }
                } else {
                    finish(false);
                    view.destroy();
                }

            }

        });

        // An explicit url is loaded even while keep-alive is paused; the paused check below
        // applies only to url lookups by mode.
        if (!StringUtils.isNullOrEmpty(url)) {
            webView.loadUrl(url, HttpHeaderFieldsManager.getInstance().getHeaders());
        } else {
            if (keepAlivePaused) {
                responder.onResult(false);
                return;
            }

            if (useDirectUrl) {
                // A direct url cached for this mode is reused without a web-service call; the
                // cache is cleared on a new login or a context change.
                if (mode.hasCachedDirectUrl()) {
                    String urlString = mode.getCachedRedirectURL();
                    webView.loadUrl(urlString, HttpHeaderFieldsManager.getInstance().getHeaders());
                } else {
                    // A null parameter list is sent as an empty one.
                    ArrayList<Parameter> additionalParameters = (additionalParams == null) ? new ArrayList<Parameter>() : additionalParams;
                    IWebService<GetMyChartUrlResponse> getMyChartUrlRequest = WebSessionWebServiceAPIHelper.createMyChartUrl(new MyChartWebArgs(userContext, patientContext, mode.getMode(), additionalParameters));
                    if (getMyChartUrlRequest != null) {
                        getMyChartUrlRequest.setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object sender) {
                                // A view discarded meanwhile (the session was reset) loads nothing.
                                if (view != webView)
                                    return;
                                GetMyChartUrlResponse response = (GetMyChartUrlResponse) sender;
                                if (StringUtils.isNullOrEmpty(response.getRedirectUrl())) {
                                    responder.onResult(false);
                                } else {
                                    // The url is cached on the mode before loading, so later loads
                                    // in the same mode skip the request.
                                    mode.cacheDirectUrl(response.getRedirectUrl());
                                    webView.loadUrl(response.getRedirectUrl(), HttpHeaderFieldsManager.getInstance().getHeaders());
                                }
                            }
                        }).setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                responder.onResult(false);
                            }
                        }).execute();
                    } else {
                        responder.onResult(false);
                    }
                }
            } else {
                // Without a direct url, a login-token request supplies the redirect; this path
                // adds no parameters and caches nothing.
                IWebService<GetLoginTokenResponse> loginTokenRequest = WebSessionWebServiceAPIHelper.createLoginToken(new MyChartWebArgs(userContext, patientContext, mode.getMode(), new ArrayList<Parameter>()));
                // If no request can be created (a patient with no user), the caller sees a failure.
                if (loginTokenRequest != null) {
                    loginTokenRequest.setOnCompleteListener(new OnWebServiceCompleteListener() {
                        @Override
                        public void onWebServiceComplete(Object sender) {
                            // A view discarded meanwhile (the session was reset) loads nothing.
                            if (view != webView)
                                return;
                            GetLoginTokenResponse response = (GetLoginTokenResponse) sender;
                            // SSO responses are sent as a POST with the built query as the body;
                            // others are a plain load with the shared headers.
                            if(response.isSsoPost()) {
                                webView.postUrl(response.getRedirectUrl(), response.buildSsoQuery().getBytes());
                            }
                            else {
                                webView.loadUrl(response.getRedirectUrl(), HttpHeaderFieldsManager.getInstance().getHeaders());
                            }

                        }
                    }).setOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            responder.onResult(false);
                        }
                    }).execute();
                } else {
                    responder.onResult(false);
                }
            }
        }
    }

    private boolean matchesLastSegment(Uri uri, String lastSegment) {
        // Compares the url's final path segment, ignoring case; a url with no path segments never
        // matches.
        String compare = uri.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(compare)) {
            return false;
        } else {
            return compare.equalsIgnoreCase(lastSegment);
        }
    }

    private boolean isContextChanged(UserContext userContext, PatientContext patientContext) {
        // Two nulls count as the same; otherwise the matchers decide, and a difference in either
        // user or patient means changed. Example: with (U, P) current and (U, null) given, the
        // patient check fails because currentPatient is not null, so the result is true.
        boolean userContextSame = false;
        if (userContext == null) {
            userContextSame = currentUser == null;
        } else {
            userContextSame = userContext.matchesUserContext(currentUser);
        }
        boolean patientContextSame = false;
        if (patientContext == null) {
            patientContextSame = currentPatient == null;
        } else {
            patientContextSame = patientContext.matchesPatientContext(currentPatient);
        }
        return !userContextSame || !patientContextSame;
    }

    /**
     * Callback used by every asynchronous step here; success is the only value passed.
     */
    public interface IWebSessionEventListener {
        void onResult(boolean success);
    }

}
