/*
 * Confirm button of ChatButtonClickListener's new-friend prompt: dismisses it, re-enables the chat
 * button and runs the adapter's startChat, which charges hearts and opens the chat.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatPromptConfirmListener implements DialogInterface.OnClickListener {
	final ChatButtonClickListener parent;
	ChatPromptConfirmListener(ChatButtonClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		parent.holder.chatButton.setEnabled(true);
		
		parent.adapter.startChat(parent.position);
	}
}
