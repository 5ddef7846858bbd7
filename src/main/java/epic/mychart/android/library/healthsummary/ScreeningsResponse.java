package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data model class for health maintenance screenings requests.
 */
public class ScreeningsResponse {
    /**
     * Null when the response omits "Screenings"; callers must handle a null list.
     */
    @SerializedName("Screenings")
    private List<Screening> screenings;

    /**
     * Returns the list of screenings in the response.
     *
     * @return the list.
     */
    public List<Screening> getScreenings() {
        return screenings;
    }

}
