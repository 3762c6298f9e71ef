package kr.co.sydaren.soyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app runs from its manifest against the local Parse server
 * (server/start.sh), whose URL the system property soyou.server gives (set in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@After
	public void resetParse() {
		ParseTestReset.reset();
	}

	/** Runs the main looper (where Parse delivers its callbacks) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				String shown = dialogMessage();
				throw new AssertionError("timed out" + (shown == null ? "" : ", dialog: " + shown));
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Waits until the activity starts another screen, and returns that Intent. */
	protected static Intent waitForStarted(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs up (and so logs in) a new user with a unique name, the password "pw1234" and the given fields. */
	protected static ParseUser signUpUser(int gender, int memberStatus) throws ParseException {
		String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		ParseUser user = new ParseUser();
		user.setUsername(name);
		user.setEmail(name + "@example.com");
		user.setPassword("pw1234");
		user.put("pf_gender", gender);
		user.put("member_status", memberStatus);
		user.signUp();
		return user;
	}

	/** The message of the dialog shown last, or null. */
	protected static String dialogMessage() {
		android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return shown == null ? null : String.valueOf(shadowOf(shown).getMessage());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE etc.) of the dialog shown last. */
	protected static void pressDialogButton(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
