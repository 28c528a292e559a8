/*
 * Carries the three strings of a diary-permission change request: the baby, the caregiver it
 * applies to and the new permission. Callers fill it through the setters, and only the baby id can
 * be read back here.
 */
package obvetra.application.evvolin.backend.model;

/**
 * Changes what one caregiver (target_user) may do with a baby's diary.
 */
public class UpdateRelationParams {
    private String baby_oid;
    private String target_user;
    private String diary_permission;

    public String getBaby_oid() {
        return baby_oid;
    }

    public void setBaby_oid(String baby_oid) {
        this.baby_oid = baby_oid;
    }

    public void setTarget_user(String target_user) {
        this.target_user = target_user;
    }

    public void setDiary_permission(String diary_permission) {
        this.diary_permission = diary_permission;
    }
}
