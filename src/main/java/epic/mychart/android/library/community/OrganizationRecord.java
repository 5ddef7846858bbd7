/*
 * Holds one organization record's success value, identifier, name and focus value as a
 * `Serializable` object, with fields filled by Gson from the JSON keys named in the annotations.
 */
package epic.mychart.android.library.community;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO for an Organization Record.
 */

public class OrganizationRecord implements Serializable
{
    /**
     * The Java field names differ from the JSON keys; Gson matches on the annotated names, so
     * renaming a field is harmless but changing an annotation is not.
     */
    @SerializedName("Success")
    private int success;

    @SerializedName("DxoId")
    private String dxoId;

    @SerializedName("OrganizationName")
    private String organizationName;

    @SerializedName("FocusWPR")
    private String focusWpr;

    public int getSuccess()
    {
        return success;
    }

    public String getDxoId()
    {
        return dxoId;
    }

    public String getOrganizationName()
    {
        return organizationName;
    }

    public String getFocusWpr()
    {
        return focusWpr;
    }
}
