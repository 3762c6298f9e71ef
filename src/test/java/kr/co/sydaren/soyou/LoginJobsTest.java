package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** Login chain, auto-login at the next start and the login tab bar. */
public class LoginJobsTest extends AppTestCase {

	/** A user who already logged in today (so validateSession routes at once), logged out again. */
	private static ParseUser user(int gender, int status) throws Exception {
		ParseUser user = signUpUser(gender, status);
		user.put("user_first_login_time", new Date());
		user.save();
		ParseUser.logOut();
		return user;
	}

	private static View_LoginActivity loginWith(String email, String password) {
		View_LoginActivity login = Robolectric.buildActivity(View_LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ctrl_edit_ID)).setText(email);
		((EditText) login.findViewById(R.id.ctrl_edit_Pass)).setText(password);
		login.findViewById(R.id.ctrl_btn_login).performClick();
		return login;
	}

	/** An unknown e-mail is refused and leads back to the login screen. */
	@Test
	public void unknownEmailBackToLogin() throws Exception {
		View_LoginActivity login = loginWith("nobody" + System.nanoTime() + "@example.com", "pw1234");
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("존재하지 않는 이메일"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_LoginActivity.class.getName(), started(login));
	}

	/** A wrong password is refused, the saved password is cleared and no one stays logged in. */
	@Test
	public void wrongPasswordBackToLogin() throws Exception {
		ParseUser user = user(2, 0);
		View_LoginActivity login = loginWith(user.getEmail(), "wrong99");
		waitFor(() -> "비밀번호를 다시 확인해 주세요.".equals(dialogMessage()));
		assertNull(ParseUser.getCurrentUser());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_LoginActivity.class.getName(), started(login));
	}

	/** Success saves the login with the password hashed; status 1 lands in the lounge, another status on the stop screen. */
	@Test
	public void successRoutesByStatusAndSavesLogin() throws Exception {
		ParseUser active = user(1, 1);
		View_LoginActivity login = loginWith(active.getEmail(), "pw1234");
		assertEquals(View_LoungeActivity.class.getName(), started(login));
		SharedPreferences prefs = login.getSharedPreferences("LoginInfo_Preferences", 0);
		assertEquals(active.getEmail(), prefs.getString("user_id", ""));
		String saved = prefs.getString("user_password", "");
		assertTrue(saved.length() > 1 && !saved.contains("pw1234"));
		// What was saved, not the password, starts the next run by itself.
		assertEquals(View_LoungeActivity.class.getName(), started(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertEquals(saved, prefs.getString("user_password", ""));

		ParseUser.logOut();
		ParseUser waiting = user(2, 2);
		assertEquals(View_StopActivity.class.getName(), started(loginWith(waiting.getEmail(), "pw1234")));
	}

	/** Status 7 (join unfinished) goes on to the profile step of sign-up. */
	@Test
	public void unfinishedJoinGoesToProfileStep() throws Exception {
		ParseUser user = user(2, 7);
		assertEquals(View_MemberJoin2Activity.class.getName(), started(loginWith(user.getEmail(), "pw1234")));
	}

	/** A banned status shows its text, logs out and returns to the login screen. */
	@Test
	public void bannedStatusShowsTextAndLogsOut() throws Exception {
		ParseUser user = user(1, 9);
		AppConfig.getInstance().tag = "banned text";
		View_LoginActivity login = loginWith(user.getEmail(), "pw1234");
		waitFor(() -> "banned text".equals(dialogMessage()));
		assertNull(ParseUser.getCurrentUser());
		assertEquals("", login.getSharedPreferences("LoginInfo_Preferences", 0).getString("user_password", "x"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_LoginActivity.class.getName(), started(login));
	}

	/** With saved credentials the next start logs in by itself. */
	@Test
	public void savedLoginLogsInAtNextStart() throws Exception {
		ParseUser user = user(2, 0);
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0).edit()
				.putString("user_id", user.getEmail()).putString("user_password", "pw1234").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View_StopActivity.class.getName(), started(main));
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
	}

	/** The tabs switch screens in place; the join button starts sign-up; back asks to quit. */
	@Test
	public void loginTabBar() throws Exception {
		View_LoginStartActivity start = Robolectric.buildActivity(View_LoginStartActivity.class).setup().get();
		start.findViewById(R.id.ctrl_btn_join).performClick();
		assertEquals(View_MemberJoin3Activity.class.getName(), started(start));
		assertTrue(!start.isFinishing());
		start.findViewById(R.id.tabbar_btn_login_01).performClick();
		assertEquals(View_WaitActivity.class.getName(), started(start));
		assertTrue(start.isFinishing());

		View_WaitActivity wait = Robolectric.buildActivity(View_WaitActivity.class).setup().get();
		wait.findViewById(R.id.tabbar_btn_login_02).performClick();
		assertEquals(View_TutorialActivity.class.getName(), started(wait));

		View_TutorialActivity tutorial = Robolectric.buildActivity(View_TutorialActivity.class).setup().get();
		assertTrue(tutorial.findViewById(R.id.tabbar_btn_login_02).isSelected());
		tutorial.onBackPressed();
		waitFor(() -> "꽃보다소개팅을 종료 하시겠습니까?".equals(dialogMessage()));
		tutorial.findViewById(R.id.tabbar_btn_login_03).performClick();
		assertEquals(View_LoginActivity.class.getName(), started(tutorial));
	}
}
