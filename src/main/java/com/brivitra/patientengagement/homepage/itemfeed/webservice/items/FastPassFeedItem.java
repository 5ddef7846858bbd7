/*
 * Models a feed card that shows an offered appointment next to an existing one, and sends the
 * patient's response to the offer. respondToOffer marks a request in flight and hands the URI to
 * an IFastPassDataProvider, by default one backed by FeedWebServiceProvider. On success,
 * handleSuccessfulPostRequest records the status and may copy fresh fields from the returned item
 * into this same instance. On error, the card text is replaced with generic error strings. Either
 * way the caller's listener is reached through a weak reference, and it must re-read this object's
 * getters.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.StackedDateView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedWebServiceProvider;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FastPassActionResponse;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FastPassFeedItem extends FeedItem {
    @SerializedName("HeaderDisplayText")
    private String _headerDisplayText;
    @SerializedName("DetailsDisplayText")
    private String _detailsDisplayText;
    @SerializedName("ExistingAccessibleText")
    private String _existingAccessibleText;
    @SerializedName("NewAccessibleText")
    private String _newAccessibleText;
    @SerializedName("NewHeaderDisplayText")
    private String _newHeaderDisplayText;
    @SerializedName("ExistingAppointmentCsn")
    private String _existingAppointmentCsn;
    @SerializedName("ExistingHeaderDisplayText")
    private String _existingHeaderDisplayText;
    @SerializedName("OfferedAppointment")
    private VisitDisplayDetails _offeredAppointment;
    @SerializedName("ExistingAppointment")
    private VisitDisplayDetails _existingAppointment;
    /**
     * Raw status code; getOfferStatus maps it through OfferStatus.
     */
    @SerializedName("Status")
    private int _offerStatus;

    /**
     * Has no SerializedName, so the reflective copy in handleSuccessfulPostRequest skips it; it
     * stays UNKNOWN until a post succeeds or fails.
     */
    private FastPassActionResponse.ResponseStatus _postResponseStatus = FastPassActionResponse.ResponseStatus.UNKNOWN;
    /**
     * Set true when respondToOffer starts and cleared in both callbacks, so a view can show
     * progress while the request runs.
     */
    private boolean _postRequestInFlight = false;
    /**
     * Caches a true answer from shouldForceYear and is never cleared, and the reflective copy
     * skips it because it is not annotated.
     */
    private boolean _shouldForceYear;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_fast_pass;
    }

    public String getHeaderDisplayText() {
        return _headerDisplayText;
    }

    public String getDetailsDisplayText() {
        return _detailsDisplayText;
    }
    public String getNewHeaderDisplayText() { return _newHeaderDisplayText; }

    public String getNewAccessibleText() { return _newAccessibleText; }

    public VisitDisplayDetails getOfferedAppointment() { return _offeredAppointment; }
    public String getExistingHeaderDisplayText() { return _existingHeaderDisplayText; }
    public String getExistingAccessibleText() { return _existingAccessibleText; }
    public VisitDisplayDetails getExistingAppointment() { return _existingAppointment; }

    public FastPassActionResponse.ResponseStatus getPostResponseStatus(){ return _postResponseStatus; }

    public String getExistingAppointmentCsn(){ return _existingAppointmentCsn; }

    public boolean isPostRequestInFlight(){ return _postRequestInFlight; }

    /**
     * Example: a Status of 3 gives EXPIRED and an unlisted 9 gives UNKNOWN, but a missing Status
     * key leaves the int at 0, which reads as ACTIVE.
     */
    public OfferStatus getOfferStatus(){
        return OfferStatus.getEnumForValue(_offerStatus);
    }

    public enum RequestType{UNKNOWN(0), ACCEPT(1), DECLINE(2);

        private final int _value;

        RequestType(int value){
            _value = value;
        }

        public static RequestType getEnumForValue(int value){
            for(RequestType val: RequestType.values()){
                if(val._value == value){
                    return val;
                }
            }
            return UNKNOWN;
        }
    }

    public enum OfferStatus{UNKNOWN(-1), ACTIVE(0), ACCEPTED(1), DECLINED(2), EXPIRED(3), UNAVAILABLE(4), DELETED(5);

        private final int _value;

        OfferStatus(int value){
            _value = value;
        }

        public static OfferStatus getEnumForValue(int value){
            for(OfferStatus val: OfferStatus.values()){
                if(val._value == value){
                    return val;
                }
            }
            return UNKNOWN;
        }
    }


    /**
     * Both methods receive this item after it has already been updated, so the receiver can
     * refresh the matching cell from it.
     */
    public interface IFeedCellPostResponseListener{
        void handlePostResponse(Object response, AbstractFeedItem originalFeedItem);
        void handlePostFailure(AbstractFeedItem originalFeedItem);
    }

    /**
     * Builds a PatientContext from ContextProvider's organization and its first user, then
     * delegates to the PatientContext overload. A person who is not an IPEPatient gets no request,
     * no in-flight flag and no callback.
     */
    public void respondToOffer(final Context context, IPEPerson patient, String uriString, final IFeedCellPostResponseListener listener, IFastPassDataProvider dataProvider){

        if (patient instanceof IPEPatient) {

            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient)patient);

            respondToOffer(context, patientContext, uriString, listener, dataProvider);
        }
    }

    public void respondToOffer(final Context context, IPEPerson patient, String uriString, final IFeedCellPostResponseListener listener){
        this.respondToOffer(context, patient, uriString, listener, null);
    }

    public void respondToOffer(final Context context, PatientContext patient, String uriString, final IFeedCellPostResponseListener listener, IFastPassDataProvider dataProvider){
        // Set before the provider runs, so a provider that calls back synchronously still ends
        // with the flag cleared by the callback.
        _postRequestInFlight = true;

        if(dataProvider == null){
            // A null provider, as passed by the four-argument overload, means the default web
            // service path.
            dataProvider = new DefaultFastPassDataProvider();
        }


        // Held weakly so a pending request does not keep the caller alive; if the listener is
        // collected, the item is still updated but no one is told.
        final WeakReference<IFeedCellPostResponseListener> listenerRef = new WeakReference<IFeedCellPostResponseListener>(listener);

        dataProvider.respondToOffer(patient, uriString, new OnWebServiceCompleteListener<FastPassActionResponse>() {
            @Override
            public void onWebServiceComplete(FastPassActionResponse response) {
                handleSuccessfulPostRequest(response, listenerRef.get());
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsfe) {
                // The card is un-hidden and its header and details are overwritten with generic
                // resource strings, so the item itself now displays the error.
                _postRequestInFlight = false;
                setHidden(false);
                _headerDisplayText = context.getResources().getString(R.string.wp_core_permissions_error_title);
                _detailsDisplayText = context.getResources().getString(R.string.wp_generic_servererror);
                _postResponseStatus = FastPassActionResponse.ResponseStatus.FAILURE;

                IFeedCellPostResponseListener listenerReference = listenerRef.get();

                if(listenerReference != null) {
                    listenerReference.handlePostFailure(FastPassFeedItem.this);
                }

            }
        });
    }

    private void handleSuccessfulPostRequest(FastPassActionResponse response, IFeedCellPostResponseListener listener){
        _postRequestInFlight = false;
        _postResponseStatus = response.getResponseStatus();

        FastPassFeedItem responseItem = response.getFastPassFeedItem();


        // No copy happens when the post failed while the returned offer is still ACTIVE, or when a
        // decline succeeded; in both cases the card keeps its current fields, though the status is
        // already stored.
        if((response.getResponseStatus() == FastPassActionResponse.ResponseStatus.FAILURE && responseItem.getOfferStatus() == OfferStatus.ACTIVE)||(response.getResponseStatus() == FastPassActionResponse.ResponseStatus.SUCCESS && response.getRequestType() == RequestType.DECLINE)){

        }else{
            //Copy all of the serialized fields from the response item.
            List<Field> fields = new ArrayList<>();
            // Only fields declared on FastPassFeedItem and FeedItem are gathered, and the filter
            // below keeps the annotated ones, so unannotated state such as _isHidden and
            // _shouldForceYear survives.
            Collections.addAll(fields, FastPassFeedItem.class.getDeclaredFields());
            Collections.addAll(fields, FeedItem.class.getDeclaredFields());

            for(Field field: fields){
                if(field.isAnnotationPresent(SerializedName.class)){
                    //Don't update if this was an accept request and the field is the offered appointment
                    //and don't overwrite fields that were set by the response processors
                    if((!field.getName().equals("_offeredAppointment")||response.getRequestType() != RequestType.ACCEPT)&&!field.getName().equals("_existingAppointmentCsn")&&!field.getName().equals("_postResponseStatus")&&!field.getName().equals("_newAccessibleText")){
                        // Example: for an ACCEPT response, _offeredAppointment,
                        // _existingAppointmentCsn and _newAccessibleText keep their values, while
                        // _existingAppointment, the header texts and the actions take the
                        // response's values, even when those are null.
                        try {
                            field.setAccessible(true);
                            Object val = field.get(responseItem);
                            field.set(this, val);
                        } catch (IllegalAccessException iae) {
                            // A failed access only prints its stack trace, and only if the
                            // application component exists and is initialized; that field stays
                            // unchanged and the loop continues.
                            IApplicationComponentAPI appComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                            if(appComponent!=null && appComponent.isInitialized())
                                iae.printStackTrace();
                        }
                    }
                }
            }
        }

        // Called after any copy, with this instance rather than the response item.
        if(listener != null){
            listener.handlePostResponse(response, FastPassFeedItem.this);
        }
    }

    /**
     * Caches only a true answer, so a false one is recomputed on each call; with either
     * appointment missing the result is false.
     */
    public boolean shouldForceYear(){
        if(_shouldForceYear){
            return true;
        }

        if(getOfferedAppointment() != null && getExistingAppointment() != null) {
            //If years don't match, always force
            if (getOfferedAppointment().getYear() != getExistingAppointment().getYear()) {
                // Example: an offered date in next January against an existing one this December
                // differ in year, so the year is forced even though the dates are close.
                _shouldForceYear = true;
                return true;
            }
            //If either date is far from now, need to show year
            if (StackedDateView.isFarFromNow(getOfferedAppointment().getDate(), false) || StackedDateView.isFarFromNow(getExistingAppointment().getDate(), false)) {
                _shouldForceYear = true;
                return true;
            }
        }
        return false;
    }


    /**
     * Strips a fixed scheme prefix from the URI to get the service path, then runs the action
     * request with both handlers attached.
     */
    private static class DefaultFastPassDataProvider implements FastPassFeedItem.IFastPassDataProvider{
        @Override
        public void respondToOffer(PatientContext patient, String uriString, OnWebServiceCompleteListener<FastPassActionResponse> successHandler, OnWebServiceErrorListener errorHandler) {
            String path = "";
            // A URI without that prefix leaves the path empty, and the request is sent with the
            // empty path rather than the raw URI.
            if(uriString.startsWith("epichttp://")){
                path = uriString.substring("epichttp://".length());
            }
            FeedWebServiceProvider.getInstance().getFastPassAction(patient, path).setOnCompleteListener(successHandler).setOnErrorListener(errorHandler).execute();
        }
    }

    public interface IFastPassDataProvider{
        void respondToOffer(PatientContext patient, String uriString, OnWebServiceCompleteListener<FastPassActionResponse> successHandler, OnWebServiceErrorListener errorHandler);
    }
}
