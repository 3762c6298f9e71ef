/*
 * Neutral button of ChatClickListener's expired-chat dialog. It reads the friend record's recall
 * count and shows a second dialog. That dialog states how many hearts would come back and that the
 * friend will be removed. The final choice goes to ChatRecallConfirmListener or
 * ChatRecallCancelListener.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseObject;
import com.parse.ParseUser;

class ChatRecallNeutralListener implements DialogInterface.OnClickListener {
	final ChatClickListener parent;
	final ParseObject object;
	final ParseUser user;
	ChatRecallNeutralListener(ChatClickListener parent, ParseObject object, ParseUser user) {
		this.parent = parent;
		this.object = object;
		this.user = user;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		
		// recall is set to maxChats when startChat last charged for this chat, and it is the
		// amount shown here; a recall of 3 is displayed as +3.
		int iRecall = object.getInt("recall");
		
		parent.holder.recallButton.setEnabled(true);
		String strMsg = String.format("정말 하트를 회수하시겠습니까?\n\n하트를 회수하면 \n%s님이 친구목록에서 제외됩니다.\n\n( 회수되는 하트   ♥ +%d )", user.getUsername(), iRecall);
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.context);
		builder
			.setPositiveButton("회수하기", new ChatRecallConfirmListener(this))                                                                              			         
			.setNegativeButton("취소", new ChatRecallCancelListener(this));                                                                                 	
		// 다이얼로그를 보여줍니다.
		builder.setTitle(user.getUsername());
		builder.setMessage(strMsg);
		AppConfig.getInstance().showDialogSafely(parent.adapter.activity, builder);
		parent.adapter.setLoading(false);
	}
}
