/*
 * Stand-in for com.google.firebase.FirebaseTooManyRequestsException (firebase-common).
 * Kept here instead of pulling in the firebase-common AAR for this one class.
 * The app only tests for this type in onVerificationFailed; the PhoneAuthProvider stand-in
 * sets no sending limit, so it never raises it. FirebaseException itself comes from
 * play-services-basement, already on the class path.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

	public FirebaseTooManyRequestsException(String message) {
		super(message);
	}
}
