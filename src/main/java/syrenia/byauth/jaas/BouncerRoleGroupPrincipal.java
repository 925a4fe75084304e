/*
 * Holds a named list of principals and answers membership, including through members that are
 * themselves groups. Equality, hash and string form use only the name, so two groups with the same
 * name but different members are equal.
 */
package syrenia.byauth.jaas;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Group principal holding the role principals of the authenticated user.
 */
public class BouncerRoleGroupPrincipal implements Group {


	private final String group;
	
	/**
	 * List of Principals of which this group consists
	 */
	private final List<Principal> list = new ArrayList<Principal>();
	
	/**
	 * The check and the add run under the list's lock. A principal already present returns false,
	 * and one whose string form equals this group's name is refused with IllegalArgumentException.
	 */
	public boolean addMember(Principal user) {
		boolean result = false;
		synchronized (list) {
			if (list.contains(user)) {
				result = false;
			}
			else if (user != null && group.equals(user.toString())) {
				throw new IllegalArgumentException();
			}
			else {
				list.add(user);
				result = true;
			}
		}
		return result;
	}

	public boolean removeMember(Principal user) {
		return list.remove(user);
	}

	/**
	 * Direct members are checked first, then each member that is a Group is asked in turn, which
	 * recurses to any depth; the first hit ends the search.
	 */
	public boolean isMember(Principal member) {
		boolean result = false;
		// First check the direct membership
		if (list.contains(member)) {
			result = true;
		}
		else {
			// Next check for indirect group membership
			for (Principal principal : list) {
				if (principal instanceof Group) {
					Group memberGroup = (Group) principal;
					if (memberGroup.isMember(member)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public Enumeration<? extends Principal> members() {
		return Collections.enumeration(list);
	}
	
	public BouncerRoleGroupPrincipal(String group) {
		
		if(group == null){
			throw new NullPointerException("group cannot be null");
		}
		
		this.group = group;
	}

	
	public String getName() {
		return group;
	}
	
	
	@Override
	public boolean equals(Object o) {
		return (this == o) || (o instanceof BouncerRoleGroupPrincipal && group.equals(((BouncerRoleGroupPrincipal) o).group));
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
