/*
 * Loads a patient's screenings and immunizations with two asynchronous requests and shows them
 * together in one list once both have come in. Each success callback stores its list and sets its
 * loaded flag before calling updateListIfLoaded, which returns until both flags are true and then
 * builds the combined list for the base fragment. When screenings are not requested, their flag is
 * set at once, so immunizations alone decide when the list appears. A failed request shows a
 * server-error snackbar while the view still exists.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing the Immunizations list.
 */
public class HealthSummaryFragment extends BaseHealthSummaryFragment<HealthSummaryItem> {

    /**
     * Latest result of each request; null until that request succeeds, and updateListIfLoaded
     * treats null as no items.
     */
    private List<Immunization> immunizations;
    private List<Screening> screenings;
    /**
     * Gates for updateListIfLoaded: each is reset to false before its request starts and set true
     * on success.
     */
    private boolean screeningsLoaded = false;
    private boolean immunizationsLoaded = false;

    @Override
    void loadData() {
        screeningsLoaded = false;
        boolean isMobileOptimizedJumpEnabled = WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy());
        boolean hasScreeningFeature = Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.SCREENINGS);
        // Screenings are fetched only when both checks pass; otherwise the flag is set true right
        // away.
        if (isMobileOptimizedJumpEnabled && hasScreeningFeature) {
            HealthSummaryRequests.getScreenings(new HealthSummaryRequests.ScreeningsCallback() {
                @Override
                public void onSuccess(List<Screening> newScreenings) {
                    // The flag must be set before updateListIfLoaded, or that call would still see
                    // this request as pending.
                    screeningsLoaded = true;
                    setScreenings(newScreenings);
                    updateListIfLoaded();
                }

                @Override
                public void onFailure(WebServiceFailedException error) {
                    // getView is null once the fragment's view is gone, so the snackbar is skipped
                    // then.
                    View view = getView();
                    if (view != null) {
                        ViewUtil.showServerErrorSnackbar(view);
                    }
                }
            });
        } else {
            screeningsLoaded = true;
        }

        immunizationsLoaded = false;
        HealthSummaryRequests.getImmunizations(new HealthSummaryRequests.ImmunizationsCallback() {
            @Override
            public void onSuccess(List<Immunization> newImmunization) {
                immunizationsLoaded = true;
                setImmunizations(newImmunization);
                updateListIfLoaded();
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                View view = getView();
                if (view != null) {
                    ViewUtil.showServerErrorSnackbar(view);
                }
            }
        });
    }

    @Override
    int getEmptyMessageId() {
        return R.string.wp_immunizations_empty;
    }

    @Override
    BaseHealthSummaryAdapter<HealthSummaryItem> createAdapter() {
        // Built from getItems, the list last passed to setItems.
        return new ImmunizationAdapter(getContext(), getItems());
    }

    final List<Screening> getScreenings() {
        return screenings;
    }

    final void setScreenings(List<Screening> screenings) {
        this.screenings = screenings;
    }

    final List<Immunization> getImmunizations() {
        return immunizations;
    }

    final void setImmunizations(List<Immunization> immunizations) {
        this.immunizations = immunizations;
    }

    private boolean shouldShowNoImmunizationsItem() {
        // Placeholder only when at least one screening exists and immunizations are null or empty;
        // e.g. 2 screenings and 0 immunizations give 3 rows, while 0 of each gives none.
        return getScreenings() != null && getScreenings().size() != 0 && (getImmunizations() == null || getImmunizations().size() == 0);
    }

    private void updateListIfLoaded() {
        if (!immunizationsLoaded || !screeningsLoaded) {
            return; // wait for all calls to complete
        }

        // Order is screenings, then immunizations, then the optional placeholder; the adapter
        // picks each row's view type from the item's class.
        List<HealthSummaryItem> items = new ArrayList<>();
        if (getScreenings() != null) {
            items.addAll(getScreenings());
        }

        if (getImmunizations() != null) {
            items.addAll(getImmunizations());
        }

        if (shouldShowNoImmunizationsItem()) {
            items.add(new NoImmunizationsItem());
        }

        setItems(items);
        setItemClass(HealthSummaryItem.class);
        // Called through super so the base class's version runs even if this class overrides it.
        super.showContent();
    }
}
