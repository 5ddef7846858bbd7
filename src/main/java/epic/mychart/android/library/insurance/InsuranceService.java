package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

/**
 * Provides services to the Insurance classes.
 */
public class InsuranceService {
    //region Service calling functions

    /**
     * Fetches the user's coverages and invokes the provided callback. Requires the MyChart_2014_Service service.
     *
     * @param callback An instance of {@link CoveragesCallback} to receive one of the possible return values.
     */
    public static void fetchCoverages(final CoveragesCallback callback) {
        // A null callback throws here, while fetchIdCard returns silently instead; callers cannot
        // rely on one behavior for both methods.
        if (callback == null) {
            throw new NullPointerException("Callback interface is a required parameter.");
        }

        // Both outcomes are forwarded to the callback unchanged; nothing else happens on either
        // path.
        ServiceTask<CoverageListParser> task = new ServiceTask<>(new ServiceCallback<CoverageListParser>() {
            @Override
            public void onSuccess(CoverageListParser res) {
                callback.onCoveragesLoaded(res);
            }

            @Override
            public void onFailure(ServiceResult failure) {
                callback.onError(failure);
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
        // The request carries no parameters and runs for the local user index read from Session at
        // call time.
        task.getObject("insurance/getcoverages", null, CoverageListParser.class, "CoveragesResponse", Session.getLocalUserIndex());
    }

    /**
     * Fetches the ID card HTML payload for the provided coverage ID, and invokes the provided callback.
     * Requires the MyChart_2014_Service service.
     *
     * @param coverageId The Coverage ID for whom to fetch an ID card.
     * @param callback   An instance of {@link IdCardCallback} to receive one of the possible return values.
     */
    public static void fetchIdCard(String coverageId, final IdCardCallback callback) {
        // With no callback there is nothing to report to, so no request is sent at all.
        if (callback == null) {
            return;
        }

        ServiceTask<CoverageHtmlParser> task = new ServiceTask<>(new ServiceCallback<CoverageHtmlParser>() {
            @Override
            public void onSuccess(CoverageHtmlParser res) {
                callback.onIdCardLoaded(res);
            }

            @Override
            public void onFailure(ServiceResult failure) {
                callback.onError(failure);
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
        // The coverage ID is the only parameter and is passed through without any check here.
        task.getObject("insurance/getidcard", new String[]{coverageId}, CoverageHtmlParser.class, "IDCardResponse", Session.getLocalUserIndex());
    }

    //endregion

    /**
     * Callback for obtaining coverages information.
     */
    public interface CoveragesCallback {

        /**
         * Called when you successfully load the coverage list.
         *
         * @param parser An instance of the CoverageListParser.
         */
        void onCoveragesLoaded(CoverageListParser parser);

        /**
         * Called if a failure occurs while trying to load the coverage list.
         *
         * @param failure A ServiceResult object describing the error.
         */
        void onError(ServiceResult failure);
    }

    /**
     * Callback for obtaining ID card information.
     */
    public interface IdCardCallback {

        /**
         * Called when you successfully load an ID card.
         *
         * @param parser An instance of the CoverageHtmlParser representing the ID card's HTML payload.
         */
        void onIdCardLoaded(CoverageHtmlParser parser);

        /**
         * Called if a failure occurs while trying to load the ID card.
         *
         * @param failure A ServiceResult object describing the error.
         */
        void onError(ServiceResult failure);
    }
}
