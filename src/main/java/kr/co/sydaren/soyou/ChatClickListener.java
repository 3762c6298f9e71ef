/*
 * Click handler for the recall button on an expired-chat row. It disables the button and offers
 * three choices. The positive button hands over to ChatStartListener to reopen or extend the chat,
 * the neutral button to ChatRecallNeutralListener to reclaim hearts, and the negative button to
 * ChatCancelListener.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

class ChatClickListener implements View.OnClickListener {
	final FriendListAdapter adapter;
	final FriendListAdapter.ViewHolder holder;
	final int position;
	
	ChatClickListener(FriendListAdapter adapter, FriendListAdapter.ViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
		
	}
	
	@Override
	public void onClick(View v) {
		holder.recallButton.setEnabled(false);
		adapter.setLoading(true);
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>) adapter.items.get(position);
		ParseObject obj = (ParseObject) item.get("object_id");
		ParseUser obj1 = (ParseUser) item.get("target_user_id");
		
		String strMsg = String.format("%s님과 대화가 만료되었습니다.\n\n상대방이 대화에 응답을 하지않는\n경우 하트회수가 가능합니다.", obj1.getUsername());
		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
		builder
			.setPositiveButton("대화하기", new ChatStartListener(this, obj1, obj))
			.setNeutralButton("회수하기", new ChatRecallNeutralListener(this, obj, obj1))
			.setNegativeButton("취소", new ChatCancelListener(this));                                                                                 	
		// 다이얼로그를 보여줍니다.
		builder.setTitle(obj1.getUsername());
		builder.setMessage(strMsg);
		AppConfig.getInstance().showDialogSafely(adapter.activity, builder);
		// Loading is cleared as soon as the choice dialog is shown, because no background work has
		// started yet.
		adapter.setLoading(false);
	}
}
