/*
 * Filled only through its two setters; a field left unset stays null. Nothing else is added to its
 * empty abstract base.
 */
package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by the user's birthday and name.
 */
public class FindAccountUserParams extends FindAccountParams {
    private String user_birthday;
    private String user_name;

    public void setUser_birthday(String user_birthday) {
        this.user_birthday = user_birthday;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
