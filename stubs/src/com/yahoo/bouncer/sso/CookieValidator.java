/*
 * Stand-in for the Bouncer SSO library's CookieValidator, written from its callers in syrenia.byauth.jaas.
 * It checks the YBY cookies that the stand-in BouncerLoginServer issues:
 *   YBY=u=<name>&r=<role>|<role>...&s=<HMAC-SHA256 of "u=...&r=...", in hex>
 * under a key that the two share. A cookie is valid only when its signature matches what it says.
 */
package com.yahoo.bouncer.sso;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CookieValidator {

    private static final String KEY = "bouncer stand-in signing key";

    private Mac mac;

    @SuppressWarnings("unchecked")
    public static void expandApplicationRoles(List roles, String role) {
        roles.add(role.trim());
    }

    /** The stand-in's cookies hold no roles of one application alone: the id changes nothing. */
    public void setAppId(String appId) {
    }

    public void initialize() throws GeneralSecurityException {
        mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    }

    /**
     * @param cookie the cookie as the login server set it, "YBY=..."
     * @param unused null from its callers here
     */
    public CookieInfo authSig(String cookie, Object unused) {
        String value = cookie.startsWith("YBY=") ? cookie.substring(4) : "";
        int sig = value.lastIndexOf("&s=");
        if (sig < 0 || !sign(value.substring(0, sig)).equals(value.substring(sig + 3))) {
            return new CookieInfo(false, null, new String[0]);
        }
        // signed content is the server's own "u=<name>&r=<roles>"
        int roles = value.indexOf("&r=");
        String list = value.substring(roles + 3, sig);
        return new CookieInfo(true, value.substring(2, roles), list.isEmpty() ? new String[0] : list.split("\\|"));
    }

    /** The signature of a cookie's content, for BouncerLoginServer; needs initialize() first. */
    String sign(String content) {
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
