/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException.
 * Raised by the phone-auth stand-in for a malformed phone number, an unknown or used
 * verification id, and a wrong verification code. The message says which.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

	private final String errorCode;

	public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": [" + errorCode + "] " + getMessage();
	}
}
