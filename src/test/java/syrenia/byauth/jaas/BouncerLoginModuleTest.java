/*
 * Runs BouncerLoginModule through a LoginContext whose Configuration is built in code, against a
 * BouncerLoginServer that each test starts on a fresh port and that is closed after it. The
 * helpers chain: options() builds the module options, handler() answers the callbacks, context()
 * and login() run JAAS, and roles() and cookie() read the result back from the Subject. Tests that
 * close the server early check that a login still succeeds without it, through the cookie or the
 * cache, or that it then fails with "Connection refused".
 */
package syrenia.byauth.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yahoo.bouncer.sso.BouncerLoginServer;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The module as JAAS runs it, against the stand-in Bouncer login server on a free port.
 */
public class BouncerLoginModuleTest {

    private BouncerLoginServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which getPort() reads back for the URL below.
        server = new BouncerLoginServer(0, "stubs/users.txt");
        // run() blocks in accept() until the socket closes, so it needs its own thread.
        new Thread(server).start();
        url = "http://127.0.0.1:" + server.getPort() + "/login/";
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Pairs are read as key, value, key, ...; an odd count throws ArrayIndexOutOfBoundsException
     * at pairs[i + 1]. A pair keyed "bouncer.url" would replace the server's URL, since that key
     * is put first.
     */
    private Map<String, String> options(String... pairs) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("bouncer.url", url);
        for (int i = 0; i < pairs.length; i += 2) {
            options.put(pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /**
     * Relies on the module asking for the name first and the password second; any other order
     * throws ClassCastException.
     */
    private static CallbackHandler handler(String name, String password) {
        return callbacks -> {
            ((NameCallback) callbacks[0]).setName(name);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        };
    }

    private LoginContext context(String name, String password, String... pairs) throws Exception {
        Map<String, String> options = options(pairs);
        // The Configuration returns the same single REQUIRED entry whatever entry name is asked
        // for, so no jaas.conf is read.
        return new LoginContext("Bouncer", new Subject(), handler(name, password), new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String entry) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(BouncerLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options)};
            }
        });
    }

    private Subject login(String name, String password, String... pairs) throws Exception {
        LoginContext context = context(name, password, pairs);
        context.login();
        return context.getSubject();
    }

    /**
     * Only FailedLoginException counts as a refusal; any other exception propagates and fails the
     * test.
     */
    private void assertRefused(String message, String name, String password, String... pairs) throws Exception {
        try {
            login(name, password, pairs);
            fail("logged in: " + name);
        } catch (FailedLoginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Also checks that every group is named "Roles" and that each member is in the Subject on its
     * own as well, not only inside the group.
     */
    private static Set<String> roles(Subject subject) {
        Set<String> roles = new HashSet<String>();
        for (BouncerRoleGroupPrincipal group : subject.getPrincipals(BouncerRoleGroupPrincipal.class)) {
            assertEquals("Roles", group.getName());
            for (Principal member : Collections.list(group.members())) {
                assertTrue(subject.getPrincipals().contains(member));
                roles.add(member.getName());
            }
        }
        return roles;
    }

    private static String cookie(Subject subject) {
        // Assumes exactly the alice login: no BouncerPrincipal gives NoSuchElementException.
        BouncerPrincipal principal = subject.getPrincipals(BouncerPrincipal.class).iterator().next();
        assertEquals("alice", principal.getName());
        return principal.getYbyCookieValue();
    }

    @Test
    public void passwordLoginGivesUserRolesAndDefaultRoles() throws Exception {
        Subject subject = login("alice", "secret", "bouncer.default.roles", "user, guest");

        assertTrue(cookie(subject).startsWith("YBY="));
        // admin and dev come from alice's line in the users file, and user and guest from the
        // option, with the space after the comma trimmed.
        assertEquals(new HashSet<String>(Arrays.asList("admin", "dev", "user", "guest")), roles(subject));
        // A wrong password gets a reply with no Set-Cookie, which the module reports as a null
        // cookie.
        assertRefused("null bouncer cookie", "alice", "wrong");
    }

    @Test
    public void cookieLoginNeedsNoServerAndRefusesAlteredCookie() throws Exception {
        String cookie = cookie(login("alice", "secret"));
        server.close();

        // The "/COOKIE" suffix makes the password the cookie itself. Only admin and dev come back,
        // since no default roles are set here.
        Subject subject = login("alice/COOKIE", cookie);
        assertEquals(cookie, cookie(subject));
        assertEquals(new HashSet<String>(Arrays.asList("admin", "dev")), roles(subject));
        // Changing "admin" to "admim" alters the signed content, so the signature no longer
        // matches.
        assertRefused("isValid() is false", "alice/COOKIE", cookie.replace("admin", "admim"));
        assertRefused("cookie of another user", "bob/COOKIE", cookie);
    }

    @Test
    public void allowedRolesAdmitOnlyTheirHolders() throws Exception {
        assertRefused("authorization failed", "bob", "hunter2", "bouncer.allowed.roles", "admin, ops");
        // "ops , admin" shows the list is trimmed and its order does not matter; alice passes
        // through holding admin.
        assertTrue(roles(login("alice", "secret", "bouncer.allowed.roles", "ops , admin")).contains("admin"));
    }

    @Test
    public void repeatLoginIsServedFromCacheUntilTtlRunsOut() throws Exception {
        String cookie = cookie(login("alice", "secret"));
        // "alic" + "esecret" joins to the same "alicesecret" as alice's login, so this shows the
        // cache tells name and password apart.
        assertRefused("null bouncer cookie", "alic", "esecret");
        server.close();

        // Same name, password and options as the first login, so it is served from the cache
        // although the server is closed.
        assertEquals(cookie, cookie(login("alice", "secret")));
        Thread.sleep(20);
        // Another appId misses the cache and has to reach the closed server.
        assertRefused("Connection refused", "alice", "secret", "bouncer.appId", "other");
        // With cache.ttl 10, the entry, now at least 20 ms old, is expected to have run out.
        assertRefused("Connection refused", "alice", "secret", "cache.ttl", "10");
    }

    @Test(expected = RuntimeException.class)
    public void unknownDigestAlgorithmIsRefusedAtInitialize() {
        // Fails in initialize() itself, before any login; the null handler is never used.
        new BouncerLoginModule().initialize(new Subject(), null, new HashMap<String, Object>(), options("cache.digest.algorithm", "NO-SUCH"));
    }

    @Test
    public void logoutAndAbortTakeThePrincipalsOff() throws Exception {
        LoginContext context = context("alice", "secret");
        context.login();
        Subject subject = context.getSubject();
        // 4 for alice: her BouncerPrincipal, the Roles group, and admin and dev as separate
        // members.
        assertEquals(4, subject.getPrincipals().size());
        context.logout();
        assertTrue(subject.getPrincipals().isEmpty());

        BouncerLoginModule module = new BouncerLoginModule();
        Subject aborted = new Subject();
        // Drives the module by hand to reach abort() after a successful commit, which LoginContext
        // does not do.
        module.initialize(aborted, handler("bob", "hunter2"), new HashMap<String, Object>(), options());
        assertTrue(module.login() && module.commit());
        // 3 for bob: his BouncerPrincipal, the group, and his one role.
        assertEquals(3, aborted.getPrincipals().size());
        module.abort();
        assertTrue(aborted.getPrincipals().isEmpty());
    }

    @Test
    public void authenticateReturnsTheCookieOrNull() throws Exception {
        HttpClientBouncerAuth auth = new HttpClientBouncerAuth();
        assertTrue(auth.authenticate(url, "bob", "hunter2".toCharArray()).startsWith("YBY="));
        // The four-argument form returns null, not a cookie, when the server refuses the password.
        assertNull(auth.authenticate(url, "bob", "wrong".toCharArray(), false));
    }
}
