/*
 * Filled only through its three setters, as it has no getters. Any field left unset stays null.
 * The class adds these baby fields to its empty abstract base.
 */
package obvetra.application.evvolin.backend.model.Account;

/**
 * Finds accounts by the baby's gender, birthday and name.
 */
public class FindAccountBabyParams extends FindAccountParams {
    private String baby_gender;
    private String baby_birthday;
    private String baby_name;

    public void setBaby_gender(String baby_gender) {
        this.baby_gender = baby_gender;
    }

    public void setBaby_birthday(String baby_birthday) {
        this.baby_birthday = baby_birthday;
    }

    public void setBaby_name(String baby_name) {
        this.baby_name = baby_name;
    }
}
