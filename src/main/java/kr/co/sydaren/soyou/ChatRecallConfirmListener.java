/*
 * Confirm button of the recall confirmation: dismisses it, runs the adapter's recallChatHearts for
 * the row's position, then re-enables the recall button after that call returns.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatRecallConfirmListener implements DialogInterface.OnClickListener {
	final ChatRecallNeutralListener parent;
	ChatRecallConfirmListener(ChatRecallNeutralListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		
		parent.parent.adapter.recallChatHearts(parent.parent.position);
		parent.parent.holder.recallButton.setEnabled(true);
	}
}
