package epic.mychart.android.library.billing;

/**
 * Enum that defines the possible sign-up statuses of a patient.
 */
public enum SignUpStatus
{
    /**
     * Indicates that the Patient is Not Eligible for the current Pay Tool.
     */
    NotEligible("-1"),

    /**
     * Indicates that the Patient is eligible and has previously signed up.
     */
    SignedUp("1"),

    /**
     * Indicates that the Patient is eligible, has been asked to sign up, but declined.
     */
    Declined("2"),

    /**
     * Indicates that the Patient is eligible, but their has been no response to the request to sign up.
     */
    NoResponse("3");

    /**
     * These ids are compared as strings, so "1" matches and " 1" does not.
     */
    private String id;

    SignUpStatus(String id)
    {
        this.id = id;
    }

    public static SignUpStatus getEnum(String id)
    {
        SignUpStatus result = null;

        // A null id throws; an unknown id returns null.
        if (id.equals(NotEligible.getID()))
        {
            result = NotEligible;
        }
        else if (id.equals(SignedUp.getID()))
        {
            result = SignedUp;
        }
        else if (id.equals(Declined.getID()))
        {
            result = Declined;
        }
        else if (id.equals(NoResponse.getID()))
        {
            result = NoResponse;
        }

        return result;
    }

    public String getID()
    {
        return id;
    }
}
