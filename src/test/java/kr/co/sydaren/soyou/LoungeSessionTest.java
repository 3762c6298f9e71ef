package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/** Daily session (LoungeSessionController): the app starts with a saved login and the session runs to its screen. */
public class LoungeSessionTest extends AppTestCase {

	/** A user of the given gender with a city, an age and a search range, logged in and saved as the app's login. */
	static ParseUser user(int gender, int status, int age) throws Exception {
		ParseUser u = signUpUser(gender, status);
		u.put("pf_city", "서울특별시");
		u.put("pf_age", age);
		u.put("pf_min_age", age);
		u.put("pf_max_age", age + 2);
		u.save();
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0);
		p.edit().putString("user_id", u.getEmail()).putString("user_password", "pw1234").commit();
		return u;
	}

	/** Starts the app as a user does and returns the screen the session opens. */
	static Intent startApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return waitForStarted(main);
	}

	ActivityController<View_LoungeActivity> lounge;

	@After
	public void closeLounge() {
		if (lounge != null) lounge.destroy();
	}

	static ParseObject poolRow(String cls, String name, int cityGroup, int age, int count) throws Exception {
		ParseObject r = new ParseObject(cls);
		r.put("username", name);
		r.put("city_group", cityGroup);
		r.put("member_status", 1);
		r.put("pf_age", age);
		r.put("pf_help", 1);
		r.put("lounge_count", count);
		r.save();
		return r;
	}

	static Date cutoff() {
		Calendar cal = Calendar.getInstance();
		Date now = app().getLatestUpdate();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 6);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		if (now.before(cal.getTime())) cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime();
	}

	/** S6 first login ever (female): installation, daily prefs reset, history row, blocked pair left out,
	 *  candidates from the male pool saved to genderKey and lounge_f, attendance hearts, lounge opened. */
	@Test
	public void firstLoginEverPreparesSessionAndOpensLounge() throws Exception {
		int age = 1000 + new Random().nextInt(900000);
		ParseUser me = user(2, 1, age);
		String tag = me.getUsername();
		// two candidates and a blocked man (lowest count, so first in line if not excluded), in both city groups a draw may pick
		for (int g = 0; g < 2; g++) {
			poolRow(app().dateKey, tag + "_a", g, age + 1, 0);
			poolRow(app().dateKey, tag + "_b", g, age + 1, 1);
			poolRow(app().dateKey, tag + "_x", g, age + 1, -100);
		}
		ParseObject pair = new ParseObject(app().relationTable);
		pair.put("m", tag + "_x");
		pair.put("w", tag);
		pair.save();
		RuntimeEnvironment.getApplication().getSharedPreferences("total_refresh_limit", 0).edit().putInt("total_refresh_limit", 7).commit();

		Intent next = startApp();

		assertEquals(View_LoungeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("total_refresh_limit", 0).getInt("total_refresh_limit", -1));
		assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("everyall"));
		assertEquals(tag, ParseInstallation.getCurrentInstallation().getString("username"));
		ParseObject saved = ParseQuery.getQuery(app().genderKey).whereEqualTo("username", tag).getFirst();
		for (String n : Arrays.asList("_a", "_b")) assertTrue(saved.getString("save").contains(tag + n));
		assertFalse(saved.getString("save").contains(tag + "_x"));
		waitFor(() -> ParseQuery.getQuery(app().deviceName).whereEqualTo("username", tag).count() == 1);
		waitFor(() -> fetched(me).getInt("store_heart") == 3);
		ParseUser after = fetched(me);
		assertEquals(1, after.getInt("user_continue_login"));
		assertEquals(1, after.getInt("user_total_login"));
		assertEquals(3, after.getInt("store_heart_attend"));
	}

	/** S6/S8 first login of the day without a usable photo: notice, default photos, status 3, stop screen. */
	@Test
	public void firstLoginOfDayWithoutPhotoUploadsDefaultPhotos() throws Exception {
		ParseUser me = user(1, 1, 30);
		me.put("user_first_login_time", new Date(cutoff().getTime() - 3 * 86400000L));
		me.save();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> dialogMessage() != null && dialogMessage().contains("사진을 다시 등록"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = waitForStarted(main);
		assertEquals(View_StopActivity.class.getName(), next.getComponent().getClassName());
		ParseUser after = fetched(me);
		assertEquals(3, after.getInt("member_status"));
		assertTrue(after.getParseFile("imgFile1").getName().endsWith(me.getObjectId() + "_img1.jpg"));
		assertTrue(after.getParseFile("imgFile2").getName().endsWith(me.getObjectId() + "_img2.jpg"));
	}

	/** S6/S9/S11 first login of the day with a photo (male, 5th day in a row): own pool row brought in line
	 *  with the profile, then the session runs to the lounge and pays daily plus streak hearts.
	 *  L2: the lounge tells of the hearts, then asks for a review (55th login) and offers the 1+1 event. */
	@Test
	public void firstLoginOfDaySyncsPoolRowAndPaysStreakBonus() throws Exception {
		ParseUser me = user(1, 1, 33);
		ParseFile photo = new ParseFile("p.jpg", new byte[] {1, 2, 3});
		photo.save();
		ParseObject row = poolRow(app().dateKey, me.getUsername(), 3, 20, 3);
		row.put("pf_help", 0);
		row.put("user_id", me);
		row.save();
		me.put("imgFile1", photo);
		me.put("lounge_counter_id", row.getObjectId());
		me.put("user_first_login_time", new Date(cutoff().getTime() - 60000));
		me.put("user_continue_login", 4);
		me.put("store_heart", 10);
		me.put("user_total_login", 54);
		me.put("xp_total", 2);
		me.save();

		Intent next = startApp();

		assertEquals(View_LoungeActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> ParseQuery.getQuery(app().dateKey).get(row.getObjectId()).getInt("lounge_count") == 5);
		ParseObject synced = ParseQuery.getQuery(app().dateKey).get(row.getObjectId());
		assertEquals(0, synced.getInt("city_group"));
		assertEquals(33, synced.getInt("pf_age"));
		waitFor(() -> fetched(me).getInt("store_heart") == 10 + 2 + 5);
		assertEquals(0, fetched(me).getInt("user_continue_login"));

		// what MainActivity takes from its notice rows ("login_event2_and", "store_event_one_plus")
		app().flag = "리뷰를 남겨 주세요";
		app().queryText = "1+1 이벤트 안내";
		lounge = Robolectric.buildActivity(View_LoungeActivity.class, next).setup();
		waitFor(() -> String.valueOf(dialogMessage()).startsWith("축하드립니다!!"));
		assertEquals("축하드립니다!!\n☆☆☆☆☆\n연속 5일 출석을 달성하셔서\n일일하트(+2개), 연속출석 보너스(+5개)\n\n총 (+7개)의 하트가 지급되었습니다!", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app().queryText.equals(dialogMessage()));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_StoreManActivity.class.getName(), waitForStarted(lounge.get()).getComponent().getClassName());
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && app().flag.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
				((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=kr.co.sydaren.soyou", waitForStarted(lounge.get()).getDataString());
	}

	/** S11 female, third day in a row: daily hearts plus the 3-day bonus, streak starts over. */
	@Test
	public void femaleThirdDayInARowGetsStreakBonus() throws Exception {
		ParseUser me = user(2, 1, 30);
		ParseFile photo = new ParseFile("p.jpg", new byte[] {1, 2, 3});
		photo.save();
		me.put("imgFile1", photo);
		me.put("user_first_login_time", new Date(cutoff().getTime() - 60000));
		me.put("user_continue_login", 2);
		me.save();
		assertEquals(View_LoungeActivity.class.getName(), startApp().getComponent().getClassName());
		waitFor(() -> fetched(me).getInt("store_heart") == 3 + 20);
		assertEquals(0, fetched(me).getInt("user_continue_login"));
		assertEquals(23, fetched(me).getInt("store_heart_attend"));
	}

	/** S12: with a renew event running, a man without auto-renew sees the event screen before the lounge. */
	@Test
	public void renewEventScreenFirstForManWithoutAutoRenew() throws Exception {
		user(1, 1, 1000 + new Random().nextInt(900000));
		app().formatPattern = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> app().formatPattern != null); // MainActivity has cleared its notice fields and asks for the rows
		app().formatPattern = "정기결제 이벤트"; // as a "store_event_renew" row sets it
		assertEquals(View_StoreRenewEventActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
	}

	/** S13: the login lookup hears the server is down: "server busy", then the emergency server choice is stored. */
	@Test
	public void serverBusyOffersEmergencyServer() throws Exception {
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		LoungeSessionController session = new LoungeSessionController();
		session.attach(host, host);
		new LoginCheckCallback(session, "pw1234").done(null, new ParseException(ParseException.CONNECTION_FAILED, "i/o failure"));
		assertTrue(dialogMessage().startsWith("현재 서버가 혼잡합니다."));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, host.getSharedPreferences("Server_Segment", 0).getInt("Server_Segment", 0));
		assertTrue(dialogMessage().startsWith("긴급서버 1번으로 접속하도록"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** S6 repeat login the same day: straight to the lounge (status 1), no attendance. */
	@Test
	public void repeatLoginSameDayOpensLoungeDirectly() throws Exception {
		ParseUser me = user(1, 1, 30);
		Date first = new Date(cutoff().getTime() + 60000);
		me.put("user_first_login_time", first);
		me.save();
		Intent next = startApp();
		assertEquals(View_LoungeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertEquals(first, fetched(me).getDate("user_first_login_time"));
	}
}
