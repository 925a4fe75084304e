/*
 * Implements the JAAS login lifecycle against a login service reached over HTTP. initialize reads
 * the options, and login gets a name and password from the callback handler and passes them to
 * authenticate. authenticate takes a cookie from the shared cache, from the password itself or
 * from a credential POST, validates it, checks roles and fills principals. commit copies that set
 * into the subject, and abort or logout take it back out. The cache is static and shared by all
 * instances, while the digest and the login flags belong to one instance.
 */
package syrenia.byauth.jaas;

import com.yahoo.bouncer.sso.CookieInfo;
import com.yahoo.bouncer.sso.CookieValidator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

/**
 *
 * Login module to authenticate based on Bouncer
 */
public class BouncerLoginModule implements LoginModule {

    private static final Logger logger = Logger.getLogger(BouncerLoginModule.class);

    /**
     * Shared by every module instance, hence the synchronized wrapper. A hit skips both the HTTP
     * call and cookie validation until the entry expires.
     */
    private static final Map<ByteBuffer, CacheEntry> AUTH_CACHE = Collections.synchronizedMap(new LRUCache());

    private Subject subject;
    protected Set<Principal> principals = new HashSet<Principal>();
    private CallbackHandler callbackHandler;
    private HttpClientBouncerAuth auth = null;
    private boolean loginOK = false;
    private boolean principalsAdded;
    private boolean followRedirects = true;
    private String backyardUrl = "https://bouncer.corp.example/login/";
    private String appId = null;
    private String defaultRoles[];
    private List allowedRoles = null;
    private MessageDigest messageDigest;
    private long authCacheTTL;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        auth = new HttpClientBouncerAuth();
        // An absent bouncer.url keeps the field's default. An app id made only of whitespace
        // counts as absent and is stored as null.
        backyardUrl = (options.get("bouncer.url") == null) ? backyardUrl : options.get("bouncer.url").toString();
        appId = (options.get("bouncer.appId") != null && options.get("bouncer.appId").toString().trim().length() > 0) ? options.get("bouncer.appId").toString().trim() : null;

        // Each comma-separated entry goes to the cookie validator's expansion, which appends to
        // allowedRoles. A missing or blank option leaves the list empty, and authenticate then
        // skips the role check.
        String allowedRolesString = (options.get("bouncer.allowed.roles") == null) ? null : options.get("bouncer.allowed.roles").toString().trim();
        allowedRoles = new ArrayList();
        if (allowedRolesString != null && allowedRolesString.length() > 0) {
            String roles[] = allowedRolesString.split(",");
            for (String role : roles) {
                CookieValidator.expandApplicationRoles(allowedRoles, role);
            }
        }
        // The cast requires a String option. The split takes a comma plus any blanks after it, so
        // "admin, dev,ops" gives admin, dev and ops, which addPrincipals grants to every user who
        // logs in.
        String s = (String) options.get("bouncer.default.roles");
        if (s != null) {
            defaultRoles = s.trim().split(",\\s*");
        }
        
         if (options.get("bouncer.follow.redirects") != null && "false".equals(options.get("bouncer.follow.redirects").toString().trim())) {
            followRedirects = false;
         }


        // The digest is created once here and reused by each authenticate call, so an unknown
        // algorithm fails initialize rather than the first login.
        String digestAlgorithm = (String) options.get("cache.digest.algorithm");
        try {
            messageDigest = MessageDigest.getInstance(digestAlgorithm != null ? digestAlgorithm : "MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Invalid cache.digest.algorithm option: \"" + digestAlgorithm + "\"", e);
        }

        // The option must be whole milliseconds or parseLong throws; without it the TTL is 600000
        // ms.
        s = (String) options.get("cache.ttl");
        authCacheTTL = s != null ? Long.parseLong(s) : 1000L * 60 * 10; // default 10 mins



        loginOK = false;
    }

    /**
     * authenticate either returns after setting loginOK or throws, so this returns true on every
     * normal return. FailedLoginException passes through unchanged. Any other throwable, such as
     * an IOException from the POST or a callback the handler rejects, is logged and rethrown as
     * FailedLoginException.
     */
    public boolean login() throws LoginException {
        NameCallback nameCallback = new NameCallback("username");
        PasswordCallback pwdCallback = new PasswordCallback("password", false);

        String user = null;
        Callback callbacks[] = new Callback[]{nameCallback, pwdCallback};
        try {
            callbackHandler.handle(callbacks);
            user = authenticate(nameCallback.getName(), pwdCallback.getPassword());
            return loginOK;
        } catch (FailedLoginException e) {
            throw e;
        } catch (Throwable t) {
            logger.error("Failed to login: (user=" + user + "), received Throwable: " + t.getMessage(), t);
            throw new FailedLoginException("Login failed for '" + user + "': " + t.getMessage());
        }
    }

    /**
     * Returns the user name without the cookie marker. A failed check throws FailedLoginException,
     * and loginOK is set true only on the two paths that also add principals.
     */
    public String authenticate(String user, char[] password) throws Exception {
        String cookieValue = null;
        CookieInfo cookieInfo = null;
        boolean passwordIsCookie = false;

        // strip cookie marker: the password then holds the cookie value
        if (user.endsWith("/COOKIE")) {
            user = user.substring(0, user.indexOf("/COOKIE"));
            passwordIsCookie = true;
        }

        // determine digest to use for caching: url, appId, user and password, each part ended by a zero byte
        messageDigest.reset();
        messageDigest.update(backyardUrl.getBytes(StandardCharsets.UTF_8));
        messageDigest.update((byte) 0);
        messageDigest.update(appId != null ? appId.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        messageDigest.update((byte) 0);
        messageDigest.update(user.getBytes(StandardCharsets.UTF_8));
        messageDigest.update((byte) 0);
        messageDigest.update(new String(password).getBytes(StandardCharsets.UTF_8));
        ByteBuffer digest = ByteBuffer.wrap(messageDigest.digest());

        // get value from cache
        CacheEntry cacheEntry = AUTH_CACHE.get(digest);
        if (cacheEntry != null) {
            // An entry is usable while timestamp + TTL is at or after now. With the default TTL,
            // an entry stamped at t = 0 serves lookups up to t = 600000 ms and is dropped at the
            // first lookup after that.
            if (cacheEntry.timestamp + authCacheTTL >= System.currentTimeMillis()) {
                cookieValue = cacheEntry.cookieValue;
                cookieInfo = cacheEntry.cookieInfo;
            } else {
                cacheEntry = null;
                AUTH_CACHE.remove(digest);
            }
        }

        if (cookieValue != null) {
            logger.debug("auth cache hit for " + user);
        } else {
            logger.debug("auth cache miss for " + user);

            if (passwordIsCookie) {
                logger.debug("using password as cookie value");
                cookieValue = new String(password);
            } else {
                logger.debug("authenticating to: " + backyardUrl);
                cookieValue = auth.authenticate(backyardUrl, user, password, followRedirects);
            }

            if (cookieValue == null) {
                String message = "received null bouncer cookie, possible reasons: authentication failure, bouncer timeout, or cookie not present in http header";
                logger.debug(message);
                throw new FailedLoginException(message);
            }

            logger.debug("got login cookie");

            CookieValidator validator = new CookieValidator();
            validator.setAppId(appId);
            validator.initialize();
            cookieInfo = validator.authSig(cookieValue, null);
        }

        if (cookieInfo.isValid()) {
            logger.debug("cookie info valid " + cookieInfo);

            // A cookie supplied as the password must belong to the requested name; otherwise
            // anyone holding a cookie could log in under any name.
            if (passwordIsCookie && !user.equals(cookieInfo.getUserName())) {
                String message = "authentication failed for user: " + user + " : cookie of another user";
                logger.debug(message);
                loginOK = false;
                throw new FailedLoginException(message);
            }

            // Caching happens before the role check, so a user who then fails authorization is
            // still cached and fails the same way on the next try. A hit is put back as its
            // existing entry, which keeps its original timestamp and its place in eviction order.
            AUTH_CACHE.put(digest, cacheEntry != null ? cacheEntry : new CacheEntry(cookieValue, cookieInfo));

            String roles[] = cookieInfo.getUserRoles();
            // Login succeeds on the first trimmed, non-blank user role found in allowedRoles, so
            // user roles [" ", "dev "] with allowed [dev] pass on dev. Null and blank roles are
            // skipped here, but the untrimmed array still goes to addPrincipals.
            if (allowedRoles.size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("checking for role membership in allowedRoles: " + allowedRoles);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("user roles: " + Arrays.asList(roles));
                }
                for (String userRole : roles) {
                    if (userRole != null && userRole.trim().length() > 0) {
                        String role = userRole.trim();
                        if (allowedRoles.contains(role)) {
                            logger.debug("user role found in allowed user roles: " + role);
                            addPrincipals(user, cookieValue, roles);
                            loginOK = true;
                            return user;
                        }
                    }
                }

                String message = "authorization failed for user: " + user + ": users roles " + Arrays.asList(roles) + " not found in allowed roles " + allowedRoles;
                logger.debug(message);
                loginOK = false;
                throw new FailedLoginException(message);
            } else {
                addPrincipals(user, cookieValue, roles);
                loginOK = true;
                return user;
            }
        } else {
            String message = "authentication failed for user: " + user + " : cookieInfor.isValid() is false";
            logger.debug(message);
            loginOK = false;
            throw new FailedLoginException(message);
        }

    }

    /**
     * Adds a user principal carrying the cookie and a group named Roles. It also adds a principal
     * for each cookie role and each default role, making each one a member of that group. A null
     * role makes the role principal constructor throw, and a role named exactly Roles is refused
     * by addMember. Through login, either case ends as a failed login. Duplicate roles are
     * harmless: addMember returns false and the set keeps one copy.
     */
    private void addPrincipals(String user, String ybyCookieValue, String[] roles) throws Exception {
        //create identity principal
        BouncerPrincipal bouncerPrincipal = new BouncerPrincipal(user, ybyCookieValue);
        logger.debug("adding by user principal: " + user);
        principals.add(bouncerPrincipal);

        //create group principal with roles
        BouncerRoleGroupPrincipal jBossSXRoles = new BouncerRoleGroupPrincipal("Roles");
        principals.add(jBossSXRoles);

        if (roles != null) {
            for (String role : roles) {
                BouncerGroupPrincipal principal = new BouncerGroupPrincipal(role);
                principals.add(principal);
                jBossSXRoles.addMember(principal);
            }
        }

        if (defaultRoles != null) {
            for (String role : defaultRoles) {
                BouncerGroupPrincipal principal = new BouncerGroupPrincipal(role);
                principals.add(principal);
                jBossSXRoles.addMember(principal);
            }
        }
    }

    /**
     * Principals reach the subject only here and only after a successful login. The flag tells
     * abort and logout whether there is anything to remove.
     */
    public boolean commit() throws LoginException {
        logger.debug("committing");
        if (loginOK) {
            logger.debug("adding principals");
            subject.getPrincipals().addAll(principals);
            principalsAdded = true;
            logger.debug("LOGIN: principals added: " + principals.size());
            return true;
        }
        return false;
    }

    /**
     * Removes only what commit added. Unlike logout, this leaves loginOK as it was.
     */
    public boolean abort() throws LoginException {
        logger.debug("aborting");
        if (principalsAdded) {
            logger.debug("principals removed");
            subject.getPrincipals().removeAll(principals);
            principalsAdded = false;
        }
        return true;
    }

    public boolean logout() throws LoginException {
        logger.debug("logout");
        if (principalsAdded) {
            logger.debug("principals removed");
            subject.getPrincipals().removeAll(principals);
            principalsAdded = false;
            loginOK = false;
        }
        return true;
    }

    /**
     * The default LinkedHashMap constructor keeps insertion order, so eviction removes the entry
     * put earliest, and reading an entry does not move it. The limit comes from a system property
     * read once, when the static cache is built.
     */
    private static class LRUCache extends LinkedHashMap<ByteBuffer, CacheEntry> {

        private static final long serialVersionUID = 1L;
        private int maxEntries;

        public LRUCache() {
            String s = System.getProperty("syrenia.byauth.jaas.BouncerLoginModule.cacheSize");
            if (s != null) {
                maxEntries = Integer.parseInt(s);
            } else {
                maxEntries = 50;
            }
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<ByteBuffer, CacheEntry> entry) {
            // Checked after each put: with the limit at 50, the 51st distinct key removes the
            // earliest one. A limit of 0 keeps nothing, and any negative limit turns eviction off.
            return maxEntries > -1 && size() > maxEntries;
        }
    }

    private static class CacheEntry {

        public String cookieValue;
        public CookieInfo cookieInfo;
        /**
         * The stamp is set at creation and authenticate never refreshes it, so the TTL counts from
         * the first successful validation.
         */
        public long timestamp = System.currentTimeMillis();

        public CacheEntry(String cookieValue, CookieInfo cookieInfo) {
            this.cookieValue = cookieValue;
            this.cookieInfo = cookieInfo;
        }
    }
}
