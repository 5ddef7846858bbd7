package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * requestDetails returns the request before it runs; the caller attaches listeners and calls
 * execute.
 */
public interface PushNotificationApi {

    /**
     * Get a push notification record by id
     * @param userContext User Context
     * @param pushNotificationId Push notification id, stored from receiving the notification
     * @return Response containing deep link destination
     */
    @WebRequest
    IWebService<PushNotificationResponse> requestDetails(@Context UserContext userContext, @Parameter String pushNotificationId);

}
