package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by the baby's gender and birthday and the user's birthday.
 */
public class FindAccountBirthdayParams extends FindAccountParams {
    private String baby_gender;
    private String baby_birthday;
    private String user_birthday;

    public void setBaby_gender(String baby_gender) {
        this.baby_gender = baby_gender;
    }

    public void setBaby_birthday(String baby_birthday) {
        this.baby_birthday = baby_birthday;
    }

    public void setUser_birthday(String user_birthday) {
        this.user_birthday = user_birthday;
    }
}
