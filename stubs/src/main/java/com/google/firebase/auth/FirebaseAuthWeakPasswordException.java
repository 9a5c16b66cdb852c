// Stand-in for Firebase Authentication (not served here): thrown for a password under 6 characters.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String errorCode, String message) { super(errorCode, message); }
}
