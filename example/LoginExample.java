/*
 * Example of the host's part: JAAS loads BouncerLoginModule from the entry "Bouncer" of the
 * configuration that java.security.auth.login.config names (example/jaas.conf), asks for the name
 * and password at the terminal, logs in, shows the Subject, logs out and shows it again.
 */
import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.sun.security.auth.callback.TextCallbackHandler;

import syrenia.byauth.jaas.BouncerRoleGroupPrincipal;

public class LoginExample {

    public static void main(String[] args) {
        try {
            LoginContext context = new LoginContext("Bouncer", new TextCallbackHandler());
            context.login();
            Subject subject = context.getSubject();
            print(subject);
            // The subject variable still holds the same object after logout, so the second print
            // shows what logout took off it.
            context.logout();
            System.out.println("after logout:");
            print(subject);
        } catch (LoginException e) {
            System.out.println(e);
        }
    }

    private static void print(Subject subject) {
        System.out.println("principals: " + subject.getPrincipals().size());
        for (Principal principal : subject.getPrincipals()) {
            System.out.println("  " + principal.getClass().getSimpleName() + " " + principal);
            // Role members are also principals of the Subject in their own right, so each role is
            // listed once alone and once under its group.
            if (principal instanceof BouncerRoleGroupPrincipal) {
                for (Principal member : Collections.list(((BouncerRoleGroupPrincipal) principal).members())) {
                    System.out.println("    member " + member.getClass().getSimpleName() + " " + member);
                }
            }
        }
    }
}
