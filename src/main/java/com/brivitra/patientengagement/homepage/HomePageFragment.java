/*
 * Runs the home screen. It reads its setup (user context, overlay choice, optional preset person
 * id) from the fragment arguments and waits for the first window-insets pass before binding the
 * header, quick links and feed. It may cover these with an onboarding or proxy splash overlay
 * until that overlay calls back. Feed and shortcut data come from two activity-scoped view models
 * observed in onCreate, and each update re-runs the readiness check that lets the feed show only
 * once a person is selected, shortcuts are loaded and the overlay is handled. Header, feed, menu,
 * quick-link and overlay callbacks all lead into selectPerson, openMenu/closeMenu and
 * handleMenuItem, which pass navigation to component APIs looked up through ComponentAPIProvider.
 * onCreate must set feedViewModel before insets arrive, because bindContent returns early without
 * it and is never retried.
 */
package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;
import com.brivitra.patientengagement.homepage.header.BlurView;
import com.brivitra.patientengagement.homepage.header.HeaderListener;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.MixedFeedSubject;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;
import com.brivitra.patientengagement.homepage.menu.MenuCallback;
import com.brivitra.patientengagement.homepage.menu.MenuView;
import com.brivitra.patientengagement.homepage.menu.data.MenuRepository;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuSection;
import com.brivitra.patientengagement.homepage.menu.data.model.MenuShortcut;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.onboarding.OnboardingFinishListener;
import com.brivitra.patientengagement.homepage.onboarding.OnboardingView;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link Fragment} hosting the home page: header, quick links, feed and menu.
 */

public class HomePageFragment extends Fragment implements IComponentFragment, HeaderListener, FeedView.FeedCollapseListener,
        MenuCallback, QuickLinkListener, OnboardingFinishListener, ProxySplashScreenView.SplashScreenListener {

    /**
     * Bundle keys: the first three are fragment arguments written by newInstance, and the last two
     * are saved-state keys written by onSaveInstanceState.
     */
    private final static String HomePageFragment_PRESET_PERSON_ID = "HomePageFragment_PRESET_PERSON_ID";
    private final static String HomePageFragment_UserContext = "HomePageFragment_UserContext";
    private final static String HomePageFragment_Overlay = "HomePageFragment_Overlay";
    private static final String HomePageFragment_Saved_Person = "HomePageFragment_Saved_Person";
    private static final String HomePageFragment_Overlay_Handle = "HomePageFragment_Overlay_Handle";

    /**
     * Inflated root. It stays INVISIBLE until the first insets callback binds the content.
     */
    private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    private FeedView feedView;
    private QuickLinksView quickLinksView;
    /**
     * Activity-scoped through ViewModelProviders, so its data outlives this fragment's recreation;
     * it stays null when onCreate skips setup.
     */
    private MenuRepository menuViewModel;
    private FeedLiveModel feedViewModel;
    private Observer<Map<String, MenuShortcut[]>> menuObserver;
    /**
     * Person whose header, quick links and feed are shown. It is changed only through
     * selectPerson.
     */
    private IPEPerson selectedPerson;
    private FrameLayout menuContainer;
    private FrameLayout blurHolder;
    private MenuView menuView;
    private BlurView blurView;
    /**
     * Guards openMenu and closeMenu so each runs once per state change. While it is set and the
     * feed is fully collapsed, onCollapseChanged ignores new offsets.
     */
    private boolean menuOpen;
    /**
     * Set when prepareForProxySelection closes an open menu, and consumed by show(), which then
     * reopens the menu.
     */
    private boolean menuRestorePending;
    /**
     * Last collapse progress reported by the feed. A value of 1f or more is treated as fully
     * collapsed, which is when the blur snapshot is taken.
     */
    private float expansionOffset;
    private IComponentHost componentHost;
    private FrameLayout quickLinkContainer;
    private HeaderView headerView;
    private ProxySplashScreenView proxySplashScreen;
    private OnboardingView onboardingView;
    /**
     * Makes the first insets pass the only one that calls bindContent.
     */
    private boolean insetsApplied;
    /**
     * True once no overlay is needed or the overlay has been dismissed. It is saved across
     * recreation so the overlay is not shown again.
     */
    private boolean overlayHandled;
    /**
     * Listens for the local "personalPreferencesUpdated" broadcast. It exists only when onCreate
     * ran its setup.
     */
    private BroadcastReceiver personalPreferencesReceiver;

    /**
     * Stores the user context as a Parcelable, the overlay type by its id, and only the person's
     * id. getPresetPerson later matches that id against the selectable persons again. A null
     * person leaves the key absent.
     */
    public static Fragment newInstance(UserContext userContext, IHomePageComponentAPI.HomepageOverlayType overlayType, @Nullable IPEPerson selectedPerson) {
        final Fragment frag = new HomePageFragment();
        final Bundle args = new Bundle();
        args.putParcelable(HomePageFragment_UserContext, userContext);
        args.putInt(HomePageFragment_Overlay, overlayType.getId());
        if (selectedPerson != null) {
            args.putString(HomePageFragment_PRESET_PERSON_ID, selectedPerson.getPersonId());
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // Requires the host to implement IComponentHost; any other context fails fast with
        // IllegalStateException. The title is cleared and progress hidden on every attach.
        super.onAttach(context);
        if (!(context instanceof IComponentHost)){
            throw new IllegalStateException("MainViewFragment requires a component host");
        }
        componentHost = (IComponentHost) context;
        componentHost.setComponentTitle("");
        componentHost.setProgressVisible(false);
    }

    /**
     * Returns null when the arguments or the key are missing. Callers such as selectPerson and
     * getPresetPerson use the result directly, so the fragment is expected to come from
     * newInstance.
     */
    @Nullable
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(HomePageFragment_UserContext)) {
            return getArguments().getParcelable(HomePageFragment_UserContext);
        }
        return null;
    }

    /**
     * Without arguments the overlay type falls back to NONE, so no overlay is requested.
     */
    private IHomePageComponentAPI.HomepageOverlayType getOverlayType() {
        if (getArguments() != null && getArguments().containsKey(HomePageFragment_Overlay)) {
            return IHomePageComponentAPI.HomepageOverlayType.fromId(getArguments().getInt(HomePageFragment_Overlay));
        }
        return IHomePageComponentAPI.HomepageOverlayType.NONE;
    }

    @Nullable
    private IPEPerson getPresetPerson() {
        // Linear scan with an exact id match. It returns null when no id was stored or no
        // selectable person has that id.
        if (getArguments() != null && getArguments().containsKey(HomePageFragment_PRESET_PERSON_ID)) {
            String personId = getArguments().getString(HomePageFragment_PRESET_PERSON_ID);
            List<IPEPerson> persons = getUserContext().getSelectablePersons();
            for (int i=0; i < persons.size(); i++) {
                IPEPerson currentPerson = persons.get(i);
                if (currentPerson.getPersonId().equals(personId)) {
                    return currentPerson;
                }
            }
        }
        return null;
    }

    @Nullable
    private Map<String, MenuShortcut[]> getQuickLinkMap() {
        // Treats a null LiveData, a null value or an empty map all as "not loaded". For example,
        // an empty shortcut map makes updateFeedReadiness keep the feed hidden. getShortcuts is
        // called again for each check with the same user context.
        if (menuViewModel != null && menuViewModel.getShortcuts(getUserContext()) != null
                && menuViewModel.getShortcuts(getUserContext()).getValue() != null
                && menuViewModel.getShortcuts(getUserContext()).getValue().size() > 0) {
            return menuViewModel.getShortcuts(getUserContext()).getValue();
        }
        return null;
    }

    @Nullable
    private Map<String, MenuSection[]> getMenuMap() {
        // Same three-step check as getQuickLinkMap, for menu sections. openMenu relies on a
        // non-null result before it reads the menu map directly.
        if (menuViewModel != null && menuViewModel.getMenus(getUserContext()) != null
                && menuViewModel.getMenus(getUserContext()).getValue() != null
                && menuViewModel.getMenus(getUserContext()).getValue().size() > 0) {
            return menuViewModel.getMenus(getUserContext()).getValue();
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.wp_hmp_main, container, false);

        contentLayout = rootLayout.findViewById(R.id.wp_content);
        feedView = rootLayout.findViewById(R.id.wp_feed);
        quickLinksView = rootLayout.findViewById(R.id.wp_quicklinks);
        quickLinkContainer = rootLayout.findViewById(R.id.wp_quicklink_container);
        headerView = rootLayout.findViewById(R.id.wp_header);
        menuContainer = rootLayout.findViewById(R.id.wp_menu_content);
        blurHolder = rootLayout.findViewById(R.id.wp_blur_holder);
        // Hidden so the unbound layout is not shown before bindContent runs on the first insets
        // pass.
        rootLayout.setVisibility(View.INVISIBLE);

        // Apply window insets
        rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // Every insets pass updates HomePageDimens first, so the layout math below and in
                // bindContent uses the current insets.
                HomePageDimens.setWindowInsets(windowInsets);
                if (!insetsApplied) {
                    insetsApplied = true;
                    rootLayout.setVisibility(View.VISIBLE);
                    bindContent();
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Quick-link positions depend on the header height and the insets, so they are
                // recomputed on every pass, not only the first.
                updateQuickLinkLayout(displayMetrics);
                // Keep the menu above the bottom system window inset
                ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
                ((FrameLayout.LayoutParams) params).bottomMargin = windowInsets.getSystemWindowInsetBottom();
                menuContainer.setLayoutParams(params);
                // proxySplashScreen is non-null only while the splash overlay is on screen.
                if (proxySplashScreen != null) {
                    proxySplashScreen.adjustTopMargin();
                }
                return windowInsets;
            }
        });
        if (getActivity() != null && getActivity().getWindow() != null) {
            // The shared-element reenter transition uses a clone of the window's exit transition.
            getActivity().getWindow().setSharedElementReenterTransition(getActivity().getWindow().getSharedElementExitTransition().clone());
        }
        return rootLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-measures the display for the new configuration, then closes the menu and the proxy
        // selection so neither stays laid out for the old size.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        HomePageDimens.setDisplayMetrics(displayMetrics);
        updateQuickLinkLayout(displayMetrics);
        // One-shot listener: on the next layout pass, after the new size is applied, the feed
        // scrolls to the top and resets.
        feedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean layoutHandled = false;
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!layoutHandled) {
                    layoutHandled = true;
                    feedView.scrollToTop();
                    feedView.resetFeed();
                }
                // Removing the listener inside its own callback makes it fire once; layoutHandled
                // also blocks a repeated call.
                feedView.removeOnLayoutChangeListener(this);
            }
        });
        // onCancel closes the menu with clearMenu set, so the next openMenu builds a new MenuView
        // for the new configuration.
        onCancel();
        headerView.dismissProxySelectionIfOpen();
        if (proxySplashScreen != null) {
            proxySplashScreen.adjustTopMargin();
        }
    }

    private void bindContent() {
        // A null feedViewModel means onCreate skipped setup. Because insetsApplied is already
        // true, binding is not tried again.
        if (feedViewModel == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        HomePageDimens.setDisplayMetrics(displayMetrics);

        headerView.setHeaderListener(this);
        headerView.bind(getUserContext(), selectedPerson);
        headerView.setMenu(menuViewModel);
        FrameLayout.LayoutParams quickLinkParams = (FrameLayout.LayoutParams) quickLinksView.getLayoutParams();
        // The quick-link view is made twice the longer screen side tall, for example 4680 px on a
        // 1080×2340 display, so it fits either orientation.
        quickLinkParams.height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) * 2;
        quickLinksView.setLayoutParams(quickLinkParams);
        quickLinksView.setMenuData(getUserContext(), menuViewModel);
        quickLinksView.setSelectedPerson(selectedPerson);
        quickLinksView.setQuickLinksListener(this);
        // Quick links appear now only if a person and shortcuts are already available; otherwise
        // the shortcut observer shows them when the data arrives.
        if (selectedPerson != null && getQuickLinkMap() != null) {
            quickLinksView.animateVisibility(true);
        }

        int overflowWidth;
        overflowWidth = HomePageDimens.getHeaderImageOverflowWidth(getContext());
        int quickLinkTop;
        // Buttons start two general margins below the expanded header. updateQuickLinkLayout uses
        // the same formula, so both must stay in step.
        quickLinkTop = HomePageDimens.getGeneralMargin(getContext()) * 2  + headerView.getExpandedHeight();

        int quickLinkBottom = HomePageDimens.getHeaderContentHeight(getContext());

        // The horizontal anchor is half the screen width plus the header image overflow, for
        // example 540 + overflow on a 1080 px wide screen.
        quickLinksView.layoutButtons(quickLinkTop, displayMetrics.widthPixels / 2 + overflowWidth, quickLinkBottom);
        // The feed gets getHeaderOffset, and the expanded header height plus one margin as its
        // fully expanded offset. This fragment receives its collapse and focus callbacks.
        feedView.initialize(getActivity(), getUserContext(), getHeaderOffset(), headerView.getExpandedHeight()
                + HomePageDimens.getGeneralMargin(getContext()), feedViewModel, this);
        // Usually keeps the feed hidden at this point, because overlayHandled is still false until
        // the branches below set it.
        updateFeedReadiness();
        if (AccessibilityUtil.isAccessibilityEnabled(getActivity())) {
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_welcome,
                    getUserContext().getUser().getDisplayName(getContext(), true),
                    getUserContext().getOrganization().getDisplayName()));
        }

        // Set the background color
        rootLayout.setBackgroundColor(getBackgroundColor(getContext()));

        // See if we need to show the onboarding screen or proxy splash screen instead of the normal feed.
        if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !overlayHandled) {
            // Onboarding takes priority over the proxy splash. With USE_DEFAULT_LOGIC, onboarding
            // shows when it is not yet complete; otherwise the splash shows when the user has
            // several persons and none is stored as selected. For example, onboarding done, two
            // persons and no stored choice leads to the splash.
            if ((getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN) ||
                    (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC &&
                            !OnboardingView.isOnboardingComplete(getContext(), getUserContext()))) {
                // The view is inflated without a parent and then added on top of the content with
                // match-parent params.
                onboardingView = (OnboardingView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_onboarding_activity, null);
                rootLayout.addView(onboardingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                onboardingView.bind(getUserContext(), this);
                // The content stays hidden under the overlay until onOverlayDismissed makes it
                // visible again.
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
            } else if ((getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN)
                    || (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC
                        && getUserContext().hasMultiplePersons()
                        && SelectedPersonHelper.findSelectedPerson(getUserContext()) == null)) {
                proxySplashScreen = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                rootLayout.addView(proxySplashScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                proxySplashScreen.bind(getUserContext(), this);
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
            } else {
                // No overlay applies after all, so the overlay is marked handled; later feed
                // updates and readiness checks can then proceed.
                overlayHandled = true;
                componentHost.setProgressVisible(true);
                launchMyChartNowIfReady();
            }
        } else {
            overlayHandled = true;
            componentHost.setProgressVisible(true);
            launchMyChartNowIfReady();
        }
    }

    private void updateQuickLinkLayout(DisplayMetrics displayMetrics) {
        int overflowWidth;
        overflowWidth = HomePageDimens.getHeaderImageOverflowWidth(getContext());
        int quickLinkBottom = HomePageDimens.getHeaderContentHeight(getContext());
        // Same geometry as bindContent. The last collapse offset is then re-applied so the quick
        // links and header match the feed's current position.
        quickLinksView.layoutButtons(HomePageDimens.getGeneralMargin(getContext()) * 2 + headerView.getExpandedHeight(), displayMetrics.widthPixels / 2 + overflowWidth,
                quickLinkBottom);
        onCollapseChanged(expansionOffset);
    }

    private int getHeaderOffset() {
        // Header content height plus one general margin. Used as the feed's header offset and as
        // the menu's top margin in portrait.
        return HomePageDimens.getHeaderContentHeight(getContext())
                + HomePageDimens.getGeneralMargin(getContext());
    }

    /**
     * Called when the Fragment is first created to perform needed initialization.
     * @param savedInstanceState A bundle of saved instance data representing the stored state of the activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Setup runs only when no application API is registered or it answers that the user's
        // session is up; otherwise the view models stay null and bindContent returns without binding.
        if (applicationComponentAPI == null || applicationComponentAPI.hasPendingDeepLink()) {
            // Local variable that shadows the field. It holds the restored person until
            // selectPerson applies it below.
            IPEPerson selectedPerson = null;
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(HomePageFragment_Overlay_Handle)) {
                    overlayHandled = savedInstanceState.getBoolean(HomePageFragment_Overlay_Handle);
                }
                if (savedInstanceState.containsKey(HomePageFragment_Overlay_Handle)) {
                    // Matches the saved person id against the current selectable persons. If
                    // nothing matches, the local stays null and the later fallbacks choose a
                    // person.
                    String savedSelectedPersonId = savedInstanceState.getString(HomePageFragment_Saved_Person);
                    List<IPEPerson> persons = getUserContext().getSelectablePersons();
                    for (IPEPerson person : persons) {
                        if (person.getPersonId().equals(savedSelectedPersonId)) {
                            selectedPerson = person;
                            break;
                        }
                    }
                }
            }

            menuObserver = createMenuObserver();
            // Both view models are scoped to the activity, but the observers are bound to this
            // fragment's lifecycle. Each feed emission calls onFeedLoaded.
            feedViewModel = ViewModelProviders.of(getActivity()).get(FeedLiveModel.class);
            feedViewModel.getFeed(getActivity(), getUserContext()).observe(HomePageFragment.this, (List<MixedFeedSubject> subjects) -> HomePageFragment.this.onFeedLoaded(subjects));

            menuViewModel = ViewModelProviders.of(getActivity()).get(MenuRepository.class);
            menuViewModel.getMenus(getUserContext()); // preload menus
            // Only the shortcuts are observed. Every change runs the observer's load handler,
            // which drives the quick links and feed readiness.
            menuViewModel.getShortcuts(getUserContext()).observe(HomePageFragment.this, menuObserver);

            // Priority: restored person, then the preset person (only while no overlay was
            // requested or handled), then the helper's stored selection, then the first selectable
            // person. The final get(0) throws on an empty list.
            if (selectedPerson != null) {
                selectPerson(selectedPerson);
            } else if (!overlayHandled && getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE && getPresetPerson() != null) {
                selectPerson(getPresetPerson());
            } else if (SelectedPersonHelper.findSelectedPerson(getUserContext()) != null) {
                selectPerson(SelectedPersonHelper.findSelectedPerson(getUserContext()));
            } else {
                selectPerson(getUserContext().getSelectablePersons().get(0));
            }

            // On the broadcast, the current person is re-applied to the header, quick links, feed
            // and menu, and the HomePage API is asked to preload.
            personalPreferencesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPersonSelected(HomePageFragment.this.selectedPerson);
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class)
                            .preloadHomePage(context);
                }
            };

            // Registered here and unregistered in onDestroy. Both happen only when setup ran,
            // since the receiver is created in the same block.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(personalPreferencesReceiver, new IntentFilter("personalPreferencesUpdated"));
        }
    }

    private void onFeedLoaded(@Nullable List<MixedFeedSubject> subjects) {
        // While an overlay is still pending, feed updates do not launch anything. The subjects
        // argument goes unused because the launch check reads the LiveData value itself.
        if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE || overlayHandled) {
            launchMyChartNowIfReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is nulled after unregistering, so a second onDestroy cannot unregister it
        // twice.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        if (personalPreferencesReceiver != null) {
            broadcastManager.unregisterReceiver(personalPreferencesReceiver);
            personalPreferencesReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The handled flag is always saved. The person id is saved only when a person is selected,
        // which the restore in onCreate reads back by id.
        outState.putBoolean(HomePageFragment_Overlay_Handle, overlayHandled);
        if (selectedPerson != null) {
            outState.putString(HomePageFragment_Saved_Person, selectedPerson.getPersonId());
        }
    }

    public void selectPerson(IPEPerson person) {
        // A restart through the application API happens only when an existing person is replaced
        // by one with a different id. For example, switching A to B restarts, while A to A or a
        // first selection does not.
        if (selectedPerson != null && person != null && !selectedPerson.getPersonId().equals(person.getPersonId())) {
            // User has switched to a different person
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            applicationComponentAPI.startApplicationForPerson(getContext(), person);
        }
        selectedPerson = person;
        List<IPEPerson> persons = getUserContext().getSelectablePersons();
        // The feed view model receives the new person along with the full selectable list.
        feedViewModel.setPersonContext(person, persons);
    }

    @Override
    public void onPersonSelected(IPEPerson person) {
        // Runs selectPerson through onPersonSwitched first, then updates the header and quick
        // links. An open menu is reset for the new person.
        onPersonSwitched(person);
        headerView.setPerson(person);
        quickLinksView.setSelectedPerson(person);
        if (menuView != null) {
            menuView.reset();
        }
    }

    @Override
    public void onOverlayDismissed() {
        // Removes whichever overlay is present. overlayHandled must be set before
        // updateFeedReadiness, which requires it to let the feed show.
        if (proxySplashScreen != null) {
            rootLayout.removeView(proxySplashScreen);
            proxySplashScreen = null;
        }
        if (onboardingView != null) {
            rootLayout.removeView(onboardingView);
            onboardingView = null;
        }
        overlayHandled = true;
        updateFeedReadiness();
        launchMyChartNowIfReady();
        componentHost.setProgressVisible(true);
        headerView.setVisibility(View.VISIBLE);
        quickLinkContainer.setVisibility(View.VISIBLE);
        feedView.setVisibility(View.VISIBLE);

        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            headerView.focusProfileImage();
        }
    }

    @Override
    public void onFinished(boolean hasMultiplePersons) {
        if(hasMultiplePersons) {
            if (onboardingView != null) {
                rootLayout.removeView(onboardingView);
                onboardingView = null;
            }
            proxySplashScreen = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
            rootLayout.addView(proxySplashScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            proxySplashScreen.bind(getUserContext(), this);
        } else {
            onPersonSelected(getUserContext().getSelectablePersons().get(0));
            onOverlayDismissed();
        }
    }

    private void updateFeedReadiness() {
        // The feed displays only when all three hold: a person is selected, a non-empty shortcut
        // map is loaded, and no overlay is pending.
        feedView.setReadyForDisplay(selectedPerson != null && getQuickLinkMap() != null && overlayHandled);
    }

    private Observer<Map<String, MenuShortcut[]>> createMenuObserver() {
        return new Observer<Map<String, MenuShortcut[]>>() {
            @Override
            public void onChanged(@Nullable Map<String, MenuShortcut[]> shortcuts) {
                onMenusLoaded(shortcuts);
            }

            // On FAILURE the feed load is cancelled, the expanded offset is set without quick
            // links, and the feed is shown anyway so the page does not stay hidden. Any other
            // state shows the quick links, rebinds them and re-checks readiness.
            public void onMenusLoaded(Map<String, MenuShortcut[]> menuResult) {
                if (menuViewModel.loadState == LoadStateViewModel.LoadState.FAILURE) {
                    feedViewModel.cancelLoad();
                    feedView.setFullyExpandedOffset(headerView.getExpandedHeight()
                            + HomePageDimens.getGeneralMargin(getContext()));
                    feedView.setReadyForDisplay(true);
                } else {
                    quickLinksView.animateVisibility(true);
                    quickLinksView.setMenuData(getUserContext(), menuViewModel);
                    updateFeedReadiness();
                }
            }
        };
    }

    @Override
    public void onCollapseChanged(float offset) {
        // If the menu is open, don't interfere with it
        if (menuOpen && expansionOffset == 1f) {
            return;
        }

        expansionOffset = offset;
        quickLinksView.setProgress(offset);
        headerView.setCollapseProgress(offset);
        // Delayed blur: openMenu leaves the blur INVISIBLE when the feed is not yet collapsed.
        // When the offset reaches 1f it is shown and captures the content with the same 20.0F
        // value and light translucent tint that openMenu uses.
        if (expansionOffset >= 1f && blurView != null && blurView.getVisibility() == View.INVISIBLE) {
            blurView.setVisibility(View.VISIBLE);
            blurView.captureAndBlur(getContentView(), 20.0F,
                    Color.argb(175, 250, 250, 250));
        }
    }

    private void refreshHomePage(Context context) {
        // Shortcuts are fetched again only when the last load did not succeed, and the feed is
        // hidden until they arrive. The HomePage preload runs in every case.
        if (menuViewModel.getLoadState() != LoadStateViewModel.LoadState.SUCCESS) {
            feedView.setReadyForDisplay(false);
            menuViewModel.refreshShortcuts(getUserContext(), true);
        }
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class)
                .preloadHomePage(context);
    }

    @Override
    public void onFocusRequested(FeedView feedView) {
        // The feed's focus request is sent to the header's profile image.
        headerView.focusProfileImage();
    }

    @Override
    public void handleLink(Context context, @Nullable IPEPerson selectedPerson, String deepLink, String navTitle) {
        // Falls back to the fragment's selected person. Nothing happens if no deep-link API is
        // registered under the Application key.
        IPEPerson person = selectedPerson != null ? selectedPerson : this.selectedPerson;
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI != null) {
            deepLinkComponentAPI.openDeepLink(getActivity(), person, deepLink, navTitle);
        }
    }

    @Override
    public void handleMenuItem(Context context, @Nullable IPEPerson selectedPerson, ActionRequest actionRequest) {
        // A reload action returns before any deep-link comparison, because it is handled by
        // refreshing the home page.
        if (actionRequest instanceof FeedActionButtonsControl.ReloadAction) {
            refreshHomePage(context);
            return;
        }

        // Menu actions are matched by comparing deep links, ignoring case, with freshly built
        // items: More, Logout, Switch org, then MyChartNow; any other one is opened as a deep
        // link.
        if (actionRequest.getDeepLink().equalsIgnoreCase(HomePageMenuItems.createMoreMenuItem(getContext()).getDeepLink())) {
            // The More item opens the menu, but still defers to an open proxy selection because
            // the flag is false.
            openMenu(false);
            return;
        } else {
            // Every action other than More clears the menu search before it is handled.
            if(menuView != null) {
                menuView.clearSearch();
            }
            if (actionRequest.getDeepLink().equalsIgnoreCase(HomePageMenuItems.createLogoutItem(getContext()).getDeepLink())) {
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (applicationComponentAPI != null) {
                    applicationComponentAPI.startApplication(getContext());
                }
                return;
            }

            if (actionRequest.getDeepLink().equalsIgnoreCase(HomePageMenuItems.createSwitchOrgItem(getContext()).getDeepLink())) {
                IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (applicationComponentAPI != null) {
                    applicationComponentAPI.exitApplication(getContext());
                }
                return;
            }

            // The Now navigation applies only to a patient with a user context. When the API or
            // its activities fragment is missing, control falls through to the generic deep link
            // below.
            if (getUserContext() != null && selectedPerson instanceof  IPEPatient && actionRequest instanceof  MyChartNowFeedCell.MyChartNowNavigation) {
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient)selectedPerson);
                MyChartNowFeedCell.MyChartNowNavigation myChartNowNavigation = (MyChartNowFeedCell.MyChartNowNavigation)actionRequest;
                IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (myChartNowComponentAPI != null) {
                    Fragment activitiesFragment = myChartNowComponentAPI.getActivitiesFragment(patientContext);
                    if (activitiesFragment != null) {
                        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                        if (applicationComponentAPI != null) {
                            applicationComponentAPI.startApplicationForPerson(context, selectedPerson);
                        }
                        // Navigates as a new workflow, passing the shared elements from the tapped
                        // feed cell.
                        componentHost.navigateWithTransitions(activitiesFragment, NavigationType.NEW_WORKFLOW, myChartNowNavigation.getSharedElements());
                        return;
                    }
                }
            }

            IPEPerson person = selectedPerson != null ? selectedPerson : this.selectedPerson;
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                deepLinkComponentAPI.openDeepLink(getActivity(), person, actionRequest.getDeepLink(), null);
            }
        }
    }

    private void openMenu(boolean ignoreProxySelectionShowing) {
        // No-op while the proxy selection shows (unless called from show() with the flag), while
        // the menu is already open, with no person, or before the menus are loaded.
        if (headerView.isProxySelectionShowing() && !ignoreProxySelectionShowing) {
            return;
        }
        if (!menuOpen && selectedPerson != null && getMenuMap() != null) {
            int paddingTop = 0;
            // An existing MenuView is reused only if it belongs to the same person, comparing ids
            // while ignoring case. Otherwise a new one is built from that person's sections, using
            // an empty array when the map has none.
            if (menuView == null || !menuView.getSelectedPerson().getPersonId().equalsIgnoreCase(selectedPerson.getPersonId())) {
                MenuSection[] menuData = null;
                String specialtyHeaderText = "";
                Map<String, MenuSection[]> menuMap = menuViewModel.getMenus(getUserContext()).getValue();
                if (menuMap.containsKey(selectedPerson.getPersonId())) {
                    menuData = menuMap.get(selectedPerson.getPersonId());
                }
                if (menuData == null) {
                    menuData = new MenuSection[0];
                }

                // Get the menu view title for the selected person
                Map<String, String> menuTitles = menuViewModel.getMenuTitles();
                if (menuTitles != null && menuTitles.containsKey(selectedPerson.getPersonId())) {
                    specialtyHeaderText = StringUtils.normalize(menuTitles.get(selectedPerson.getPersonId()));
                }

                menuView = new MenuView(getContext(), getUserContext(), selectedPerson, menuData, specialtyHeaderText, this);
            }

            feedView.smoothCollapse();

            // A new BlurView is created on each open and placed at index 0 of the holder. Tapping
            // it closes the menu, and it is kept out of focus and accessibility.
            blurView = new BlurView(getContext());
            blurHolder.addView(blurView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            blurView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomePageFragment.this.onCancel();
                }
            });
            blurView.setFocusable(false);
            blurView.setFocusableInTouchMode(false);
            blurView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The snapshot is taken now only if the feed is already fully collapsed. Otherwise the
            // view waits INVISIBLE for onCollapseChanged to reach 1f.
            if (expansionOffset >= 1f) {
                blurView.captureAndBlur(getContentView(), 20.0F,
                        Color.argb(175, 250, 250, 250));
            } else {
                blurView.setVisibility(View.INVISIBLE);
            }

            quickLinksView.animateVisibility(false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
            // In portrait the menu starts below the header offset; in landscape its top margin is
            // 0.
            if (HomePageDimens.isPortrait()) {
                paddingTop = getHeaderOffset();
            }
            params.topMargin = paddingTop;
            menuContainer.setLayoutParams(params);
            menuContainer.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // menuOpen is set only after the view is attached, so onCollapseChanged keeps updating
            // during smoothCollapse until this point.
            menuOpen = true;
            feedView.setVisibility(View.INVISIBLE);
            headerView.disableAccessibilityFocus();
            menuView.announceTitle();
        }
    }

    /**
     * Handles the cancel events invoked by the listener/publisher pattern.
     */
    @Override
    public void onCancel(){
        closeMenu(true, true);
    }

    private void closeMenu(boolean clearMenu, boolean showQuickLinkOnAnimationFinished) {
        // clearMenu false keeps menuView so prepareForProxySelection can reopen the same menu
        // later. showQuickLinkOnAnimationFinished false leaves the quick links hidden.
        if (!menuOpen) {
            // Menu is already closed
            return;
        }
        // The flag is cleared before the null check, so a close with no menu view still leaves the
        // menu marked closed.
        menuOpen = false;
        if (menuView == null) {
            return;
        }

        // Hide keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        menuContainer.removeView(menuView);
        if (clearMenu){
            menuView = null;
        }

        if (showQuickLinkOnAnimationFinished) {
            quickLinksView.animateVisibility(true);
        }

        if (blurView != null) {
            // Fades the blur from alpha 1 to 0 over 200 ms. When the fade ends, its bitmaps are
            // recycled, the view is removed and the field is cleared.
            ObjectAnimator hideBlurAnimation = ObjectAnimator.ofFloat(blurView, "alpha", 1, 0);
            hideBlurAnimation.setDuration(200);
            hideBlurAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (blurView != null) {
                        blurView.recycleBitmaps();
                        blurHolder.removeView(blurView);
                    }
                    blurView = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            hideBlurAnimation.start();
        }

        // The feed hidden by openMenu is shown again and focus returns to the header. With
        // accessibility on, the feed also scrolls to the top and the closing is announced.
        feedView.setVisibility(View.VISIBLE);
        feedView.notifyCollapseValue();
        headerView.enableAccessibilityFocus();
        if (AccessibilityUtil.isAccessibilityEnabled(getActivity())) {
            feedView.scrollToTop();
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
        }
    }

    @Override
    public void show() {
        // A menu closed for proxy selection is reopened while bypassing the proxy-selection check;
        // otherwise only the quick links are shown again.
        feedView.setVisibility(View.VISIBLE);
        if (menuRestorePending) {
            menuRestorePending = false;
            openMenu(true);
        } else {
            quickLinksView.animateVisibility(true);
        }
    }

    @Override
    public void onProxySelectionShown() {
        // Quick links are synced to the current person, and the launch check runs again.
        quickLinksView.setSelectedPerson(selectedPerson);
        launchMyChartNowIfReady();
    }

    @Override
    public boolean prepareForProxySelection() {
        // Refuses (returns false) while the menus are loading or the feed is not ready. Otherwise
        // an open menu is closed with its view kept and marked for restore, and the quick links
        // are hidden.
        if (menuViewModel.getLoadState() != LoadStateViewModel.LoadState.LOADING && feedView.getReadyForDisplay()) {
            if (menuOpen) {
                menuRestorePending = true;
                closeMenu(false, false);
            }
            quickLinksView.animateVisibility(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refresh() {
        // Only hides the feed; no data is reloaded here.
        feedView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View getContentView() {
        return contentLayout;
    }

    @Override
    public void onPersonSwitched(IPEPerson selectedPerson) {
        selectPerson(selectedPerson);
    }

    @Override
    public void onPageShown() {
        // Unused
    }

    @Override
    public void onContentBottomChanged(float offset) {
        // The offset is truncated to an int before being passed to the feed.
        feedView.setFullyExpandedOffset((int)offset);
    }

    @Override
    public boolean handleBackPressed() {
        // Back handling order: close the menu, then dismiss the proxy selection, then step back in
        // onboarding. An unauthenticated app moves the task to the background instead of leaving
        // the screen.
        if (menuOpen) {
            onCancel();
            return true;
        } else if (headerView.dismissProxySelection()) {
            return true;
        } else if (onboardingView != null && onboardingView.navigateBack()) {
            return true;
        } else {
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null) {
                if (!applicationComponentAPI.isAuthenticated()) {
                    getActivity().moveTaskToBack(true);
                    return true;
                }
            }
            return false;
        }
    }

    public static int getBackgroundColor(Context context) {
        // Reads the brand background from the organization context, not from the given context. It
        // keeps the hue, raises saturation to at least 75 and fixes lightness at 96. For example,
        // a saturation of 40 becomes 75, while 90 stays 90.
        HuslColor backgroundColor = ColorConverter.toHusl(ContextProvider.getInstance().getOrganizationContext().getOrganization()
                .getTheme().getBrandedColor(context, IPETheme.BrandedColor.BRAND_BACKGROUND));
        double hue = backgroundColor.getHue();
        double saturation = Math.max(backgroundColor.getSaturation(), 75); // Keep saturation at least 75
        return ColorConverter.toPastelRgbInt(new HuslColor(hue, saturation, 96.0));
    }

    @Override
    public void reload() {
        // Unused
    }

    private boolean launchMyChartNowIfReady() {
        // Returns true only when it opened the Now deep link. It returns false for a non-patient,
        // a feed not yet loaded, or no Now item for this person.
        boolean shouldHandleNowDeepLink = false;
        if (selectedPerson instanceof IPEPatient) {
            IPEPatient patient = (IPEPatient)selectedPerson;
            List<MixedFeedSubject> feedSubjects = feedViewModel.getFeed(getActivity(), getUserContext()).getValue();
            if (feedSubjects == null) {
                return false;
            }

            MyChartNowFeedItem foundItem = null;
            for (MixedFeedSubject feedSubject : feedSubjects) {
                // Objects.equals accepts a null result from findPerson. The break leaves only the
                // inner loop, so a later matching subject's Now item replaces an earlier one.
                if (Objects.equals(feedSubject.findPerson(getUserContext()), selectedPerson)) {
                    for (FeedItem feedItem : feedSubject.getFeedItems()) {
                        if (feedItem instanceof MyChartNowFeedItem) {
                            foundItem = (MyChartNowFeedItem)feedItem;
                            break;
                        }
                    }
                }
            }

            if (foundItem == null) {
                return false;
            }

            // Changes the selected patient object itself, setting its display label to the item's
            // Now context id.
            patient.setDisplayLabel(foundItem.getNowContextId());

            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            //If the switcher isn't enabled yet, load in the current person. Otherwise, default behavior.
            if (myChartNowComponentAPI != null && !myChartNowComponentAPI.isSwitcherEnabled()) {
                // Opens the link through handleLink with the patient passed explicitly, so it does
                // not fall back to the fragment's person.
                handleLink(getContext(), patient, "epichttp://MyChartNow/Home", null);
                shouldHandleNowDeepLink = true;
            }
        }
        return shouldHandleNowDeepLink;
    }
}
