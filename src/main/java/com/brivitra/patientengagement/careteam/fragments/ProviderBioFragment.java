/*
 * Shows a provider's bio in a RecyclerView adapter and sets the host's title to the provider's
 * name. The details come from one of three sources, in order: saved instance state, the arguments
 * passed by the first factory, or a web service call keyed by provider ID when only an ID was
 * given. The organization's TREATMENT_TEAM_2019 feature decides which service call is used, and
 * both report through showProvider or showError. A component host is required at creation and
 * receives error handling and title updates.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.ProviderService.ProviderBioDetailsResponse;
import com.brivitra.patientengagement.careteam.ProviderServiceLocator;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapter.ProviderBioAdapter;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * ProviderBioFragment displays information about a provider, such as a provider's bio description.
 */
public class ProviderBioFragment extends Fragment {
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER";
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_PROVIDER_ID";
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment.KEY_IS_FEATURED";

    /**
     * Null until details come from saved state, the arguments or a successful fetch. A non-null
     * value means no fetch is needed.
     */
    private EncounterSpecificProviderBioDetails providerDetails;
    private String providerId;
    private boolean featured;
    private EncounterContext encounterContext;
    /**
     * Cached in onCreate so that error and title handling can still reach the host later.
     */
    private IComponentHost componentHost;
    private View loadingView;
    private ProviderBioAdapter bioAdapter;

    /**
     * Creates an instance of this fragment with provider details.
     * @param encounterContext The {@link EncounterContext} used to retrieve data for this fragment.
     * @param providerDetails Provider details that this fragment will display.
     * @param featured Boolean representing if the provider is featured.
     * @return A new instance of ProviderBioFragment.java
     */
    public static ProviderBioFragment newInstance(EncounterContext encounterContext, EncounterSpecificProviderBioDetails providerDetails, boolean featured) {
        ProviderBioFragment instance = new ProviderBioFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_PROVIDER, providerDetails);
        // The provider ID is stored alongside the details so that both factories satisfy the same
        // argument checks in onCreate.
        args.putString(KEY_PROVIDER_ID, providerDetails.getProviderID());
        args.putBoolean(KEY_IS_FEATURED, featured);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Creates an instance of this fragment with a provider id.
     * @param encounterContext The {@link EncounterContext} used to retrieve data for this fragment.
     * @param providerId Provider id that this fragment will display.
     * @param featured Boolean representing if the provider is featured.
     * @return A new instance of ProviderBioFragment.java
     */
    public static ProviderBioFragment newInstance(EncounterContext encounterContext, String providerId, boolean featured) {
        ProviderBioFragment instance = new ProviderBioFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // The key is written with a null value on purpose. onCreate requires KEY_PROVIDER to be
        // present, so leaving it out would skip reading every argument.
        args.putParcelable(KEY_PROVIDER, null);
        args.putString(KEY_PROVIDER_ID, providerId);
        args.putBoolean(KEY_IS_FEATURED, featured);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Details saved before recreation take priority over those in the arguments. This avoids a
        // refetch after a configuration change.
        if (savedInstanceState != null) {
            providerDetails = savedInstanceState.getParcelable(KEY_PROVIDER);
        }

        if (getArguments() != null) {
            // All three keys must be present. KEY_IS_FEATURED is not checked and reads as false if
            // absent.
            if (getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) && getArguments().containsKey(KEY_PROVIDER) && getArguments().containsKey(KEY_PROVIDER_ID)) {
                encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
                providerId = getArguments().getString(KEY_PROVIDER_ID);
                featured = getArguments().getBoolean(KEY_IS_FEATURED);

                if (providerDetails == null) {
                    providerDetails = getArguments().getParcelable(KEY_PROVIDER);
                }
            }
        }

        // Creation fails outright when neither the parent fragment nor the context is an
        // IComponentHost.
        if (getComponentHost() == null) {
            throw new IllegalStateException("MyChartNowActivityFragment requires a component host");
        }

        componentHost = getComponentHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_providerbio_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_careteam_providerbio_loadingview);

        // Without an encounter context no adapter is attached, and showProvider's binding step is
        // skipped.
        if (encounterContext != null) {
            bioAdapter = new ProviderBioAdapter(encounterContext);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.wp_careteam_providerbio_recyclerview);
            recyclerView.setAdapter(bioAdapter);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Details already on hand are shown directly. Without an encounter, an active encounter or
        // a provider ID, an error is shown instead. Only otherwise is a fetch started.
        if (providerDetails != null) {
            showProvider(providerDetails);
        } else if (encounterContext == null || encounterContext.getEncounter() == null || StringUtils.isNullOrEmpty(providerId)) {
            showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            // The organization's feature flag picks the service call. A missing organization falls
            // back to the 2018 call.
            if (encounterContext.getOrganization() != null && encounterContext.getOrganization().supportsFeature(SupportedFeature.TREATMENT_TEAM_2019)) {
                ProviderServiceLocator.getInstance().getEncounterProviderBioDetails(encounterContext, encounterContext.getEncounter().getContactSerialNumber(), encounterContext.getEncounter().getUniqueContactIdentifier(), providerId)
                        .setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object result) {
                                handleResponse((ProviderBioDetailsResponse) result);
                            }

                            private void handleResponse(ProviderBioDetailsResponse response) {
                                // An empty response or a response with no provider is reported as
                                // an unknown error rather than left silent.
                                if (response != null && response.getProvider() != null) {
                                    showProvider(response.getProvider());
                                } else {
                                    showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            }
                        }).setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsfe) {
                                showError(wsfe);
                            }
                        }).execute();
            } else {
                ProviderServiceLocator.getInstance().getEncounterProviderBioDetailsFor2018(encounterContext, encounterContext.getEncounter().getContactSerialNumber(), encounterContext.getEncounter().getUniqueContactIdentifier(), providerId)
                        .setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object result) {
                                handleResponse((ProviderBioDetailsResponse) result);
                            }

                            private void handleResponse(ProviderBioDetailsResponse response) {
                                if (response != null && response.getProvider() != null) {
                                    showProvider(response.getProvider());
                                } else {
                                    showError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                                }
                            }
                        }).setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsfe) {
                                showError(wsfe);
                            }
                        }).execute();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the loaded details lets onCreate restore them after recreation instead of calling
        // the service again.
        outState.putParcelable(KEY_PROVIDER, providerDetails);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (bioAdapter != null) {
            // Only the first adapter item is rebound when the configuration changes.
            bioAdapter.notifyItemChanged(0);
        }
    }

    private void showProvider(EncounterSpecificProviderBioDetails providerDetails) {
        // Stored so that onSaveInstanceState and updateTitle use the latest details, including
        // those from a fetch.
        this.providerDetails = providerDetails;

        if (bioAdapter != null && getContext() != null) {
            // Binding is skipped when the fragment is detached, since no context is available.
            bioAdapter.setDetails(getContext(), providerDetails, featured);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        updateTitle();
    }

    private void showError(WebServiceFailedException exception) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The host handles the error first. The generic toast appears only when there is no host
        // or the host declines.
        if (!(componentHost != null && componentHost.handleWebServiceError(exception))) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTitle() {
        // The host's component title is preferred. The activity title is used only when no host is
        // cached or the context is gone but the activity is still present.
        if (componentHost != null && getContext() != null && providerDetails != null) {
            componentHost.setComponentTitle(providerDetails.getName());
        } else if (providerDetails != null && getActivity() != null) {
            getActivity().setTitle(providerDetails.getName());
        }
    }

    /**
     * Same lookup order as elsewhere: the parent fragment first, then the context, otherwise null.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }
}
