/*
 * Confirm button of RecallClickListener's dialog: dismisses it, runs the adapter's
 * recallFriendHearts for the row, then re-enables the recall button.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RecallConfirmListener implements DialogInterface.OnClickListener {
	final RecallClickListener parent;
	RecallConfirmListener(RecallClickListener parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		
		parent.adapter.recallFriendHearts(parent.position);
		parent.holder.recallButton.setEnabled(true);
	}
}
