package obvetra.application.evvolin.backend.model.Auth;

/**
 * Outcome of a sign-in or sign-up: the account's status (ok, has_no_baby, need_profile, inactive,
 * canceled or blocked) and the user's _id, which becomes the stored login id.
 */
public class SignInResult {
    private String status;
    private String _id;

    public String getStatus() {
        return status;
    }

    public String getId() {
        return _id;
    }
}
