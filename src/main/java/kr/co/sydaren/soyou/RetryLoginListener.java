/*
 * Button listener for the sign-up success dialog: it closes the dialog, then has the activity log
 * in again with the stored password.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RetryLoginListener implements DialogInterface.OnClickListener {

	final MemberRecordSaveCallback memberRecord;

	RetryLoginListener(MemberRecordSaveCallback memberRecordSaveCallback) {
		memberRecord = memberRecordSaveCallback;
	}

	public void onClick(DialogInterface di, int arg) {
		di.dismiss();
		memberRecord.photoFields.secondCallback.firstCallback.owner.loginWithSavedPassword();
	}
}
