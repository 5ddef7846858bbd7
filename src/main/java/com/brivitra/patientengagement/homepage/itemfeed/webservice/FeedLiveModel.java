/*
 * Keeps a single LiveData feed of per-person subjects and loads it through a FeedRequester.
 * getFeed registers a local broadcast receiver once. An invalidation broadcast refetches at once
 * while the feed has active observers; otherwise it stores a pending refresh that onFeedCleared or
 * the next fetch consumes. fetchFeed guards on loadState, posts an empty list, sends the request,
 * and on reply strips null entries and posts the result. Errors and cancelLoad post a single error
 * subject instead. Every posted list passes through postFeed, which orders subjects by the current
 * person context.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.LoadStateViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FeedLiveModel extends LoadStateViewModel implements FeedLiveData.FeedClearListener {
    /**
     * Created once, by the first loadFeed or postFeed, and reused; this model is passed in as its
     * clear listener.
     */
    private FeedLiveData<List<MixedFeedSubject>> feedLiveData;
    /**
     * Set by the receiver when the feed had no active observers. It is cleared, along with the two
     * saved contexts, at the start of each fetch, so a deferred refresh runs only once.
     */
    private boolean pendingRefresh;
    private UserContext pendingUserContext;
    private Context pendingContext;
    /**
     * Organizations from the latest response; the next response is compared against this list, and
     * then it is replaced, null included.
     */
    private List<PEOrganizationInfo> organizations;
    private IPEPerson currentPerson;
    private List<IPEPerson> linkedPersons;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver invalidationReceiver;
    /**
     * Set to true once a response lists an organization ID absent from the previous list. It is
     * reset only on a first load or through setOrgsChanged.
     */
    private boolean orgsChanged = false;

    /**
     * Orders subjects by personList, matching account ID to person ID without regard to case.
     * Unmatched subjects are appended in their order, and then the subject for person moves to the
     * front. Matched subjects are removed from the passed list, and each person takes at most the
     * first matching subject. Example: people [A, B], subjects [B, X, A] and person B give [A, B,
     * X], then [B, A, X]. A null person or personList returns the input unchanged.
     */
    public static List<MixedFeedSubject> sortFeedByPerson(IPEPerson person, List<IPEPerson> personList, List<MixedFeedSubject> mixedFeedSubjects) {
        if (person == null || personList == null) {
            return mixedFeedSubjects;
        }

        List<MixedFeedSubject> sortedList = new ArrayList<>();

        for (IPEPerson pers : personList) {
            for (MixedFeedSubject subject : mixedFeedSubjects) {
                if (subject.getAccountId() != null && subject.getAccountId().equalsIgnoreCase(pers.getPersonId())) {
                    sortedList.add(subject);
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is not advanced after the change.
                    mixedFeedSubjects.remove(subject);
                    break;
                }
            }
        }

        if (mixedFeedSubjects.size() > 0) {
            sortedList.addAll(mixedFeedSubjects);
        }

        int currentPersonIndex = -1;
        for (int i = 0; i < sortedList.size(); i++) {
            if (sortedList.get(i).getAccountId() != null && sortedList.get(i).getAccountId().equalsIgnoreCase(person.getPersonId())) {
                currentPersonIndex = i;
                break;
            }
        }

        // Index 0 needs no move, and -1 means the current person has no subject.
        if (currentPersonIndex > 0) {
            MixedFeedSubject currentSubject = sortedList.get(currentPersonIndex);
            sortedList.remove(currentPersonIndex);
            sortedList.add(0, currentSubject);
        }
        return sortedList;
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregisters so that a broadcast arriving after the model is cleared no longer triggers
        // fetches.
        if (invalidationReceiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(invalidationReceiver);
            invalidationReceiver = null;
            broadcastManager = null;
        }

    }

    /**
     * The receiver is built only on the first call and captures that call's userContext, so later
     * calls with another context still refresh with the first one. Each call then goes through
     * loadFeed, which fetches only when the LiveData does not exist yet.
     */
    public LiveData<List<MixedFeedSubject>> getFeed(final Context context, final UserContext userContext) {
        if (invalidationReceiver == null) {
            invalidationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receivedContext, Intent intent) {
                    // Refresh right away while observed, otherwise defer until the feed is observed again
                    if (feedLiveData != null && feedLiveData.hasActiveObservers()) {
                        fetchFeed(receivedContext, userContext, new FeedRequesterImpl());
                    } else {
                        // The refresh is saved here and run later by onFeedCleared or by the next
                        // fetch.
                        pendingRefresh = true;
                        pendingUserContext = userContext;
                        pendingContext = receivedContext;
                    }
                }
            };
            broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.registerReceiver(invalidationReceiver, new IntentFilter("FeedLiveModel.Feed_Invalidated"));
        }
        return loadFeed(context, userContext, new FeedRequesterImpl());
    }


    @Override
    public void onFeedCleared() {

        // Runs the deferred refresh with the contexts the receiver saved.
        if (pendingRefresh) {
            fetchFeed(pendingContext, pendingUserContext, new FeedRequesterImpl());
        }
    }

    /**
     * Only the first call creates the LiveData and starts a fetch; later calls return the same
     * instance and ignore the requester passed in. Callers may supply their own FeedRequester in
     * place of FeedRequesterImpl.
     */
    public LiveData<List<MixedFeedSubject>> loadFeed(final Context context, UserContext userContext, FeedRequester feedRequester) {

        if (feedLiveData == null) {
            feedLiveData = new FeedLiveData<>(this);
            fetchFeed(context, userContext, feedRequester);
        }
        return feedLiveData;
    }

    public void postFeed(List<MixedFeedSubject> mixedFeedSubjects) {
        if (feedLiveData == null) {
            feedLiveData = new FeedLiveData<>(this);
        }
        // setValue is LiveData's main-thread setter, so postFeed must run on the main thread.
        List<MixedFeedSubject> sortedSubjects = sortFeedByPerson(currentPerson, linkedPersons, mixedFeedSubjects);
        feedLiveData.setValue(sortedSubjects);
    }

    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    public void setOrgsChanged(boolean b) {
        orgsChanged = b;
    }

    public boolean isOrgsChanged() {
        return orgsChanged;
    }

    /**
     * Re-sorts the list already held, so observers see the new order without a refetch.
     */
    public void setPersonContext(IPEPerson currentPerson, List<IPEPerson> linkedPersons) {
        this.currentPerson = currentPerson;
        this.linkedPersons = linkedPersons;
        if (feedLiveData != null && feedLiveData.getValue() != null) {
            postFeed(feedLiveData.getValue());
        }
    }

    public IPEPerson getCurrentPerson() {
        return currentPerson;
    }

    /**
     * Removes the item from the first subject whose list holds it. It then notifies each
     * still-reachable observer through onFeedItemRemoved rather than posting a new value. A
     * non-empty hideAction is then sent for the subject's person, found through the user context
     * of the organization's first user. Returns after the first match, and does nothing if the
     * item or the feed is absent.
     */
    public void removeFeedItem(FeedItem feedItem, String hideAction) {
        if (feedItem != null && feedLiveData != null && feedLiveData.getValue() != null) {
            for (MixedFeedSubject subject : feedLiveData.getValue()) {
                if (subject.getFeedItems() != null && subject.getFeedItems().remove(feedItem)) {
                    for (WeakReference<FeedItemListener> wrl : feedLiveData.getObservers()) {
                        FeedItemListener listener = wrl.get();
                        if (listener != null) {
                            listener.onFeedItemRemoved(feedLiveData.getValue(), feedItem);
                        }
                    }

                    if (!StringUtils.isNullOrEmpty(hideAction)) {
                        IPEPerson person = subject.findPerson(ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), (IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0)));
                        performFeedItemAction(person, feedItem, hideAction, new FeedRequesterImpl());
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * For topic ID 701 no action is sent: the session of the component API fetched from
     * ComponentAPIProvider is cleared, if that component is registered. Any other topic sends the
     * action and ignores both its result and its error.
     */
    private void performFeedItemAction(IPEPerson person, FeedItem feedItem, String hideAction, FeedRequester requester) {

        if (feedItem.getTopicId() == 701) {
            IMyChartRefComponentAPI refComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (refComponentAPI != null) {
                refComponentAPI.clearSession();
            }
        } else {
            requester.requestAction(person, hideAction, new OnWebServiceCompleteListener<ActionResponse>() {
                @Override
                public void onWebServiceComplete(ActionResponse actionResponse) {
                    handleActionResponse(actionResponse);
                }

                public void handleActionResponse(ActionResponse response) {
                    //intentionalNoOp
                }

            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // intentionalNoOp
                }
            });
        }
    }


    private void fetchFeed(final Context context, final UserContext userContext, final FeedRequester requester) {
        // While a fetch is in flight this call does nothing, so repeated invalidations do not
        // start parallel requests.
        if (loadState == LoadState.LOADING) {
            return;
        }
        pendingRefresh = false;
        pendingUserContext = null;
        pendingContext = null;
        loadState = LoadState.LOADING;
        // Observers see an empty feed while the request runs.
        feedLiveData.setValue(new LinkedList<MixedFeedSubject>());
        // The two booleans in the request say whether passcode and fingerprint secondary login are
        // supported; both are false without the component. Activity keys are joined with commas,
        // and missing values become empty strings.
        List<IMyChartRefComponentAPI.SecondaryLoginMethod> loginMethods = new ArrayList<>();
        IMyChartRefComponentAPI refComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (refComponentAPI != null) {
            loginMethods = refComponentAPI.getSupportedSecondaryLoginMethods(context);
        }
        IMyChartNowComponentAPI nowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        String activities = nowComponentAPI == null ? "" : TextUtils.join(",", nowComponentAPI.getActivityKeys());
        String organizationId = (userContext != null && userContext.getOrganization() != null) ? userContext.getOrganization().getOrganizationId() : "";
        requester.requestFeed(userContext, new MixedFeedRequest(context, loginMethods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE), loginMethods.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.FINGERPRINT), activities, organizationId), new OnWebServiceCompleteListener<MixedFeedResponse>() {
            @Override
            public void onWebServiceComplete(MixedFeedResponse mixedFeedResponse) {
                handleResponse(mixedFeedResponse);
            }

            public void handleResponse(MixedFeedResponse result) {
                // After cancelLoad the error subject is already posted, so a late reply is
                // dropped.
                if (FeedLiveModel.this.loadState == LoadState.CANCELED) {
                    return;
                }

                FeedLiveModel.this.loadState = LoadState.SUCCESS;
                List<MixedFeedSubject> subjects = result.getSubjects();
                if (subjects != null) {
                    // Iterates backwards so that removing index i does not shift entries not yet
                    // visited. Example: [S0, null, S2] visits 2, removes 1 and visits 0, leaving
                    // [S0, S2]. Each subject's items are cleaned the same way.
                    for (int i = subjects.size() - 1; i >= 0; i--) {
                        if (subjects.get(i) == null) {
                            subjects.remove(i);
                        } else {
                            for (int j = subjects.get(i).getFeedItems().size() - 1; j >= 0; j--) {
                                if (subjects.get(i).getFeedItems().get(j) == null) {
                                    subjects.get(i).getFeedItems().remove(j);
                                }
                            }
                        }
                    }
                } else {
                    // A response without subjects posts an empty feed rather than null.
                    subjects = new ArrayList<>();
                }
                postFeed(subjects);
            }

        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (FeedLiveModel.this.loadState == LoadState.CANCELED) {
                    return;
                }
                FeedLiveModel.this.loadState = LoadState.FAILURE;
                if (e != null && e.getUnderlyingCause() != null) {
                    e.getUnderlyingCause().printStackTrace();
                }
                // A failure posts the single error subject in place of the feed.
                showError();

            }
        }, new OrganizationListener() {
            @Override
            public void onOrganizationsLoaded(List<PEOrganizationInfo> result) {
                if (FeedLiveModel.this.loadState == LoadState.CANCELED) {
                    return;
                }

                // firstLoad stays true when either list is null, and then orgsChanged is reset to
                // false. Example: previous [1, 2] and new [2, 3] set orgsChanged, since 3 is new.
                // Previous [1, 2] and new [1] find no new ID and leave the flag as it was.
                boolean firstLoad = true;
                if (result != null && organizations != null) {
                    for (PEOrganizationInfo info : result) {
                        boolean orgMatch = false;
                        for (PEOrganizationInfo previousInfo : organizations) {
                            if (previousInfo.getOrganizationID().equals(info.getOrganizationID())) {
                                orgMatch = true;
                            }
                        }
                        if (orgMatch == false) {
                            orgsChanged = true;
                            break;
                        }
                    }
                    firstLoad = false;
                }

                if (firstLoad) {
                    orgsChanged = false;
                }

                organizations = result;
            }
        });
    }

    /**
     * Callbacks that arrive later return without changing state. A later fetch is still allowed
     * because the state is no longer LOADING.
     */
    public void cancelLoad() {
        this.loadState = LoadState.CANCELED;
        showError();
    }

    /**
     * The error subject has a null account ID, so sorting never matches it; alone in the list, it
     * stays first.
     */
    private void showError() {
        List<FeedItem> errorItemList = new ArrayList<>();
        errorItemList.add(new ErrorFeedItem());
        MixedFeedSubject errorSubject = new MixedFeedSubject(null, errorItemList);
        List<MixedFeedSubject> errorSubjectList = new ArrayList<>();
        errorSubjectList.add(errorSubject);
        this.postFeed(errorSubjectList);
    }

    public interface OrganizationListener {
        void onOrganizationsLoaded(List<PEOrganizationInfo> organizations);
    }

    public interface FeedRequester {
        void requestFeed(UserContext userContext, MixedFeedRequest mixedFeedRequest, OnWebServiceCompleteListener<MixedFeedResponse> completeListener, OnWebServiceErrorListener errorListener, OrganizationListener organizationListener);

        void requestAction(IPEPerson person, String action, OnWebServiceCompleteListener<ActionResponse> completeListener, OnWebServiceErrorListener errorListener);
    }

    public interface FeedItemListener<T, I> extends Observer<T> {
        void onFeedItemRemoved(T subject, I item);
    }

    private class FeedRequesterImpl implements FeedRequester {
        @Override
        public void requestFeed(UserContext userContext, MixedFeedRequest mixedFeedRequest, final OnWebServiceCompleteListener<MixedFeedResponse> completeListener, OnWebServiceErrorListener errorListener, final OrganizationListener organizationListener) {
            // Without an organization, or with the home page feature off, the error listener gets
            // null; the listener in fetchFeed checks for null before reading the cause.
            // userContext must be non-null here.
            if (userContext.getOrganization() == null || !userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                errorListener.onWebServiceError(null);
                return;
            }
            final WebService webService = (WebService) FeedWebServiceProvider.getInstance().getMixedItemFeed(userContext, mixedFeedRequest);
            webService.setOnCompleteListener(new OnWebServiceCompleteListener<MixedFeedResponse>() {
                @Override
                public void onWebServiceComplete(MixedFeedResponse mixedFeedResponse) {
                    handleResponse(mixedFeedResponse);
                }

                public void handleResponse(MixedFeedResponse result) {
                    // Organizations are delivered before the feed, so organizations and
                    // orgsChanged are current when observers receive the new list.
                    organizationListener.onOrganizationsLoaded(webService.getCommunityLinks());
                    completeListener.onWebServiceComplete(result);
                }
            }).setOnErrorListener(errorListener).execute();
        }

        @Override
        public void requestAction(IPEPerson person, String action, OnWebServiceCompleteListener<ActionResponse> completeListener, OnWebServiceErrorListener errorListener) {
            // The context comes from the organization context's first user; a patient person
            // switches to that patient's context.
            UserContext context = ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), (IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));
            // With the feature off no request is made and neither listener is called.
            if (context.getOrganization() != null && context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                UserContext userContext = person instanceof IPEPatient ? ContextProvider.getInstance().getPatientContext(context.getOrganization(), context.getUser(), (IPEPatient) person) : context;
                String actionUrl = "";
                // Only an action starting with this 11-character prefix keeps a URL, namely the
                // text after the prefix; any other action sends an empty URL.
                if (action.startsWith("epichttp://")) {
                    actionUrl = action.substring(11);
                }
                WebService webService = (WebService) FeedWebServiceProvider.getInstance().getHomepageAction(userContext, actionUrl);
                webService.setOnCompleteListener(completeListener).setOnErrorListener(errorListener).execute();
            }
        }
    }
}
