package kr.co.sydaren.soyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app runs from its manifest against the local Parse server
 * (server/start.sh), whose URL the system property soyou.server gives (set in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/** AppConfig's process-wide fields as a new process has them, before any test has set one. */
	private static final Map<Field, Object> FRESH_CONFIG = new HashMap<>();
	static {
		for (Field field : AppConfig.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				try {
					FRESH_CONFIG.put(field, field.get(null));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Each test starts like a new process: Parse set up again and a new AppConfig with its fields as at start. */
	@After
	public void resetParse() throws Exception {
		finishParseWork();
		ParseTestReset.reset();
		for (Map.Entry<Field, Object> field : FRESH_CONFIG.entrySet()) field.getKey().set(null, field.getValue());
	}

	/**
	 * Lets the Parse work that the test left running (an image still loading or retried, a row still saving) end before
	 * Parse is reset. Its callbacks wait on the main looper, which the runner clears after the test, so that
	 * none of them runs in the next test.
	 */
	private static void finishParseWork() throws Exception {
		long deadline = System.currentTimeMillis() + 40000; // a failed download is retried for up to 30 s
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
			quiet = ParseTestReset.idle() ? quiet + 1 : 0;
		}
	}

	protected static AppConfig app() {
		return AppConfig.getInstance();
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
		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown == null ? null : String.valueOf(shadowOf(shown).getMessage());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE etc.) of the dialog shown last. */
	protected static void pressDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the dialog shown last has a message containing part. */
	protected static void waitForDialog(String part) throws Exception {
		waitFor(() -> dialogMessage() != null && dialogMessage().contains(part));
	}

	/** The text a TextView (or EditText, Button) of the activity shows. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types text into a field of the activity. */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks a view of the activity and runs the main looper. */
	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the list dialog shown last. */
	protected static void pickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a picker button and chooses an item of the list dialog it shows. */
	protected static void pick(Activity a, int button, int index) {
		a.findViewById(button).performClick();
		pickItem(index);
	}

	/** Waits until the activity starts another screen, and returns that screen's class name. */
	static String started(Activity activity) throws Exception {
		return waitForStarted(activity).getComponent().getClassName();
	}

	/** Saves a new row of the class with the given fields (key, value pairs). */
	protected static ParseObject save(String cls, Object... fields) throws ParseException {
		ParseObject o = new ParseObject(cls);
		for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
		o.save();
		return o;
	}

	/** The object (a user too) as the server holds it now. */
	@SuppressWarnings("unchecked")
	protected static <T extends ParseObject> T fetched(T o) throws ParseException {
		return (T) ParseQuery.getQuery(o.getClassName()).get(o.getObjectId());
	}
}
