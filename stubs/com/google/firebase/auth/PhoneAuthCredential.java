/*
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential: a verification id paired with
 * the SMS code the user typed. FirebaseAuth.signInWithCredential checks the pair against the
 * codes the PhoneAuthProvider stand-in has sent.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

	private final String verificationId;
	private final String smsCode;

	PhoneAuthCredential(String verificationId, String smsCode) {
		this.verificationId = verificationId;
		this.smsCode = smsCode;
	}

	String getVerificationId() {
		return verificationId;
	}

	public String getSmsCode() {
		return smsCode;
	}
}
