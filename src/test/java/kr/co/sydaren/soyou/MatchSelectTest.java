/*
 * Tests the lounge select screen and its step popups for steps 0 to 3. makePair saves two women
 * and a man, writes the women's records to him for steps above 0, and seeds AppConfig with the
 * pair, as the lounge would, before the screen is built with the step extra. A test taps a photo
 * or the action list to open a popup, fills spinners or an answer, confirms, and then polls Parse.
 * For steps 0 to 2 it checks the records marked 2 for the chosen person and 1 for the other, the
 * new sent records, relation rows, experience counters and hearts; for step 3 it checks the friend
 * rows in the userPhone class. Each flow ends in closeDialogAndCheckBroadcast, which expects the
 * popup to finish and exactly one delete broadcast.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Lounge select screen and its step popups, started with the state the lounge sets (LoungeListAdapter). */
public class MatchSelectTest extends AppTestCase {
	ParseUser a, b, me;
	ParseObject recA, recB;
	/**
	 * Counts only popup_delete_ok broadcasts; each test expects 1 at the end.
	 */
	int broadcasts;

	/** Two women A and B (A first in the cell), me a man; for steps > 0 the rows they sent me. */
	void makePair(int step) throws Exception {
		a = person("A");
		b = person("B");
		// me is saved after a and b, and record reads me, so records must be written after this
		// point.
		me = signUpUser(1, 1);
		me.put("pf_city", "서울특별시");
		me.put("pf_wonder", "my question");
		me.put("store_heart", 5);
		me.save();
		AppConfig cfg = AppConfig.getInstance();
		// At step 0 no records exist and recA and recB stay null.
		if (step > 0) {
			// Ment numbers 3 and 5 produce the two different labels shown after each phrase on the
			// step-1 screen.
			recA = record(a, "phraseA", 3, step);
			recB = record(b, "phraseB", 5, step);
			// The select screen shows a first and b second; each person's record is kept in
			// AppConfig next to them.
			cfg.setMatchObject(recA);
			cfg.setChatRoom(recB);
		}
		cfg.setPartnerUser(a);
		cfg.setMyUser(b);
		// The finished row starts at -1; completing a flow copies the selected row 0 into it,
		// which the close check asserts.
		cfg.setFinishedRow(-1);
		cfg.setSelectedRow(0);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				if ("popup_delete_ok".equals(i.getStringExtra("get_popup_data"))) broadcasts++;
			}
		}, new IntentFilter("lounge_popup_delete"));
	}

	static ParseUser person(String tag) throws Exception {
		ParseUser u = signUpUser(2, 1);
		u.put("pf_myintro", "intro" + tag);
		u.put("pf_wonder", "wonder" + tag);
		u.put("pf_age", 25);
		u.save();
		return u;
	}

	ParseObject record(ParseUser from, String phrase, int ment, int step) throws Exception {
		ParseObject r = new ParseObject(AppConfig.getInstance().classPrefix);
		r.put("user_nickname", from.getUsername());
		r.put("target_nickname", me.getUsername());
		r.put("string_ment1", phrase);
		r.put("ment_number", ment);
		r.put("lounge_step", step);
		r.put("is_new_lounge", true);
		r.save();
		return r;
	}

	static View_SelectActivity select(int step) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), View_SelectActivity.class);
		// The step arrives as the iStepLounge extra; the screen picks its popups and texts from
		// it.
		i.putExtra("iStepLounge", step);
		return Robolectric.buildActivity(View_SelectActivity.class, i).setup().get();
	}

	/** Taps a photo (or a button) and starts the screen it opens. */
	static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) throws Exception {
		// Rebuilding the popup from the started intent carries its extras over.
		from.findViewById(viewId).performClick();
		Intent next = waitForStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** "둘다선택" from the select screen's action list, confirmed. */
	static Activity bothSelect(View_SelectActivity sel, Class<? extends Activity> cls) throws Exception {
		// Index 0 of the action list is both-select and index 1 is give-up; iPopupType 1 marks the
		// both-select chain.
		pick(sel, R.id.ctrl_btn_select_all, 0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(sel).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("iPopupType", -1));
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	List<ParseObject> sentRows() throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
		q.whereEqualTo("user_nickname", me.getUsername());
		// Sorted by creation time so that, with two sent rows, their order follows the order of
		// the writes.
		q.orderByAscending("createdAt");
		return q.find();
	}

	/** Pressing the dialog's OK closes the popup and tells the lounge the pair is done. */
	void closeDialogAndCheckBroadcast(Activity popup) {
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(popup.isFinishing());
		assertEquals(1, broadcasts);
		assertEquals(0, AppConfig.getInstance().getFinishedRow());
	}

	@Test
	public void step1ShowsBothAndSelectingTheSecondMarksBothRecords() throws Exception {
		makePair(1);
		View_SelectActivity sel = select(1);
		// The first slot shows a's name, matching the partner user set in makePair.
		assertEquals(a.getUsername(), text(sel, R.id.ctrl_lb_nickname_first));
		assertTrue(text(sel, R.id.ctrl_lb_Profile_MyIntro_text_first).contains("phraseA\n( 설렘 )"));
		assertTrue(text(sel, R.id.ctrl_lb_Profile_MyIntro_text_second).contains("phraseB\n( 친구 )"));

		// Tapping b's photo opens the popup and finishes the select screen.
		View_Select_FirstPopupActivity pop = open(sel, R.id.ctrl_pfImage_second, View_Select_FirstPopupActivity.class);
		assertTrue(sel.isFinishing());
		assertEquals("introB", text(pop, R.id.ctrl_lb_Profile_MyIntro_text));
		assertEquals("1단계 선택", text(pop, R.id.ctrl_text_navigation_title));
		// The second spinner's index becomes ment_number (2 here), while the phrase comes from the
		// first spinner's entry.
		pick(pop, R.id.ctrl_spinner_btn_ment_first, 3);
		pick(pop, R.id.ctrl_spinner_btn_ment_second, 2);
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		waitForDialog(b.getUsername() + "님을 선택하였습니다.");
		// The unchosen record is updated asynchronously, so it is polled before the chosen one is
		// read.
		waitFor(() -> fetched(recA).getInt("is_result_selected") == 1);

		// Marks go crosswise: the chosen record gets 2 and the other's name, and the other record
		// gets 1 and the chosen name.
		ParseObject chosen = fetched(recB), other = fetched(recA);
		assertEquals(2, chosen.getInt("is_result_selected"));
		assertEquals(a.getUsername(), chosen.getString("mr_name"));
		assertEquals(1, other.getInt("is_result_selected"));
		assertEquals(b.getUsername(), other.getString("mr_name"));
		List<ParseObject> rows = sentRows();
		assertEquals(1, rows.size());
		assertEquals(b.getUsername(), rows.get(0).getString("target_nickname"));
		assertEquals(a.getUsername(), rows.get(0).getString("tr_name"));
		assertEquals("훈훈한", rows.get(0).getString("string_ment1"));
		// The new record moves one step on: 1 becomes 2.
		assertEquals(2, rows.get(0).getInt("lounge_step"));
		assertEquals(2, rows.get(0).getInt("ment_number"));
		// xp_total and xp_friend each rise to 1 for this selection.
		waitFor(() -> fetched(me).getInt("xp_total") == 1);
		assertEquals(1, fetched(me).getInt("xp_friend"));
		closeDialogAndCheckBroadcast(pop);
	}

	@Test
	public void step0SelectWritesRelationRowsAndFirstRecord() throws Exception {
		makePair(0);
		View_SelectActivity sel = select(0);
		assertEquals("introA", text(sel, R.id.ctrl_lb_Profile_MyIntro_text_first));
		View_Select_FirstPopupActivity pop = open(sel, R.id.ctrl_pfImage_first, View_Select_FirstPopupActivity.class);
		assertEquals("introA", text(pop, R.id.ctrl_lb_Profile_MyIntro_text));
		// OK without spinner choices is refused with a prompt and writes nothing.
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		assertEquals("빈칸을 클릭하여 상대방의 이미지를 선택해 주세요.", dialogMessage());
		pick(pop, R.id.ctrl_spinner_btn_ment_first, 5);
		pick(pop, R.id.ctrl_spinner_btn_ment_second, 0);
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		waitForDialog(a.getUsername() + "님을 선택하였습니다.");

		List<ParseObject> rows = sentRows();
		assertEquals(1, rows.size());
		assertEquals(a.getUsername(), rows.get(0).getString("target_nickname"));
		assertEquals(b.getUsername(), rows.get(0).getString("tr_name"));
		assertEquals(1, rows.get(0).getInt("lounge_step"));
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().dayKey);
		q.whereEqualTo("u", me.getUsername());
		// Step 0 writes two rows in the dayKey class for me, one per woman, as the give-up test's
		// filter on i shows.
		waitFor(() -> q.count() == 2);
		closeDialogAndCheckBroadcast(pop);
	}

	@Test
	public void step1BothSelectNeedsTenHeartsAndWritesTwoRows() throws Exception {
		makePair(1);
		Activity first = bothSelect(select(1), View_Select_FirstPopupActivity.class);
		assertEquals("introA", text(first, R.id.ctrl_lb_Profile_MyIntro_text));
		pick(first, R.id.ctrl_spinner_btn_ment_first, 1);
		pick(first, R.id.ctrl_spinner_btn_ment_second, 4);
		View_Select_FirstPopupActivity second = open(first, R.id.ctrl_btn_ok_02, View_Select_FirstPopupActivity.class);
		assertEquals("introB", text(second, R.id.ctrl_lb_Profile_MyIntro_text));
		pick(second, R.id.ctrl_spinner_btn_ment_first, 2);
		pick(second, R.id.ctrl_spinner_btn_ment_second, 6);
		second.findViewById(R.id.ctrl_btn_ok_03).performClick();
		// 5 hearts is short of the 10 that both-select costs here.
		assertEquals("이성을 둘다 선택하기 위한 하트가 부족합니다.", dialogMessage());

		me.put("store_heart", 15);
		me.save();
		second.findViewById(R.id.ctrl_btn_ok_03).performClick();
		waitForDialog("이성이 둘다 선택 되었습니다.");
		waitFor(() -> fetched(recA).getInt("is_result_selected") == 2 && fetched(recB).getInt("is_result_selected") == 2);
		List<ParseObject> rows = sentRows();
		assertEquals(2, rows.size());
		// b's row is written first, then a's; each row's ment_number equals its second-spinner
		// index (6 and 4).
		assertEquals(b.getUsername(), rows.get(0).getString("target_nickname"));
		assertEquals("천천히 알아가고 싶은", rows.get(0).getString("string_ment1"));
		assertEquals(6, rows.get(0).getInt("ment_number"));
		assertEquals(a.getUsername(), rows.get(1).getString("target_nickname"));
		assertEquals("알아가고 싶은", rows.get(1).getString("string_ment1"));
		assertEquals(4, rows.get(1).getInt("ment_number"));
		// 15 - 10 = 5 hearts left on the server.
		waitFor(() -> fetched(me).getInt("store_heart") == 5);
		closeDialogAndCheckBroadcast(second);
	}

	@Test
	public void step2AnswerSelectsTheTappedPerson() throws Exception {
		makePair(2);
		View_SelectActivity sel = select(2);
		View_Select_NextPopupActivity pop = open(sel, R.id.ctrl_pfImage_first, View_Select_NextPopupActivity.class);
		// At step 2 the popup shows A's question, not her intro.
		assertEquals("wonderA", text(pop, R.id.ctrl_lb_Profile_MyIntro_text));
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		// An empty answer is refused; the answer needs at least 2 characters.
		assertEquals("상대방 질문에 대한 답변을 2글자 이상 써주세요.", dialogMessage());
		((EditText) pop.findViewById(R.id.ctrl_edit_answer)).setText("my answer");
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		waitForDialog(a.getUsername() + "님을 선택하였습니다.");

		assertEquals(2, fetched(recA).getInt("is_result_selected"));
		assertEquals(b.getUsername(), fetched(recA).getString("mr_name"));
		waitFor(() -> fetched(recB).getInt("is_result_selected") == 1);
		assertEquals(a.getUsername(), fetched(recB).getString("mr_name"));
		List<ParseObject> rows = sentRows();
		assertEquals(1, rows.size());
		assertEquals(a.getUsername(), rows.get(0).getString("target_nickname"));
		// The typed answer becomes the new record's phrase at step 3, and xp_love rises to 1.
		assertEquals("my answer", rows.get(0).getString("string_ment1"));
		assertEquals(3, rows.get(0).getInt("lounge_step"));
		waitFor(() -> fetched(me).getInt("xp_love") == 1);
		closeDialogAndCheckBroadcast(pop);
	}

	List<ParseObject> friendRows() throws Exception {
		// Friend rows in the userPhone class whose target is me.
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
		q.whereEqualTo("target_nickname", me.getUsername());
		return q.find();
	}

	@Test
	public void step3SelectMakesFriendsWithTheTappedPerson() throws Exception {
		makePair(3);
		View_SelectActivity sel = select(3);
		// At step 3 the first slot shows a's phrase as the answer to my question.
		assertEquals("내 질문의 답변 : \nphraseA", text(sel, R.id.ctrl_lb_Profile_MyIntro_text_first));
		View_Select_NextPopupActivity pop = open(sel, R.id.ctrl_pfImage_second, View_Select_NextPopupActivity.class);
		assertEquals("introB", text(pop, R.id.ctrl_lb_Profile_MyIntro_text));
		assertEquals("phraseB", text(pop, R.id.ctrl_edit_answer));
		// The popup shows my question from my pf_wonder.
		assertEquals("나의질문 : my question", text(pop, R.id.ctrl_desc_02));
		pop.findViewById(R.id.ctrl_btn_ok).performClick();
		waitForDialog(b.getUsername() + "님과 친구가 되었습니다.");

		assertEquals(2, fetched(recB).getInt("is_result_selected"));
		waitFor(() -> fetched(recA).getInt("is_result_selected") == 1);
		// Making friends writes one row in each direction between me and b.
		waitFor(() -> friendRows().size() == 1);
		assertEquals(b.getUsername(), friendRows().get(0).getString("user_nickname"));
		ParseQuery<ParseObject> mine = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
		mine.whereEqualTo("user_nickname", me.getUsername());
		waitFor(() -> mine.count() == 1);
		assertEquals(b.getUsername(), mine.getFirst().getString("target_nickname"));
		closeDialogAndCheckBroadcast(pop);
	}

	@Test
	public void step3BothSelectNeedsTwentyHeartsAndMakesTwoFriends() throws Exception {
		makePair(3);
		// 25 hearts minus the cost of 20 for both friends leaves the 5 checked below.
		me.put("store_heart", 25);
		me.save();
		Activity first = bothSelect(select(3), View_Select_NextPopupActivity.class);
		assertEquals("phraseA", text(first, R.id.ctrl_edit_answer));
		View_Select_NextPopupActivity second = open(first, R.id.ctrl_btn_ok_02, View_Select_NextPopupActivity.class);
		assertEquals("phraseB", text(second, R.id.ctrl_edit_answer));
		second.findViewById(R.id.ctrl_btn_ok_03).performClick();
		waitForDialog("두명의 친구가 친구목록에 추가 되었습니다.");
		waitFor(() -> fetched(recA).getInt("is_result_selected") == 2 && fetched(recB).getInt("is_result_selected") == 2);
		waitFor(() -> friendRows().size() == 2);
		waitFor(() -> fetched(me).getInt("store_heart") == 5);
		closeDialogAndCheckBroadcast(second);
	}

	@Test
	public void giveUpAtStep1MarksBothRecordsCrosswise() throws Exception {
		makePair(1);
		View_SelectActivity sel = select(1);
		// Give-up is action-list index 1; it marks both records 1 and writes each woman's name
		// into the other's mr_name.
		pick(sel, R.id.ctrl_btn_select_all, 1);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("선택포기 완료!", dialogMessage());
		waitFor(() -> fetched(recA).getInt("is_result_selected") == 1 && fetched(recB).getInt("is_result_selected") == 1);
		assertEquals(b.getUsername(), fetched(recA).getString("mr_name"));
		assertEquals(a.getUsername(), fetched(recB).getString("mr_name"));
		closeDialogAndCheckBroadcast(sel);
	}

	@Test
	public void giveUpAtStep0WritesRelationRows() throws Exception {
		makePair(0);
		View_SelectActivity sel = select(0);
		pick(sel, R.id.ctrl_btn_select_all, 1);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().dayKey);
		q.whereEqualTo("u", me.getUsername());
		// Give-up at step 0 still writes the two relation rows, one per woman.
		q.whereContainedIn("i", java.util.Arrays.asList(a.getUsername(), b.getUsername()));
		waitFor(() -> q.count() == 2);
		closeDialogAndCheckBroadcast(sel);
	}

	@Test
	public void detailOpensProfileAndWaitingMemberGetsNotice() throws Exception {
		makePair(1);
		View_SelectActivity sel = select(1);
		sel.findViewById(R.id.ctrl_btn_pf_detail_second).performClick();
		Intent next = shadowOf(sel).getNextStartedActivity();
		assertEquals(View_UserProfileActivity.class.getName(), next.getComponent().getClassName());
		// The detail button opens the profile with iLounge_step equal to the screen's step, here
		// 1, after setting b as target user.
		assertEquals(1, next.getIntExtra("iLounge_step", -1));
		assertEquals(b, AppConfig.getInstance().getTargetUser());

		// Changed locally only; the action list is blocked with the approval-pending message.
		ParseUser.getCurrentUser().put("member_status", 0);
		sel.findViewById(R.id.ctrl_btn_select_all).performClick();
		assertTrue(dialogMessage().startsWith("회원님은 현재 가입승인 대기중 입니다."));
	}
}
