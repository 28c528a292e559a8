package obvetra.application.evvolin.backend.model.Auth;

/**
 * Sign-in through a provider: pt is the provider (facebook, google, naver or apple) and at the
 * provider's access token.
 */
public class SignInProviderParams {
    private String pt;
    private String at;
    private String email;

    public SignInProviderParams(String pt, String at, String email) {
        this.pt = pt;
        this.at = at;
        this.email = email;
    }

    public String getPt() {
        return pt;
    }

    public String getAt() {
        return at;
    }

    public String getEmail() {
        return email;
    }
}
