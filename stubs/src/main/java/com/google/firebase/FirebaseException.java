// Stand-in for Firebase (not served here): base of the Firebase errors the app tells apart.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
