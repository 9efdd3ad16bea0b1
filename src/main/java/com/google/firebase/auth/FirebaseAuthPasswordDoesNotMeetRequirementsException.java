/*
 * Auth exception that keeps an extra string beside the error code and message passed to its
 * parent.
 */
package com.google.firebase.auth;

public final class FirebaseAuthPasswordDoesNotMeetRequirementsException extends FirebaseAuthException {
    public final String zza;

    public FirebaseAuthPasswordDoesNotMeetRequirementsException(String errorCodeString, String errorMessage, String result) {
        super(errorCodeString, errorMessage);
        // Stored in a public final field, so handlers read it directly after catching.
        this.zza = result;
    }
}
