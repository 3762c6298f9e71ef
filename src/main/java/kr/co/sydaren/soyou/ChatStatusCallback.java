/*
 * Handles the block-status query sent by ChatButtonClickListener for a chat still inside its time
 * window. An unblocked record opens the chat room. A blocked or null record, or a not-found error,
 * shows the adapter's read-only notice with its own code. Any other error shows a retry dialog
 * whose button re-enables the chat button. Loading is cleared on every path.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

class ChatStatusCallback implements GetCallback<ParseObject>
{
	final ChatButtonClickListener parent;
	ChatStatusCallback(ChatButtonClickListener parent) {
		this.parent = parent;
		
	}
	private ParseException lastError;
	@Override
	public void done(final ParseObject objects, ParseException e)
	{
		if (e == null) {
			if (objects != null) {
				boolean bBlocked = objects.getBoolean("is_blocked");
				if (bBlocked) {
					
					parent.holder.chatButton.setEnabled(true);
					parent.adapter.showBlockedNotice(parent.position, objects, "(e24)");
					parent.adapter.setLoading(false);
					// The early return clears loading here rather than at the shared call at the
					// end of the method.
					return;
				}
				else {
					
					parent.adapter.openChatRoom(parent.position, objects);
					
					parent.holder.chatButton.setEnabled(true);
					
				}
			}
			else {
				parent.holder.chatButton.setEnabled(true);
				parent.adapter.showBlockedNotice(parent.position, objects, "(e23)");
				
			}
		} else {
			lastError = e;
			if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.context);
				builder
					.setPositiveButton("확인", new ChatStatusErrorListener(this));
				// 다이얼로그를 보여줍니다.
				builder.setTitle("확인");
				builder.setMessage("채팅에 실패하였습니다.\n문제가 지속되면 어플을 종료후 다시 시도해주세요. (e01)");
				
				AppConfig.getInstance().showDialogSafely(parent.adapter.activity, builder);
				
			}
			else {
				parent.holder.chatButton.setEnabled(true);
				parent.adapter.showBlockedNotice(parent.position, objects, "(e22)");
			}
		}
		
		parent.adapter.setLoading(false);
	}
}
