/*
 * Gson-mapped save result exposing the JSON Success field through getSuccess.
 */
package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

public class SaveResponse {
    @SerializedName("Success") private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
