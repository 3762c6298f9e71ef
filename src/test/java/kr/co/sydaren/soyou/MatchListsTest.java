/*
 * Tests the result, real-time, charm and center screens under Robolectric against a Parse backend.
 * Each test first builds users and match records through the static helpers and saves them, then
 * builds the activity. It waits with waitFor for asynchronous loads to land in the adapter, clicks
 * views inside adapter-bound rows, and checks the dialogs shown, the intents started,
 * shared-preference counters and the rows written back to Parse. The AppConfig singleton is shared
 * state that the screens fill (target user, match object) and that tests read or set (session
 * start, lock flag).
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Results tab, real-time list and center tab. */
public class MatchListsTest extends AppTestCase {

	/**
	 * Signs the user up with the given gender, then fills and saves the profile fields the list
	 * rows read. The values are fixed (age 27, height 170), so only gender and city differ between
	 * people.
	 */
	static ParseUser person(int gender, String city) throws Exception {
		ParseUser u = signUpUser(gender, 1);
		u.put("pf_city", city);
		u.put("pf_age", 27);
		u.put("pf_height", 170);
		u.put("pf_job", "job");
		u.put("pf_myintro", "hello");
		u.save();
		return u;
	}

	/**
	 * Writes one match record, in the class named by classPrefix, from one user to another. The
	 * rival name goes into both tr_name and mr_name, so the screen finds it whichever field it
	 * reads. step and selected are stored as lounge_step and is_result_selected.
	 */
	static ParseObject record(ParseUser from, ParseUser to, int step, int selected, String rival) throws Exception {
		ParseObject r = new ParseObject(AppConfig.getInstance().classPrefix);
		r.put("user_nickname", from.getUsername());
		r.put("target_nickname", to.getUsername());
		r.put("tr_name", rival);
		r.put("mr_name", rival);
		r.put("string_ment1", "phrase");
		r.put("ment_number", 3);
		r.put("lounge_step", step);
		r.put("is_new_lounge", true);
		r.put("is_result_selected", selected);
		r.save();
		return r;
	}

	/** Binds row 0 of the screen's list through its adapter and returns the row view. */
	static View row(Activity act, int listId, int position) {
		// Uses the position argument; a null convertView makes the adapter inflate a fresh row
		// whose click listeners are wired in getView, so clicks work although the row is not
		// attached to the list.
		ListView lv = act.findViewById(listId);
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Whether any dialog shown so far (the progress dialog may come later) has this text. */
	static boolean shownDialogSays(String part) {
		// Only AlertDialogs are compared; String.valueOf turns a null message into the text "null"
		// instead of throwing.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).contains(part)) return true;
		return false;
	}

	/**
	 * Consumes the next started intent, so a later call sees only later starts; null means nothing
	 * was started.
	 */
	static String started(Activity act) {
		Intent next = shadowOf(act).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void newResultsRowOpensProfileAndRival() throws Exception {
		// The record is stored at step 3, but the screen's item reports lounge_step 2, one below
		// the stored value.
		ParseUser rival = person(1, "서울특별시");
		ParseUser sender = person(1, "서울특별시");
		ParseUser me = person(2, "서울특별시");
		ParseObject rec = record(sender, me, 3, 0, rival.getUsername());
		View_ResultActivity res = Robolectric.buildActivity(View_ResultActivity.class).setup().get();
		waitFor(() -> res.adapter.getCount() == 1);
		HashMap<String, Object> item = res.resultItems.get(0);
		assertEquals(2, item.get("lounge_step"));
		assertEquals(rival.getUsername(), item.get("target_rival_name"));

		// The profile tap stores the sender as target user and the record as match object in
		// AppConfig before starting the profile screen.
		View cell = row(res, R.id.listview_result_activity, 0);
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		Intent next = shadowOf(res).getNextStartedActivity();
		assertEquals(View_UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("bDetailUser", false));
		assertEquals(sender.getUsername(), AppConfig.getInstance().getTargetUser().getUsername());
		assertEquals(rec.getObjectId(), AppConfig.getInstance().getMatchObject().getObjectId());

		// Unlike the profile tap, the start is awaited here rather than read at once; the target
		// user becomes the rival named in the record.
		cell.findViewById(R.id.ctrl_btn_rival).performClick();
		waitForStarted(res);
		assertEquals(rival.getUsername(), AppConfig.getInstance().getTargetUser().getUsername());
	}

	@Test
	public void myResultsRetryCostsHeartsAndMakesNewRow() throws Exception {
		ParseUser target = person(1, "서울특별시");
		ParseUser me = person(2, "서울특별시");
		// 15 hearts against the retry cost of 10 shown in the dialog leaves the 5 asserted below.
		me.put("store_heart", 15);
		me.save();
		ParseObject rec = record(me, target, 2, 1, "someone");
		View_ResultActivity res = Robolectric.buildActivity(View_ResultActivity.class).setup().get();
		// The refresh button turning visible marks the end of the first load, so the mode switch
		// is not raced by it.
		waitFor(() -> res.refreshButton.getVisibility() == View.VISIBLE);
		res.findViewById(R.id.ctrl_btn_result_02).performClick();
		waitFor(() -> res.adapter.getCount() == 1);
		// Switching mode counts as one refresh: the counter goes from 0 to 1.
		assertEquals(1, res.getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE).getInt("total_refresh_limit", 0));

		View cell = row(res, R.id.listview_result_activity, 0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.ctrl_btn_retry).getVisibility());
		cell.findViewById(R.id.ctrl_btn_retry).performClick();
		// The first dialog's neutral button leads to a confirmation whose message states the heart
		// cost.
		pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dialogMessage().contains("( 재도전 하트   ♥ -10 )"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogMessage().equals(target.getUsername() + "님을 재선택 하였습니다."));
		assertEquals(0, res.adapter.getCount());
		// The server value is read fresh, not the local me object: 15 - 10 = 5.
		assertEquals(5, ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("store_heart"));
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
		q.whereEqualTo("user_nickname", me.getUsername());
		// The retry writes a new row marked with ment_number 101, at the same lounge_step 2 and
		// flagged new.
		q.whereEqualTo("ment_number", 101);
		List<ParseObject> fresh = q.find();
		assertEquals(1, fresh.size());
		assertEquals(2, fresh.get(0).getInt("lounge_step"));
		assertTrue(fresh.get(0).getBoolean("is_new_lounge"));
		// The old record is rewritten later with ment_number 100, so it is polled.
		waitFor(() -> ParseQuery.getQuery(rec.getClassName()).get(rec.getObjectId()).getInt("ment_number") == 100);
	}

	/** R2 male: a failed pick shows as a failure row with its rival; an unanswered step-1 pick whose
	 *  partner is idle 14+ days may once a day get a rival from the male pool (her city, her age clamped to 19). */
	@Test
	public void maleResultsShowFailureAndFillIdleRivalOnceADay() throws Exception {
		ParseUser failedWith = person(2, "서울특별시"), idle = person(2, "서울특별시");
		// Age 16 is under 19, so the rival search uses 19, which is why the pool query and the
		// added row both use age 19.
		idle.put("pf_age", 16);
		idle.save();
		ParseUser me = person(1, "서울특별시");
		record(me, failedWith, 2, 1, "rivalX");
		ParseObject open = record(me, idle, 1, 0, "none");
		// Snapshot of the candidate pool in the dateKey class, keyed by username, so the picked
		// rival and its lounge_count can be compared after the screen runs.
		ParseQuery<ParseObject> pool = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
		pool.whereEqualTo("city_group", 0).whereEqualTo("pf_age", 19).whereEqualTo("member_status", 1).setLimit(1000);
		// Adds a pool row for me so the pool has at least one candidate matching the clamped age.
		ParseObject mine = new ParseObject(AppConfig.getInstance().dateKey);
		mine.put("username", "p" + me.getUsername());
		mine.put("city_group", 0);
		mine.put("member_status", 1);
		mine.put("pf_age", 19);
		mine.put("pf_help", 0);
		mine.put("lounge_count", 0);
		mine.save();
		HashMap<String, ParseObject> before = new HashMap<>();
		for (ParseObject o : pool.find()) before.put(o.getString("username"), o);

		View_ResultActivity res = Robolectric.buildActivity(View_ResultActivity.class).setup().get();
		waitFor(() -> res.refreshButton.getVisibility() == View.VISIBLE);
		AppConfig.getInstance().setSessionStart(new Date());
		// Keeps the current list reference; the loop below ends when the activity replaces it, not
		// when its contents change.
		Object shown = res.matchItems;
		res.findViewById(R.id.ctrl_btn_result_02).performClick();
		// run the main looper one task at a time until my records arrive, then let the session begin
		// 15 days on, so the partner (a server-stamped row) counts as idle when his row comes in
		org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
		// If the 20-second deadline passes, the loop simply ends and the waitFor below fails
		// instead.
		long deadline = System.currentTimeMillis() + 20000;
		while (res.matchItems == shown && System.currentTimeMillis() < deadline)
			if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
		// 15 days in milliseconds (15 × 86,400,000) puts the session start past the 14-day idle
		// threshold.
		AppConfig.getInstance().setSessionStart(new Date(System.currentTimeMillis() + 15 * 86400000L));
		android.content.SharedPreferences once = res.getSharedPreferences("Fail_Make_Number", Context.MODE_PRIVATE);
		// A non-zero Fail_Make_Number means the once-a-day decision was made: 1 when a rival was
		// filled, -1 when not. The test accepts either outcome and checks the side effects that
		// match it.
		waitFor(() -> res.adapter.getCount() == 1 && once.getInt("Fail_Make_Number", 0) != 0);

		HashMap<String, Object> item = res.resultItems.get(0);
		assertEquals(failedWith.getUsername(), ((ParseUser) item.get("target_id")).getUsername());
		assertEquals("rivalX", item.get("target_rival_name"));
		assertEquals(1, item.get("lounge_step"));
		android.widget.ImageView status = row(res, R.id.listview_result_activity, 0).findViewById(R.id.ctrl_img_status);
		// The failure row is identified by the resource id its status drawable was created from.
		assertEquals(R.drawable.result_view_img_failure_u03, shadowOf(status.getDrawable()).getCreatedFromResId());

		if (once.getInt("Fail_Make_Number", 0) == 1) {
			waitFor(() -> open.fetch().getInt("is_result_selected") == 1);
			assertFalse(open.getBoolean("is_new_lounge"));
			// The rival written into mr_name must be one of the pool usernames captured before the
			// screen ran.
			ParseObject picked = before.get(open.getString("mr_name"));
			assertEquals(open.getString("mr_name"), picked.getString("username"));
			// Waits until the picked pool row is updated on the server, then checks that its
			// lounge_count rose by between 0 and 6.
			waitFor(() -> ParseQuery.getQuery(picked.getClassName()).get(picked.getObjectId()).getUpdatedAt().after(picked.getUpdatedAt()));
			int bump = ParseQuery.getQuery(picked.getClassName()).get(picked.getObjectId()).getInt("lounge_count") - picked.getInt("lounge_count");
			assertTrue("lounge_count +" + bump, bump >= 0 && bump <= 6);
		} else {
			assertEquals(-1, once.getInt("Fail_Make_Number", 0));
			// Gives the main looper a second to run any pending write, then confirms the open
			// record kept its selection, rival name and new flag.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			open.fetch();
			assertEquals(0, open.getInt("is_result_selected"));
			assertEquals("none", open.getString("mr_name"));
			assertTrue(open.getBoolean("is_new_lounge"));
		}
		// Removes the pool row added for me so it does not stay in the pool class.
		mine.delete();
	}

	@Test
	public void refreshLimitStopsModeSwitch() throws Exception {
		person(2, "서울특별시");
		View_ResultActivity res = Robolectric.buildActivity(View_ResultActivity.class).setup().get();
		// A stored count of 201 is enough to trigger the daily refusal; the mode switch is refused
		// and the screen stays in recent mode.
		res.getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE).edit().putInt("total_refresh_limit", 201).commit();
		res.findViewById(R.id.ctrl_btn_result_02).performClick();
		assertEquals("오늘은 더 이상 새로고침을 하실 수 없습니다.", dialogMessage());
		assertTrue(res.isRecentMode);
	}

	/** A member who first logged in "now" (a day ahead, so newest of all). */
	static ParseUser newcomer(int gender) throws Exception {
		ParseUser u = person(gender, "서울특별시");
		u.put("pf_help", 0);
		// A first-login time a day in the future sorts this member ahead of everyone else in the
		// real-time list.
		u.put("user_first_login_time", new Date(System.currentTimeMillis() + 86400000L));
		u.save();
		return u;
	}

	@Test
	public void realTimeListShowsNewWomenAndChargesOncePerProfile() throws Exception {
		ParseUser woman = newcomer(2), man = newcomer(1);
		ParseUser me = person(1, "서울특별시");
		// 3 hearts is below the cost of 5, so the first confirmation is refused.
		me.put("store_heart", 3);
		me.save();
		View_RealTimeListActivity rt = Robolectric.buildActivity(View_RealTimeListActivity.class).setup().get();
		assertTrue(shownDialogSays("하루 5회까지"));
		// Opening the screen uses one of the 5 daily views, so the title shows 4 left.
		assertEquals("실시간 이성 (4회 남음)", ((android.widget.TextView) rt.findViewById(R.id.ctrl_lb_title)).getText().toString());
		waitFor(() -> rt.usernames.contains(woman.getUsername()) && rt.getRealTimeHistory() != null);
		// A male viewer's list holds the new woman but not the new man.
		assertFalse(rt.usernames.contains(man.getUsername()));
		int pos = -1;
		for (int i = 0; i < rt.items.size(); i++)
			if (((ParseUser) rt.items.get(i).get("user_id")).getUsername().equals(woman.getUsername())) pos = i;

		View cell = row(rt, R.id.listview_realtime_activity, pos);
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		assertEquals(woman.getUsername() + "님의 프로필을 보시겠습니까?\n\n( 하트 5개 소모 )", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogMessage().startsWith("프로필 보기를 위한 하트가 부족합니다!"));
		assertNull(started(rt));

		// Not saved: the heart check reads the local value, and the server value afterwards is 12
		// - 5 = 7.
		me.put("store_heart", 12);
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(rt).getNextStartedActivity();
		assertEquals(View_UserProfileActivity.class.getName(), next.getComponent().getClassName());
		// Profiles opened from paid lists carry iLounge_step 5.
		assertEquals(5, next.getIntExtra("iLounge_step", -1));
		waitFor(() -> ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("store_heart") == 7);

		// A second tap on a profile already paid for shows no new dialog and opens the profile
		// directly, so it is charged once.
		String shown = dialogMessage();
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		assertEquals(shown, dialogMessage());
		assertEquals(View_UserProfileActivity.class.getName(), started(rt));
	}

	@Test
	public void realTimeDailyLimitBlocksOpenAndRefresh() throws Exception {
		person(2, "서울특별시");
		// The count is stored before the activity is created, so the check in onCreate sees it;
		// the refused refresh leaves it at 10.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("real_time_limit", Context.MODE_PRIVATE).edit().putInt("real_time_limit", 10).commit();
		View_RealTimeListActivity rt = Robolectric.buildActivity(View_RealTimeListActivity.class).setup().get();
		String limit = "실시간 이성보기는 하루 10회까지 이용 가능합니다.\n내일 다시 이용해주세요.";
		assertEquals(limit, dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		rt.findViewById(R.id.ctrl_btn_refresh).performClick();
		assertEquals(limit, dialogMessage());
		assertEquals(10, rt.getSharedPreferences("real_time_limit", Context.MODE_PRIVATE).getInt("real_time_limit", 0));
	}

	@Test
	public void receivedCharmProfileCostsHeartsOnce() throws Exception {
		ParseUser rater = person(2, "서울특별시");
		ParseUser me = person(1, "서울특별시");
		me.put("store_heart", 7);
		me.save();
		// A charm row in the class named by buttonText, from the rater to me; bFirstSegment true
		// opens the received list, which shows it.
		ParseObject charm = new ParseObject(AppConfig.getInstance().buttonText);
		charm.put("username", rater.getUsername());
		charm.put("target_name", me.getUsername());
		charm.put("charm_value", 1);
		charm.save();
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), View_CharmListActivity.class);
		i.putExtra("bFirstSegment", true);
		View_CharmListActivity list = Robolectric.buildActivity(View_CharmListActivity.class, i).setup().get();
		waitFor(() -> list.charms.size() == 1);
		android.widget.GridView grid = list.findViewById(R.id.gridview_charm_list_activity);
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		assertEquals(rater.getUsername() + "님의 프로필을 보시겠습니까?\n\n( 하트 5개 소모 )", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(View_UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("iLounge_step", -1));
		// 7 hearts minus the cost of 5 leaves 2 on the server.
		waitFor(() -> ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("store_heart") == 2);
		String shown = dialogMessage();
		cell.findViewById(R.id.ctrl_profile_img).performClick();
		assertEquals(shown, dialogMessage());
		assertEquals(View_UserProfileActivity.class.getName(), started(list));
	}

	@Test
	public void centerCellsOpenTheirScreens() throws Exception {
		person(1, "서울특별시");
		View_CenterListActivity center = Robolectric.buildActivity(View_CenterListActivity.class).setup().get();
		// Rows 0 to 2 of the center list map to these screens in order.
		Class<?>[] screens = {View_CharmActivity.class, View_RealTimeListActivity.class, View_OtherStoreActivity.class};
		for (int i = 0; i < 3; i++) {
			row(center, R.id.listview_center_list_activity, i).findViewById(R.id.ctrl_layout1).performClick();
			assertEquals(screens[i].getName(), started(center));
		}
		// Changed locally only; the status check reads the current user, so row 1 is blocked with
		// the approval-pending message.
		ParseUser.getCurrentUser().put("member_status", 0);
		row(center, R.id.listview_center_list_activity, 1).findViewById(R.id.ctrl_layout1).performClick();
		assertNull(started(center));
		assertTrue(dialogMessage().startsWith("회원님은 현재 가입승인 대기중 입니다."));
	}

	@Test
	public void centerStoreButtonChecksStatusAndStoreLock() throws Exception {
		person(1, "서울특별시");
		View_CenterListActivity center = Robolectric.buildActivity(View_CenterListActivity.class).setup().get();
		View store = center.findViewById(R.id.ctrl_btn_store);
		store.performClick();
		assertEquals(View_StoreManActivity.class.getName(), started(center));

		// The singleton flag is reset at once so the status check below is reached and later tests
		// run unlocked.
		AppConfig.getInstance().isLocked = true;
		store.performClick();
		assertTrue(dialogMessage().startsWith("이 버전은 상점 이용이 불가능합니다."));
		AppConfig.getInstance().isLocked = false;

		ParseUser.getCurrentUser().put("member_status", 0);
		store.performClick();
		assertNull(started(center));
		assertTrue(dialogMessage().startsWith("회원님은 현재 가입승인 대기중 입니다."));
	}
}
