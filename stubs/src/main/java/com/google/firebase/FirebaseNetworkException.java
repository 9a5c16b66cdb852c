// Stand-in for Firebase (not served here): "no network" error; the in-memory stand-ins never throw it.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
