/*
 * Cancel button of ChatClickListener's dialog: dismisses it and re-enables the recall button that
 * the click disabled, with no server call.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatCancelListener implements DialogInterface.OnClickListener {
	final ChatClickListener parent;
	ChatCancelListener(ChatClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		parent.holder.recallButton.setEnabled(true);
	}
}
