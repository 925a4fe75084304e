/*
 * Pairs the logged-in user name with the login cookie value. Both are required, and equals and
 * hashCode use both, so the same user with a different cookie is a distinct principal.
 */
package syrenia.byauth.jaas;

import java.security.Principal;

/**
 * Handle yby cookie as part of the subject
 * 
 */
public class BouncerPrincipal implements Principal {
	
	private final String ybyCookieValue;
	
	private final String name;
	
	public BouncerPrincipal(String name, String ybyCookieValue) {
		
		if(name == null){
			throw new NullPointerException("name cannot be null");
		}
		
		if(ybyCookieValue == null){
			throw new NullPointerException("ybyCookieValue cannot be null");
		}
		
		this.name = name;
		this.ybyCookieValue = ybyCookieValue;
	}
	
	public String getYbyCookieValue(){
		return ybyCookieValue;
	}

	public String getName() {
		return name;
	}
	
	
	@Override
	public boolean equals(Object o) {
		return (this == o) || ((o instanceof BouncerPrincipal) && name.equals(((BouncerPrincipal) o).name)
				&& ybyCookieValue.equals(((BouncerPrincipal) o).ybyCookieValue));
	}

	
	@Override
	public int hashCode() {
		// Yields 29 * (29 * 23 + name hash) + cookie hash, using the same two fields as equals.
		int result = 23;
        
        result = 29 * result + name.hashCode();
        result = 29 * result + ybyCookieValue.hashCode();
  
        return result;
	}
	
	@Override
	public String toString() {
		return "[name=" + name + ", ybyCookie=" + ybyCookieValue + "]";
	}
}
