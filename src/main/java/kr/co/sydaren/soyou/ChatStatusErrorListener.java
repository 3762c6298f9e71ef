/*
 * OK button of ChatStatusCallback's failure dialog: dismisses it and re-enables the chat button of
 * the ChatButtonClickListener behind the callback.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatStatusErrorListener implements DialogInterface.OnClickListener {
	final ChatStatusCallback parent;
	ChatStatusErrorListener(ChatStatusCallback parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		parent.parent.holder.chatButton.setEnabled(true);
	}
}
