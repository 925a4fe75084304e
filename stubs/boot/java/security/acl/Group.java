/*
 * Stand-in for java.security.acl.Group, which the JDK dropped in Java 14. It is compiled on its own
 * into target/boot and goes on the boot class path (-Xbootclasspath/a:target/boot) of the JVM that
 * runs the module. Only what BouncerRoleGroupPrincipal implements.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
