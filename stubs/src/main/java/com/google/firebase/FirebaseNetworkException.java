// Stand-in for Firebase (not served here): "no network" error; the in-memory stand-ins throw it only for a
// verification mail sent while FirebaseAuth.setMailOffline(true).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
