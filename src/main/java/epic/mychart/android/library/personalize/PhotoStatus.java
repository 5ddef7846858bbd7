/*
 * Photo states, which Gson reads and writes as the strings "0", "1" and "2".
 */
package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

enum PhotoStatus {
    @SerializedName("0") NO_PHOTO,
    @SerializedName("1") PHOTO_SET,
    @SerializedName("2") PHOTO_DELETED
}
