package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServiceResult;

/**
 * Receives the outcome of a {@link ServiceTask} on the main thread.
 *
 * @param <T> The result object expected from the task.
 */
public interface ServiceCallback<T>
{
    /**
     * Called with the response object when the web service request succeeded and returned one.
     * An exception thrown here makes the task hand the result to {@link #onFailure} instead.
     *
     * @param result The response object of the request.
     */
    void onSuccess(T result) throws Throwable;

    /**
     * Called when the request failed or returned no response object. An exception thrown here
     * makes the calling activity show the error.
     *
     * @param result The result holder, with the error that ended the request.
     */
    void onFailure(ServiceResult result) throws Throwable;
}
