// Stand-in for Google Play services' token issuer: it hands out a bearer token for any account,
// except once for an account that a test's own call marked as not yet consented.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthUtil {
    /** Stands for the consent screen of the stand-in services. */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private static final Set<String> notConsented = new HashSet<>();

    public static synchronized void requireConsent(String accountName) {
        notConsented.add(accountName);
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        if (notConsented.remove(accountName))
            throw new UserRecoverableAuthException("Consent needed for " + scope,
                    new Intent(ACTION_CONSENT).putExtra("authAccount", accountName));
        return UUID.randomUUID().toString();
    }

    public static void invalidateToken(Context context, String token) {
        // The stand-in keeps no tokens, so there is nothing to forget.
    }
}
