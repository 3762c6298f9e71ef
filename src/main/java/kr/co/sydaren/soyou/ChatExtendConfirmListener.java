/*
 * Confirm button of ChatStartListener's extension dialog. It dismisses the dialog, swaps the row
 * from the recall button to the chat button, then calls the adapter's startChat, which checks
 * blocking and the heart balance before extending.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;
import android.view.View;

class ChatExtendConfirmListener implements DialogInterface.OnClickListener {
	final ChatStartListener parent;
	ChatExtendConfirmListener(ChatStartListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		
		parent.parent.holder.recallButton.setEnabled(true);
		parent.parent.holder.recallButton.setVisibility(View.GONE);
		parent.parent.holder.chatButton.setVisibility(View.VISIBLE);
		
		parent.parent.adapter.startChat(parent.parent.position);
		
	}
}
