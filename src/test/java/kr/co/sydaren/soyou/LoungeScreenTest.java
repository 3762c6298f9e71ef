package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

/** The lounge screen (View_LoungeActivity), started with the Intent the session sends. */
public class LoungeScreenTest extends AppTestCase {
	static final AppConfig C = AppConfig.getInstance();

	/** Logs in a new user (already seen today, not new) whose saved login the screen's refresh reuses. */
	static ParseUser me(int gender, int status) throws Exception {
		ParseUser u = signUpUser(gender, status);
		u.put("pf_city", "서울특별시");
		u.put("xp_total", 1);
		u.put("user_first_login_time", new Date());
		u.save();
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo_Preferences", 0).edit()
				.putString("user_id", u.getEmail()).putString("user_password", "pw1234").commit();
		return u;
	}

	ActivityController<View_LoungeActivity> opened;

	View_LoungeActivity open() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), View_LoungeActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		opened = Robolectric.buildActivity(View_LoungeActivity.class, it).setup();
		return opened.get();
	}

	/** The broadcast manager outlives a test: a lounge left open would take the next test's broadcasts. */
	@After
	public void closeLounge() {
		if (opened != null) opened.destroy();
	}

	static View cell(View_LoungeActivity a, int position) {
		ListView list = a.findViewById(R.id.listview_lounge_activity);
		return list.getAdapter().getView(position, null, list);
	}

	/** L1/L3/L4/L5: a friend request (step 4) and the saved candidates (a step-0 pair) load as cells;
	 *  each opens its screen; a finished pair is removed by the popup's broadcast. */
	@Test
	public void loadsPairsOpensThemAndDropsFinishedOne() throws Exception {
		String a = signUpUser(1, 1).getUsername(), b = signUpUser(1, 1).getUsername(), r = signUpUser(1, 1).getUsername();
		ParseUser me = me(2, 1);
		ParseObject request = new ParseObject(C.cityName);
		request.put("user_nickname", r);
		request.put("target_nickname", me.getUsername());
		request.put("result", 0);
		request.save();
		ParseObject saved = new ParseObject(C.genderKey);
		saved.put("username", me.getUsername());
		saved.put("save", "{\"ar_name\":[\"" + a + "\",\"" + b + "\"]}");
		saved.save();

		View_LoungeActivity lounge = open();
		ListView list = lounge.findViewById(R.id.listview_lounge_activity);
		waitFor(() -> list.getAdapter().getCount() == 2);

		cell(lounge, 0).findViewById(R.id.ctrl_LoungeSelect_btn).performClick();
		Intent req = waitForStarted(lounge);
		assertEquals(View_FriendRequestActivity.class.getName(), req.getComponent().getClassName());
		assertEquals(1, req.getIntExtra("iPopupType", 0));
		assertEquals(request.getObjectId(), C.getMatchObject().getObjectId());
		assertEquals(r, C.getPartnerUser().getUsername());

		cell(lounge, 1).findViewById(R.id.ctrl_first_img).performClick();
		assertEquals(View_UserProfileActivity.class.getName(), waitForStarted(lounge).getComponent().getClassName());

		cell(lounge, 1).findViewById(R.id.ctrl_LoungeSelect_btn).performClick();
		Intent sel = waitForStarted(lounge);
		assertEquals(View_SelectActivity.class.getName(), sel.getComponent().getClassName());
		assertEquals(0, sel.getIntExtra("iStepLounge", -1));
		assertTrue(Arrays.asList(a, b).contains(C.getPartnerUser().getUsername()));
		assertTrue(Arrays.asList(a, b).contains(C.getMyUser().getUsername()));
		assertEquals(1, C.getMaxLevel());

		// what a popup does when the pair is finished
		C.setMinLevel(C.getMaxLevel());
		LocalBroadcastManager.getInstance(lounge).sendBroadcast(new Intent("lounge_popup_delete").putExtra("get_popup_data", "popup_delete_ok"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** L6: refresh counts against the daily limit, then the session runs again and reopens the lounge;
	 *  over the limit it only tells so. */
	@Test
	public void refreshCountsAndReopensLoungeUntilDailyLimit() throws Exception {
		me(1, 1);
		View_LoungeActivity lounge = open();
		android.content.SharedPreferences p = lounge.getSharedPreferences("total_refresh_limit", 0);
		p.edit().putInt("total_refresh_limit", 5).commit();
		lounge.findViewById(R.id.ctrl_btn_refresh).performClick();
		assertEquals(6, p.getInt("total_refresh_limit", 0));
		Intent next = waitForStarted(lounge);
		assertEquals(View_LoungeActivity.class.getName(), next.getComponent().getClassName());

		p.edit().putInt("total_refresh_limit", 101).commit();
		lounge.findViewById(R.id.ctrl_btn_refresh).performClick();
		assertEquals("오늘은 더 이상 새로고침을 하실 수 없습니다.", dialogMessage());
		assertEquals(101, p.getInt("total_refresh_limit", 0));
	}

	/** L7 (short of hearts), L9 (free store off), L10 (real-time), L11 (tab, quit). */
	@Test
	public void buttonsOfTheLounge() throws Exception {
		me(1, 1);
		View_LoungeActivity lounge = open();
		lounge.findViewById(R.id.ctrl_btn_more_lounge).performClick();
		assertTrue(dialogMessage().contains("하트 19개 소모"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogMessage().contains("하트가 부족합니다"));

		C.isSaving = false;
		lounge.findViewById(R.id.ctrl_btn_free_store).performClick();
		assertTrue(dialogMessage().contains("무료상점은 현재 이용이 불가합니다"));

		lounge.findViewById(R.id.ctrl_btn_real_time).performClick();
		assertEquals(View_RealTimeListActivity.class.getName(), waitForStarted(lounge).getComponent().getClassName());
		lounge.findViewById(R.id.tabbar_btn_main_02).performClick();
		Intent tab = waitForStarted(lounge);
		assertEquals(View_ResultActivity.class.getName(), tab.getComponent().getClassName());
		assertNotNull(tab.getComponent());

		lounge.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
	}
}
