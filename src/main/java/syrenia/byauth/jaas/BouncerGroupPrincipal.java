/*
 * Wraps one role name as a principal. The name is required, and equality, hash and string form all
 * come from it alone, so two instances for the same role collapse to one entry in a principal set.
 */
package syrenia.byauth.jaas;

import java.security.Principal;

/**
 * Principal representing a single role of the authenticated user.
 */
public class BouncerGroupPrincipal implements Principal {

    private final String group;

    /**
     * @throws NullPointerException null param
     */
    public BouncerGroupPrincipal(String group) {
        if (group == null) {
            throw new NullPointerException("group cannot be null");
        }

        this.group = group;
    }

    public String getName() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        return (this == o) || (o instanceof BouncerGroupPrincipal
                && group.equals(((BouncerGroupPrincipal) o).group));
    }

    @Override
    public int hashCode() {
        return group.hashCode();
    }

    @Override
    public String toString() {
        return group;
    }
}
