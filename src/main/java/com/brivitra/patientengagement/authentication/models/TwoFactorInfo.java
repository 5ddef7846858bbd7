/*
 * Holds the user's two-factor details as Gson reads them from JSON: the delivery methods the user
 * has and those the system offers, the email and phone on file, whether the device may be trusted,
 * and the two opt-in flags. The two interface methods expose the opt-in flags under other names,
 * so a caller asking whether two-factor is enabled or required is reading these fields.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Used to deserialize the user's two-factor information.
 */
public class TwoFactorInfo implements IAuthenticationComponentAPI.ITwoFactorInformation{

    /**
     * Gson leaves either list null when its key is missing, and both getters hand back the same
     * list instance this object holds.
     */
    @SerializedName("UserDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> userDeliveryMethods;
    @SerializedName("SystemDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> systemDeliveryMethods;
    @SerializedName("Email")
    private String email;
    @SerializedName("Phone")
    private String phone;
    @SerializedName("CanTrustDevice")
    private boolean canTrustDevice;
    @SerializedName("AllowOptIn")
    private boolean allowOptIn;
    @SerializedName("IsOptedIn")
    private boolean optedIn;

    public ArrayList<TwoFactorDeliveryMethod> getUserDeliveryMethods() {
        return userDeliveryMethods;
    }

    public ArrayList<TwoFactorDeliveryMethod> getSystemDeliveryMethods() {
        return systemDeliveryMethods;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public boolean getCanTrustDevice() {
        return canTrustDevice;
    }

    /**
     * Enabled maps to the AllowOptIn key and required maps to IsOptedIn; each is false when its
     * key is absent.
     */
    @Override
    public boolean isEnabled() {
        return allowOptIn;
    }

    @Override
    public boolean isRequired() {
        return optedIn;
    }
}
