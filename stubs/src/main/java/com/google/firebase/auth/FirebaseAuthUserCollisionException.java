// Stand-in for Firebase Authentication (not served here): thrown for an email already used by another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) { super(errorCode, message); }
}
