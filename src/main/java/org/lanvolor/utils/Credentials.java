package org.lanvolor.utils;

import java.util.HashMap;

public class Credentials {
    private String userID;
    protected HashMap<String, Integer> perms = new HashMap<String, Integer>();

    public Credentials(String user) {
        this.userID = user;
    }

    public static Credentials retrieveCredentials( String user ){
        // Perms stay empty until loadCredentials runs.
        Credentials c = new Credentials(user);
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
