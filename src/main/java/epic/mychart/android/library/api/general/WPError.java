package epic.mychart.android.library.api.general;

/**
 * A WPError instance is returned from public API calls so that the host app knows what went wrong.
 */
public class WPError {
    private String message;
    private WPErrorType errorType;
    private Exception exception;

    public WPError(String message, WPErrorType errorType) {
        // The exception is null when the error did not come from a thrown exception.
        this(message, errorType, null);
    }

    /**
     * Creates a WPError instance, which is returned from public API calls in the event there is a failure.
     * @param message      A message describing the failure.
     * @param errorType    The type of the error.
     * @param e            The exception that caused the error, if any.
     */
    public WPError(String message, WPErrorType errorType, Exception e) {
        this.message = message;
        this.errorType = errorType;
        // Every field is set only by the constructors and no setter is shown, so they keep their
        // values after construction.
        this.exception = e;
    }

    /** Returns the message attached to this error. */
    public String getMessage() {
        return message;
    }

    /** Returns the type of this error. */
    public WPErrorType getErrorType() {
        // The error type lets callers tell failure causes apart without reading the message text.
        return errorType;
    }

    /** Returns the exception that created this WPError instance, if one exists. */
    public Exception getException() {
        return exception;
    }

    /**
     * The errorType of a WPError instance explains why the error was produced.
     */
    public enum WPErrorType {
        /**
         * An error we don't have a specific error type for occurred. Check the error message for more information.
         */
        GENERIC_FAILURE,

        /**
         * Occurs if you're calling a method that requires that the user to be logged in when they are not.
         */
        NOT_AUTHENTICATED,

        /**
         * An error that occurs when trying to access a feature not supported by the web server.
         */
        MISSING_SERVER_UPDATE,

        /**
         * The user does not have the security for the feature.
         */
        MISSING_SECURITY,
    }
}
