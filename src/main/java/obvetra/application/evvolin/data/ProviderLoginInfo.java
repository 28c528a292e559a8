/*
 * The provider name is fixed when the object is built. Id, access token and email are filled in
 * afterwards by setters as the provider returns them, and stay null until then.
 */
package obvetra.application.evvolin.data;

/**
 * What a sign-in provider (e.g. "naver") hands back for signing in or up with it.
 */
public class ProviderLoginInfo {
    /**
     * Final, so one instance belongs to one provider; signing in with another provider needs a new
     * object.
     */
    private final String provider;
    private String providerId;
    private String accessToken;
    private String email;

    public ProviderLoginInfo(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
