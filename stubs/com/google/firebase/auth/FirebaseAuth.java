/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (phone sign-in only).
 * signInWithCredential checks the credential against the codes the PhoneAuthProvider
 * stand-in has sent: the right code signs in a FirebaseUser for that number (one uid of 28
 * random letters and digits per number for the life of the process) and the returned
 * Task<AuthResult> succeeds; anything else fails the Task with
 * FirebaseAuthInvalidCredentialsException. getCurrentUser and signOut keep the signed-in
 * user in memory. Nothing leaves the device.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

	private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final FirebaseAuth instance = new FirebaseAuth();

	/** uid given to each phone number that has signed in. */
	private final Map<String, String> uidsByPhone = new HashMap<>();
	private FirebaseUser currentUser;

	private FirebaseAuth() {
	}

	public static FirebaseAuth getInstance() {
		return instance;
	}

	public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
		TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
		if (credential == null) {
			throw new NullPointerException("credential");
		}
		String phoneNumber;
		try {
			phoneNumber = PhoneAuthProvider.redeem(credential);
		} catch (FirebaseAuthInvalidCredentialsException e) {
			source.setException(e);
			return source.getTask();
		}
		final FirebaseUser user;
		synchronized (this) {
			String uid = uidsByPhone.get(phoneNumber);
			if (uid == null) {
				uid = PhoneAuthProvider.randomString(UID_CHARS, 28);
				uidsByPhone.put(phoneNumber, uid);
			}
			user = new FirebaseUser(uid, phoneNumber);
			currentUser = user;
		}
		source.setResult(new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return user;
			}
		});
		return source.getTask();
	}

	public synchronized FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public synchronized void signOut() {
		currentUser = null;
	}
}
