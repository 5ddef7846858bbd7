/*
 * Shows a horizontal strip of the current encounter's providers, sized to as many cells as fit the
 * screen width, with a "see all" link below. onCreateView measures one provider item to fix the
 * strip height and installs a layout listener that works out columnCount from the real width.
 * onViewCreated then asks the activity-scoped CareTeamViewModel for the encounter's provider list
 * and observes it. Each new list, and each change in column count, goes through populateProviders,
 * which builds one view per visible column and swaps them in on a later UI pass. Failures go to
 * the component host first and otherwise show the error view.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel.ProviderErrorCallback;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * EncounterSpecificProviderWidgetFragment displays a component activity widget which lists some providers pertaining to the current patient and encounter.
 */
public class EncounterSpecificProviderWidgetFragment extends Fragment implements Observer<ProviderListManager>, ProviderErrorCallback {
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE="com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ACTIVITY_TITLE";

    private EncounterContext encounterContext;
    private String activityTitle;
    private View loadingView;
    private View errorView;
    private LinearLayout providerContainer;
    private View seeAllView;

    /**
     * Number of provider cells that fit across the strip. It stays 0 until the first width change
     * is seen, and populateProviders draws nothing while it is 0.
     */
    private int columnCount;
    /**
     * Kept so the layout listener can redraw from the latest list when the column count changes.
     */
    private LiveData<ProviderListManager> providerListData;

    /**
     * Creates an instance of this fragment.
     * @param encounterContext The {@link EncounterContext} used to retrieve data for this fragment.
     * @return A new instance of EncounterSpecificProviderWidgetFragment.java
     */
    public static EncounterSpecificProviderWidgetFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        EncounterSpecificProviderWidgetFragment instance = new EncounterSpecificProviderWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE,activityTitle);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present, or both fields stay null and loadProviders will not run.
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)&&getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
                encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
                activityTitle=getArguments().getString(KEY_ACTIVITY_TITLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_widget_encounter_fragment, container, false);

        providerContainer = (LinearLayout) view.findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
        seeAllView = view.findViewById(R.id.wp_careteam_widget_encounter_seeall_view);
        loadingView = view.findViewById(R.id.wp_careteam_widget_encounter_loadingview);
        errorView = view.findViewById(R.id.wp_careteam_widget_encounter_errortext);
        if (providerContainer != null) {
            // A throwaway item is inflated and measured only to learn its natural size before any
            // real data exists.
            View singleProviderView = LayoutInflater.from(providerContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);
            singleProviderView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
            // The measured height serves both as the strip's content height and as the width of
            // each column below.
            final int providerWidth = singleProviderView.getMeasuredHeight();
            // Worked example: a half margin of 8px gives margin 16; with a measured item of 100px
            // the strip height is ceil(100 + 2 × 16) = 132px.
            final double margin = 2.0 * getResources().getDimension(R.dimen.wp_general_margin_half);

            ViewGroup.LayoutParams params = providerContainer.getLayoutParams();
            double totalHeight = providerWidth + (2.0 * margin);
            params.height = (int)Math.ceil(totalHeight);
            providerContainer.setLayoutParams(params);
            providerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int width = right - left;
                    int oldWidth = oldRight - oldLeft;
                    // Height-only layout changes are ignored, so the column count is recomputed
                    // only when the width really changes.
                    if (width == oldWidth) {
                        return;
                    }
                    double totalWidth = width - margin;
                    double cellWidth = providerWidth + margin;
                    int oldColumnCount = columnCount;
                    // Worked example: width 500, margin 16 and item 100 give (500 − 16) / (100 +
                    // 16) ≈ 4.17, so 4 columns. At least one column is always shown, even on a
                    // very narrow strip.
                    columnCount = Math.max(1, (int) (totalWidth / cellWidth));
                    // Redraws only when the count changes, from whatever list the LiveData
                    // currently holds. If no list has arrived yet, the observer draws it later.
                    if (oldColumnCount != columnCount) {
                        if (providerListData != null) {
                            ProviderListManager listManager = providerListData.getValue();
                            if (listManager != null) {
                                populateProviders(listManager.getVisibleProviders());
                            }
                        }
                    }
                }
            });
        }

        if (seeAllView != null) {
            // The see-all icon and label are tinted with the organization theme's primary color
            // only when an organization is present. Otherwise they keep their layout colors.
            if (encounterContext != null && encounterContext.getOrganization() != null) {
                int color = encounterContext.getOrganization().getTheme().getPrimaryColor();
                ImageView seeAllIcon = (ImageView) view.findViewById(R.id.wp_careteam_widget_encounter_seeall_icon);
                seeAllIcon.setColorFilter(color);
                TextView seeAllLabel = (TextView) view.findViewById(R.id.wp_careteam_widget_encounter_seeall_label);
                seeAllLabel.setTextColor(color);
            }
            seeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing if the fragment has no component host, for example when it has
                    // been detached.
                    if (encounterContext != null && getComponentHost() != null) {
                        ProviderListFragment fragment = ProviderListFragment.newInstance(encounterContext, true,activityTitle);
                        getComponentHost().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the views exist, so the visibility changes and
        // populateProviders have views to act on.
        loadProviders();
    }

    /**
     * Looks for a host in the parent fragment first and then in the context. It returns null when
     * neither implements IComponentHost.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    @Override
    public void onChanged(ProviderListManager providerList) {
        showProviders(providerList);
    }

    public void showProviders(ProviderListManager providerList) {
        // A null list is treated the same as an unknown web service failure.
        if (providerList == null) {
            onError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
            return;
        }
        // See-all is revealed only once a list has arrived. loadProviders hides it while loading.
        if(seeAllView!=null){
            seeAllView.setVisibility(View.VISIBLE);
        }
        populateProviders(providerList.getVisibleProviders());
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(WebServiceFailedException wse) {
        if(loadingView!=null) {
            loadingView.setVisibility(View.GONE);
        }
        // The host gets the first chance to handle the error. The inline error text appears only
        // when there is no host or the host declines.
        if (!(getComponentHost() != null && getComponentHost().handleWebServiceError(wse))) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadProviders() {
        // Without an activity, a context or an encounter context, nothing is requested and the
        // loading view keeps its layout state.
        if (getActivity() != null && getContext() != null && encounterContext != null) {
            if(seeAllView!=null){
                seeAllView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            // The view model is scoped to the activity, so the provider data is shared with other
            // fragments of the same activity.
            CareTeamViewModel viewModel = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
            providerListData = viewModel.getEncounterProviders(getContext(), encounterContext, this);
            // A list already cached in the LiveData is shown at once. Observing also delivers the
            // current value once the fragment is started, so showProviders may run a second time
            // with the same list.
            ProviderListManager providerList = providerListData.getValue();
            if (providerList != null) {
                showProviders(providerList);
            }
            // The fragment itself is the lifecycle owner, so updates stop when it is destroyed.
            providerListData.observe(this, this);
        }
    }

    private void populateProviders(ArrayList<IListableProvider> providerList) {
        // Returns without drawing before the views exist or before the first layout has set a
        // column count.
        if (providerContainer == null || columnCount == 0) {
            return;
        }

        final ArrayList<View> items = new ArrayList<View>();
        // Builds min(columnCount, list size) items. For example, 4 columns and 6 providers give 4
        // items.
        for (int i = 0; i < columnCount && i < providerList.size(); i++) {
            // Every visible provider must be an EncounterSpecificListableProvider, otherwise this
            // cast throws.
            final EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider)providerList.get(i);
            View providerView = LayoutInflater.from(providerContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);

            ProviderImageView providerImage = (ProviderImageView) providerView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_image);
            int colorId = provider.getColor(providerImage.getContext());
            providerImage.loadCircularImage(provider, provider.getName(), encounterContext, colorId, 2, Color.WHITE);

            ImageView featuredIcon = (ImageView) providerView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_icon);
            featuredIcon.setVisibility(View.INVISIBLE);
            // The pin starts invisible so that non-featured cells keep their spacing. For featured
            // providers it is drawn in a circle of the provider's color.
            if (provider.isFeatured()) {
                Bitmap featuredImage = BitmapFactory.decodeResource(featuredIcon.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                CircularBitmapDrawable btbd = new CircularBitmapDrawable(featuredIcon.getContext(), featuredImage, ' ', colorId, featuredIcon.getResources().getColor(R.color.wp_White), 2.0f);
                featuredIcon.setImageDrawable(btbd);
                featuredIcon.setVisibility(View.VISIBLE);
            }

            TextView nameText = (TextView) providerView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name);
            nameText.setText(provider.getName());

            TextView roleText = (TextView) providerView.findViewById(R.id.wp_careteam_widget_encounter_provider_item_role);
            roleText.setText(provider.getRolesText(roleText.getContext()));

            providerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (encounterContext != null && getComponentHost() != null) {
                        ProviderBioFragment fragment;
                        // Providers of the 2018 type already carry full bio details, which are
                        // passed along directly. Any other provider passes only its ID, so
                        // ProviderBioFragment loads the details itself.
                        if (provider instanceof EncounterSpecificListableProvider2018) {
                            fragment = ProviderBioFragment.newInstance(encounterContext, new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) provider), provider.isFeatured());
                        } else {
                            fragment = ProviderBioFragment.newInstance(encounterContext, provider.getProviderID(), provider.isFeatured());
                        }

                        getComponentHost().navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
                    }
                }
            });

            Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            fadeInAnim.setDuration(400);
            // Staggers the fade-in by 50ms per cell. The third cell (i = 2) starts 100ms after the
            // first.
            fadeInAnim.setStartOffset(i * 50);
            providerView.setAnimation(fadeInAnim);
            items.add(providerView);
        }

        // The views are built beforehand and swapped in on a later UI pass. This keeps the removal
        // and re-adding out of the layout callback that may have triggered this call.
        providerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (providerContainer.getChildCount() > 0) {
                    providerContainer.removeAllViews();
                }
                for (View view : items) {
                    providerContainer.addView(view);
                }
            }
        });

        if (seeAllView != null) {
            Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            fadeInAnim.setDuration(400);
            // Delays see-all until after the last provider. With 4 items it starts at 200ms.
            fadeInAnim.setStartOffset(items.size()*50);
            seeAllView.setAnimation(fadeInAnim);
        }
    }
}
