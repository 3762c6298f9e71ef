/*
 * OK button of ChatBlockCheckCallback's failure dialog: dismisses it and re-enables the row's
 * recall button through the callback's listener chain.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ChatBlockCheckErrorListener implements DialogInterface.OnClickListener {
	final ChatBlockCheckCallback parent;
	ChatBlockCheckErrorListener(ChatBlockCheckCallback parent) {
		this.parent = parent;
		
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		arg0.dismiss();
		parent.parent.parent.holder.recallButton.setEnabled(true);
	}
}
