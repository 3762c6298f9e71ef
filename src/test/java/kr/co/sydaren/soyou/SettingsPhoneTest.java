/*
 * Drives phone verification from the profile screen to the phone screen. The flow sends a code and
 * confirms it, then checks that the verified uid reaches both the Parse user and its profile row
 * in the class named by avatarUrl. AppConfig.isLoading decides whether the profile screen's phone
 * button shows. A number already stored on another profile row, or one that is too short, is
 * refused before any code is sent.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Phone verification from the profile screen (phone button). */
public class SettingsPhoneTest extends AppTestCase {

	/** The profile's phone button opens verification; wrong code refused; right code saves the uid on the user and its profile row. */
	@Test
	public void verifiedUidIsSavedOnUserAndProfileRow() throws Exception {
		// With isLoading false the phone button is GONE, as the last test shows; it is set true
		// here so the button can be tapped.
		AppConfig.getInstance().isLoading = true;
		ParseUser user = signUpUser(1, 1);
		ParseObject profile = new ParseObject(AppConfig.getInstance().avatarUrl);
		profile.put("username", user.getUsername());
		profile.save();
		Activity settings = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		settings.findViewById(R.id.ctrl_btn_phone_auth).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(View_Setting_UserProfile_PhoneActivity.class.getName(), next.getComponent().getClassName());

		// The phone screen is built from the intent the profile screen started, as the system
		// would build it.
		Activity a = Robolectric.buildActivity(View_Setting_UserProfile_PhoneActivity.class, next).setup().get();
		type(a, R.id.ctrl_edit_phone_country, "+82");
		type(a, R.id.ctrl_edit_phone_number, "01012345678");
		a.findViewById(R.id.ctrl_btn_send_auth).performClick();
		waitForDialog("인증번호가 전송되었습니다.");
		assertEquals(View.VISIBLE, a.findViewById(R.id.ctrl_btn_confirm_auth).getVisibility());
		// This is the code produced by the send step; the next entry is built to differ from it.
		String code = PhoneAuthProvider.getLastSentCode();

		type(a, R.id.ctrl_edit_phone_confirm, code.equals("000000") ? "111111" : "000000");
		a.findViewById(R.id.ctrl_btn_confirm_auth).performClick();
		waitForDialog("잘못된 인증코드를 입력하셨습니다.");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);

		type(a, R.id.ctrl_edit_phone_confirm, code);
		a.findViewById(R.id.ctrl_btn_confirm_auth).performClick();
		waitForDialog("전화번호 인증이 성공하였습니다!");
		// pendingKey holds the uid after success, and it must be 28 characters long.
		String uid = AppConfig.getInstance().pendingKey;
		assertEquals(28, uid.length());
		waitFor(() -> uid.equals(ParseUser.getQuery().get(user.getObjectId()).getString("uid")));
		waitFor(() -> uid.equals(profile.fetch().getString("uid")));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/** A number another account registered, and a too-short number, are refused before sending. */
	@Test
	public void takenOrShortNumberIsRefused() throws Exception {
		ParseObject other = new ParseObject(AppConfig.getInstance().avatarUrl);
		other.put("username", "other" + System.nanoTime());
		other.put("email", "other@example.com");
		// Two fixed digits plus eight from the clock give a 10-digit number unlikely to match rows
		// from earlier runs; for example, nanoTime ending in 00012345 gives 1000012345, stored as
		// +821000012345.
		String number = String.format("10%08d", System.nanoTime() % 100000000L);
		other.put("phone", "+82" + number);
		other.save();
		signUpUser(2, 1);
		Activity a = Robolectric.buildActivity(View_Setting_UserProfile_PhoneActivity.class).setup().get();
		type(a, R.id.ctrl_edit_phone_country, "+82");
		// Typed with a leading 0 (01000012345), so the refusal shows that the app matches this
		// entry to the stored +82 form.
		type(a, R.id.ctrl_edit_phone_number, "0" + number);
		a.findViewById(R.id.ctrl_btn_send_auth).performClick();
		// The tap returns before the lookup answers: the UI thread does not wait on the network.
		assertNull(dialogMessage());
		waitForDialog("꽃보다소개팅에 이미 가입된 전화번호 입니다.");
		assertEquals(View.VISIBLE, a.findViewById(R.id.ctrl_btn_send_auth).getVisibility());

		type(a, R.id.ctrl_edit_phone_number, "123");
		a.findViewById(R.id.ctrl_btn_send_auth).performClick();
		waitForDialog("전화번호를 올바르게 입력해주세요.");
	}

	/** The phone button is hidden unless phone verification is on, and refuses a user who has a phone. */
	@Test
	public void phoneButtonHiddenOrRefused() throws Exception {
		ParseUser user = signUpUser(1, 1);
		AppConfig.getInstance().isLoading = false;
		Activity off = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		assertEquals(View.GONE, off.findViewById(R.id.ctrl_btn_phone_auth).getVisibility());

		AppConfig.getInstance().isLoading = true;
		// Set only in memory; the new screen must still see it in order to refuse.
		user.put("phone", "+821012345678");
		Activity on = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		on.findViewById(R.id.ctrl_btn_phone_auth).performClick();
		assertEquals("회원님께서는 전화번호를 이미 등록 하셨습니다.", dialogMessage());
		assertEquals(null, shadowOf(on).getNextStartedActivity());
	}
}
