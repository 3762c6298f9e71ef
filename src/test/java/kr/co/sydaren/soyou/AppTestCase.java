package kr.co.sydaren.soyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
				android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
				throw new AssertionError("timed out" + (shown == null ? "" : ", dialog: " + shadowOf(shown).getMessage()));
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
}
