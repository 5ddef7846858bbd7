package epic.mychart.android.library.general;

/** A class used to get in the information needed to build request using a token. */
public class TokenAuthenticationRequest extends AuthenticationRequest {

    /**
     * The token fills the credential slot of the base request and is sent under the "Token"
     * element.
     */
    public TokenAuthenticationRequest(String username, String token, String websiteName) {
        super(username, token, websiteName);
    }

    @Override
    String getRequestName() {
        // Used for both the opening and closing tag of the request XML.
        return "AuthenticateTokenRequest";
    }

    @Override
    String getCredentialKey() {
        return "Token";
    }
}
