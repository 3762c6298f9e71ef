/*
 * Tests the preferences screen: the hearts and version labels, navigation from each button and
 * tab, the push toggle, store refusals and quitting. AppConfig's isLocked and isSaving and the
 * user's member_status decide which store parts show and whether the store buttons open anything.
 * These flags live on a singleton, so each test sets them before building the screen.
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
import android.view.View;
import android.widget.Button;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Preferences screen and its guide page. */
public class SettingsPreferenceTest extends AppTestCase {

	/**
	 * Signs up with the given gender and status, then stores the heart count and saves before the
	 * screen is built, so the label can show it at creation.
	 */
	private static View_Setting_PreferenceActivity open(int gender, int status, int hearts) throws Exception {
		ParseUser user = signUpUser(gender, status);
		user.put("store_heart", hearts);
		user.save();
		return Robolectric.buildActivity(View_Setting_PreferenceActivity.class).setup().get();
	}

	/**
	 * Taps the view and returns the next intent the activity started, or null if the tap started
	 * nothing.
	 */
	private static Intent startedBy(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Checks only the target class name; extras and flags are asserted separately where they
	 * matter.
	 */
	private static void assertOpens(Activity a, int id, Class<?> screen) {
		Intent next = startedBy(a, id);
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	/** Hearts and version shown; every button and tab opens its screen; the guide page goes back. */
	@Test
	public void preferencesShowHeartsAndOpenEachScreen() throws Exception {
		// With isLocked false and isSaving true, the store layout shows and the free-store layout
		// is GONE, yet the free-store button still opens its screen with iPopupType 1.
		AppConfig.getInstance().isLocked = false;
		AppConfig.getInstance().isSaving = true;
		View_Setting_PreferenceActivity a = open(1, 1, 7);

		assertEquals("7", text(a, R.id.ctrl_lb_heart));
		assertEquals("버전정보 : 1.0", text(a, R.id.ctrl_lb_version));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_store).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_free_store).getVisibility());

		assertOpens(a, R.id.ctrl_btn_my_profile, View_Setting_UserProfileActivity.class);
		assertOpens(a, R.id.ctrl_btn_store, View_StoreManActivity.class);
		assertOpens(a, R.id.ctrl_btn_store_paylist, View_StorePayListActivity.class);
		assertOpens(a, R.id.ctrl_btn_login_info, View_Setting_LoginInfoActivity.class);
		Intent free = startedBy(a, R.id.ctrl_btn_free_store);
		assertEquals(View_FreeStoreActivity.class.getName(), free.getComponent().getClassName());
		assertEquals(1, free.getIntExtra("iPopupType", 0));

		assertOpens(a, R.id.tabbar_btn_main_01, View_LoungeActivity.class);
		assertOpens(a, R.id.tabbar_btn_main_02, View_ResultActivity.class);
		assertOpens(a, R.id.tabbar_btn_main_03, View_ChattingListActivity.class);
		Intent center = startedBy(a, R.id.tabbar_btn_main_05);
		assertEquals(View_CenterListActivity.class.getName(), center.getComponent().getClassName());
		assertTrue((center.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// The fourth tab starts nothing from this screen.
		assertNull(startedBy(a, R.id.tabbar_btn_main_04));

		Intent guide = startedBy(a, R.id.ctrl_btn_tutorial);
		assertEquals(View_Setting_WaitActivity.class.getName(), guide.getComponent().getClassName());
		Activity wait = Robolectric.buildActivity(View_Setting_WaitActivity.class, guide).setup().get();
		wait.findViewById(R.id.ctrl_btn_back).performClick();
		assertTrue(wait.isFinishing());
	}

	/** The push button flips SETTING_PUSH_OFF between YES and NO and says so. */
	@Test
	public void pushToggleStoresTheChoice() throws Exception {
		View_Setting_PreferenceActivity a = open(2, 1, 0);
		Button push = a.findViewById(R.id.ctrl_btn_push);
		// With no SETTING_PUSH_OFF stored, the label reads as on; each tap flips both the stored
		// value and the label.
		assertEquals("푸쉬 알람   (현재 켜짐)", push.getText().toString());

		push.performClick();
		assertEquals("YES", a.getSharedPreferences("SettingInfo_Preferences", 0).getString("SETTING_PUSH_OFF", ""));
		assertEquals("푸쉬 알람을 중지하였습니다.", dialogMessage());
		assertEquals("푸쉬 알람   (현재 꺼짐)", push.getText().toString());

		push.performClick();
		assertEquals("NO", a.getSharedPreferences("SettingInfo_Preferences", 0).getString("SETTING_PUSH_OFF", ""));
		assertEquals("푸쉬 알람을 설정하였습니다.", dialogMessage());
	}

	/** Store off: refusal that leaves settings; free store off: notice; member_status 0 hides the store. */
	@Test
	public void storeChecksRefuseAndHide() throws Exception {
		AppConfig.getInstance().isLocked = true;
		AppConfig.getInstance().isSaving = false;
		// With status 0, the store layout is GONE.
		View_Setting_PreferenceActivity a = open(1, 0, 0);
		assertEquals(View.GONE, a.findViewById(R.id.layout_store).getVisibility());

		assertNull(startedBy(a, R.id.ctrl_btn_free_store));
		assertTrue(dialogMessage().startsWith("무료상점은 현재 이용이 불가합니다."));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The free-store refusal only informs the user, and the screen stays open.
		assertFalse(a.isFinishing());

		assertNull(startedBy(a, R.id.ctrl_btn_store));
		assertTrue(dialogMessage().startsWith("이 버전은 상점 이용이 불가능합니다."));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The store refusal closes the settings screen once it is confirmed.
		assertTrue(a.isFinishing());
		// Reset because the flag would otherwise stay set on the shared singleton for later tests.
		AppConfig.getInstance().isLocked = false;
	}

	/** Back asks, then starts FinActivity on top and finishes the registered screens. */
	@Test
	public void backQuitsTheStack() throws Exception {
		View_Setting_PreferenceActivity a = open(1, 1, 0);
		a.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent fin = shadowOf(a).getNextStartedActivity();
		assertEquals(FinActivity.class.getName(), fin.getComponent().getClassName());
		// With CLEAR_TOP, Android finishes any activities above an existing FinActivity in the
		// task.
		assertTrue((fin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
	}
}
