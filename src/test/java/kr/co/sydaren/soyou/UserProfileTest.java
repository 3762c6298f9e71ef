/*
 * Runs View_UserProfileActivity under Robolectric. Each test seeds users and server rows through
 * the shared case helpers, opens the screen for a target with open(), then checks labels, dialogs,
 * started Intents and server rows. Where a click starts another screen, the test builds that
 * screen from the captured Intent, so report, picture and friend-request flows run end to end.
 * Server effects such as the block row, the report row, the heart balance and the store log only
 * show up some time after the click, so they are polled with waitFor rather than asserted at once.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** View_UserProfileActivity with the report and picture screens it opens. */
public class UserProfileTest extends SocialCase {

	/** The Intent a photo tap in the charm list sends (ProfileListAdapter.openUserProfile). */
	static View_UserProfileActivity open(ParseUser target, int step) throws Exception {
		// Reloads the target by objectId, so the app holds the server copy with every saved field
		// and not the in-memory object.
		app().setTargetUser(ParseUser.getQuery().get(target.getObjectId()));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), View_UserProfileActivity.class);
		// The activity is built with all four extras. entryWithoutExtrasShowsNetworkError shows
		// that an Intent carrying none of them ends in the (code_3485) dialog.
		Bundle b = new Bundle();
		// The step decides album pricing in these tests: step 0 asks 5 hearts, step 3 is free, and
		// step 6 asks 1 heart.
		b.putInt("iLounge_step", step);
		b.putInt("is_hide_friend_request", 0);
		b.putBoolean("bDetailUser", false);
		b.putBoolean("is_xp_hide", false);
		i.putExtras(b);
		return Robolectric.buildActivity(View_UserProfileActivity.class, i).setup().get();
	}

	/** A male viewer already shown the profile-edit reminder, so it does not cover later dialogs. */
	static void reminded() {
		// commit() writes synchronously, so the value is stored before the activity reads it. A
		// test that skips this and has a male viewer gets the reminder, and then finds the counter
		// set to 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("profile_edit_limit", 0).edit().putInt("profile_edit_limit", 10).commit();
	}

	@Test
	public void showsFieldsExtraProfileAndPendingRequest() throws Exception {
		// The expected place "서울 (강남구역삼)" keeps the first two characters of pf_city and drops the
		// last character of pf_city_detail.
		ParseUser target = user(1, 1, "pf_age", 31, "pf_height", 178, "pf_blood", "A", "pf_city", "서울특별시",
				"pf_city_detail", "강남구역삼동", "pf_job", "회사원", "xp_cat", 7, "pf_myintro", "안녕하세요");
		// The extra-profile row is read after the screen opens, hence waitFor on School. Its
		// "등산|*독서" is expected as "등산, 독서", and detail_02, which has no value, as "미입력".
		save(app().avatarUrl, "username", target.getUsername(), "school", "대학교 졸업", "detail_1", "등산|*독서");
		ParseUser me = user(2, 1);
		// A request row from me to the target with result 0 shows the wait button and hides the
		// request button.
		save(app().cityName, "user_nickname", me.getUsername(), "target_nickname", target.getUsername(), "result", 0);
		View_UserProfileActivity a = open(target, 1);
		assertEquals(target.getUsername(), text(a, R.id.ctrl_lb_nickname));
		assertEquals("31", text(a, R.id.ctrl_lb_Age));
		assertEquals("서울 (강남구역삼)", text(a, R.id.ctrl_lb_CityDetail));
		assertEquals("7", text(a, R.id.ctrl_lb_xp_cat));
		assertEquals("안녕하세요", text(a, R.id.ctrl_lb_Profile_MyIntro_text));
		waitFor(() -> text(a, R.id.ctrl_lb_School).equals("대학교 졸업"));
		assertEquals("등산, 독서", text(a, R.id.ctrl_lb_detail_01));
		assertEquals("미입력", text(a, R.id.ctrl_lb_detail_02));
		waitFor(() -> visible(a, R.id.ctrl_btn_wait_request));
		assertFalse(visible(a, R.id.ctrl_btn_friend_request));
	}

	/** Not yet approved: xp from the installation id; no extra row; no request; males get the reminder. */
	@Test
	public void waitingTargetGetsDecodedXpAndMaleViewerGetsReminder() throws Exception {
		ParseUser target = user(2, 0, "pf_city", "부산광역시", "pf_city_detail", "해운대", "InstallationId", "123456789");
		user(1, 1);
		View_UserProfileActivity a = open(target, 1);
		assertEquals("36", text(a, R.id.ctrl_lb_xp_cat));
		assertEquals("90", text(a, R.id.ctrl_lb_xp_love));
		// The reminder appears because reminded() was not called for this male viewer.
		waitForDialog("추가 프로필을 작성해보세요");
		assertEquals(1, a.getSharedPreferences("profile_edit_limit", 0).getInt("profile_edit_limit", 0));
		// No extra-profile row was saved for this target, so School falls back to "미입력".
		waitFor(() -> text(a, R.id.ctrl_lb_School).equals("미입력"));
		waitFor(() -> visible(a, R.id.ctrl_btn_friend_request));
		assertFalse(visible(a, R.id.ctrl_btn_wait_request));
	}

	/** A target who never set a city still opens, with an empty place. */
	@Test
	public void targetWithoutCityOpens() throws Exception {
		ParseUser target = user(2, 1, "pf_age", 28);
		user(1, 1);
		reminded();
		View_UserProfileActivity a = open(target, 1);
		// With no pf_city and no pf_city_detail, both parts are empty and only the space and
		// parentheses are left.
		assertEquals(" ()", text(a, R.id.ctrl_lb_CityDetail));
		assertEquals("28", text(a, R.id.ctrl_lb_Age));
	}

	@Test
	public void entryWithoutExtrasShowsNetworkError() throws Exception {
		ParseUser target = user(1, 1);
		user(2, 1);
		app().setTargetUser(target);
		Robolectric.buildActivity(View_UserProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), View_UserProfileActivity.class)).setup();
		// The dialog is asserted without waiting because it is already shown once setup() returns.
		assertTrue(dialogMessage().contains("(code_3485)"));
	}

	@Test
	public void blockSavesRelationRow() throws Exception {
		ParseUser target = user(2, 1, "pf_city", "서울특별시", "pf_city_detail", "마포구");
		ParseUser me = user(1, 1);
		reminded();
		View_UserProfileActivity a = open(target, 1);
		click(a, R.id.ctrl_btn_block);
		// Item 0 of the block menu blocks; item 1, used in the report test, reports.
		pickItem(0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(target.getUsername() + "님을 차단하였습니다.", dialogMessage());
		// The block is stored as one relation row, with the viewer in m and the target in w.
		waitFor(() -> rows(app().relationTable, "m", me.getUsername()).size() == 1);
		assertEquals(target.getUsername(), rows(app().relationTable, "m", me.getUsername()).get(0).getString("w"));
	}

	@Test
	public void reportIsSavedOnceAndShownAfterwards() throws Exception {
		ParseUser target = user(2, 1, "pf_city", "서울특별시", "pf_city_detail", "마포구");
		ParseUser me = user(2, 1);
		View_UserProfileActivity a = open(target, 1);
		click(a, R.id.ctrl_btn_block);
		pickItem(1);
		Intent sent = waitForStarted(a);
		assertEquals(View_UserReportActivity.class.getName(), sent.getComponent().getClassName());
		View_UserReportActivity r = Robolectric.buildActivity(View_UserReportActivity.class, sent).setup().get();
		assertEquals("신고대상: " + target.getUsername(), text(r, R.id.ctrl_lb_nickname));
		click(r, R.id.ctrl_btn_report);
		assertEquals("신고사유를 선택해주세요.", dialogMessage());
		click(r, R.id.ctrl_spinner_btn_Reason);
		// Reason item 1 is the one saved as "음란성 내용" further down.
		pickItem(1);
		((EditText) r.findViewById(R.id.ctrl_edit_detail)).setText("사진이 부적절합니다");
		click(r, R.id.ctrl_btn_report);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("신고가 접수되었습니다");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
		List<ParseObject> saved = rows(app().hint, "reporter_name", me.getUsername());
		assertEquals(1, saved.size());
		assertEquals(target.getUsername(), saved.get(0).getString("target_name"));
		assertEquals("음란성 내용", saved.get(0).getString("reason"));
		// A second report on the same target shows the stored reason and detail and starts no
		// activity.
		click(a, R.id.ctrl_btn_block);
		pickItem(1);
		waitForDialog("이미 신고처리 되었습니다.\n\n신고사유: 음란성 내용\n신고내용: 사진이 부적절합니다");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Step 0, male viewer: 5 hearts once per person, then free; the picture screen shows the photo. */
	@Test
	public void albumPreviewIsPaidOnceThenFree() throws Exception {
		ParseUser target = user(2, 1, "pf_city", "서울특별시", "pf_city_detail", "마포구", "imgFile1", photo());
		// Starts at 12 hearts, so the 5-heart preview leaves 7 on the server.
		ParseUser me = user(1, 1, "store_heart", 12);
		reminded();
		View_UserProfileActivity a = open(target, 0);
		click(a, R.id.ctrl_btn_picture1);
		waitForDialog("( 하트 5개 소모 )");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent sent = waitForStarted(a);
		assertEquals(1, sent.getIntExtra("iPhoto_select", 0));
		assertEquals(target.getUsername(), app().getPartnerUser().getUsername());
		waitFor(() -> ParseUser.getQuery().get(me.getObjectId()).getInt("store_heart") == 7);
		waitFor(() -> rows(app().storeTable, "user_nickname", me.getUsername()).size() == 1);
		ParseObject log = rows(app().storeTable, "user_nickname", me.getUsername()).get(0);
		assertEquals("앨범보기", log.getString("product_name"));
		assertEquals(target.getUsername(), log.getString("product_desc"));
		assertEquals(5, log.getInt("heart_use"));
		// The second tap opens the picture screen straight away, with no confirm dialog, because
		// this viewer already paid for this target.
		click(a, R.id.ctrl_btn_picture1);
		assertEquals(View_ImagePictureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The captured Intent from the paid tap, with iPhoto_select 1, drives the picture screen,
		// which must load a drawable for the seeded photo.
		View_ImagePictureActivity p = Robolectric.buildActivity(View_ImagePictureActivity.class, sent).setup().get();
		waitFor(() -> ((ImageView) p.findViewById(R.id.ctrl_img_picture)).getDrawable() != null);
	}

	@Test
	public void albumFreeOnStepsTwoToFiveRefusedWithoutHeartsOrWhileWaiting() throws Exception {
		ParseUser target = user(1, 1, "pf_city", "서울특별시", "pf_city_detail", "마포구");
		user(2, 1);
		View_UserProfileActivity free = open(target, 3);
		click(free, R.id.ctrl_btn_picture2);
		assertEquals(2, shadowOf(free).getNextStartedActivity().getIntExtra("iPhoto_select", 0));
		// At step 6 the 1-heart charge is confirmed first; a viewer with no store_heart then gets
		// the shortage message and no screen starts.
		View_UserProfileActivity paid = open(target, 6);
		click(paid, R.id.ctrl_btn_picture1);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("앨범 미리보기를 위한 하트가 부족합니다!\n( 하트 1개 필요 )", dialogMessage());
		assertNull(shadowOf(paid).getNextStartedActivity());
		// Only the in-memory current user is changed. The waiting-member refusal then comes
		// straight on the tap, before any heart dialog.
		ParseUser.getCurrentUser().put("member_status", 0);
		click(paid, R.id.ctrl_btn_picture1);
		assertTrue(dialogMessage().startsWith("회원님은 현재 가입승인 대기중 입니다."));
	}

	@Test
	public void friendRequestOpensRequestPopup() throws Exception {
		ParseUser target = user(2, 1, "pf_city", "서울특별시", "pf_city_detail", "마포구");
		user(1, 1);
		reminded();
		View_UserProfileActivity a = open(target, 1);
		waitFor(() -> visible(a, R.id.ctrl_btn_friend_request));
		click(a, R.id.ctrl_btn_friend_request);
		// The request popup starts synchronously on the click, so no waitFor is needed. The
		// profile finishes itself, and NO_HISTORY keeps the popup out of the back stack.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(View_FriendRequestActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(0, sent.getIntExtra("iPopupType", -1));
		assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertEquals(target.getUsername(), app().getPartnerUser().getUsername());
		assertTrue(a.isFinishing());
	}
}
