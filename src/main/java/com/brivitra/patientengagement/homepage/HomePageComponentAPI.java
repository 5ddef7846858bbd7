package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;

/**
 * HomePageComponentAPI implements the IHomePageComponentAPI.
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {

    /**
     * Access is checked in order: a missing context or organization means not authenticated,
     * before any feature check is attempted.
     */
    @Override
    public ComponentAccessResult getHomePageAccess(UserContext userContext) {
        if (userContext == null || userContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Fragment getOverlayFragment(UserContext userContext, HomepageOverlayType type, IPEPerson person){
        Fragment overlayFragment = null;
        // Returns null whenever getHomePageAccess is anything but ACCESS_ALLOWED, so callers must
        // handle a null fragment.
        if (getHomePageAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED){
            overlayFragment = HomePageFragment.newInstance(userContext, type, person);
        }
        return overlayFragment;
    }
    
    /**
     * Returns a View containing the HomePage feed, already marked ready for display.
     * Falls back to the first person of the user context when no person was selected.
     * @param context The Context of the HomePage. Used to create this View.
     * @param fragment Parent fragment.
     * @param userContext User context. Used to create this View.
     */
    @Override
    public View getHomePageView(Context context, Fragment fragment, UserContext userContext){
        FeedView view = new FeedView(context);
        // The model is scoped to the fragment, so repeated calls for the same fragment share one
        // FeedLiveModel and its person context.
        FeedLiveModel model = ViewModelProviders.of(fragment).get(FeedLiveModel.class);
        IPEPerson selectedPerson = SelectedPersonHelper.findSelectedPerson(userContext);
        // Falls back to the first person, so getPersons must hold at least one entry or this
        // throws.
        model.setPersonContext(selectedPerson == null ? userContext.getSelectablePersons().get(0) : selectedPerson, userContext.getSelectablePersons());
        model.getFeed(context, userContext);
        // The two zero arguments are passed as given; setReadyForDisplay follows so the view is
        // marked ready only after initialize.
        view.initialize(fragment, userContext, 0, 0, model, new FeedView.DefaultFeedListener());
        view.setReadyForDisplay(true);
        return view;
    }

    /**
     * Same steps as getHomePageView, but the model is scoped to the activity, so it outlives any
     * single fragment.
     */
    @Override
    public View getHomePageViewForActivity(Context context, FragmentActivity activity, UserContext userContext){
        FeedView view = new FeedView(context);
        FeedLiveModel model = ViewModelProviders.of(activity).get(FeedLiveModel.class);
        IPEPerson selectedPerson = SelectedPersonHelper.findSelectedPerson(userContext);
        model.setPersonContext(selectedPerson == null ? userContext.getSelectablePersons().get(0) : selectedPerson, userContext.getSelectablePersons());
        model.getFeed(context, userContext);
        view.initialize(activity, userContext, 0, 0, model, new FeedView.DefaultFeedListener());
        view.setReadyForDisplay(true);
        return view;
    }
    
    /**
     * Binds the HomePage's live model to the given user context and person.
     * @param homePageView HomePage's View to display.
     * @param userContext Current UserContext
     * @param person Selected person to display.
     */
    @Override
    public void bindHomePage(View homePageView, UserContext userContext, IPEPerson person){
        // Views not created as a FeedView are ignored without error.
        if (homePageView instanceof FeedView){
            ((FeedView)homePageView).getLiveModel().setPersonContext(person, userContext.getSelectablePersons());
        }
    }

    @Override
    public void preloadHomePage(Context context) {
        // Sends the same action string the feed model listens for; preloading only invalidates the
        // feed and does not fetch here.
        Intent loadingIntent = new Intent("FeedLiveModel.Feed_Invalidated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(loadingIntent);
    }
}
