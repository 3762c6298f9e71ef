/*
 * Click handler for the recall button on a row whose friend request was rejected. It disables the
 * button and raises the shared maxVotes setting to at least 5. It then asks whether to reclaim
 * that many hearts and passes the answer to RecallConfirmListener or RecallCancelListener.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.view.View;

class RecallClickListener implements View.OnClickListener {
	final FriendListAdapter adapter;
	final FriendListAdapter.ViewHolder holder;
	final int position;
	
	RecallClickListener(FriendListAdapter adapter, FriendListAdapter.ViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
		
	}
	
	@Override
	public void onClick(View v) {
		holder.recallButton.setEnabled(false);
		adapter.setLoading(true);
		// The floor is written back into AppConfig, so recallFriendHearts credits the same count
		// shown here; a stored 3 becomes 5.
		if (AppConfig.getInstance().maxVotes < 5) {
			AppConfig.getInstance().maxVotes = 5;
		}
		
		String strMsg = String.format("친구신청이 거절되어 하트 %d개를 회수가 가능합니다.\n\n하트를 회수하시겠습니까?", AppConfig.getInstance().maxVotes);
		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
		builder
			.setPositiveButton("회수하기", new RecallConfirmListener(this))                                                                              			         
			.setNegativeButton("취소", new RecallCancelListener(this));                                                                                 	
		// 다이얼로그를 보여줍니다.
		builder.setTitle("알림");
		builder.setMessage(strMsg);
		AppConfig.getInstance().showDialogSafely(adapter.activity, builder);
		adapter.setLoading(false);
	}
}
