/*
 * Each test signs up users and seeds rows on the shared local server, opens the charm screens with
 * Robolectric and drives them by clicks. Each test then waits on AppConfig.pendingRecords or
 * server rows until the expected state appears. Random ages keep each test's candidate rows from
 * matching rows left by other tests. rate and rated work together: each answer is clicked only
 * after the previous ones are recorded in pendingRecords and the button is enabled again. Profile
 * taps are checked through the started Intent's iLounge_step and AppConfig's target user.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** View_CharmActivity (rating) and View_CharmListActivity (received / sent likes). */
public class CharmTest extends SocialCase {

	/**
	 * Candidates of the other gender in the pool class the rater's gender reads, with a unique age
	 * so no other test's rows match. The query picks city group 0 or 1 at random for a rater in
	 * 서울특별시: each candidate has a row in both.
	 */
	static List<String> candidates(String pool, int gender, int count, int age) throws Exception {
		// One uploaded photo is shared as imgFile1 by all candidates.
		ParseFile photo = photo();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ParseUser u = user(gender, 1, "pf_age", age, "pf_height", 170, "pf_job", "회사원", "imgFile1", photo);
			names.add(u.getUsername());
			// Two pool rows per candidate, one per city group, so the randomly chosen group always
			// finds every candidate; count 6 gives 12 rows for 6 users.
			for (int group = 0; group < 2; group++)
				save(pool, "username", u.getUsername(), "member_status", 1, "join_member", 1, "lounge_count", 0,
						"pf_age", age, "city_group", group, "charm_total", 0);
		}
		// candidates must have joined more than two days before the session started
		app().setSessionStart(new Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000));
		return names;
	}

	/**
	 * Counts entries whose charm_value is no longer 999, which the tests use as the number of
	 * answers given; the copy lets the loop walk a snapshot while the activity changes the list.
	 */
	static int rated() {
		int n = 0;
		for (HashMap<String, Object> item : new ArrayList<>(AppConfig.pendingRecords))
			if ((int) item.get("charm_value") != 999) n++;
		return n;
	}

	/**
	 * The fourth answer, for example, waits for rated() to be 3 and the button to be enabled
	 * before clicking.
	 */
	static void rate(View_CharmActivity a, int button, int done) throws Exception {
		waitFor(() -> rated() == done && a.findViewById(button).isEnabled());
		click(a, button);
	}

	/** A woman rates a batch of six varied answers: rows saved, candidates updated, 2 hearts paid. */
	@Test
	public void womanRatesBatchAndGetsHearts() throws Exception {
		// Gives an age from 3000 to 7999, so the query in this test can only match the rows seeded
		// by this test.
		int age = 3000 + new Random().nextInt(5000);
		List<String> names = candidates(app().dateKey, 1, 6, age);
		ParseUser me = user(2, 1, "pf_age", age, "pf_city", "서울특별시");
		View_CharmActivity a = Robolectric.buildActivity(View_CharmActivity.class).setup().get();
		// "6 / 6" means the whole batch of six candidates has loaded.
		waitFor(() -> text(a, R.id.ctrl_lb_remain_count).equals("6 / 6"));
		click(a, R.id.ctrl_img_first);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(5, profile.getIntExtra("iLounge_step", 0));
		assertTrue(names.contains(app().getTargetUser().getUsername()));
		int[] answers = {R.id.ctrl_btn_charm_like, R.id.ctrl_btn_charm_like, R.id.ctrl_btn_charm_hate,
				R.id.ctrl_btn_charm_hate, R.id.ctrl_btn_charm_nomal, R.id.ctrl_btn_charm_nomal};
		// Two likes, two hates, then two normal answers, each waiting for the ones before it.
		for (int i = 0; i < answers.length; i++) rate(a, answers[i], i);
		waitForDialog("매력평가 보상으로 하트 2개를 지급받았습니다.");
		// charm_count is 1 after the first finished batch.
		assertEquals(1, a.getSharedPreferences("charm_count", 0).getInt("charm_count", 0));
		waitFor(() -> ParseUser.getQuery().get(me.getObjectId()).getInt("store_heart") == 2);
		waitFor(() -> rows(app().buttonText, "username", me.getUsername()).size() == 6);
		List<ParseObject> given = rows(app().buttonText, "username", me.getUsername());
		int likes = 0;
		for (ParseObject g : given) if (g.getInt("charm_value") == 1) likes++;
		assertEquals(2, likes);
		// Of the 12 rows only the six in the picked group get charm_total 1, one per candidate.
		waitFor(() -> rows(app().dateKey, "pf_age", age).stream().filter(r -> r.getInt("charm_total") == 1).count() == 6);
		int cnt = 0;
		for (ParseObject r : rows(app().dateKey, "pf_age", age)) cnt += r.getInt("charm_cnt");
		// Two likes at 2 each, two hates at -1 each and two normal answers at 1 each sum to 4.
		assertEquals(2 * 2 - 1 - 1 + 1 + 1, cnt);
	}

	/** A man's uniform batch is refused (no updates); then the daily limit (2 batches of 20) stops him. */
	@Test
	public void uniformAnswersRefusedThenDailyLimit() throws Exception {
		int age = 3000 + new Random().nextInt(5000);
		candidates(app().nickname, 2, 1, age);
		user(1, 1, "pf_age", age, "pf_city", "서울특별시");
		// Counts one batch as already done today, so this batch is the second.
		RuntimeEnvironment.getApplication().getSharedPreferences("charm_count", 0).edit().putInt("charm_count", 1).commit();
		View_CharmActivity a = Robolectric.buildActivity(View_CharmActivity.class).setup().get();
		waitFor(() -> text(a, R.id.ctrl_lb_remain_count).equals("1 / 1"));
		// A one-candidate batch answered "like" counts as uniform, so it is refused and no pool
		// row is updated.
		rate(a, R.id.ctrl_btn_charm_like, 0);
		waitForDialog("회원님의 평가는 반영되지 않습니다.");
		for (ParseObject r : rows(app().nickname, "pf_age", age)) assertEquals(0, r.getInt("charm_total"));
		// Once the batch is cleared, the next tap reaches the daily limit check, which the second
		// batch has used up.
		waitFor(() -> AppConfig.pendingRecords.isEmpty());
		click(a, R.id.ctrl_btn_charm_like);
		assertEquals("매력 평가하기는 하루 40회까지만 이용 가능합니다.\n\n내일 다시 이용해주세요.", dialogMessage());
	}

	/** Received likes (charm_value 1 only) in a grid that opens the profile for a heart; no sent likes shows the end image. */
	@Test
	public void receivedAndSentLikeLists() throws Exception {
		// Only fan's row has charm_value 1, so the received grid holds exactly one cell; other's 0
		// row is left out.
		ParseUser fan = user(1, 1, "pf_age", 33, "pf_job", "교사");
		ParseUser other = user(1, 1);
		// Three hearts cover the one-heart profile view.
		ParseUser me = user(2, 1, "pf_age", 9000 + new Random().nextInt(900), "pf_city", "서울특별시", "store_heart", 3);
		save(app().buttonText, "username", fan.getUsername(), "target_name", me.getUsername(), "charm_value", 1);
		save(app().buttonText, "username", other.getUsername(), "target_name", me.getUsername(), "charm_value", 0);
		View_CharmActivity charm = Robolectric.buildActivity(View_CharmActivity.class).setup().get();
		click(charm, R.id.ctrl_btn_charm_give);
		View_CharmListActivity got = Robolectric.buildActivity(View_CharmListActivity.class,
				shadowOf(charm).getNextStartedActivity()).setup().get();
		assertEquals("내가 받은 매력평가", text(got, R.id.ctrl_lb_title));
		GridView grid = got.findViewById(R.id.gridview_charm_list_activity);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		// Tapping a cell's photo asks for the heart before the profile opens.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.ctrl_profile_img).performClick();
		assertTrue(dialogMessage().endsWith("프로필을 보시겠습니까?\n\n( 하트 1개 소모 )"));
		pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, shadowOf(got).getNextStartedActivity().getIntExtra("iLounge_step", 0));
		assertEquals(fan.getUsername(), app().getTargetUser().getUsername());
		click(charm, R.id.ctrl_btn_charm_send);
		Intent sent = shadowOf(charm).getNextStartedActivity();
		// The send button opens the list with bFirstSegment false, the sent side.
		assertFalse(sent.getBooleanExtra("bFirstSegment", true));
		View_CharmListActivity mine = Robolectric.buildActivity(View_CharmListActivity.class, sent).setup().get();
		// me has sent no likes, so the end image appears, using the sent-side drawable.
		waitFor(() -> visible(mine, R.id.charm_view_img_end));
		assertEquals(R.drawable.charm_view_img_end_send,
				shadowOf(((ImageView) mine.findViewById(R.id.charm_view_img_end)).getDrawable()).getCreatedFromResId());
	}
}
