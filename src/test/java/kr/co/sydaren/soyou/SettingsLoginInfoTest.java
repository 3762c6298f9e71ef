/*
 * Exercises the login-info settings screen against Parse. Each test signs up a user, seeds rows in
 * the classes AppConfig names, opens the screen with stored credentials and taps a control. It
 * then checks dialogs, SharedPreferences and server rows. Server work finishes off the UI thread,
 * so results are polled with waitFor and fetch instead of being read once.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** Login info: logout, password reset mail, dormant toggle, drop-out, emergency server. */
public class SettingsLoginInfoTest extends AppTestCase {

	/**
	 * Writes the user's email and a fixed password into LoginInfo_Preferences before the screen is
	 * built, so they are in place when it starts; setup() runs the screen through create, start
	 * and resume.
	 */
	private static View_Setting_LoginInfoActivity open(ParseUser user) {
		// Saved as the login screen does (LSC routeByMemberStatus).
		SharedPreferences login = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0);
		login.edit().putString("user_id", user.getEmail()).putString("user_password", "pw1234").commit();
		return Robolectric.buildActivity(View_Setting_LoginInfoActivity.class).setup().get();
	}

	/**
	 * Saves a row in the given class with the user's username and member_status, blocking until it
	 * is stored so the screen's later queries can find it.
	 */
	private static ParseObject row(String className, ParseUser user) throws Exception {
		ParseObject row = new ParseObject(className);
		row.put("username", user.getUsername());
		row.put("member_status", user.getInt("member_status"));
		row.save();
		return row;
	}

	/**
	 * Counts the server rows of the class that hold this username; 0 means every such row was
	 * deleted.
	 */
	private static int count(String className, String username) throws Exception {
		return ParseQuery.getQuery(className).whereEqualTo("username", username).count();
	}

	/** Logout clears the password and the session; confirming opens login; the next start lands on the login screen. */
	@Test
	public void logoutSendsTheNextStartToLogin() throws Exception {
		View_Setting_LoginInfoActivity a = open(signUpUser(1, 1));
		a.findViewById(R.id.ctrl_btn_logout).performClick();
		assertNull(ParseUser.getCurrentUser());
		// The password is overwritten with an empty string rather than removed, so the null
		// default is not returned.
		assertEquals("", a.getSharedPreferences("LoginInfo_Preferences", 0).getString("user_password", null));
		assertEquals("로그아웃 되었습니다.", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// A fresh MainActivity, with no current user left, is expected to route to the login start
		// screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View_LoginStartActivity.class.getName(), started(main));
	}

	/** The reset mail request goes to the server (its mail stand-in); the screen says it was sent and closes once confirmed. */
	@Test
	public void passwordResetRequestSendsTheMail() throws Exception {
		View_Setting_LoginInfoActivity a = open(signUpUser(2, 1));
		a.findViewById(R.id.ctrl_btn_transe_pass).performClick();
		assertTrue(dialogMessage().startsWith("비밀번호변경을 신청하시면"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The mail request answers later, so the test polls until the sent message replaces the
		// confirm dialog.
		waitFor(() -> dialogMessage().contains("비밀번호 변경 이메일이 전송"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/** Status 1 -> 10 on the user and the pool row (lounge_count 100); confirming logs in again (stop screen). */
	@Test
	public void dormantOnMarksUserAndPoolRowThenLogsIn() throws Exception {
		ParseUser user = signUpUser(1, 1);
		user.put("user_first_login_time", new Date());
		user.save();
		ParseObject pool = row(AppConfig.getInstance().dateKey, user);
		View_Setting_LoginInfoActivity a = open(user);

		a.findViewById(R.id.ctrl_btn_dormant).performClick();
		waitForDialog("휴면 상태로 전환되었습니다");
		// fetch() rereads the pool row on each poll; the lounge_count check then reads that same
		// fetched copy.
		waitFor(() -> pool.fetch().getInt("member_status") == 10);
		assertEquals(100, pool.getInt("lounge_count"));
		waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getInt("member_status") == 10);

		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_StopActivity.class.getName(), started(a));
	}

	/** A woman whose photos changed within three days gets pool status 3 (the user still 10). */
	@Test
	public void dormantOnAfterRecentPhotoChangeGivesPoolStatus3() throws Exception {
		ParseUser user = signUpUser(2, 1);
		user.put("change3_time", new Date());
		user.save();
		// Here the pool row lives in the class named by nickname, not dateKey; with change3_time
		// set to now, the row must end at status 3.
		ParseObject pool = row(AppConfig.getInstance().nickname, user);
		View_Setting_LoginInfoActivity a = open(user);
		a.findViewById(R.id.ctrl_btn_dormant).performClick();
		waitForDialog("휴면 상태로 전환되었습니다");
		waitFor(() -> pool.fetch().getInt("member_status") == 3);
	}

	/** Status 10 -> 1 on the user and the pool row. */
	@Test
	public void dormantOffRestoresUserAndPoolRow() throws Exception {
		ParseUser user = signUpUser(2, 10);
		ParseObject pool = row(AppConfig.getInstance().nickname, user);
		View_Setting_LoginInfoActivity a = open(user);
		a.findViewById(R.id.ctrl_btn_dormant).performClick();
		waitForDialog("계정이 정상 상태로 전환되었습니다.");
		waitFor(() -> pool.fetch().getInt("member_status") == 1);
		waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getInt("member_status") == 1);
	}

	/** Status 0 and other statuses are refused. */
	@Test
	public void dormantRefusedForOtherStatuses() throws Exception {
		ParseUser user = signUpUser(1, 0);
		View_Setting_LoginInfoActivity a = open(user);
		a.findViewById(R.id.ctrl_btn_dormant).performClick();
		assertEquals("심사 대기중에는 휴면 상태 신청이 불가능 합니다.", dialogMessage());
		// Changed locally without a save; the second tap must see status 2 to get the general
		// refusal rather than the status-0 message.
		user.put("member_status", 2);
		a.findViewById(R.id.ctrl_btn_dormant).performClick();
		assertEquals("현재 회원님은 휴면 상태 신청이 불가능 합니다.", dialogMessage());
	}

	/** Drop-out: record with status 13 and the uid, profile/pool/device rows and the user deleted, push off, logout. */
	@Test
	public void dropOutDeletesEverythingAndLogsOut() throws Exception {
		AppConfig config = AppConfig.getInstance();
		config.setAdvertisingId("");
		ParseUser user = signUpUser(1, 1);
		// The heart count of 5 is expected to be copied into the drop-out record checked below.
		user.put("store_heart", 5);
		user.save();
		String name = user.getUsername();
		ParseObject profile = row(config.avatarUrl, user);
		profile.put("uid", "uid-" + name);
		profile.save();
		row(config.dateKey, user);
		row(config.genderKey, user);
		View_Setting_LoginInfoActivity a = open(user);

		a.findViewById(R.id.ctrl_btn_drop_out).performClick();
		assertEquals("정말로 꽃보다소개팅을 탈퇴 하시겠습니까?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("이용해주셔서 감사합니다");
		// The drop-out flow sets push off before its logout dialog appears.
		assertEquals("YES", a.getSharedPreferences("SettingInfo_Preferences", 0).getString("SETTING_PUSH_OFF", ""));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("로그아웃 되었습니다.", dialogMessage());
		assertNull(ParseUser.getCurrentUser());

		// The record in the class named by suffix keeps status 13, the profile's uid, the heart
		// count and ver 1 after the other rows are gone.
		ParseObject record = ParseQuery.getQuery(config.suffix).whereEqualTo("username", name).getFirst();
		assertEquals(13, record.getInt("status"));
		assertEquals("uid-" + name, record.getString("uid"));
		assertEquals(5, record.getInt("store_heart"));
		assertEquals(1, record.getInt("ver"));
		// Deletions finish at different times, so each class, _User included, is polled until no
		// row holds the username.
		for (String cls : new String[] {config.avatarUrl, config.dateKey, config.genderKey, "_User"}) {
			waitFor(() -> count(cls, name) == 0);
		}
	}

	/** Server radios: confirm stores Server_Segment, cancel restores the check; a set emergency server warns on open. */
	@Test
	public void serverChoiceIsStoredAndWarnedAbout() throws Exception {
		View_Setting_LoginInfoActivity a = open(signUpUser(1, 1));
		RadioButton server0 = a.findViewById(R.id.ctrl_Segment_Server0);
		RadioButton server2 = a.findViewById(R.id.ctrl_Segment_Server2);
		server2.performClick();
		assertTrue(dialogMessage().startsWith("정말 긴급서버 2번으로 변경하시겠습니까?"));
		// Cancelling must put the check back on server 0 and write nothing, so the key stays
		// absent.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(server0.isChecked());
		assertFalse(a.getSharedPreferences("Server_Segment", 0).contains("Server_Segment"));

		a.findViewById(R.id.ctrl_Segment_Server1).performClick();
		assertTrue(dialogMessage().startsWith("정말 긴급서버 1번으로 변경하시겠습니까?"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming stores the chosen index, 1 for server 1; the -1 default would show a missing
		// key.
		assertEquals(1, a.getSharedPreferences("Server_Segment", 0).getInt("Server_Segment", -1));

		// A new instance reads Server_Segment 1 when it opens, warns at once and has server 1
		// checked.
		Activity again = Robolectric.buildActivity(View_Setting_LoginInfoActivity.class).setup().get();
		assertTrue(dialogMessage().startsWith("현재 서버가 긴급서버로 설정되어 있습니다."));
		assertTrue(((RadioButton) again.findViewById(R.id.ctrl_Segment_Server1)).isChecked());
		again.findViewById(R.id.ctrl_Segment_Server0).performClick();
		assertEquals("기본서버로 변경 하시겠습니까?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Returning to server 0 stores 0 rather than removing the key.
		assertEquals(0, again.getSharedPreferences("Server_Segment", 0).getInt("Server_Segment", -1));
	}
}
