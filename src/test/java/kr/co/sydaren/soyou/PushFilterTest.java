/*
 * Drives CustomReceiver with Parse push intents and reads AppConfig's last push date to tell
 * whether a push was taken. A push that changes the date was accepted, and one that leaves it
 * unchanged or null was dropped. The singleton date, SettingInfo_Preferences and Push_Equal_Number
 * carry state from one step to the next, so the order of the calls matters.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** CustomReceiver drops pushes when push is off, repeats within 10 s, and any other text after the first. */
public class PushFilterTest extends AppTestCase {

	private static Date receive(String alert) {
		Intent push = new Intent("com.parse.push.intent.RECEIVE");
		push.putExtra("com.parse.Data", "{\"alert\":\"" + alert + "\"}");
		new CustomReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
		return AppConfig.getInstance().getLastPushDate();
	}

	private static void tenSecondsLater() {
		// 11000 ms back is one second past the 10 s repeat window, so the next push does not count
		// as a repeat.
		AppConfig.getInstance().setLastPushDate(new Date(System.currentTimeMillis() - 11000));
	}

	@Test
	public void pushFilter() {
		Context app = RuntimeEnvironment.getApplication();
		// Cleared first so that no date left by another test counts as a recent push.
		AppConfig.getInstance().setLastPushDate(null);
		app.getSharedPreferences("SettingInfo_Preferences", 0).edit().putString("SETTING_PUSH_OFF", "YES").commit();
		assertNull(receive("[알림] 새로운 메시지가 도착하였습니다."));

		app.getSharedPreferences("SettingInfo_Preferences", 0).edit().putString("SETTING_PUSH_OFF", "NO").commit();
		Date accepted = receive("[알림] 새로운 메시지가 도착하였습니다.");
		assertNotEquals(null, accepted);
		assertEquals(accepted, receive("[알림] 새로운 친구가 등록 되었습니다!"));

		tenSecondsLater();
		Date before = AppConfig.getInstance().getLastPushDate();
		assertNotEquals(before, receive("other news"));
		// The first accepted other text raises the count to 1, and the next such text is then
		// dropped even outside the window.
		assertEquals(1, app.getSharedPreferences("Push_Equal_Number", 0).getInt("Push_Equal_Number", 0));
		tenSecondsLater();
		before = AppConfig.getInstance().getLastPushDate();
		assertEquals(before, receive("more news"));
		assertNotEquals(before, receive("알림이 도착했습니다. [2단계]"));
	}
}
