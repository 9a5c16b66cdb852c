// Stand-in for Firebase Authentication (not served here): what a sign-in, account creation or link gives back
// (the app reads nothing from it; the account is FirebaseAuth.getCurrentUser()).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {}
}
