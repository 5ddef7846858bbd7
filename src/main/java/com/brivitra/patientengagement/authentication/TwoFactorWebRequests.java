package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.OptInStatusResponse;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.models.TwoFactorStatus;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * A set of Two Factor web requests.
 */
public interface TwoFactorWebRequests {

    /**
     * Retrieves the User's Two Factor settings
     * @param user - User context
     * @param reloadDuringWorkflow - Sent to the server as ReloadDuringWorkflow.
     * @return - A webservice configured with the getInfo web call.
     */
    @WebRequest
    IWebService<TwoFactorInfo> createGetInfoRequest(@Context UserContext user,
                                                    @Parameter boolean reloadDuringWorkflow);

    /**
     * Sends a code to the backend to be delivered to the desired destination
     * @param destination - where the code is sent.
     * @param appId - The app ID sent with the request
     * @param deviceId - The device ID sent with the request
     * @param resendCode - True if the one time code needs to be resent from the endpoint. False if this is the first time an otc is being requested.
     *
     * @return - A webservice configured with the send code web call.
     */
    @WebRequest
    IWebService<SendCodeResponse> createLegacySendCodeRequest(@Context UserContext context,
                                                              @Parameter String destination,
                                                              @Parameter String appId,
                                                              @Parameter String deviceId,
                                                              @Parameter boolean resendCode);

    /**
     * Sends a code to the backend to be delivered to the desired destination
     * @param destination - where the code is sent.
     * @param appId - The app ID sent with the request
     * @param resendCode - True if the one time code needs to be resent from the endpoint. False if this is the first time an otc is being requested.
     *
     * @return - A webservice configured with the send code web call.
     */
    @WebRequest
    IWebService<SendCodeResponse> createSendCodeRequest(@Context UserContext context,
                                                              @Parameter String destination,
                                                              @Parameter String appId,
                                                              @Parameter boolean resendCode);
    
    /**
     * Attempts to validate the one time code that is being entered by the user.
     * @param code - The one time code.
     * @param trustDevice - Whether or not the device is a trusted device.
     * @param twoFactorDevice - The device that is being utilized to complete the web call.
     * @return - A webservice configured with the validate code web call.
     */
    @WebRequest
    IWebService<ValidateCodeResponse> createLegacyValidateCodeRequest(@Context UserContext user,
                                                                @Parameter String code,
                                                                @Parameter boolean trustDevice,
                                                                @Parameter DeviceInfo twoFactorDevice);

    /**
     * Attempts to validate the one time code that is being entered by the user.
     * @param code - The one time code.
     * @param trustDevice - Whether or not the device is a trusted device.
     * @param twoFactorDevice - The device that is being utilized to complete the web call.
     * @param isForReauthentication - True if this call is being used for re-authentication
     *
     * @return - A webservice configured with the validate code web call.
     */
    @WebRequest
    IWebService<ValidateCodeResponse> createValidateCodeRequest(@Context UserContext user,
                                                                @Parameter String code,
                                                                @Parameter boolean trustDevice,
                                                                @Parameter DeviceInfo twoFactorDevice,
                                                                @Parameter boolean isForReauthentication);

    /**
     * Check that the Provided Contact Info matches what is on file
     * @param email - The email input by the user
     * @param phone - The phone number input by the user
     * @param password - The password entered by the user
     *
     * @return - A WebService that will return a Two Factor Status with the result
     */
    @WebRequest
    IWebService<TwoFactorStatus> createVerifyContactInfoRequest(@Context UserContext context,
                                                                @Parameter String email,
                                                                @Parameter String phone,
                                                                @Parameter String password,
                                                                @Parameter boolean isForEnrollment);

    /**
     * Updates the user's opt-in status. It takes no arguments beyond the user context, so the
     * server learns the user only from the token and headers.
     */
    @WebRequest
    IWebService<OptInStatusResponse> createUpdateOptInStatusRequest(@Context UserContext context);
}
