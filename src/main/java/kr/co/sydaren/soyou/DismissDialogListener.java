/*
 * Dialog button listener that just dismisses its dialog; the constructor argument is not stored.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener(PhotoFieldsSaveCallback photoFieldsSaveCallback) {
	}

	@Override
	public void onClick(DialogInterface di, int arg) {
		di.dismiss();
	}
}
