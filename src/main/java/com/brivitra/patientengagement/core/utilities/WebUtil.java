package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * Helpers for links: deciding which hosts are allowed, checking the network, and opening links in the
 * device's browser.
 */
public class WebUtil {

    private WebUtil() {
    }

    //region allowed hosts

    /**
     * @param host A host name.
     * @param allowedHosts Host names; an entry also allows its subdomains, and an entry starting with
     *                     "*." allows only subdomains.
     * @return true if the host is one of the allowed hosts.
     */
    public static boolean isHostInList(String host, List<String> allowedHosts) {
        if (StringUtils.isNullOrEmpty(host) || allowedHosts == null) {
            return false;
        }
        // Locale.US keeps lowercasing from depending on the device locale, such as the Turkish
        // dotless i.
        String normalizedHost = host.toLowerCase(Locale.US);
        for (String allowedHost : allowedHosts) {
            if (StringUtils.isNullOrWhiteSpace(allowedHost)) {
                continue;
            }
            String entry = allowedHost.trim().toLowerCase(Locale.US);
            if (entry.startsWith("*.")) {
                // substring(1) keeps the dot: "*.example.org" becomes ".example.org", which
                // matches "a.example.org" but not "example.org".
                if (normalizedHost.endsWith(entry.substring(1))) {
                    return true;
                }
            } else if (normalizedHost.equals(entry) || normalizedHost.endsWith("." + entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the host of the URL is one of the allowed hosts.
     */
    public static boolean isUrlInList(String url, List<String> allowedHosts) {
        if (StringUtils.isNullOrEmpty(url)) {
            return false;
        }
        // getHost is null for URLs without an authority, such as relative or "mailto:" links;
        // those are not in the list, so they are opened externally.
        return isHostInList(Uri.parse(url).getHost(), allowedHosts);
    }

    /**
     * @return true if the host of the URL is not one of the allowed hosts.
     */
    public static boolean isUrlDisallowed(String url, List<String> allowedHosts) {
        return !isUrlInList(url, allowedHosts);
    }

    /**
     * @return true if the URL should leave the app for the device's browser: its host is not one of the
     * hosts the app may show.
     */
    public static boolean shouldOpenExternally(String url, List<String> allowedHosts) {
        return isUrlDisallowed(url, allowedHosts);
    }
    //endregion

    //region network

    /**
     * @return true if the device has a network connection that reaches the internet.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetwork and NetworkCapabilities need API 23, so older devices use NetworkInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // This capability says the network is meant to reach the internet; it is not
        // NET_CAPABILITY_VALIDATED, so an unverified network also counts.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    //endregion

    //region browser

    /**
     * Opens the URL in the app that handles it, usually the device's browser.
     * @return true if an app was started.
     */
    public static boolean launchBrowser(Context context, String url) {
        if (context == null || StringUtils.isNullOrEmpty(url)) {
            return false;
        }
        Intent intent = IntentUtil.getBrowserIntent(url);
        // Starting an activity from a context that is not an activity throws unless the intent
        // starts a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in the app that handles it, usually the device's browser.
     * @return true if an app was started.
     */
    public static boolean openInBrowser(Activity activity, String url) {
        return launchBrowser(activity, url);
    }

    /**
     * Opens the URL in the app that handles it, usually the device's browser.
     * @return true if an app was started.
     */
    public static boolean openUrl(Context context, String url) {
        return launchBrowser(context, url);
    }
    //endregion
}
