/*
 * Plain holder for a user's id and first and last names, where only a positive id counts as a
 * valid user.
 */
package com.bralavik.core.utilType;

public class ABUserDetails extends ABBase {

    private static final boolean DEBUG_LOGGING_ENABLED = true;

    public int u_id = 0;
    public String fname;
    public String lname;

    public boolean isValid() {
        // The default id of 0 and any negative id are both invalid.
        if (u_id > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getLogTag() {
        return "UserDetails";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
