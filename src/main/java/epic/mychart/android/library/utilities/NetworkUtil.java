package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NetworkUtil {

    /**
     * Determines whether the device is currently connected to the network.
     *
     * @param activity to gather network info
     * @return true if the device is connected to a network
     */
    public static boolean isNetworkConnected(@NonNull Activity activity
    ) {
        NetworkInfo networkInfo = getActiveNetworkInfo(activity);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Gets the active network info.
     *
     * @param activity to get context from
     * @return the active {@link NetworkInfo} if found and null otherwise
     */
    @Nullable
    public static NetworkInfo getActiveNetworkInfo(@NonNull Activity activity) {
        Context context = activity.getBaseContext();
        ConnectivityManager connMgr = (ConnectivityManager) (context.getSystemService(
                Context.CONNECTIVITY_SERVICE));
        // getActiveNetworkInfo is called twice, so the network may change between the null check
        // and the returned value.
        if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
            return connMgr.getActiveNetworkInfo();
        }
        return null;
    }
}
