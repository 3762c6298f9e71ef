/*
 * Filters incoming Parse pushes before handing them to the base receiver. A stored off-switch
 * drops every push, shouldHandle drops some payloads, and a ten-second window kept in AppConfig
 * drops bursts.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class CustomReceiver extends ParsePushBroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {

		// Stored for shouldHandle, which reads preferences through it.
		this.context = context;
		String finName =  context.getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE).getString("SETTING_PUSH_OFF", "");
		// When the setting is YES, this branch does nothing, so the push is dropped.
		if ((finName != null) && finName.equals("YES")) {
		}
		else {
			if (!shouldHandle(intent)) {
				return;
			}else{

				Date lastPushDate = AppConfig.getInstance().getLastPushDate();

				Date curDate = new Date();
				// Ignore pushes arriving within 10 seconds of the last one
				if (lastPushDate != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(lastPushDate);
					cal.add(Calendar.SECOND, 10);
					if (curDate.before(cal.getTime())) {
						return;
					}
				}

				// Only handled pushes move the window: with pushes at 0s and 9s the second is
				// dropped, but one at 10s passes.
				AppConfig.getInstance().setLastPushDate(curDate);

				super.onReceive(context, intent);
			}

		}

	}

	/**
	 * Payloads that are absent or contain one of four fixed notice texts pass. Any other payload
	 * passes only while the stored count is zero or less; the count then becomes 1 and is
	 * committed synchronously, so later such pushes are refused while it stays positive.
	 */
	public boolean shouldHandle(Intent intent) {

		String jsonData = intent.getExtras().getString("com.parse.Data");
		if (jsonData == null) {
			return true;
		}

		if (jsonData.contains("[알림] 새로운 메시지가 도착하였습니다.")) {
			return true;
		} else if (jsonData.contains("[알림] 새로운 친구가 등록 되었습니다!")) {
			return true;
		}else if (jsonData.contains("알림이 도착했습니다. [1단계]")) {
			return true;
		}else if (jsonData.contains("알림이 도착했습니다. [2단계]")) {
			return true;
		}

		int numberPivot = context.getSharedPreferences("Push_Equal_Number", Context.MODE_PRIVATE).getInt("Push_Equal_Number", 0);

		if (numberPivot > 0 ) {
			return false;
		}

		if (numberPivot < 0) {
			numberPivot = 0;
		}

		numberPivot++;


		SharedPreferences.Editor editor = context.getSharedPreferences("Push_Equal_Number", Context.MODE_PRIVATE).edit();

		editor.putInt("Push_Equal_Number", numberPivot);

		editor.commit();

		return true;
	}
}
