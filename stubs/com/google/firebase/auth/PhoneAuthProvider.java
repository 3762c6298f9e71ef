/*
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase phone auth).
 * verifyPhoneNumber checks that the number is in international form ("+" and 7 to 15
 * digits; spaces, dashes, dots and brackets are dropped), then "sends" it a random 6-digit
 * code: the code is kept here under a new verification id, and onCodeSent(verificationId,
 * token) is posted to the main thread. A malformed number gets onVerificationFailed with a
 * FirebaseAuthInvalidCredentialsException instead. Callbacks are dropped once the activity
 * given is finishing or destroyed. No SMS goes anywhere: a test reads the code with
 * getLastSentCode(), the only test hook. FirebaseAuth.signInWithCredential checks codes
 * against what is kept here.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

	/** Results of one verifyPhoneNumber call, delivered on the main thread. */
	public abstract static class OnVerificationStateChangedCallbacks {

		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException exception);

		public void onCodeSent(String verificationId, ForceResendingToken token) {
		}
	}

	/** Token handed to onCodeSent; the real library uses it to ask for a resend. */
	public static class ForceResendingToken {

		private final String phoneNumber;

		ForceResendingToken(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
	}

	/** A code sent to one number, waiting to be used once. */
	static final class SentCode {
		final String phoneNumber;
		final String code;

		SentCode(String phoneNumber, String code) {
			this.phoneNumber = phoneNumber;
			this.code = code;
		}
	}

	private static final PhoneAuthProvider instance = new PhoneAuthProvider();
	private static final SecureRandom random = new SecureRandom();
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/** Sent codes by verification id. */
	private static final Map<String, SentCode> sentCodes = new HashMap<>();
	private static String lastSentCode;

	private PhoneAuthProvider() {
	}

	public static PhoneAuthProvider getInstance() {
		return instance;
	}

	public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, final Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
		if (callbacks == null) {
			throw new NullPointerException("callbacks");
		}
		final String number = normalize(phoneNumber);
		if (number == null) {
			final FirebaseAuthInvalidCredentialsException error = new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
					"The phone number is not in international form (+ then country code and number): " + phoneNumber);
			post(activity, new Runnable() {
				@Override
				public void run() {
					callbacks.onVerificationFailed(error);
				}
			});
			return;
		}

		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		final String verificationId = randomString(ID_CHARS, 40);
		synchronized (sentCodes) {
			sentCodes.put(verificationId, new SentCode(number, code));
			lastSentCode = code;
		}
		final ForceResendingToken token = new ForceResendingToken(number);
		post(activity, new Runnable() {
			@Override
			public void run() {
				callbacks.onCodeSent(verificationId, token);
			}
		});
	}

	public static PhoneAuthCredential getCredential(String verificationId, String code) {
		return new PhoneAuthCredential(verificationId, code);
	}

	/** Test hook: the code of the latest verifyPhoneNumber that sent one, or null if none did. */
	public static String getLastSentCode() {
		synchronized (sentCodes) {
			return lastSentCode;
		}
	}

	/**
	 * Checks a credential against the sent codes. The right code uses the verification id up
	 * and returns the phone number it was sent to; a wrong code leaves it for another try.
	 */
	static String redeem(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
		String verificationId = credential.getVerificationId();
		String code = credential.getSmsCode();
		if (verificationId == null || verificationId.isEmpty()) {
			throw new FirebaseAuthInvalidCredentialsException("ERROR_MISSING_VERIFICATION_ID", "The verification id is missing.");
		}
		if (code == null || code.isEmpty()) {
			throw new FirebaseAuthInvalidCredentialsException("ERROR_MISSING_VERIFICATION_CODE", "The verification code is missing.");
		}
		synchronized (sentCodes) {
			SentCode sent = sentCodes.get(verificationId);
			if (sent == null) {
				throw new FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED", "The verification id is unknown or was already used. Ask for a new code.");
			}
			if (!sent.code.equals(code)) {
				throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is not the one sent to this number.");
			}
			sentCodes.remove(verificationId);
			return sent.phoneNumber;
		}
	}

	static String randomString(String alphabet, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/** "+" and 7 to 15 digits after dropping separators, or null. */
	private static String normalize(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
			if (c == ' ' || c == '-' || c == '.' || c == '(' || c == ')') {
				continue;
			}
			if (c == '+' && sb.length() == 0) {
				sb.append(c);
			} else if (c >= '0' && c <= '9' && sb.length() > 0) {
				sb.append(c);
			} else {
				return null;
			}
		}
		int digits = sb.length() - 1;
		if (digits < 7 || digits > 15) {
			return null;
		}
		return sb.toString();
	}

	private static void post(final Activity activity, final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
					return;
				}
				callback.run();
			}
		});
	}
}
