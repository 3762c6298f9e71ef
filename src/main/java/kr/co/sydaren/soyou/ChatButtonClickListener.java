/*
 * Click handler for a friend row's chat button. It disables the button, shows loading and
 * refreshes the target user in the background, then picks one path. A member_status other than 1
 * shows a notice. A new friend gets a prompt to spend hearts. An existing chat whose start_date is
 * later than one day before the latest update time goes straight to a block-status query handled
 * by ChatStatusCallback. Any other chat gets an expired-chat prompt offering an extension. The
 * dialog listener or callback that ends the flow re-enables the button.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.view.View;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

class ChatButtonClickListener implements View.OnClickListener {
	final FriendListAdapter adapter;
	final FriendListAdapter.ViewHolder holder;
	final int position;
	
	ChatButtonClickListener(FriendListAdapter adapter, FriendListAdapter.ViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
		
	}
	
	@Override
	public void onClick(View v) {
		// Disabled to stop repeat taps while the fetch and dialogs run; the follow-up listeners
		// and ChatStatusCallback turn it back on.
		holder.chatButton.setEnabled(false);
		adapter.setLoading(true);
		
		HashMap<String, Object> item = (HashMap<String, Object>) adapter.items.get(position);
		final ParseObject obj = (ParseObject) item.get("object_id");
		
		// Read from the list's friend record, which is not refetched; only the target user is
		// refreshed below.
		final boolean is_new_friend = obj.getBoolean("is_new_friend");
		
		final ParseUser obj1 = (ParseUser) item.get("target_user_id");		
		obj1.fetchInBackground(new GetCallback<ParseUser>() {
			public void done(ParseUser user, ParseException e) {
				// A failed fetch is only logged, and the flow continues with whatever fields obj1
				// already holds.
				if (e != null) {
					e.printStackTrace();
				}
				onTargetUserFetched(obj, is_new_friend, obj1);
			}
		});
	}
	
	private void onTargetUserFetched(ParseObject obj, boolean is_new_friend, final ParseUser obj1) {
		int mem_status = obj1.getInt("member_status");
		if (mem_status != 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
			builder
				.setPositiveButton("확인", new MembershipAlertListener(this));
			// 다이얼로그를 보여줍니다.
			builder.setTitle("알림");
			builder.setMessage("탈퇴하거나 이용이 정지된 회원입니다.");
			AppConfig.getInstance().showDialogSafely(adapter.activity, builder);
			adapter.setLoading(false);
			return;
		}
		
		String strMsg;
		AlertDialog.Builder builder;
		
		if (is_new_friend) {
			strMsg = String.format("%s님과 대화를 시도합니다.\n처음 대화시 하트 %d개가 소모됩니다.\n\n%s님과 대화를 하시겠습니까?\n\n(대화는 24시간 유지됩니다.)", obj1.getUsername(), AppConfig.getInstance().maxMatches, obj1.getUsername());
			
			builder = new AlertDialog.Builder(adapter.context);
			builder
		      .setPositiveButton("대화하기", new ChatPromptConfirmListener(this))      
		      .setNegativeButton("취소", new ChatPromptCancelListener(this));                                                                                 	
		}
		else {
			ParseUser currentUser = ParseUser.getCurrentUser();
			
			Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
			Date startDate = null;
			try {
				startDate = obj.getDate("start_date");
			} catch (Exception e) {
			}
			
			Calendar end = Calendar.getInstance();
			end.setTime(dtLatestDate);
			// end is one day before the latest update time. With the latest update at 10:00 on the
			// 5th, end is 10:00 on the 4th, so a start_date of 12:00 on the 4th counts as active
			// and 09:00 on the 4th as expired.
			end.add(Calendar.DATE, -1);
			
			Calendar start = Calendar.getInstance();
			start.setTime(startDate);
			
			if (start.after(end)) {
				// Looks up the target's record about the current user (user_nickname is the
				// target, target_nickname is the current user) in the class named by
				// AppConfig.userPhone, fetching only the block flag and badge.
				ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
				query.selectKeys(Arrays.asList("is_blocked", "ment_badge"));
				query.whereEqualTo("user_nickname", obj1.getUsername());
				query.whereEqualTo("target_nickname", currentUser.getUsername());
				// Retrieve on background
				query.getFirstInBackground(new ChatStatusCallback(this));
				// Returns with loading still on; ChatStatusCallback clears it when the query
				// finishes.
				return;
				
				
			}
			else {
				strMsg = String.format("채팅 이용시간이 만료되었습니다.\n%s님과 대화를 연장 하시겠습니까?\n\n( 24시간 연장   ♥ -%d )", obj1.getUsername(), AppConfig.getInstance().maxMatches);
				
				builder = new AlertDialog.Builder(adapter.context);
				builder
			      .setPositiveButton("대화하기", new ChatExpiredConfirmListener(this))      
			      .setNegativeButton("취소", new ChatExpiredCancelListener(this));                                                                                 	
			}
		}
		
		// 다이얼로그를 보여줍니다.
		builder.setTitle(obj1.getUsername());
		builder.setMessage(strMsg);
		
		AppConfig.getInstance().showDialogSafely(this.adapter.activity, builder);
		
		adapter.setLoading(false);
	}
}
