package obvetra.application.evvolin.backend.model.Account;

import java.io.Serializable;

/**
 * One account found: how it signs in (naver, facebook, apple, google, or email otherwise) and the
 * account name shown for it.
 */
public class FindAccountResult implements Serializable {
    private String type;
    private String account;

    public String getType() {
        return type;
    }

    public String getAccount() {
        return account;
    }
}
