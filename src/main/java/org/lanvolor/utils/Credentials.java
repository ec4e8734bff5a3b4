package org.lanvolor.utils;

import java.util.HashMap;
import java.util.function.Function;

public class Credentials {
    private String userID;
    protected HashMap<String, Integer> perms = new HashMap<String, Integer>();

    // builds the Credentials that retrieveCredentials fills: an application sets its subclass's constructor here
    public static Function<String, Credentials> factory = Credentials::new;

    public Credentials(String user) {
        this.userID = user;
    }

    public static Credentials retrieveCredentials( String user ){
        // Perms stay empty until loadCredentials runs.
        Credentials c = factory.apply(user);
        c.loadCredentials();

        return c;
    }

    /**
     * Gets called by retrieveCredentials after a Credentials object is created in order to set its perms.
     * Subclasses override this to fill in the perms,
     * i.e. load values from a conf file or database.
     */
    protected void loadCredentials() {
    }

    boolean hasRole( String roleName ){
        // A role mapped to a null value counts as not held.
        return perms.get(roleName) != null;
    }

    int getAccessLevel( String accessLevelName ){
        // Names that are missing or mapped to null give access level 0.
        return perms.get(accessLevelName) != null ? perms.get(accessLevelName) : 0;
    }
}
