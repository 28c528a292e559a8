/*
 * Holds a user's profile: id, nickname, birthday, gender, two email addresses with a verified
 * flag, images, a short id and role numbers. The fields are filled either by the full constructor
 * or by setters after the empty constructor; roles and _id have no setters, so only the full
 * constructor sets them. getEmail_verified reads an unset flag as false, and toString gives a
 * short summary that leaves out emails and roles.
 */
package obvetra.application.evvolin.backend.model;

public class UserProfile {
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

    /**
     * Leaves every field null until setters fill them.
     */
    public UserProfile() { }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_second() {
        return email_second;
    }

    /**
     * A null flag, from the empty constructor or from a null argument, reads as false, while the
     * stored value stays null.
     */
    public Boolean getEmail_verified() {
        return email_verified == null ? false : email_verified;
    }

    public String getGender() {
        return gender;
    }

    public Image[] getImages() {
        return images;
    }

    public String getNickname() {
        return nickname;
    }

    public Long[] getRoles() {
        return roles;
    }

    public String getShort_id() {
        return short_id;
    }

    public String get_id() {
        return _id;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmail_second(String email_second) {
        this.email_second = email_second;
    }

    public void setEmail_verified(Boolean email_verified) {
        this.email_verified = email_verified;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setShort_id(String short_id) {
        this.short_id = short_id;
    }

    @Override
    public String toString() {
        // Reports only the image count, with 0 when images is null, so a null array never reaches
        // images.length.
        String imgs = images != null ? ", images: " + images.length : ", images: " + "0";

        // Emails, the verified flag and roles are left out, and the trailing ", ..." shows that
        // the summary is partial.
        return
                "_id: " + _id +
                ", nickname: " +nickname +
                ", gender: " + gender +
                ", birthday: " + birthday +
                imgs +
                ", short_id: " + short_id +
                ", ..."
                ;
    }

    public UserProfile(String _id, String nickname, String birthday, String gender, String email, String email_second, Boolean email_verified, Image[] images, String short_id, Long[] roles) {
        this._id = _id;
        this.nickname = nickname;
        this.birthday = birthday;
        this.gender = gender;
        this.email = email;
        this.email_second = email_second;
        this.email_verified = email_verified;
        this.images = images;
        this.short_id = short_id;
        this.roles = roles;
    }
}  // UserProfile ends
