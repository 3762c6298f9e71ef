/*
 * Positive button of ChatClickListener's dialog on an expired-chat row. It re-enables the recall
 * button, then stops with a notice if the target's member_status is not 1. Otherwise it compares
 * the friend record's start_date with one day before the latest update time. A later start sends a
 * block-status query handled by ChatBlockCheckCallback. An earlier start shows an extension prompt
 * answered by ChatExtendConfirmListener or ChatStartCancelListener.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

class ChatStartListener implements DialogInterface.OnClickListener {
	final ChatClickListener parent;
	final ParseUser user;
	final ParseObject object;
	ChatStartListener(ChatClickListener parent, ParseUser user, ParseObject object) {
		this.parent = parent;
		this.user = user;
		this.object = object;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		parent.holder.recallButton.setEnabled(true);
		int mem_status = user.getInt("member_status");
		if (mem_status != 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.context);
			builder
				.setPositiveButton("확인", new ChatMembershipAlertListener(this));
			// 다이얼로그를 보여줍니다.
			builder.setTitle("알림");
			builder.setMessage("탈퇴하거나 이용이 정지된 회원입니다.");
			AppConfig.getInstance().showDialogSafely(parent.adapter.activity, builder);
			parent.adapter.setLoading(false);
			return;
		}
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
		Date startDate = null;
		try {
			startDate = object.getDate("start_date");
		} catch (Exception e) {
		}
		
		Calendar end = Calendar.getInstance();
		end.setTime(dtLatestDate);
		// Same one-day window as ChatButtonClickListener: with the latest update at noon on the
		// 10th, a chat started after noon on the 9th is treated as still running.
		end.add(Calendar.DATE, -1);
		
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);
		
		if (start.after(end)) {
			// Query for the target's record about the current user; loading is left on here and
			// cleared by ChatBlockCheckCallback.
			ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
			query.selectKeys(Arrays.asList("is_blocked", "ment_badge"));
			query.whereEqualTo("user_nickname", user.getUsername());
			query.whereEqualTo("target_nickname", currentUser.getUsername());
			// Retrieve on background
			query.getFirstInBackground(new ChatBlockCheckCallback(this));
		}
		else {
			String strMsg = String.format("채팅 이용시간이 만료되었습니다.\n%s님과 대화를 연장 하시겠습니까?\n\n( 24시간 연장   ♥ -%d )", user.getUsername(), AppConfig.getInstance().maxMatches);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.context);
			builder
				.setPositiveButton("대화하기", new ChatExtendConfirmListener(this))      
				.setNegativeButton("취소", new ChatStartCancelListener(this));
			// 다이얼로그를 보여줍니다.
			builder.setTitle(user.getUsername());
			builder.setMessage(strMsg);
			AppConfig.getInstance().showDialogSafely(parent.adapter.activity, builder);
			parent.adapter.setLoading(false);
		}
	}
}
