/*
 * OK button of ChatStartListener's inactive-member notice: dismisses it and re-enables the recall
 * button reached through ChatClickListener.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatMembershipAlertListener implements DialogInterface.OnClickListener {
	final ChatStartListener parent;
	ChatMembershipAlertListener(ChatStartListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		parent.parent.holder.recallButton.setEnabled(true);
	}
}
