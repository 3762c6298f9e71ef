/*
 * OK button of ChatButtonClickListener's inactive-member notice: dismisses it and re-enables the
 * chat button that the click disabled.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class MembershipAlertListener implements DialogInterface.OnClickListener {
	final ChatButtonClickListener parent;
	MembershipAlertListener(ChatButtonClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		parent.holder.chatButton.setEnabled(true);
	}
}
