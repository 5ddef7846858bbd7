package epic.mychart.android.library.community;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the response to a community update status request: the update status of each
 * connected organization whose data is being refreshed.
 */
public class CommunityUpdateStatusResponse implements Serializable
{
    @SerializedName("CommunityUpdateStatuses")
    private ArrayList<OrganizationRecord> communityUpdateStatuses;

    /**
     * @return The status of each organization; empty when the server sent none
     */
    public List<OrganizationRecord> getCommunityUpdateStatuses()
    {
        // Gson leaves the field null when the key is absent. The list is created once and returned
        // live, so callers' changes are kept.
        if (communityUpdateStatuses == null)
        {
            communityUpdateStatuses = new ArrayList<>();
        }
        return communityUpdateStatuses;
    }
}
