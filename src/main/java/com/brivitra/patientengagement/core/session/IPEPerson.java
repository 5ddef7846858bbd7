package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Interface representing a person and the stored information about that person
 */
public interface IPEPerson {
    //region public methods

    /**
     * Returns the person's id.
     * @return The person's id.
     */
    String getPersonId();

    /**
     * Returns the person's name formatted for display.
     * @param context The application context.
     * @param includeMiddleName true if the middle name should be included; otherwise false.
     * @return The properly formatted name of type String.
     */
    String getDisplayName(Context context, boolean includeMiddleName);

    /**
     * Returns the person's nickname.
     * @return String with the person's nickname.
     */
    String getNickname();

    /**
     * Sets the person's nickname.
     * @param nickname The nickname value to be used.
     */
    void setNickname(String nickname);

    /**
     * Returns the person's picture.
     * @param context               The application context.
     * @param shouldLoadFromServer  Indicates whether the photo should be loaded from the server.
     * @return The person's picture of type Bitmap.
     */
    Bitmap getPhoto(Context context, boolean shouldLoadFromServer);

    /**
     * Sets the person's picture.
     * @param bitmapPhoto (Bitmap) The new person's picture as a bitmap.
     */
    void setPhoto(Bitmap bitmapPhoto);

    /**
     * Returns the person's default picture.
     * @return The default picture for a person of type Bitmap.
     */
    Bitmap getDefaultPhoto(Context context);

    /**
     * Returns the person's color.
     * @return The color associated with the person.
     */
    int getColor(Context context);

    /**
     * Defaults to black so implementers need to override it only when the person's color calls for
     * different text.
     */
    default int getTextColor(Context context){
        return Color.BLACK;
    }

    /**
     * Sets the person's color index.
     */
    void setColorIndex(int colorIndex);

    /**
     * Retrieves the sort key of the person.
     * @return The sort key of type String.
     */
    String getSortKey();

    /**
     * Retrieves the URL for the given URL type.
     * @param urlType The type identifying the resource for the URL.
     * @return The full URL of type String.
     */
    String getUrl(UrlType urlType);
    //endregion
}
