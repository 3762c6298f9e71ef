/*
 * Cancel button of ChatButtonClickListener's expired-chat dialog: dismisses it and re-enables the
 * row's chat button without contacting the server.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatExpiredCancelListener implements DialogInterface.OnClickListener {
	final ChatButtonClickListener parent;
	ChatExpiredCancelListener(ChatButtonClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		parent.holder.chatButton.setEnabled(true);
	}
}
