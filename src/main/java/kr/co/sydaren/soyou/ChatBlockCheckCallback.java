/*
 * Handles the reply to the block-status query that ChatStartListener sends for a chat still inside
 * its time window. A found, unblocked record opens the chat room and switches the row back to its
 * chat button. A blocked record, a null record or a not-found error leads to the adapter's
 * read-only notice, each tagged with its own code. Any other error shows a retry dialog. Loading
 * is cleared at the end of every path.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.view.View;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

class ChatBlockCheckCallback implements GetCallback<ParseObject>
{
	final ChatStartListener parent;
	ChatBlockCheckCallback(ChatStartListener parent) {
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
					
					parent.parent.holder.recallButton.setEnabled(true);
					parent.parent.adapter.showBlockedNotice(parent.parent.position, objects, "(e04)");
				}
				else {
					
					parent.parent.adapter.openChatRoom(parent.parent.position, objects);
					
					parent.parent.holder.recallButton.setEnabled(true);
					parent.parent.holder.recallButton.setVisibility(View.GONE);
					parent.parent.holder.chatButton.setVisibility(View.VISIBLE);
					
					
				}
			}
			else {
				parent.parent.holder.recallButton.setEnabled(true);
				parent.parent.adapter.showBlockedNotice(parent.parent.position, objects, "(e03)");
				
			}
		} else {
			lastError = e;
			// Not-found means the target has no record about the current user, which is treated
			// like a block; other failures show a dialog whose button goes to
			// ChatBlockCheckErrorListener.
			if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent.parent.adapter.context);
				builder
					.setPositiveButton("확인", new ChatBlockCheckErrorListener(this));
				// 다이얼로그를 보여줍니다.
				builder.setTitle("확인");
				builder.setMessage("채팅에 실패하였습니다.\n문제가 지속되면 어플을 종료후 다시 시도해주세요. (e01)");
				
				AppConfig.getInstance().showDialogSafely(parent.parent.adapter.activity, builder);
				
			}
			else {
				parent.parent.holder.recallButton.setEnabled(true);
				parent.parent.adapter.showBlockedNotice(parent.parent.position, objects, "(e02)");
			}
		}
		
		parent.parent.adapter.setLoading(false);
	}
}
