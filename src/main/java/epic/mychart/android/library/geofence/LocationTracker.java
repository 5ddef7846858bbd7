package epic.mychart.android.library.geofence;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import epic.mychart.android.library.utilities.PermissionHelper;

/**
 * A class that tracks the user's location and provides callback functions on status updates.
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Static instance for the {@link LocationTracker} singleton.
     */
    private static LocationTracker instance;

    /**
     * An object that connects to Google Play Services to use the location APIs.
     */
    private GoogleApiClient apiClient;

    /**
     * LocationRequests for high accuracy and balanced-power updates.
     */
    private LocationRequest highAccuracyRequest, balancedRequest;

    /**
     * LocationSettingsListener hook used to intercept callbacks for the location settings check.
     */
    private LocationSettingsListener listener;

    /**
     * The {@link Context} used for permission checks.
     */
    private Context context;

    /**
     * The location that was retrieved at the last update.
     */
    private Location lastLocation;

    /**
     * Method to create or return the current instance of LocationTracker.
     * This builds the {@link GoogleApiClient}, so use this method to get a new/existing instance of LocationTracker
     * and then call {@link #startTracking(LocationSettingsListener)} to connect to Google Play Services.
     *
     * @param context A {@link Context} to pass to {@link #LocationTracker(android.content.Context)}
     * @return The instance of LocationTracker
     */
    public static synchronized LocationTracker getInstance(Context context)
    {
        // Only the first Context is kept. Later calls return the existing tracker whatever Context
        // they pass.
        if (instance == null)
        {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /**
     * Constructor for the {@link LocationTracker} object.
     */
    public LocationTracker(Context context)
    {
        // This Context is kept for permission checks. The API client is built from its application
        // context.
        this.context = context;

        // create the Api client for location services
        if (apiClient == null)
        {
            // A new object never has a client yet, so every construction builds one and also
            // creates the location requests.
            buildApiClient(context);
        }
    }

    /**
     * Initiates a request to Google Play Services to connect to its API,
     * or checks the location settings if already connected.
     */
    public void startTracking(LocationSettingsListener listener)
    {
        // Replaces any earlier listener. Only the most recent caller receives the settings
        // callbacks.
        this.listener = listener;

        // if the client isn't connected yet, start the connection
        if (!apiClient.isConnected())
        {
            apiClient.connect();
        }
        else
        {
            // When the client is already connected, the settings check runs at once. Otherwise
            // onConnected runs it after the connection completes.
            checkLocationSettings();
        }
    }

    /**
     * Tries to fetch the last location from the fused location provider
     * and store it in the {@link #lastLocation} variable.
     */
    public void updateLastLocation()
    {
        // Without fine-location permission nothing is read, and lastLocation keeps its previous
        // value, which may be null.
        boolean hasPermission = PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if(hasPermission)
        {
            if (!apiClient.isConnected())
            {
                apiClient.connect();
            }
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
    }

    /**
     * Getter method for the lastLocation
     * @return the current value of lastLocation
     */
    public Location getLastLocation(){
        return lastLocation;
    }

    /**
     * Builds the settings request from the two location requests.
     * @return A {@link LocationSettingsRequest} object containing both location requests.
     */
    private LocationSettingsRequest buildSettingsRequest()
    {
        LocationSettingsRequest.Builder requestBuilder = new LocationSettingsRequest.Builder();
        // Both requests go into one settings check, so the result covers the high-accuracy and
        // balanced cases together.
        requestBuilder.addLocationRequest(highAccuracyRequest).addLocationRequest(balancedRequest);

        return requestBuilder.build();
    }

    /**
     * Checks whether the user's location settings satisfy the location requests and reports the
     * outcome to the listener.
     */
    private void checkLocationSettings()
    {
        LocationServices.SettingsApi.checkLocationSettings(apiClient, buildSettingsRequest())
                .setResultCallback(new ResultCallback<LocationSettingsResult>()
                {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult)
                    {
                        int statusCode = locationSettingsResult.getStatus().getStatusCode();
                        switch(statusCode)
                        {
                            // On success the listener is told first, and only then is the last
                            // location stored, and only if permission is granted.
                            case CommonStatusCodes.SUCCESS:
                                // connected and settings are fine
                                if (listener != null)
                                {
                                    listener.onSettingsSucceeded();
                                }

                                boolean hasPermission = PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
                                if (hasPermission)
                                {
                                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                                }
                                break;
                            // The full result goes to the listener so that it can start the
                            // resolution itself.
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                // let the listener resolve the settings
                                if (listener != null)
                                {
                                    listener.onSettingsResult(locationSettingsResult);
                                }
                                break;
                            // Every status other than success or resolution-required is reported
                            // as a failure.
                            default:
                                if (listener != null)
                                {
                                    listener.onSettingsFailed();
                                }
                        }
                    }
                });
    }

    /**
     * Method that populates the privately instantiated {@link GoogleApiClient} field.
     */
    private synchronized void buildApiClient(Context context)
    {
        // The client is built with the application context, so it does not hold on to a caller's
        // Activity.
        apiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // whenever we build the api-client, also instantiate the location requests
        createLocationRequests();
    }

    /**
     * Defines two {@link LocationRequest}s, one for high accuracy, more frequent updates,
     * and one for lower accuracy, less frequent updates.
     */
    private void createLocationRequests()
    {
        highAccuracyRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000L) // 10s
                .setFastestInterval(5000L); // 5s

        balancedRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60 * 60L * 1000) // 1h
                .setFastestInterval(60 * 1000L); // 1m
    }

    /**
     * {@link GoogleApiClient.ConnectionCallbacks} implementation.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        // The settings check starts only after the connection is up. On success it also stores the
        // last location.
        checkLocationSettings();
    }

    /**
     * {@link GoogleApiClient.ConnectionCallbacks} implementation; nothing to do.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    /**
     * {@link GoogleApiClient.OnConnectionFailedListener} implementation; reports the failure to the listener.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // A connection failure reaches the listener the same way a failed settings check does.
        if(listener != null)
        {
            listener.onSettingsFailed();
        }
    }
}
