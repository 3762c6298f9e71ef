/*
 * Walks the sign-up flow screen by screen: phone verification, the account form with its e-mail,
 * nickname, password, age and gender checks, the clause screens, and the profile-and-photo step
 * that completes the member. Each test builds its activity with Robolectric, types or picks values
 * through AppTestCase helpers, and clicks the screen's buttons. It then reads back the dialog
 * message, the next started intent and the user saved on the server. Names and device ids are made
 * unique from random UUIDs, so repeated runs against one server do not collide. AppConfig carries
 * values between steps, and the advertising id one test changes is set back in its finally block.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.UUID;

/** Sign-up: phone verification, account form and clause screens. */
public class JoinJobsTest extends AppTestCase {

	/** A short number is refused; a wrong code fails; the sent code verifies and opens the account form. */
	@Test
	public void phoneVerificationOpensAccountForm() throws Exception {
		// Built without an intent. +82 with 010 gives a number too short to be sent.
		View_MemberJoin3Activity phone = Robolectric.buildActivity(View_MemberJoin3Activity.class).setup().get();
		type(phone, R.id.ctrl_edit_phone_country, "+82");
		type(phone, R.id.ctrl_edit_phone_number, "010");
		phone.findViewById(R.id.ctrl_btn_send_auth).performClick();
		waitFor(() -> "전화번호를 올바르게 입력해주세요.".equals(dialogMessage()));

		type(phone, R.id.ctrl_edit_phone_number, "01012345678");
		phone.findViewById(R.id.ctrl_btn_send_auth).performClick();
		waitFor(() -> dialogMessage().startsWith("인증번호가 전송되었습니다."));
		// getLastSentCode returns the code just sent. Changing its first digit (1 becomes 2,
		// anything else becomes 1) gives a code that is certain to be wrong.
		String code = PhoneAuthProvider.getLastSentCode();
		type(phone, R.id.ctrl_edit_phone_confirm, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		phone.findViewById(R.id.ctrl_btn_confirm_auth).performClick();
		waitFor(() -> dialogMessage().contains("잘못된 인증코드를 입력하셨습니다."));

		type(phone, R.id.ctrl_edit_phone_confirm, code);
		phone.findViewById(R.id.ctrl_btn_confirm_auth).performClick();
		waitFor(() -> dialogMessage().startsWith("전화번호 인증이 성공하였습니다!"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_MemberJoinActivity.class.getName(), started(phone));
		// Success leaves ok_auth_confirm as the pending value and a key of at least 20 characters
		// in AppConfig.
		assertEquals("ok_auth_confirm", AppConfig.getInstance().pendingValue);
		assertTrue(AppConfig.getInstance().pendingKey.length() >= 20);
	}

	/** Checked e-mail and nickname, ages, gender and clauses sign up a status-7 member and open the profile step. */
	@Test
	public void accountFormSignsUp() throws Exception {
		// n plus 9 hex characters of a UUID makes a 10-character name, the longest nickname the
		// form accepts, as the 11-letter refusal in the next test shows.
		String name = "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 9);
		View_MemberJoinActivity form = Robolectric.buildActivity(View_MemberJoinActivity.class).setup().get();
		type(form, R.id.ctrl_edit_ID, name + "@example.com");
		form.findViewById(R.id.ctrl_btn_ID).performClick();
		// Each check button queries the server, so its answer is awaited.
		waitFor(() -> "사용 가능한 아이디 입니다.".equals(dialogMessage()));
		type(form, R.id.ctrl_edit_Nickname, name);
		form.findViewById(R.id.ctrl_btn_Nickname).performClick();
		waitFor(() -> "사용 가능한 닉네임 입니다.".equals(dialogMessage()));
		type(form, R.id.ctrl_edit_Pass, "abcd1234");
		type(form, R.id.ctrl_edit_PassConfirm, "abcd1234");
		form.findViewById(R.id.ctrl_MemberJoinBtn).performClick();
		// With no age picked, the join button asks for it.
		assertEquals("나이를 선택해주세요.", dialogMessage());

		// Index 10 lands on 30, so the age list starts at 20 with one entry per year. The
		// preferred range is then set five years either side, as the saved 25 and 35 below show.
		pick(form, R.id.ctrl_spinner_btn_Age, 10); // 30
		form.findViewById(R.id.ctrl_Segment_Gender_girl).performClick();
		((CheckBox) form.findViewById(R.id.ctrl_check_clause)).setChecked(true);
		((CheckBox) form.findViewById(R.id.ctrl_check_clause2)).setChecked(true);
		form.findViewById(R.id.ctrl_MemberJoinBtn).performClick();
		assertEquals("꽃보다소개팅에 가입하시겠습니까?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogMessage().startsWith("회원가입이 완료되었습니다."));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_MemberJoin2Activity.class.getName(), started(form));

		ParseUser user = ParseUser.getQuery().whereEqualTo("username", name).getFirst();
		// A completed account form leaves member_status 7, the status the profile-step tests sign
		// up with.
		assertEquals(7, user.getInt("member_status"));
		assertEquals(30, user.getInt("pf_age"));
		assertEquals(25, user.getInt("pf_min_age"));
		assertEquals(35, user.getInt("pf_max_age"));
		// The girl segment saves pf_gender 2.
		assertEquals(2, user.getInt("pf_gender"));
		// The e-mail is kept as user_id in LoginInfo_Preferences.
		assertEquals(name + "@example.com", form.getSharedPreferences("LoginInfo_Preferences", 0).getString("user_id", ""));
	}

	/** A dropped-out member's e-mail, a taken nickname and one over ten letters are refused; after one's own age, a preferred minimum within the range is accepted. */
	@Test
	public void takenNamesAndPreferredAges() throws Exception {
		// A member with status 13, whose e-mail the form is expected to refuse. A random username
		// gives the nickname check a name that is taken.
		ParseUser other = signUpUser(1, 13);
		other.setUsername("t" + UUID.randomUUID().toString().replace("-", "").substring(0, 9));
		other.save();
		// Logged out so the form starts with no current user.
		ParseUser.logOut();
		View_MemberJoinActivity form = Robolectric.buildActivity(View_MemberJoinActivity.class).setup().get();
		type(form, R.id.ctrl_edit_ID, other.getEmail());
		form.findViewById(R.id.ctrl_btn_ID).performClick();
		waitFor(() -> "회원탈퇴 처리된 아이디 입니다.".equals(dialogMessage()));
		type(form, R.id.ctrl_edit_Nickname, other.getUsername());
		form.findViewById(R.id.ctrl_btn_Nickname).performClick();
		waitFor(() -> "이미 사용중인 닉네임 입니다.".equals(dialogMessage()));
		// Eleven letters, one over the limit.
		type(form, R.id.ctrl_edit_Nickname, "abcdefghijk");
		form.findViewById(R.id.ctrl_btn_Nickname).performClick();
		assertTrue(dialogMessage().contains("2자 이상 ~ 10자 이하"));

		pick(form, R.id.ctrl_spinner_btn_Age, 10); // 30 -> 25..35
		// Picking one's own age sets the preferred minimum at once, before any minimum is picked.
		assertEquals("25", text(form, R.id.ctrl_spinner_btn_LikeAge_min));
		pick(form, R.id.ctrl_spinner_btn_LikeAge_min, 7); // 27
		assertEquals("27", text(form, R.id.ctrl_spinner_btn_LikeAge_min));
		pick(form, R.id.ctrl_spinner_btn_LikeAge_min, 16); // 36 > max 35
		assertEquals("최대나이가 최소나이보다 같거나 커야 됩니다.", dialogMessage());
	}

	/** A device whose earlier account is not permitted is refused, naming that account, and the form closes. */
	@Test
	public void usedDeviceIsRefused() throws Exception {
		// A device row marked isPermit false is saved under this id in the AppConfig.genderKey
		// table, and the advertising id is set to match. The form should then find the earlier
		// account when it starts.
		String uuid = "dev-" + UUID.randomUUID();
		ParseObject device = new ParseObject(AppConfig.getInstance().genderKey);
		device.put("uuid", uuid);
		device.put("isPermit", false);
		device.put("email", "old@example.com");
		device.put("username", "oldname");
		device.save();
		AppConfig.getInstance().setAdvertisingId(uuid);
		try {
			View_MemberJoinActivity form = Robolectric.buildActivity(View_MemberJoinActivity.class).setup().get();
			waitFor(() -> dialogMessage() != null && dialogMessage().contains("아이디 : old@example.com\n닉네임 : oldname"));
			pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertTrue(form.isFinishing());
		} finally {
			AppConfig.getInstance().setAdvertisingId("");
			device.delete();
		}
	}

	/** Back asks "가입중지" on the account form (closing it) and "어플종료" on the profile step (ending the app). */
	@Test
	public void backButtonDialogs() throws Exception {
		View_MemberJoinActivity form = Robolectric.buildActivity(View_MemberJoinActivity.class).setup().get();
		form.findViewById(R.id.ctrl_btn_back).performClick();
		// The two back dialogs are told apart by their titles.
		assertEquals("가입중지", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		// The profile step needs a logged-in member at status 7.
		signUpUser(2, 7);
		View_MemberJoin2Activity join = Robolectric.buildActivity(View_MemberJoin2Activity.class).setup().get();
		join.findViewById(R.id.ctrl_btn_back).performClick();
		assertEquals("어플종료", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming kills the process, which Robolectric records instead of ending the test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** The clause buttons show the server's texts; the privacy screen opens the previous policy. */
	@Test
	public void clauseScreens() throws Exception {
		View_MemberJoinActivity form = Robolectric.buildActivity(View_MemberJoinActivity.class).setup().get();
		// The form loads its texts from the server, and the clicks below need them loaded.
		waitFor(() -> form.clauseText != null && form.privacyText != null && AppConfig.getInstance().privacyClauseText != null);
		form.findViewById(R.id.ctrl_btn_clause).performClick();
		Intent terms = waitForStarted(form);
		assertEquals(clause("join_clause1"), terms.getStringExtra("contents"));
		View_ClauseActivity termsScreen = Robolectric.buildActivity(View_ClauseActivity.class, terms).setup().get();
		// The terms screen hides the previous-policy button. The privacy screen shows it, and it
		// opens View_Clause2Activity with the join_clause2_130317 text.
		assertEquals(View.GONE, termsScreen.findViewById(R.id.ctrl_btn_join_clause2_pre).getVisibility());

		form.findViewById(R.id.ctrl_btn_clause2).performClick();
		Intent privacy = waitForStarted(form);
		assertEquals(clause("join_clause2"), privacy.getStringExtra("contents"));
		View_ClauseActivity privacyScreen = Robolectric.buildActivity(View_ClauseActivity.class, privacy).setup().get();
		assertEquals(clause("join_clause2"), text(privacyScreen, R.id.ctrl_text_contents));
		privacyScreen.findViewById(R.id.ctrl_btn_join_clause2_pre).performClick();
		Intent previous = waitForStarted(privacyScreen);
		assertEquals(View_Clause2Activity.class.getName(), previous.getComponent().getClassName());
		assertEquals(clause("join_clause2_130317"), previous.getStringExtra("contents"));
	}

	/** Profile, two gallery photos cropped by uCrop, then the member's records and the first landing. */
	@Test
	public void profileAndPhotosFinishJoin() throws Exception {
		ParseUser user = signUpUser(2, 7);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The login details are stored, and camera and storage are granted, before the profile
		// screen opens.
		app.getSharedPreferences("LoginInfo_Preferences", 0).edit().putString("user_id", user.getEmail()).putString("user_password", "pw1234").commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A blank 400 x 300 PNG in the cache directory serves as the gallery picture.
		java.io.File png = new java.io.File(app.getCacheDir(), "pic.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		View_MemberJoin2Activity join = Robolectric.buildActivity(View_MemberJoin2Activity.class).setup().get();
		type(join, R.id.ctrl_edit_Job, "designer");
		// Picks the first entry of each button; the job is typed above.
		for (int button : new int[] { R.id.ctrl_spinner_btn_Height, R.id.ctrl_spinner_btn_Blood, R.id.ctrl_spinner_btn_City,
				R.id.ctrl_spinner_btn_CityDetail, R.id.ctrl_spinner_btn_Profile_Wonder }) pick(join, button, 0);
		join.findViewById(R.id.ctrl_MemberJoinBtn).performClick();
		// Without photos, the join button asks for the first one.
		assertEquals("첫번째 사진을 등록해주세요.", dialogMessage());
		photo(join, R.id.ctrl_btn_picture1, android.net.Uri.fromFile(png));
		photo(join, R.id.ctrl_btn_picture2, android.net.Uri.fromFile(png));
		// Cropping turns the 400 x 300 source into 280-pixel images.
		assertEquals(280, join.photo1.getWidth());
		assertEquals(280, join.photo2.getHeight());

		join.findViewById(R.id.ctrl_MemberJoinBtn).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "꽃보다소개팅에 정상적으로 가입되었습니다.".equals(dialogMessage()));
		// Awaited before user.fetch so the local copy includes every field the step writes.
		waitFor(() -> fetched(user).getString("lounge_counter_id") != null); // saved after the dialog is shown
		user.fetch();
		assertEquals(0, user.getInt("member_status"));
		assertEquals("designer", user.getString("pf_job"));
		assertTrue(user.getParseFile("imgFile1").getName().endsWith(user.getObjectId() + "_img1.jpg"));
		assertTrue(user.getParseFile("imgFile2").getName().endsWith(user.getObjectId() + "_img2.jpg"));
		// lounge_counter_id points to a row of the AppConfig.nickname table, which starts at 15.
		ParseObject pool = ParseQuery.getQuery(AppConfig.getInstance().nickname).get(user.getString("lounge_counter_id"));
		assertEquals(15, pool.getInt("lounge_count"));
		while (shadowOf(join).getNextStartedActivity() != null) ;
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View_StopActivity.class.getName(), started(join));
	}

	/** A man who leaves smoking open gets "미입력" for it and is still asked for his photos. */
	@Test
	public void manWithoutSmokeIsAskedForPhotos() throws Exception {
		// A man (gender 1) with a school typed but smoking left open.
		signUpUser(1, 7);
		View_MemberJoin2Activity join = Robolectric.buildActivity(View_MemberJoin2Activity.class).setup().get();
		type(join, R.id.ctrl_edit_Job, "designer");
		type(join, R.id.ctrl_edit_School, "school");
		for (int button : new int[] { R.id.ctrl_spinner_btn_Height, R.id.ctrl_spinner_btn_Blood, R.id.ctrl_spinner_btn_City,
				R.id.ctrl_spinner_btn_CityDetail, R.id.ctrl_spinner_btn_Profile_Wonder }) pick(join, button, 0);
		join.findViewById(R.id.ctrl_MemberJoinBtn).performClick();
		assertEquals("첫번째 사진을 등록해주세요.", dialogMessage());
		// The smoking button shows 미입력 once the join button has run its checks.
		assertEquals("미입력", text(join, R.id.ctrl_spinner_btn_Smoke));
	}

	/** With the camera allowed and storage denied, the denial of the storage request opens the settings guide. */
	@Test
	public void deniedStorageOpensSettingsGuide() throws Exception {
		signUpUser(2, 7);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		View_MemberJoin2Activity join = Robolectric.buildActivity(View_MemberJoin2Activity.class).setup().get();
		// Only the camera is granted, so choosing the first entry leads to the storage prompt.
		pick(join, R.id.ctrl_btn_picture1, 0);
		assertEquals("프로필 사진을 업로드하기 위해서는 저장공간 접근 권한 허용이 필요합니다.", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The permissions the screen actually requested are answered as all denied under request
		// code 101.
		String[] asked = shadowOf(join).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[asked.length];
		java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
		// Called directly, because Robolectric shows no system permission dialog to answer.
		join.onRequestPermissionsResult(101, asked, denied);
		assertTrue(dialogMessage().startsWith("사진을 불러오기 위해서는 저장공간 권한이 필요합니다."));
	}

	/** Picks a gallery picture for a photo button as the host would hand it in, and runs the uCrop step. */
	private static void photo(View_MemberJoin2Activity join, int button, android.net.Uri picture) throws Exception {
		// Item 0 of the source dialog and its confirm lead to a chooser started for result.
		join.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(join).getNextStartedActivityForResult().intent;
		// The chooser's result is delivered by hand, with the picture as its data.
		shadowOf(join).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picture));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent crop = shadowOf(join).getNextStartedActivityForResult().intent;
		// uCrop runs as a real activity on the crop intent, and its result code and intent are
		// handed back to the profile screen.
		com.yalantis.ucrop.UCropActivity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop).setup().get();
		shadowOf(join).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/**
	 * Reads the valid message_contents for one clause type from the AppConfig.chatTable table. The
	 * screens are expected to pass on this same text.
	 */
	private static String clause(String type) throws Exception {
		return ParseQuery.getQuery(AppConfig.getInstance().chatTable).whereEqualTo("message_type", type)
				.whereEqualTo("is_validate_msg", true).getFirst().getString("message_contents");
	}

}
