/*
 * Supplies only the element names for password sign-in: an Authenticate request carrying a
 * Password credential, with request building left to the superclass.
 */
package epic.mychart.android.library.general;

/**
 * @exclude
 */
public class PasswordAuthenticateRequest extends AuthenticationRequest {

    public PasswordAuthenticateRequest(String username, String password, String websiteName) {
        super(username, password, websiteName);
    }

    @Override
    String getCredentialKey() {
        return "Password";
    }

    @Override
    String getRequestName() {
        return "Authenticate";
    }
}
