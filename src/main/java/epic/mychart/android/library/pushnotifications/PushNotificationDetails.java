/*
 * Gson model of one push notification record from the details web service; of its three mapped
 * fields, only the deep link URL has a getter.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushNotificationDetails {
    @SerializedName("PushNotificationID")
    private String pushNotificationId;

    @SerializedName("FocusWPR")
    private String focusWpr;

    @SerializedName("DeepLinkURL")
    private String deepLinkUrl;

    public PushNotificationDetails() {}

    //region Getters
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }
    //endregion Getters
}
