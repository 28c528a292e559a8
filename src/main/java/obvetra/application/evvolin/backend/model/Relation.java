/*
 * Read-only record of one person's tie to a baby profile: account details, diary permission and
 * relation type, exposed through getters only. BabyProfileResult.toBabyProfile matches user_oid
 * against the current user and uses type as that user's role.
 */
package obvetra.application.evvolin.backend.model;

public class Relation {
    private String account_provider;
    private boolean allowed;
    private double created_at;
    private String diary_permission;
    private String email;
    private String name; // Display name
    private String type;
    private String user_oid;


    public String getAccount_provider() {
        return account_provider;
    }

    public double getCreated_at() {
        return created_at;
    }

    public String getDiary_permission() {
        return diary_permission;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUser_oid() {
        return user_oid;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
