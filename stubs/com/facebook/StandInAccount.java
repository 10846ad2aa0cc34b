// Stand-in for the Facebook sign-in service's user account: the one account the stand-in
// LoginManager signs in and the stand-in GraphRequest's "me" request answers with.
package com.facebook;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class StandInAccount {

    public static final String ID = "100000000000001";
    public static final String NAME = "Stand-in Reader";
    public static final String USERNAME = "standin.reader";
    public static final String EMAIL = "standin.reader@example.com";

    private static final Set<String> sIssuedTokens = new HashSet<String>();

    private StandInAccount() {
    }

    /**
     * A new token for this account, as the service issues one on each sign-in.
     */
    public static synchronized String issueToken() {
        String token = "fb-standin-" + UUID.randomUUID().toString();
        sIssuedTokens.add(token);
        return token;
    }

    /**
     * Ends every session the service issued, as a password change does.
     */
    public static synchronized void revokeTokens() {
        sIssuedTokens.clear();
    }

    public static synchronized boolean isTokenValid(String token) {
        return token != null && sIssuedTokens.contains(token);
    }
}
