/*
 * Confirm button of ChatButtonClickListener's expired-chat dialog: dismisses it, re-enables the
 * chat button and runs the adapter's startChat to charge hearts and reopen the chat.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatExpiredConfirmListener implements DialogInterface.OnClickListener {
	final ChatButtonClickListener parent;
	ChatExpiredConfirmListener(ChatButtonClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		parent.holder.chatButton.setEnabled(true);
		
		parent.adapter.startChat(parent.position);
	}
}
