/*
 * Holds the profile fields as the backend sends them, and toUserProfile hands all ten to the
 * UserProfile constructor in the order they are declared here.
 */
package obvetra.application.evvolin.backend.model;

/**
 * The signed-in user's profile as the backend returns it.
 */
public class UserProfileResult {
    private String _id;
    private String nickname;
    private String birthday;
    private String gender;
    private String email;
    private String email_second;
    private Boolean email_verified;
    private Image[] images;
    private String short_id;
    private Long[] roles;

    public UserProfile toUserProfile() {
        return new UserProfile(_id, nickname, birthday, gender, email, email_second, email_verified,
                images, short_id, roles);
    }
}
