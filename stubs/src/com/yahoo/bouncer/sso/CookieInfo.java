/*
 * Stand-in for the Bouncer SSO library's CookieInfo, written from its callers in syrenia.byauth.jaas:
 * what CookieValidator.authSig found in a YBY cookie.
 */
package com.yahoo.bouncer.sso;

import java.util.Arrays;

public class CookieInfo {

    private final boolean valid;
    private final String user;
    private final String[] roles;

    CookieInfo(boolean valid, String user, String[] roles) {
        this.valid = valid;
        this.user = user;
        this.roles = roles;
    }

    public boolean isValid() {
        return valid;
    }

    public String getUserName() {
        return user;
    }

    public String[] getUserRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "[user=" + user + ", roles=" + Arrays.asList(roles) + ", valid=" + valid + "]";
    }
}
