// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served): the user
// signed in by FirebaseAuth.signInWithCustomToken.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
