/*
 * Holds a share token and its expiration time, filled by Gson from the ShareEverywhereToken and
 * Expiration JSON fields and exposed read-only.
 */
package com.brivitra.patientengagement.shareeverywhere;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ShareTokenInfo {
    @SerializedName("ShareEverywhereToken")
    private String shareToken;
    @SerializedName("Expiration")
    private Date expiration;
    public String getShareToken() {
        return shareToken;
    }
    public Date getExpiration() {
        return expiration;
    }
}
