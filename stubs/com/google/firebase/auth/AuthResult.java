/*
 * Stand-in for com.google.firebase.auth.AuthResult: the result of a successful sign-in in the
 * FirebaseAuth stand-in, carrying the signed-in user.
 */
package com.google.firebase.auth;

public interface AuthResult {

	FirebaseUser getUser();
}
