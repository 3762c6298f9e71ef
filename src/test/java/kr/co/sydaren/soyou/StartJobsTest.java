/*
 * Drives MainActivity's start jobs against rows seeded on the server and checks which dialog,
 * stored preference or next screen results. Each test saves the rows it needs into tables named by
 * AppConfig fields, starts the activity, polls with waitFor until the expected dialog text
 * appears, and deletes its rows in a finally block so they cannot steer later starts. A random
 * eight-character suffix makes every message and URL distinct, so a wait cannot be satisfied by
 * text left behind by another test or run.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

/** Start jobs of MainActivity; the plain first run is StartupTest's. */
public class StartJobsTest extends AppTestCase {
	@Before
	public void clearQueryCache() {
		// Drops results cached by earlier queries, so a start inside this test reads the rows the
		// test has just saved rather than an older answer.
		ParseQuery.clearAllCachedResults();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its start jobs are already
	 * running when the caller begins waiting.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The first eight characters of a random UUID are the hex digits before its first hyphen.
	 */
	private static String unique() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Saves an update row for store type "google" in the table named by matchTable. The id is 1000
	 * + step, so step 7 gets update_id 1007, the number the step-seven test reads back from
	 * preferences. The message is "msg " + url, which tests match exactly while waiting.
	 */
	private static ParseObject updateRow(int step, String url) throws Exception {
		ParseObject row = new ParseObject(AppConfig.getInstance().matchTable);
		row.put("update_id", 1000 + step);
		row.put("update_forced_step", step);
		row.put("store_type", "google");
		row.put("update_message", "msg " + url);
		row.put("update_url", url);
		row.save();
		return row;
	}

	/** A stop row for this store ends the start with the maintenance notice and its message. */
	@Test
	public void maintenanceRowStopsStart() throws Exception {
		String text = "check " + unique();
		// A stop row in the cashFlagKey table: p_id 1, is_stop true and the unique message the
		// dialog must show.
		ParseObject row = new ParseObject(AppConfig.getInstance().cashFlagKey);
		row.put("p_id", 1);
		row.put("is_stop", true);
		row.put("message", text);
		row.save();
		try {
			MainActivity main = start();
			waitFor(() -> text.equals(dialogMessage()));
			assertEquals("서버점검 안내", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// Advances the main looper by two seconds so that any delayed navigation would have
			// run; the assertion then proves no next screen was started.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			assertEquals(null, shadowOf(main).peekNextStartedActivity());
		} finally {
			row.delete();
		}
	}

	/** Of several newer updates the highest forced step decides; step 9 "업데이트" opens its URL. */
	@Test
	public void highestUpdateStepDecidesAndOpensStore() throws Exception {
		String url8 = "https://example.com/u8/" + unique(), url9 = "https://example.com/u9/" + unique();
		// Both rows are present, so the wait below passes only when step 9's message is shown, not
		// step 8's.
		ParseObject r8 = updateRow(8, url8), r9 = updateRow(9, url9);
		try {
			MainActivity main = start();
			waitFor(() -> ("msg " + url9).equals(dialogMessage()));
			assertEquals("어플종료", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			// The positive button must start an ACTION_VIEW intent carrying the step-9 URL.
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url9, view.getDataString());
		} finally {
			r8.delete();
			r9.delete();
		}
	}

	/** A step-10 update shows its notice, and "확인" ends the app without a next screen. */
	@Test
	public void stepTenUpdateNoticeEndsApp() throws Exception {
		String url = "https://example.com/u10/" + unique();
		ParseObject r10 = updateRow(10, url);
		try {
			MainActivity main = start();
			waitFor(() -> ("msg " + url).equals(dialogMessage()));
			assertEquals("알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			// ShadowProcess records the kill of the current pid instead of ending the test JVM.
			assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			assertEquals(null, shadowOf(main).peekNextStartedActivity());
		} finally {
			r10.delete();
		}
	}

	/** A step-7 update is asked once; "다음에 받기" goes on, and the next start skips the question. */
	@Test
	public void stepSevenUpdateIsAskedOnce() throws Exception {
		String url = "https://example.com/u7/" + unique();
		ParseObject r7 = updateRow(7, url);
		try {
			MainActivity first = start();
			waitFor(() -> ("msg " + url).equals(dialogMessage()));
			// Pressing the negative button must let the start continue to View_LoginStartActivity.
			pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
			assertEquals(View_LoginStartActivity.class.getName(), started(first));
			// The answered update is remembered as "YES" under update_id_1007, i.e. the 1000 + 7
			// id from updateRow.
			assertEquals("YES", first.getSharedPreferences("Update_Preferences", Context.MODE_PRIVATE).getString("update_id_1007", ""));
			// Dialog count taken before the second start; an equal count afterwards shows no
			// question was asked again.
			int shown = ShadowDialog.getShownDialogs().size();
			MainActivity second = start();
			assertEquals(View_LoginStartActivity.class.getName(), started(second));
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		} finally {
			r7.delete();
		}
	}

	/** A newer update with a step below 7 asks nothing and the start goes on. */
	@Test
	public void lowUpdateStepGoesStraightOn() throws Exception {
		ParseObject r5 = updateRow(5, "https://example.com/u5/" + unique());
		try {
			assertEquals(View_LoginStartActivity.class.getName(), started(start()));
		} finally {
			r5.delete();
		}
	}

	/** Notice rows fill AppConfig (expiry-gated ones only while valid), the store row sets isLoading. */
	@Test
	public void noticesAndStoreFlagsFillAppConfig() throws Exception {
		String tag = unique();
		AppConfig config = AppConfig.getInstance();
		// Three notices: one with no expiry, one expiring a day (86400000 ms) from now and flagged
		// is_once, and one that expired a day ago.
		ParseObject msg = notice("login_msg2", "hello " + tag, null, false);
		ParseObject once = notice("login_notice_android", "once " + tag, new Date(System.currentTimeMillis() + 86400000L), true);
		ParseObject old = notice("store_event_one_plus", "old " + tag, new Date(System.currentTimeMillis() - 86400000L), false);
		ParseObject store = new ParseObject(config.voteTable);
		store.put("type", "free_store_btn");
		store.put("value_phone", true);
		store.put("is_valid", true);
		store.put("store_type", "google");
		store.save();
		try {
			// Reset first, so the wait below passes only once this start has set isLoading again.
			config.isLoading = false;
			MainActivity main = start();
			waitForStarted(main);
			waitFor(() -> config.isLoading);
			assertEquals("hello " + tag, config.message);
			assertEquals("once " + tag, config.sourceKey);
			// Neither of these fields may hold the expired notice's text; both must be empty
			// strings.
			assertEquals("", config.targetKey);
			assertEquals("", config.queryText);
			// The store row's value_phone and is_valid flags show up in these four AppConfig
			// flags.
			assertTrue(config.isSaving && config.isVisible && config.isEnabled && !config.isLocked);
		} finally {
			for (ParseObject o : new ParseObject[] { msg, once, old, store }) o.delete();
		}
	}

	private static ParseObject notice(String type, String text, Date expire, boolean isOnce) throws Exception {
		ParseObject row = new ParseObject(AppConfig.getInstance().chatTable);
		row.put("is_load", true);
		row.put("is_validate_msg", true);
		row.put("message_type", type);
		row.put("message_contents", text);
		row.put("is_once", isOnce);
		if (expire != null) row.put("popup_expire_date", expire);
		row.save();
		return row;
	}

	/** An unreachable server gives the busy text, then the emergency server choice, used at the next start. */
	@Test
	public void busyServerLeadsToEmergencyServerAtNextStart() throws Exception {
		// Kept to be restored afterwards, since the property is global to the JVM.
		String server = System.getProperty("soyou.server");
		// A one-millisecond first retry delay makes the unreachable server fail fast; the old
		// delay comes back for restoring.
		long delay = retryDelay(1);
		try {
			// The loopback address is the unreachable server; the restart makes the application
			// read the new property.
			System.setProperty("soyou.server", "http://127.0.0.1:9/1/");
			restartApplication();
			start();
			waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("현재 서버가 혼잡합니다."));
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			// Choosing the first item of the server list must store segment 1 under
			// "Server_Segment".
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(dialogMessage().startsWith("긴급서버 1번으로 접속하도록"));
			assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("Server_Segment", 0).getInt("Server_Segment", 0));

			System.clearProperty("soyou.server");
			restartApplication();
			// With the property cleared and the application restarted, Parse's static "server"
			// field is read by reflection; it must now start with the backup prefix chosen from
			// the stored segment.
			java.lang.reflect.Field url = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
			url.setAccessible(true);
			assertTrue(String.valueOf(url.get(null)).startsWith("https://server-backup"));
		} finally {
			System.setProperty("soyou.server", server);
			retryDelay(delay);
		}
	}

	/** Sets Parse's first retry delay (so an unreachable server fails fast) and returns the old one. */
	private static long retryDelay(long ms) throws Exception {
		// Both methods are looked up by name and called on the class with a null receiver, so they
		// are used as static methods.
		Class<?> request = Class.forName("com.parse.ParseRequest");
		java.lang.reflect.Method get = request.getMethod("getDefaultInitialRetryDelay"), set = request.getMethod("setDefaultInitialRetryDelay", long.class);
		get.setAccessible(true);
		set.setAccessible(true);
		long old = (Long) get.invoke(null);
		set.invoke(null, ms);
		return old;
	}

	/**
	 * Clears Parse's state through ParseTestReset, then runs Application.onCreate again so startup
	 * settings such as the server are taken up anew.
	 */
	private static void restartApplication() {
		ParseTestReset.reset();
		RuntimeEnvironment.getApplication().onCreate();
	}
}
