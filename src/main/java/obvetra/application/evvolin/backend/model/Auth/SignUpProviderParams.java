package obvetra.application.evvolin.backend.model.Auth;

/**
 * Sign-up through a provider; it carries the same fields as a provider sign-in, which it can also
 * be used for.
 */
public class SignUpProviderParams extends SignInProviderParams {
    public SignUpProviderParams(String pt, String at, String email) {
        super(pt, at, email);
    }
}
