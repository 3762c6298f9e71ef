/*
 * Robolectric tests drive the lounge screen against a Parse server, seeding rows first and then
 * checking what the screen starts, shows and writes. The helpers log in a user whose saved login
 * the lounge reuses, open the lounge with the flags the session's Intent carries, and build list
 * cells straight from the adapter. Each test seeds rows such as friend requests, saved candidate
 * lists under genderKey, pool rows under dateKey and step-1 rows under classPrefix. It then clicks
 * the lounge's buttons and checks the started Intent, dialog text, preferences and server rows.
 * The opened controller is kept in a field so that the @After method can destroy it.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** The lounge screen (View_LoungeActivity), started with the Intent the session sends. */
public class LoungeScreenTest extends AppTestCase {

	/** Logs in a new user (already seen today, not new) whose saved login the screen's refresh reuses. */
	static ParseUser me(int gender, int status) throws Exception {
		// Gender 1 is used for men and 2 for women throughout these tests, and status 1 is an
		// active member who reaches the lounge.
		ParseUser u = signUpUser(gender, status);
		u.put("pf_city", "서울특별시");
		u.put("xp_total", 1);
		u.put("user_first_login_time", new Date());
		u.save();
		// The password "pw1234" matches the one signUpUser accounts are logged in with elsewhere,
		// so a refresh can log in again from these preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0).edit()
				.putString("user_id", u.getEmail()).putString("user_password", "pw1234").commit();
		return u;
	}

	/**
	 * Stays null when a test never opens the lounge, which is why closeLounge checks it first.
	 */
	ActivityController<View_LoungeActivity> opened;

	View_LoungeActivity open() {
		AppConfig.attendancePending = false; // an attendance of an earlier test would put its dialog over this lounge
		Intent it = new Intent(RuntimeEnvironment.getApplication(), View_LoungeActivity.class);
		// Uses the same flags as the session's Intent; the session test checks
		// FLAG_ACTIVITY_CLEAR_TASK on that Intent.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// setup() runs create, start and resume, so the lounge begins loading its list before open
		// returns.
		opened = Robolectric.buildActivity(View_LoungeActivity.class, it).setup();
		return opened.get();
	}

	/** The broadcast manager outlives a test: a lounge left open would take the next test's broadcasts. */
	@After
	public void closeLounge() {
		if (opened != null) opened.destroy();
	}

	/**
	 * Asks the adapter for a new row view with nothing to recycle, so clicks reach the listeners
	 * bound for that position even though the list is never laid out.
	 */
	static View cell(View_LoungeActivity a, int position) {
		ListView list = a.findViewById(R.id.listview_lounge_activity);
		return list.getAdapter().getView(position, null, list);
	}

	/** L1/L3/L4/L5: a friend request (step 4) and the saved candidates (a step-0 pair) load as cells;
	 *  each opens its screen; a finished pair is removed by the popup's broadcast. */
	@Test
	public void loadsPairsOpensThemAndDropsFinishedOne() throws Exception {
		// Three active men: a and b form the saved candidate pair, and r sends the friend request.
		String a = signUpUser(1, 1).getUsername(), b = signUpUser(1, 1).getUsername(), r = signUpUser(1, 1).getUsername();
		ParseUser me = me(2, 1);
		// A row in the cityName class with result 0 is the pending friend request, step 4 in the
		// doc comment.
		ParseObject request = new ParseObject(app().cityName);
		request.put("user_nickname", r);
		request.put("target_nickname", me.getUsername());
		request.put("result", 0);
		request.save();
		ParseObject saved = new ParseObject(app().genderKey);
		saved.put("username", me.getUsername());
		// The "ar_name" array of two names is read as one step-0 pair, so the list expects two
		// cells: the request and the pair.
		saved.put("save", "{\"ar_name\":[\"" + a + "\",\"" + b + "\"]}");
		saved.save();

		View_LoungeActivity lounge = open();
		ListView list = lounge.findViewById(R.id.listview_lounge_activity);
		// Loading runs in the background, so the test polls until both cells exist.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// The request cell sits at position 0, ahead of the candidate pair.
		cell(lounge, 0).findViewById(R.id.ctrl_LoungeSelect_btn).performClick();
		Intent req = waitForStarted(lounge);
		assertEquals(View_FriendRequestActivity.class.getName(), req.getComponent().getClassName());
		assertEquals(1, req.getIntExtra("iPopupType", 0));
		assertEquals(request.getObjectId(), app().getMatchObject().getObjectId());
		assertEquals(r, app().getPartnerUser().getUsername());

		cell(lounge, 1).findViewById(R.id.ctrl_first_img).performClick();
		assertEquals(View_UserProfileActivity.class.getName(), waitForStarted(lounge).getComponent().getClassName());

		cell(lounge, 1).findViewById(R.id.ctrl_LoungeSelect_btn).performClick();
		Intent sel = waitForStarted(lounge);
		assertEquals(View_SelectActivity.class.getName(), sel.getComponent().getClassName());
		assertEquals(0, sel.getIntExtra("iStepLounge", -1));
		// Which of a and b becomes the partner and which becomes "my user" is not fixed, so only
		// membership is checked.
		assertTrue(Arrays.asList(a, b).contains(app().getPartnerUser().getUsername()));
		assertTrue(Arrays.asList(a, b).contains(app().getMyUser().getUsername()));
		// The selected row is remembered so that a popup can later mark that row as finished.
		assertEquals(1, app().getSelectedRow());

		// what a popup does when the pair is finished
		app().setFinishedRow(app().getSelectedRow());
		LocalBroadcastManager.getInstance(lounge).sendBroadcast(new Intent("lounge_popup_delete").putExtra("get_popup_data", "popup_delete_ok"));
		// Idling the main looper delivers the local broadcast, and the finished row drops the
		// count from 2 to 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** L6: refresh counts against the daily limit, then the session runs again and reopens the lounge;
	 *  over the limit it only tells so. */
	@Test
	public void refreshCountsAndReopensLoungeUntilDailyLimit() throws Exception {
		me(1, 1);
		View_LoungeActivity lounge = open();
		// The refresh count has its own preferences file, whose key shares the file's name.
		android.content.SharedPreferences p = lounge.getSharedPreferences("total_refresh_limit", 0);
		p.edit().putInt("total_refresh_limit", 5).commit();
		lounge.findViewById(R.id.ctrl_btn_refresh).performClick();
		// A refresh below the limit adds one (5 becomes 6) and then the session reopens the
		// lounge.
		assertEquals(6, p.getInt("total_refresh_limit", 0));
		Intent next = waitForStarted(lounge);
		assertEquals(View_LoungeActivity.class.getName(), next.getComponent().getClassName());

		p.edit().putInt("total_refresh_limit", 101).commit();
		lounge.findViewById(R.id.ctrl_btn_refresh).performClick();
		assertEquals("오늘은 더 이상 새로고침을 하실 수 없습니다.", dialogMessage());
		// At 101 the refresh is refused and the count stays unchanged.
		assertEquals(101, p.getInt("total_refresh_limit", 0));
	}

	/** L7 (short of hearts), L9 (free store off), L10 (real-time), L11 (tab, quit). */
	@Test
	public void buttonsOfTheLounge() throws Exception {
		me(1, 1);
		View_LoungeActivity lounge = open();
		lounge.findViewById(R.id.ctrl_btn_more_lounge).performClick();
		// A fresh user holds too few hearts, so confirming the purchase ends in the shortage
		// message.
		assertTrue(dialogMessage().contains("하트 19개 소모"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogMessage().contains("하트가 부족합니다"));

		// With isSaving false, the free store reports that it is unavailable.
		app().isSaving = false;
		lounge.findViewById(R.id.ctrl_btn_free_store).performClick();
		assertTrue(dialogMessage().contains("무료상점은 현재 이용이 불가합니다"));

		lounge.findViewById(R.id.ctrl_btn_real_time).performClick();
		assertEquals(View_RealTimeListActivity.class.getName(), waitForStarted(lounge).getComponent().getClassName());
		lounge.findViewById(R.id.tabbar_btn_main_02).performClick();
		Intent tab = waitForStarted(lounge);
		assertEquals(View_ResultActivity.class.getName(), tab.getComponent().getClassName());
		assertNotNull(tab.getComponent());

		lounge.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
	}

	/**
	 * Reads a fresh copy from the server, because background saves do not update the test's own
	 * ParseUser object.
	 */
	static ParseUser fetched(ParseUser u) throws Exception {
		return ParseQuery.getQuery(ParseUser.class).get(u.getObjectId());
	}

	/** L7: see more buys a new pool search (shown rows counted, genderKey record, hearts, log), once a day;
	 *  top 8% searches only pf_help >= 1. */
	@Test
	public void seeMoreAndTop8BuyNewCandidatesOnceADay() throws Exception {
		// A random age far outside real ages keeps the pool query, which filters by the age range,
		// from matching rows left by other tests.
		int age = 1000 + new Random().nextInt(900000);
		ParseUser me = me(2, 1);
		me.put("pf_age", age);
		me.put("pf_min_age", age);
		me.put("pf_max_age", age + 2);
		// Thirty hearts cover both buys: see more takes 9 (30 to 21) and top 8% takes 19 (21 to
		// 2).
		me.put("store_heart", 30);
		me.save();
		List<ParseObject> pool = new ArrayList<>();
		// Eleven rows, i = 0 to 10. Only _0 has pf_help 0, so see more takes all eleven while top
		// 8% must leave _0 out.
		for (int i = 0; i <= 10; i++) {
			ParseObject r = new ParseObject(app().dateKey);
			r.put("username", me.getUsername() + "_" + i);
			r.put("city_group", 0);
			r.put("member_status", 1);
			r.put("pf_age", age + 1);
			r.put("pf_help", i == 0 ? 0 : 1);
			r.put("lounge_count", 0);
			pool.add(r);
		}
		ParseObject.saveAll(pool);
		View_LoungeActivity lounge = open();
		// Waits for the lounge to store its lounge_f map, so that see more does not race the
		// initial load.
		waitFor(() -> app().loadMap("lounge_f", lounge) != null);

		lounge.findViewById(R.id.ctrl_btn_more_lounge).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The flag is polled first, and the counters are checked only after it is set.
		waitFor(() -> fetched(me).getBoolean("is_more_first_login"));
		ParseUser after = fetched(me);
		assertEquals(1, after.getInt("more_first_login"));
		assertEquals(21, after.getInt("store_heart"));
		assertEquals(9, after.getInt("store_heart_use"));
		ParseObject saved = ParseQuery.getQuery(app().genderKey).whereEqualTo("username", me.getUsername()).getFirst();
		for (ParseObject r : pool) assertTrue(saved.getString("save").contains("\"" + r.getString("username") + "\""));
		assertEquals(me.getObjectId(), saved.getParseUser("user").getObjectId());
		// Every shown row has its lounge_count raised above 0, and all 11 are counted.
		waitFor(() -> ParseQuery.getQuery(app().dateKey).whereEqualTo("pf_age", age + 1).whereGreaterThan("lounge_count", 0).count() == 11);
		waitFor(() -> ParseQuery.getQuery(app().storeTable).whereEqualTo("user_nickname", me.getUsername())
				.whereEqualTo("product_name", "이성 더보기").whereEqualTo("heart_use", 9).count() == 1);
		lounge.findViewById(R.id.ctrl_btn_more_lounge).performClick();
		// A second see more on the same day is refused at once, with no confirm dialog.
		assertTrue(dialogMessage().startsWith("오늘은 더이상 이성 더 보기를 하실수 없습니다."));

		lounge.findViewById(R.id.ctrl_btn_more_lounge_top8).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> fetched(me).getBoolean("is_more_top8"));
		assertEquals(2, fetched(me).getInt("store_heart"));
		String top8 = ParseQuery.getQuery(app().genderKey).whereEqualTo("username", me.getUsername()).getFirst().getString("save");
		assertTrue(top8.contains("\"" + me.getUsername() + "_1\""));
		// Top 8% takes only pool rows with pf_help >= 1, so _1 is present and _0 is not.
		assertTrue(!top8.contains("\"" + me.getUsername() + "_0\""));
	}

	/** A man whose first photo names a file the server does not hold. */
	static ParseUser manWithMissingPhoto() throws Exception {
		ParseUser u = signUpUser(1, 1);
		// ParseFile.CREATOR reads the URL, the name and one more byte in the order they were
		// written. setDataPosition(0) rewinds the parcel before that read.
		android.os.Parcel p = android.os.Parcel.obtain();
		p.writeString("http://127.0.0.1:1337/1/files/none/missing_" + u.getObjectId() + ".jpg");
		p.writeString("missing_" + u.getObjectId() + ".jpg");
		p.writeByte((byte) 0);
		p.setDataPosition(0);
		u.put("imgFile1", ParseFile.CREATOR.createFromParcel(p));
		u.save();
		return u;
	}

	/**
	 * A new step-1 row from one user to another, which the lounge lists as a pair.
	 */
	static ParseObject stepOneRow(String from, String to) throws Exception {
		ParseObject r = new ParseObject(app().classPrefix);
		r.put("user_nickname", from);
		r.put("target_nickname", to);
		r.put("is_new_lounge", true);
		r.put("lounge_step", 1);
		r.save();
		return r;
	}

	/** L8: giving up all (female) records the step-0 pair as seen (dayKey/rankKey, select_history) and closes the
	 *  step-1 pair crosswise, then refreshes. L12: a cell photo that cannot be loaded leaves an error row. */
	@Test
	public void giveUpAllClosesStepZeroAndOnePairs() throws Exception {
		// a and b carry photos that cannot load; c and d each send a step-1 row to me.
		String a = manWithMissingPhoto().getUsername(), b = manWithMissingPhoto().getUsername();
		String c = signUpUser(1, 1).getUsername(), d = signUpUser(1, 1).getUsername();
		ParseUser me = me(2, 1);
		ParseObject rc = stepOneRow(c, me.getUsername()), rd = stepOneRow(d, me.getUsername());
		ParseObject saved = new ParseObject(app().genderKey);
		saved.put("username", me.getUsername());
		saved.put("save", "{\"ar_name\":[\"" + a + "\",\"" + b + "\"]}");
		saved.save();

		View_LoungeActivity lounge = open();
		ListView list = lounge.findViewById(R.id.listview_lounge_activity);
		waitFor(() -> list.getAdapter().getCount() == 2);
		lounge.findViewById(R.id.ctrl_btn_all_giveup).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Four means the two step-0 candidates plus the two step-1 senders.
		assertEquals("모두 4명의 이성을 선택포기 하셨습니다.", dialogMessage());
		List<?> history = (List<?>) app().loadMap("select_history", lounge).get("ar_history");
		assertTrue(history.containsAll(Arrays.asList(a, b)));
		// The class recording candidates as seen depends on the city code: below 2 it is dayKey,
		// otherwise rankKey.
		String seen = app().getCityCode() < 2 ? app().dayKey : app().rankKey;
		waitFor(() -> ParseQuery.getQuery(seen).whereContainedIn("i", Arrays.asList(a, b)).whereEqualTo("u", me.getUsername()).count() == 2);
		waitFor(() -> ParseQuery.getQuery(app().classPrefix).get(rc.getObjectId()).getInt("is_result_selected") == 1
				&& ParseQuery.getQuery(app().classPrefix).get(rd.getObjectId()).getInt("is_result_selected") == 1);
		// Crosswise: each step-1 row gets the other row's sender in mr_name.
		for (ParseObject[] pair : new ParseObject[][] {{rc, rd}, {rd, rc}}) {
			ParseObject r = ParseQuery.getQuery(app().classPrefix).get(pair[0].getObjectId());
			assertEquals(pair[1].getString("user_nickname"), r.getString("mr_name"));
			assertEquals(1, r.getInt("is_result_selected"));
			assertEquals(false, r.getBoolean("is_new_lounge"));
		}
		// Confirming the message refreshes the session, which reopens the lounge.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_LoungeActivity.class.getName(), waitForStarted(lounge).getComponent().getClassName());

		// the SDK retries a failed download four times (15-30 s) before the cell's callback hears of it
		ParseQuery<ParseObject> errors = ParseQuery.getQuery(app().errorLogClass).whereEqualTo("report_username", me.getUsername())
				.whereContainedIn("target_username", Arrays.asList(a, b));
		// The loop waits at most twice and rethrows only if the second wait also times out.
		for (int i = 0; i < 2 && errors.count() == 0; i++) try { waitFor(() -> errors.count() == 1); } catch (AssertionError late) { if (i == 1) throw late; }
		ParseObject error = errors.getFirst();
		assertEquals("100", error.getString("desc2"));
		assertTrue(error.getString("error").startsWith("Download from file server failed"));
		// The error row records the reporter's gender (2, female) and the device as "And".
		assertEquals(2, error.getInt("pf_gender"));
		assertEquals("And", error.getString("device"));
	}
}
