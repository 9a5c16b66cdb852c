// Stand-in for Firebase (not served here): "too many requests" error; the in-memory stand-ins never throw it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) { super(message); }
}
