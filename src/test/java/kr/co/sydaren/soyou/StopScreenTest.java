/*
 * Exercises View_StopActivity and View_Stop_SettingActivity for a signed-up user whose gender and
 * member status decide the image, the visible buttons and the server rows the screen rewrites.
 * Tests seed users and rows through SocialCase helpers, build the activity with Robolectric and
 * poll the server with waitFor until the activity's background saves land. Tests that change
 * AppConfig fields or static flags put them back in finally blocks, because AppConfig is one
 * shared instance that later tests read too.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** View_StopActivity (not approved / stopped members) and View_Stop_SettingActivity. */
public class StopScreenTest extends SocialCase {

	/**
	 * setup() runs create, start and resume, so the user fetch and any dialogs start before the
	 * test goes on.
	 */
	static View_StopActivity stop() {
		return Robolectric.buildActivity(View_StopActivity.class).setup().get();
	}

	/** The status image, once the user fetch has set it. */
	static int image(Activity a) throws Exception {
		// The drawable is set only after the user fetch, so the wait is needed;
		// getCreatedFromResId gives the resource id for comparing with R.drawable constants.
		ImageView view = a.findViewById(R.id.ctrl_img_stop_view);
		waitFor(() -> view.getDrawable() != null);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Waiting man: his image, his pool row synced to status 0, the trial button and the guide link. */
	@Test
	public void waitingManSyncsPoolRowAndTriesLounge() throws Exception {
		ParseUser me = user(1, 0);
		// A pool row with status 5 and join_member 5; the screen must bring both down to 0 for
		// this user.
		ParseObject pool = save(app().dateKey, "username", me.getUsername(), "member_status", 5, "join_member", 5);
		View_StopActivity a = stop();
		// fetch() is run on every poll so the row is reread from the server each time.
		waitFor(() -> pool.fetch().getInt("join_member") == 0);
		assertEquals(0, pool.getInt("member_status"));
		assertEquals(R.drawable.stop_view_background_wait00_r01_u08, image(a));
		click(a, R.id.ctrl_btn_simulation);
		Intent lounge = shadowOf(a).getNextStartedActivity();
		assertEquals(View_LoungeActivity.class.getName(), lounge.getComponent().getClassName());
		// The trial button must start the lounge with FLAG_ACTIVITY_CLEAR_TASK set.
		assertTrue((lounge.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		click(a, R.id.ctrl_btn_well_picture);
		assertEquals("https://blog.example/guide", shadowOf(a).getNextStartedActivity().getDataString());
	}

	/** A lounge result (join_member 4) is copied to the user and the lounge row is marked consumed. */
	@Test
	public void loungeResultIsCopiedToUser() throws Exception {
		// The lounge row carries join_member 4 and pf_help 1; the user points to it through
		// lounge_counter_id.
		ParseObject lounge = save(app().nickname, "join_member", 4, "pf_help", 1);
		ParseUser me = user(2, 2, "lounge_counter_id", lounge.getObjectId(), "pf_city", "서울특별시");
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0).edit()
				.putString("user_password", "pw1234").commit();
		View_StopActivity a = stop();
		// join_member -1 marks the row consumed, and its member_status must now read 4.
		waitFor(() -> lounge.fetch().getInt("join_member") == -1);
		assertEquals(4, lounge.getInt("member_status"));
		assertEquals(R.drawable.stop_view_background_wait02_r02_u08, image(a));
		// The copy to the user is saved later, so the test waits for status 4 before checking
		// help_ment and pf_help.
		waitFor(() -> ParseUser.getQuery().get(me.getObjectId()).getInt("member_status") == 4);
		ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
		assertEquals("프로필", saved.getString("help_ment"));
		assertEquals(1, saved.getInt("pf_help"));
	}

	/** Status 10 hides the guide; while the profile change is locked the pool row gets 3. */
	@Test
	public void status10HidesGuideAndPoolRowGets3WhileChangeLocked() throws Exception {
		// change3_time set to now is the locked-change case named above.
		ParseUser me = user(2, 10, "change3_time", new Date());
		ParseObject pool = save(app().nickname, "username", me.getUsername(), "member_status", 10);
		View_StopActivity a = stop();
		waitFor(() -> pool.fetch().getInt("member_status") == 3);
		assertEquals(R.drawable.stop_view_background_wait10_u08, image(a));
		assertTrue(!visible(a, R.id.ctrl_btn_well_picture));
	}

	/**
	 * With attendancePending set, the screen first shows the attendance message; confirming it
	 * must show the sourceKey text next and clear the flag.
	 */
	@Test
	public void messageThenNotice() throws Exception {
		user(1, 3);
		// sourceKey belongs to the shared AppConfig, so its old value is restored in the finally
		// block.
		String notice = app().sourceKey;
		try {
			AppConfig.attendancePending = true;
			app().setAttendanceTitle("안내");
			app().setAttendanceMessage("점검 예정입니다");
			app().sourceKey = "새 공지입니다";
			stop();
			assertEquals("점검 예정입니다", dialogMessage());
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("새 공지입니다", dialogMessage());
			assertTrue(!AppConfig.attendancePending);
		} finally {
			AppConfig.attendancePending = false;
			app().setAttendanceTitle(null);
			app().setAttendanceMessage(null);
			app().sourceKey = notice;
		}
	}

	/**
	 * Status 3 gives its own image; the second tab opens the settings and finishes the screen, the
	 * first tab starts the stop screen again, and back asks before quitting.
	 */
	@Test
	public void tabsAndQuit() throws Exception {
		user(1, 3);
		View_StopActivity a = stop();
		assertEquals(R.drawable.stop_view_background_wait03_u08, image(a));
		click(a, R.id.tabbar_btn_stop_02);
		assertEquals(View_Stop_SettingActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
		View_StopActivity b = stop();
		click(b, R.id.tabbar_btn_stop_01);
		assertEquals(View_StopActivity.class.getName(), started(b));
		View_StopActivity c = stop();
		c.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
	}

	@Test
	public void settingsButtonsAndLockedStore() throws Exception {
		// store_heart 7 must appear as the text "7"; for this user all three store layouts stay
		// hidden.
		user(2, 0, "store_heart", 7);
		View_Stop_SettingActivity s = Robolectric.buildActivity(View_Stop_SettingActivity.class).setup().get();
		assertEquals("7", text(s, R.id.ctrl_lb_heart));
		assertTrue(text(s, R.id.ctrl_lb_version).startsWith("버전정보 : "));
		assertTrue(!visible(s, R.id.layout_store) && !visible(s, R.id.layout_free_store) && !visible(s, R.id.layout_store_paylist));
		click(s, R.id.ctrl_btn_my_profile);
		assertEquals(View_Setting_UserProfileActivity.class.getName(), started(s));
		click(s, R.id.ctrl_btn_tutorial);
		assertEquals(View_Setting_WaitActivity.class.getName(), started(s));
		click(s, R.id.ctrl_btn_login_info);
		assertEquals(View_Setting_LoginInfoActivity.class.getName(), started(s));
		click(s, R.id.ctrl_btn_store);
		assertEquals(View_StoreManActivity.class.getName(), started(s));
		click(s, R.id.tabbar_btn_stop_01);
		assertEquals(View_StopActivity.class.getName(), started(s));
		// With isLocked set, the store button shows the refusal dialog, and confirming it finishes
		// the settings screen.
		boolean locked = app().isLocked;
		try {
			app().isLocked = true;
			View_Stop_SettingActivity t = Robolectric.buildActivity(View_Stop_SettingActivity.class).setup().get();
			click(t, R.id.ctrl_btn_store);
			assertTrue(dialogMessage().startsWith("이 버전은 상점 이용이 불가능합니다."));
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertTrue(t.isFinishing());
		} finally {
			app().isLocked = locked;
		}
	}

	/**
	 * Each press of the push button flips SETTING_PUSH_OFF between "YES" and "NO", updates the
	 * button text and shows a matching dialog.
	 */
	@Test
	public void pushToggle() throws Exception {
		user(1, 0);
		View_Stop_SettingActivity s = Robolectric.buildActivity(View_Stop_SettingActivity.class).setup().get();
		assertEquals("푸쉬 알람   (현재 켜짐)", text(s, R.id.ctrl_btn_push));
		click(s, R.id.ctrl_btn_push);
		assertEquals("YES", s.getSharedPreferences("SettingInfo_Preferences", 0).getString("SETTING_PUSH_OFF", ""));
		assertEquals("푸쉬 알람   (현재 꺼짐)", text(s, R.id.ctrl_btn_push));
		assertEquals("푸쉬 알람을 중지하였습니다.", dialogMessage());
		click(s, R.id.ctrl_btn_push);
		assertEquals("NO", s.getSharedPreferences("SettingInfo_Preferences", 0).getString("SETTING_PUSH_OFF", ""));
		assertEquals("푸쉬 알람을 설정하였습니다.", dialogMessage());
	}
}
