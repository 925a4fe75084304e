/*
 * Checks BouncerRoleGroupPrincipal membership: adding a duplicate, or a member that has the
 * group's own name, is refused. isMember() looks into nested groups, members() lists only direct
 * ones, and removing a nested group also drops its members from isMember().
 */
package syrenia.byauth.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

public class BouncerRoleGroupPrincipalTest {

    @Test
    public void membersDirectNestedAndRefused() {
        BouncerRoleGroupPrincipal roles = new BouncerRoleGroupPrincipal("Roles");
        BouncerRoleGroupPrincipal nested = new BouncerRoleGroupPrincipal("Nested");
        BouncerGroupPrincipal admin = new BouncerGroupPrincipal("admin");
        BouncerGroupPrincipal dev = new BouncerGroupPrincipal("dev");

        assertTrue(roles.addMember(admin));
        // A distinct object with an equal name is expected to count as already present.
        assertFalse(roles.addMember(new BouncerGroupPrincipal("admin")));
        try {
            roles.addMember(new BouncerGroupPrincipal("Roles"));
            fail("a member named as the group");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(nested.addMember(dev));
        assertTrue(roles.addMember(nested));

        assertTrue(roles.isMember(admin));
        assertTrue(roles.isMember(dev));
        assertFalse(roles.isMember(new BouncerGroupPrincipal("ops")));
        // 2 are admin and nested; dev, held only by the nested group, is not listed.
        assertEquals(2, Collections.list(roles.members()).size());

        assertTrue(roles.removeMember(nested));
        assertFalse(roles.isMember(dev));
    }
}
