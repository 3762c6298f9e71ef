/*
 * Stand-in for com.google.firebase.auth.FirebaseUser: the user the FirebaseAuth stand-in
 * signs in with a phone credential. It holds a uid (28 random letters and digits, made
 * once per phone number for the life of the process) and the verified phone number.
 */
package com.google.firebase.auth;

public class FirebaseUser {

	private final String uid;
	private final String phoneNumber;

	FirebaseUser(String uid, String phoneNumber) {
		this.uid = uid;
		this.phoneNumber = phoneNumber;
	}

	public String getUid() {
		return uid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
